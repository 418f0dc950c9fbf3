// View binding for res/layout/activity_payment.xml, in the form that view binding generates.
package com.torlevo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.torlevo.R;

/**
 * Typed references to the views of activity_payment. The root is a FrameLayout, so loadingOverlay
 * can sit on top of the form.
 */
public final class ActivityPaymentBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final Button btnAuthenticatePay;

    @NonNull
    public final Button btnBack;

    @NonNull
    public final EditText etAmount;

    @NonNull
    public final FrameLayout loadingOverlay;

    @NonNull
    public final TextView tvActiveMerchant;

    @NonNull
    public final TextView tvLoadingMessage;

    @NonNull
    public final TextView tvMerchantAddress;

    private ActivityPaymentBinding(@NonNull FrameLayout rootView,
            @NonNull Button btnAuthenticatePay,
            @NonNull Button btnBack,
            @NonNull EditText etAmount,
            @NonNull FrameLayout loadingOverlay,
            @NonNull TextView tvActiveMerchant,
            @NonNull TextView tvLoadingMessage,
            @NonNull TextView tvMerchantAddress) {
        this.rootView = rootView;
        this.btnAuthenticatePay = btnAuthenticatePay;
        this.btnBack = btnBack;
        this.etAmount = etAmount;
        this.loadingOverlay = loadingOverlay;
        this.tvActiveMerchant = tvActiveMerchant;
        this.tvLoadingMessage = tvLoadingMessage;
        this.tvMerchantAddress = tvMerchantAddress;
    }

    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is passed and the view is not attached. The caller adds getRoot() where it is
        // needed.
        return bind(inflater.inflate(R.layout.activity_payment, null, false));
    }

    @NonNull
    public static ActivityPaymentBinding bind(@NonNull View rootView) {
        // Set before each lookup, so after a break it still holds the id that failed.
        int id;
        // A null from any lookup leaves the block early. The object is built only when all seven
        // views exist.
        missingId: {
            id = R.id.btnAuthenticatePay;
            Button btnAuthenticatePay = rootView.findViewById(id);
            if (btnAuthenticatePay == null) {
                break missingId;
            }

            id = R.id.btnBack;
            Button btnBack = rootView.findViewById(id);
            if (btnBack == null) {
                break missingId;
            }

            id = R.id.etAmount;
            EditText etAmount = rootView.findViewById(id);
            if (etAmount == null) {
                break missingId;
            }

            id = R.id.loadingOverlay;
            FrameLayout loadingOverlay = rootView.findViewById(id);
            if (loadingOverlay == null) {
                break missingId;
            }

            id = R.id.tvActiveMerchant;
            TextView tvActiveMerchant = rootView.findViewById(id);
            if (tvActiveMerchant == null) {
                break missingId;
            }

            id = R.id.tvLoadingMessage;
            TextView tvLoadingMessage = rootView.findViewById(id);
            if (tvLoadingMessage == null) {
                break missingId;
            }

            id = R.id.tvMerchantAddress;
            TextView tvMerchantAddress = rootView.findViewById(id);
            if (tvMerchantAddress == null) {
                break missingId;
            }

            // The root must be a FrameLayout in the layout XML, or this cast throws.
            return new ActivityPaymentBinding((FrameLayout) rootView, btnAuthenticatePay, btnBack, etAmount, loadingOverlay, tvActiveMerchant, tvLoadingMessage, tvMerchantAddress);
        }
        // Turns the numeric id into its resource name for a readable error.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
