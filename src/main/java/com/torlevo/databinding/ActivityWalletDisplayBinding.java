// View binding for res/layout/activity_wallet_display.xml, in the form that view binding generates.
package com.torlevo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.torlevo.R;

/**
 * Typed references to the views of activity_wallet_display: a button and three text views under a
 * ScrollView root.
 */
public final class ActivityWalletDisplayBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnDone;

    @NonNull
    public final TextView tvMnemonic;

    @NonNull
    public final TextView tvUserName;

    @NonNull
    public final TextView tvWalletAddress;

    private ActivityWalletDisplayBinding(@NonNull ScrollView rootView,
            @NonNull Button btnDone,
            @NonNull TextView tvMnemonic,
            @NonNull TextView tvUserName,
            @NonNull TextView tvWalletAddress) {
        this.rootView = rootView;
        this.btnDone = btnDone;
        this.tvMnemonic = tvMnemonic;
        this.tvUserName = tvUserName;
        this.tvWalletAddress = tvWalletAddress;
    }

    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWalletDisplayBinding inflate(@NonNull LayoutInflater inflater) {
        // The parent is null and the view is not attached. Showing getRoot() is up to the caller.
        return bind(inflater.inflate(R.layout.activity_wallet_display, null, false));
    }

    @NonNull
    public static ActivityWalletDisplayBinding bind(@NonNull View rootView) {
        // Last id looked up. After a break it is the one that was not found.
        int id;
        // Falling out of this block means one of the four views is missing. The binding is only
        // created when all of them are present.
        missingId: {
            id = R.id.btnDone;
            Button btnDone = rootView.findViewById(id);
            if (btnDone == null) {
                break missingId;
            }

            id = R.id.tvMnemonic;
            TextView tvMnemonic = rootView.findViewById(id);
            if (tvMnemonic == null) {
                break missingId;
            }

            id = R.id.tvUserName;
            TextView tvUserName = rootView.findViewById(id);
            if (tvUserName == null) {
                break missingId;
            }

            id = R.id.tvWalletAddress;
            TextView tvWalletAddress = rootView.findViewById(id);
            if (tvWalletAddress == null) {
                break missingId;
            }

            // The root must be a ScrollView, or the cast throws.
            return new ActivityWalletDisplayBinding((ScrollView) rootView, btnDone, tvMnemonic, tvUserName, tvWalletAddress);
        }
        // Gives the missing view's resource name for the error.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
