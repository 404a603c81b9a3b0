/*
 * Callback for one dialog: it builds the DialogConfig from options and is told when the dialog
 * opens and closes.
 */
package callbacks;

import config.DialogConfig;

public interface DialogCallback {
    DialogConfig buildDialog(DialogConfig.Options options);
    void onDialogOpened(DialogConfig dialogConfig);
    void onDialogClosed(DialogConfig dialogConfig);
}
