/*
 * Inflates activity_main.xml and resolves its text views and buttons once, so screen code reads
 * fields instead of searching the tree. Instances come only from inflate, since the constructor is
 * private.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nornelia.tvdeviceturnoff.R;

/**
 * View binding of activity_main.xml: its root and the views the code uses.
 */
public final class ActivityMainBinding {
    private final View root;
    public final TextView macAddressText;
    public final TextView statusText;
    public final TextView updateTimeText;
    public final TextView powerOnTimeText;
    public final TextView powerOffTimeText;
    public final TextView timeAutoCloseText;
    public final Button checkConnectButton;
    public final Button reloadDataButton;
    public final Button signOutButton;
    public final Button hiddenNowButton;

    /**
     * Each id is looked up once in the inflated tree. An id absent from the layout leaves its
     * field null, which shows only when that field is used.
     */
    private ActivityMainBinding(View root) {
        this.root = root;
        macAddressText = root.findViewById(R.id.mac_address_text);
        statusText = root.findViewById(R.id.status_text);
        updateTimeText = root.findViewById(R.id.update_time_text);
        powerOnTimeText = root.findViewById(R.id.power_on_time_text);
        powerOffTimeText = root.findViewById(R.id.power_off_time_text);
        timeAutoCloseText = root.findViewById(R.id.time_auto_close_text);
        checkConnectButton = root.findViewById(R.id.check_connect_button);
        reloadDataButton = root.findViewById(R.id.reload_data_button);
        signOutButton = root.findViewById(R.id.sign_out_button);
        hiddenNowButton = root.findViewById(R.id.hidden_now_button);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent and attachToRoot false, the root comes back detached. The caller must set
        // it as content view or add it to a container.
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }

    public View getRoot() {
        return root;
    }
}
