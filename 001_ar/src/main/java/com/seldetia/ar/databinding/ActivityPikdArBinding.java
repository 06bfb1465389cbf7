/*
 * Binds the four required child views of the activity_pikd_ar layout into typed fields and fails
 * fast if any is absent. Both inflate overloads route to bind, which looks up each view by ID in a
 * fixed order. It builds the binding only when all four are found; otherwise it throws, naming the
 * first missing ID. The root is cast to FrameLayout, so the layout's root element must be one.
 */
package com.seldetia.ar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.seldetia.ar.R;
import com.seldetia.ar.ui.PIKDARSceneView;

/**
 * Generated View Binding class for activity_pikd_ar.xml.
 * 
 * Provides type-safe access to all views in the activity_pikd_ar layout.
 */
public final class ActivityPikdArBinding implements ViewBinding {

    /**
     * Returned by getRoot; kept private so callers reach the root through the ViewBinding
     * contract.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final PIKDARSceneView arSurfaceView;

    @NonNull
    public final ImageButton closeButton;

    @NonNull
    public final TextView coachingText;

    @NonNull
    public final TextView tapInstruction;

    private ActivityPikdArBinding(
            @NonNull FrameLayout rootView,
            @NonNull PIKDARSceneView arSurfaceView,
            @NonNull ImageButton closeButton,
            @NonNull TextView coachingText,
            @NonNull TextView tapInstruction) {
        this.rootView = rootView;
        this.arSurfaceView = arSurfaceView;
        this.closeButton = closeButton;
        this.coachingText = coachingText;
        this.tapInstruction = tapInstruction;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPikdArBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root's layout params are not resolved against a
        // container and nothing is attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPikdArBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always passes false so inflate returns the layout root, not the parent, and attaching is
        // done explicitly below; with attachToParent true the parent must be non-null or addView
        // throws.
        View root = inflater.inflate(R.layout.activity_pikd_ar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPikdArBinding bind(@NonNull View rootView) {
        int id;
        // Labeled block: a failed lookup breaks out with id still set to the missing ID, e.g. if
        // close_button is absent, id equals R.id.close_button and the views already found are
        // dropped.
        missingId: {
            id = R.id.ar_surface_view;
            PIKDARSceneView arSurfaceView = ViewBindings.findChildViewById(rootView, id);
            if (arSurfaceView == null) {
                break missingId;
            }

            id = R.id.close_button;
            ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = R.id.coaching_text;
            TextView coachingText = ViewBindings.findChildViewById(rootView, id);
            if (coachingText == null) {
                break missingId;
            }

            id = R.id.tap_instruction;
            TextView tapInstruction = ViewBindings.findChildViewById(rootView, id);
            if (tapInstruction == null) {
                break missingId;
            }

            // Throws ClassCastException if the root view is not a FrameLayout.
            return new ActivityPikdArBinding((FrameLayout) rootView, arSurfaceView, closeButton,
                    coachingText, tapInstruction);
        }
        // getResourceName gives the full package:type/name form of the ID for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
