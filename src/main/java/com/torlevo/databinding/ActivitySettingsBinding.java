// View binding for res/layout/activity_settings.xml, in the form that view binding generates.
package com.torlevo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import com.torlevo.R;

/**
 * Typed references to the views of activity_settings. etNodePort is an EditText, so its text is a
 * string that callers must convert to a number themselves.
 */
public final class ActivitySettingsBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnConfigureNode;

    @NonNull
    public final Button btnConfigureServer;

    @NonNull
    public final Button btnSetActive;

    @NonNull
    public final EditText etApiToken;

    @NonNull
    public final EditText etMerchantAddress;

    @NonNull
    public final EditText etMerchantName;

    @NonNull
    public final EditText etNodePort;

    @NonNull
    public final EditText etNodeUrl;

    @NonNull
    public final SwitchCompat switchCloudMode;

    private ActivitySettingsBinding(@NonNull ScrollView rootView,
            @NonNull Button btnConfigureNode,
            @NonNull Button btnConfigureServer,
            @NonNull Button btnSetActive,
            @NonNull EditText etApiToken,
            @NonNull EditText etMerchantAddress,
            @NonNull EditText etMerchantName,
            @NonNull EditText etNodePort,
            @NonNull EditText etNodeUrl,
            @NonNull SwitchCompat switchCloudMode) {
        this.rootView = rootView;
        this.btnConfigureNode = btnConfigureNode;
        this.btnConfigureServer = btnConfigureServer;
        this.btnSetActive = btnSetActive;
        this.etApiToken = etApiToken;
        this.etMerchantAddress = etMerchantAddress;
        this.etMerchantName = etMerchantName;
        this.etNodePort = etNodePort;
        this.etNodeUrl = etNodeUrl;
        this.switchCloudMode = switchCloudMode;
    }

    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with no parent and not attached. The caller attaches getRoot().
        return bind(inflater.inflate(R.layout.activity_settings, null, false));
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        // Records the id being looked up, so that after a break it names the missing view.
        int id;
        // Any absent view jumps past the return to the throw below. All nine views must be found
        // for a binding to exist.
        missingId: {
            id = R.id.btnConfigureNode;
            Button btnConfigureNode = rootView.findViewById(id);
            if (btnConfigureNode == null) {
                break missingId;
            }

            id = R.id.btnConfigureServer;
            Button btnConfigureServer = rootView.findViewById(id);
            if (btnConfigureServer == null) {
                break missingId;
            }

            id = R.id.btnSetActive;
            Button btnSetActive = rootView.findViewById(id);
            if (btnSetActive == null) {
                break missingId;
            }

            id = R.id.etApiToken;
            EditText etApiToken = rootView.findViewById(id);
            if (etApiToken == null) {
                break missingId;
            }

            id = R.id.etMerchantAddress;
            EditText etMerchantAddress = rootView.findViewById(id);
            if (etMerchantAddress == null) {
                break missingId;
            }

            id = R.id.etMerchantName;
            EditText etMerchantName = rootView.findViewById(id);
            if (etMerchantName == null) {
                break missingId;
            }

            id = R.id.etNodePort;
            EditText etNodePort = rootView.findViewById(id);
            if (etNodePort == null) {
                break missingId;
            }

            id = R.id.etNodeUrl;
            EditText etNodeUrl = rootView.findViewById(id);
            if (etNodeUrl == null) {
                break missingId;
            }

            id = R.id.switchCloudMode;
            SwitchCompat switchCloudMode = rootView.findViewById(id);
            if (switchCloudMode == null) {
                break missingId;
            }

            // Works only while the layout's root is a ScrollView.
            return new ActivitySettingsBinding((ScrollView) rootView, btnConfigureNode, btnConfigureServer, btnSetActive, etApiToken, etMerchantAddress, etMerchantName, etNodePort, etNodeUrl, switchCloudMode);
        }
        // The resource name makes the exception show which id the layout is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
