// View binding for res/layout/activity_register.xml, in the form that view binding generates.
package com.torlevo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.torlevo.R;

/**
 * Typed references to the views of activity_register. Each input has both its TextInputLayout
 * (til…) and its TextInputEditText (et…), so the layout can show errors while the edit text
 * supplies the value.
 */
public final class ActivityRegisterBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnBack;

    @NonNull
    public final Button btnStartScan;

    @NonNull
    public final TextInputEditText etFullName;

    @NonNull
    public final TextInputEditText etPhone;

    @NonNull
    public final TextInputEditText etUserId;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextInputLayout tilFullName;

    @NonNull
    public final TextInputLayout tilPhone;

    @NonNull
    public final TextInputLayout tilUserId;

    @NonNull
    public final TextView tvProgress;

    private ActivityRegisterBinding(@NonNull ScrollView rootView,
            @NonNull Button btnBack,
            @NonNull Button btnStartScan,
            @NonNull TextInputEditText etFullName,
            @NonNull TextInputEditText etPhone,
            @NonNull TextInputEditText etUserId,
            @NonNull ProgressBar progressBar,
            @NonNull TextInputLayout tilFullName,
            @NonNull TextInputLayout tilPhone,
            @NonNull TextInputLayout tilUserId,
            @NonNull TextView tvProgress) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnStartScan = btnStartScan;
        this.etFullName = etFullName;
        this.etPhone = etPhone;
        this.etUserId = etUserId;
        this.progressBar = progressBar;
        this.tilFullName = tilFullName;
        this.tilPhone = tilPhone;
        this.tilUserId = tilUserId;
        this.tvProgress = tvProgress;
    }

    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
        // Nothing is attached here, because the parent is null. The caller is responsible for
        // showing getRoot().
        return bind(inflater.inflate(R.layout.activity_register, null, false));
    }

    @NonNull
    public static ActivityRegisterBinding bind(@NonNull View rootView) {
        // Keeps the id of the current lookup so that the failure message can point at it.
        int id;
        // Ten lookups, each of which breaks out on null. The constructor is reached only if none
        // of them is missing.
        missingId: {
            id = R.id.btnBack;
            Button btnBack = rootView.findViewById(id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.btnStartScan;
            Button btnStartScan = rootView.findViewById(id);
            if (btnStartScan == null) {
                break missingId;
            }

            id = R.id.etFullName;
            TextInputEditText etFullName = rootView.findViewById(id);
            if (etFullName == null) {
                break missingId;
            }

            id = R.id.etPhone;
            TextInputEditText etPhone = rootView.findViewById(id);
            if (etPhone == null) {
                break missingId;
            }

            id = R.id.etUserId;
            TextInputEditText etUserId = rootView.findViewById(id);
            if (etUserId == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = rootView.findViewById(id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.tilFullName;
            TextInputLayout tilFullName = rootView.findViewById(id);
            if (tilFullName == null) {
                break missingId;
            }

            id = R.id.tilPhone;
            TextInputLayout tilPhone = rootView.findViewById(id);
            if (tilPhone == null) {
                break missingId;
            }

            id = R.id.tilUserId;
            TextInputLayout tilUserId = rootView.findViewById(id);
            if (tilUserId == null) {
                break missingId;
            }

            id = R.id.tvProgress;
            TextView tvProgress = rootView.findViewById(id);
            if (tvProgress == null) {
                break missingId;
            }

            // The root must be a ScrollView, matching the declared type of getRoot(). Otherwise
            // this cast throws.
            return new ActivityRegisterBinding((ScrollView) rootView, btnBack, btnStartScan, etFullName, etPhone, etUserId, progressBar, tilFullName, tilPhone, tilUserId, tvProgress);
        }
        // Converts the failing id into its "package:id/name" string for the exception.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
