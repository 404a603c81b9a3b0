/*
 * Inflates dialog_message.xml and resolves its title, a WebView for the content and two buttons
 * once. inflate is the only way to get an instance.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.nornelia.tvdeviceturnoff.R;

/**
 * View binding of dialog_message.xml: its root and the views the code uses.
 */
public final class DialogMessageBinding {
    private final View root;
    public final TextView titleText;
    public final WebView contentWebView;
    public final Button negativeButton;
    public final Button positiveButton;

    private DialogMessageBinding(View root) {
        this.root = root;
        titleText = root.findViewById(R.id.title_text);
        // The content goes to a WebView, so the body can hold HTML rather than only plain text.
        contentWebView = root.findViewById(R.id.content_web_view);
        negativeButton = root.findViewById(R.id.negative_button);
        positiveButton = root.findViewById(R.id.positive_button);
    }

    public static DialogMessageBinding inflate(LayoutInflater inflater) {
        // The root stays detached until the caller places it.
        return new DialogMessageBinding(inflater.inflate(R.layout.dialog_message, null, false));
    }

    public View getRoot() {
        return root;
    }
}
