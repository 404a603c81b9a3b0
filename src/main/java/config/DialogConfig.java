package config;

/**
 * A dialog that callbacks.DialogCallback builds from its Options and is told about when it opens and closes.
 */
public final class DialogConfig {
    /**
     * What a dialog is built from.
     */
    public static final class Options {
    }
}
