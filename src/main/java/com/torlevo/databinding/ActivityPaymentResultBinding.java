// View binding for res/layout/activity_payment_result.xml, in the form that view binding generates.
package com.torlevo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.torlevo.R;

/**
 * Typed references to the views of activity_payment_result. layoutSuccess and layoutFailure are
 * both bound, so the screen can switch between them.
 */
public final class ActivityPaymentResultBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnDone;

    @NonNull
    public final LinearLayout layoutFailure;

    @NonNull
    public final LinearLayout layoutSuccess;

    @NonNull
    public final TextView tvFailureMessage;

    @NonNull
    public final TextView tvSuccessAmount;

    @NonNull
    public final TextView tvSuccessMerchant;

    @NonNull
    public final TextView tvSuccessTxId;

    private ActivityPaymentResultBinding(@NonNull LinearLayout rootView,
            @NonNull Button btnDone,
            @NonNull LinearLayout layoutFailure,
            @NonNull LinearLayout layoutSuccess,
            @NonNull TextView tvFailureMessage,
            @NonNull TextView tvSuccessAmount,
            @NonNull TextView tvSuccessMerchant,
            @NonNull TextView tvSuccessTxId) {
        this.rootView = rootView;
        this.btnDone = btnDone;
        this.layoutFailure = layoutFailure;
        this.layoutSuccess = layoutSuccess;
        this.tvFailureMessage = tvFailureMessage;
        this.tvSuccessAmount = tvSuccessAmount;
        this.tvSuccessMerchant = tvSuccessMerchant;
        this.tvSuccessTxId = tvSuccessTxId;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPaymentResultBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with a null parent and not attached. Attaching getRoot() is left to the caller.
        return bind(inflater.inflate(R.layout.activity_payment_result, null, false));
    }

    @NonNull
    public static ActivityPaymentResultBinding bind(@NonNull View rootView) {
        // Updated before every findViewById, so the error reports exactly the view that was
        // missing.
        int id;
        // Leaving this labelled block by break means a required view is absent. Only a complete
        // set reaches the constructor.
        missingId: {
            id = R.id.btnDone;
            Button btnDone = rootView.findViewById(id);
            if (btnDone == null) {
                break missingId;
            }

            id = R.id.layoutFailure;
            LinearLayout layoutFailure = rootView.findViewById(id);
            if (layoutFailure == null) {
                break missingId;
            }

            id = R.id.layoutSuccess;
            LinearLayout layoutSuccess = rootView.findViewById(id);
            if (layoutSuccess == null) {
                break missingId;
            }

            id = R.id.tvFailureMessage;
            TextView tvFailureMessage = rootView.findViewById(id);
            if (tvFailureMessage == null) {
                break missingId;
            }

            id = R.id.tvSuccessAmount;
            TextView tvSuccessAmount = rootView.findViewById(id);
            if (tvSuccessAmount == null) {
                break missingId;
            }

            id = R.id.tvSuccessMerchant;
            TextView tvSuccessMerchant = rootView.findViewById(id);
            if (tvSuccessMerchant == null) {
                break missingId;
            }

            id = R.id.tvSuccessTxId;
            TextView tvSuccessTxId = rootView.findViewById(id);
            if (tvSuccessTxId == null) {
                break missingId;
            }

            // Requires the layout's root element to be a LinearLayout.
            return new ActivityPaymentResultBinding((LinearLayout) rootView, btnDone, layoutFailure, layoutSuccess, tvFailureMessage, tvSuccessAmount, tvSuccessMerchant, tvSuccessTxId);
        }
        // The resource name, such as "com.torlevo:id/btnDone", tells which id the layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
