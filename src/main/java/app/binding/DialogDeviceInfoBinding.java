/*
 * Inflates dialog_device_info.xml and resolves its labels, the RAM and storage progress bars and
 * the close button once, for the code that fills and shows the dialog.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nornelia.tvdeviceturnoff.R;

/**
 * View binding of dialog_device_info.xml: its root and the views the code uses.
 */
public final class DialogDeviceInfoBinding {
    private final View root;
    public final TextView androidVersionText;
    public final TextView macAddressText;
    public final TextView deviceNameText;
    public final TextView totalRamText;
    public final ProgressBar ramProgressBar;
    public final TextView totalStorageText;
    public final ProgressBar storageProgressBar;
    public final Button closeButton;

    private DialogDeviceInfoBinding(View root) {
        this.root = root;
        androidVersionText = root.findViewById(R.id.android_version_text);
        // ActivityMainBinding also looks up mac_address_text, but each binding searches only its
        // own inflated tree, so the two never mix.
        macAddressText = root.findViewById(R.id.mac_address_text);
        deviceNameText = root.findViewById(R.id.device_name_text);
        totalRamText = root.findViewById(R.id.total_ram_text);
        ramProgressBar = root.findViewById(R.id.ram_progress_bar);
        totalStorageText = root.findViewById(R.id.total_storage_text);
        storageProgressBar = root.findViewById(R.id.storage_progress_bar);
        closeButton = root.findViewById(R.id.close_button);
    }

    public static DialogDeviceInfoBinding inflate(LayoutInflater inflater) {
        // The root comes back without a parent, ready to be given to a dialog as its content view.
        return new DialogDeviceInfoBinding(inflater.inflate(R.layout.dialog_device_info, null, false));
    }

    public View getRoot() {
        return root;
    }
}
