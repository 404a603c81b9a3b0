/*
 * Inflates activity_sign_in.xml and resolves the form fields, checkbox, labels and buttons once.
 * The private constructor leaves inflate as the only way to get a binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.nornelia.tvdeviceturnoff.R;

/**
 * View binding of activity_sign_in.xml: its root and the views the code uses.
 */
public final class ActivitySignInBinding {
    private final View root;
    public final EditText usernameEdit;
    public final EditText passwordEdit;
    public final CheckBox rememberPasswordCheckBox;
    public final TextView errorLoginText;
    public final Button signInButton;
    public final Button deviceInfoButton;
    public final TextView copyRightText;

    /**
     * The fields are final and set only here, so they keep pointing at this tree's views for the
     * binding's whole life.
     */
    private ActivitySignInBinding(View root) {
        this.root = root;
        usernameEdit = root.findViewById(R.id.username_edit);
        passwordEdit = root.findViewById(R.id.password_edit);
        rememberPasswordCheckBox = root.findViewById(R.id.remember_password_check_box);
        errorLoginText = root.findViewById(R.id.error_login_text);
        signInButton = root.findViewById(R.id.sign_in_button);
        deviceInfoButton = root.findViewById(R.id.device_info_button);
        copyRightText = root.findViewById(R.id.copy_right_text);
    }

    public static ActivitySignInBinding inflate(LayoutInflater inflater) {
        // The tree is inflated detached and appears on screen only once the caller sets getRoot as
        // content view.
        return new ActivitySignInBinding(inflater.inflate(R.layout.activity_sign_in, null, false));
    }

    public View getRoot() {
        return root;
    }
}
