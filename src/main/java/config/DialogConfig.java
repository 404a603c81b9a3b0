package config;

/**
 * A dialog built from its Options (see callbacks.DialogCallback.buildDialog); the callbacks get it back when the
 * dialog opens and closes.
 */
public final class DialogConfig {
    private final Options options;

    public DialogConfig(Options options) {
        this.options = options;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * What the dialog shows: a title and a message.
     */
    public static final class Options {
        private final String title;
        private final String message;

        public Options(String title, String message) {
            this.title = title;
            this.message = message;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }
}
