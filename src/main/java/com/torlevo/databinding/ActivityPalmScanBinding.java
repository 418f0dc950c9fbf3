// View binding for res/layout/activity_palm_scan.xml, in the form that view binding generates.
package com.torlevo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.torlevo.R;

/**
 * Typed references to the views of activity_palm_scan. After bind returns, every field is
 * non-null.
 */
public final class ActivityPalmScanBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button btnCancel;

    @NonNull
    public final FrameLayout handContainer;

    @NonNull
    public final ImageView ivArrowLeft;

    @NonNull
    public final ImageView ivArrowRight;

    @NonNull
    public final ImageView ivHandIcon;

    @NonNull
    public final View scanLine;

    @NonNull
    public final TextView tvProgress;

    @NonNull
    public final TextView tvScanCount;

    @NonNull
    public final TextView tvStatus;

    private ActivityPalmScanBinding(@NonNull LinearLayout rootView,
            @NonNull Button btnCancel,
            @NonNull FrameLayout handContainer,
            @NonNull ImageView ivArrowLeft,
            @NonNull ImageView ivArrowRight,
            @NonNull ImageView ivHandIcon,
            @NonNull View scanLine,
            @NonNull TextView tvProgress,
            @NonNull TextView tvScanCount,
            @NonNull TextView tvStatus) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.handContainer = handContainer;
        this.ivArrowLeft = ivArrowLeft;
        this.ivArrowRight = ivArrowRight;
        this.ivHandIcon = ivHandIcon;
        this.scanLine = scanLine;
        this.tvProgress = tvProgress;
        this.tvScanCount = tvScanCount;
        this.tvStatus = tvStatus;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPalmScanBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated without a parent and not attached. The caller places getRoot() itself, for
        // example with setContentView.
        return bind(inflater.inflate(R.layout.activity_palm_scan, null, false));
    }

    @NonNull
    public static ActivityPalmScanBinding bind(@NonNull View rootView) {
        // Holds the id looked up last, so that the exception can name the view that was not found.
        int id;
        // The first missing view breaks out of this block and falls through to the throw. The
        // constructor runs only when all nine views were found.
        missingId: {
            id = R.id.btnCancel;
            Button btnCancel = rootView.findViewById(id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.handContainer;
            FrameLayout handContainer = rootView.findViewById(id);
            if (handContainer == null) {
                break missingId;
            }

            id = R.id.ivArrowLeft;
            ImageView ivArrowLeft = rootView.findViewById(id);
            if (ivArrowLeft == null) {
                break missingId;
            }

            id = R.id.ivArrowRight;
            ImageView ivArrowRight = rootView.findViewById(id);
            if (ivArrowRight == null) {
                break missingId;
            }

            id = R.id.ivHandIcon;
            ImageView ivHandIcon = rootView.findViewById(id);
            if (ivHandIcon == null) {
                break missingId;
            }

            id = R.id.scanLine;
            View scanLine = rootView.findViewById(id);
            if (scanLine == null) {
                break missingId;
            }

            id = R.id.tvProgress;
            TextView tvProgress = rootView.findViewById(id);
            if (tvProgress == null) {
                break missingId;
            }

            id = R.id.tvScanCount;
            TextView tvScanCount = rootView.findViewById(id);
            if (tvScanCount == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = rootView.findViewById(id);
            if (tvStatus == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout. Any other root type throws
            // ClassCastException here.
            return new ActivityPalmScanBinding((LinearLayout) rootView, btnCancel, handContainer, ivArrowLeft, ivArrowRight, ivHandIcon, scanLine, tvProgress, tvScanCount, tvStatus);
        }
        // getResourceName gives the "package:id/name" form, such as "com.torlevo:id/tvStatus", so
        // the message names the view rather than a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
