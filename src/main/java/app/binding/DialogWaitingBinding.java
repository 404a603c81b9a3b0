/*
 * Inflates dialog_waiting.xml and keeps only its root, as no child view is looked up. The caller
 * shows getRoot as the dialog's content.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;

import com.nornelia.tvdeviceturnoff.R;

/**
 * View binding of dialog_waiting.xml: its root and the views the code uses.
 */
public final class DialogWaitingBinding {
    private final View root;

    private DialogWaitingBinding(View root) {
        this.root = root;
    }

    public static DialogWaitingBinding inflate(LayoutInflater inflater) {
        return new DialogWaitingBinding(inflater.inflate(R.layout.dialog_waiting, null, false));
    }

    public View getRoot() {
        return root;
    }
}
