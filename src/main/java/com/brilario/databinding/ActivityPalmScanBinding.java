package com.brilario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.brilario.R;

/**
 * Holds one reference to each view in the palm scan layout that has an id. Every field is final
 * and non-null because instances come only from bind, which refuses to build one while any view is
 * missing.
 */
public final class ActivityPalmScanBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  /**
   * A FrameLayout, so the scan line can stack over the hand icon. Its height is the distance the
   * scan line travels.
   */
  @NonNull
  public final FrameLayout handContainer;

  @NonNull
  public final ImageView ivArrowLeft;

  @NonNull
  public final ImageView ivArrowRight;

  @NonNull
  public final ImageView ivHandIcon;

  /**
   * A plain View with a solid background, moved by setting its translationY.
   */
  @NonNull
  public final View scanLine;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvScanCount;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so bind is the only way to build an instance. The argument order must match the field
   * list exactly, since several parameters share a type and a swap would still compile.
   */
  private ActivityPalmScanBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull FrameLayout handContainer,
      @NonNull ImageView ivArrowLeft, @NonNull ImageView ivArrowRight,
      @NonNull ImageView ivHandIcon, @NonNull View scanLine, @NonNull TextView tvProgress,
      @NonNull TextView tvScanCount, @NonNull TextView tvStatus) {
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

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view that was passed to bind, typed as ConstraintLayout.
    return rootView;
  }

  @NonNull
  public static ActivityPalmScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, layout attributes on the root element are not applied. Use this form only
    // where the caller, such as setContentView, supplies its own layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPalmScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even when attachToParent is false so that the root's layout attributes
    // are resolved against the parent's layout parameters. Attaching is done by hand afterwards,
    // which means attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_palm_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Every view from the fresh inflation is checked, and a missing id throws before anything is
    // returned.
    return bind(root);
  }

  @NonNull
  public static ActivityPalmScanBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block
    // with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnCancel;
      // findChildViewById searches the descendants of rootView. The result is cast to the declared
      // local type, so a view that exists under this id but has a different class throws
      // ClassCastException instead of taking the missing-view path.
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.handContainer;
      FrameLayout handContainer = ViewBindings.findChildViewById(rootView, id);
      if (handContainer == null) {
        break missingId;
      }

      id = R.id.ivArrowLeft;
      ImageView ivArrowLeft = ViewBindings.findChildViewById(rootView, id);
      if (ivArrowLeft == null) {
        break missingId;
      }

      id = R.id.ivArrowRight;
      ImageView ivArrowRight = ViewBindings.findChildViewById(rootView, id);
      if (ivArrowRight == null) {
        break missingId;
      }

      id = R.id.ivHandIcon;
      ImageView ivHandIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivHandIcon == null) {
        break missingId;
      }

      id = R.id.scanLine;
      View scanLine = ViewBindings.findChildViewById(rootView, id);
      if (scanLine == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tvScanCount;
      TextView tvScanCount = ViewBindings.findChildViewById(rootView, id);
      if (tvScanCount == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // This cast requires the view passed to bind to be the ConstraintLayout root of this layout.
      // Any other root type fails here with ClassCastException after all the lookups have
      // succeeded.
      return new ActivityPalmScanBinding((ConstraintLayout) rootView, btnCancel, handContainer,
          ivArrowLeft, ivArrowRight, ivHandIcon, scanLine, tvProgress, tvScanCount, tvStatus);
    }
    // Only the first missing id, in the order checked above, is reported, even when several views
    // are absent. getResourceName turns the int id into its package:type/name form so the message
    // names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
