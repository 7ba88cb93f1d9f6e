package com.brilario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.brilario.R;

/**
 * Holds one reference to each view in the payment result layout that has an id. Every field is
 * final and non-null because instances come only from bind, which refuses to build one while any
 * view is missing.
 */
public final class ActivityPaymentResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnDone;

  @NonNull
  public final MaterialButton btnRetry;

  /**
   * The failure block: the error message and the retry button. Shown instead of layoutSuccess.
   */
  @NonNull
  public final LinearLayout layoutFailure;

  /**
   * The success block: amount, merchant, transaction id and the done button. Shown instead of
   * layoutFailure.
   */
  @NonNull
  public final LinearLayout layoutSuccess;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvMerchant;

  @NonNull
  public final TextView tvTxId;

  /**
   * Private, so bind is the only way to build an instance. The argument order must match the field
   * list exactly, since several parameters share a type and a swap would still compile.
   */
  private ActivityPaymentResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnDone, @NonNull MaterialButton btnRetry,
      @NonNull LinearLayout layoutFailure, @NonNull LinearLayout layoutSuccess,
      @NonNull TextView tvAmount, @NonNull TextView tvErrorMessage, @NonNull TextView tvMerchant,
      @NonNull TextView tvTxId) {
    this.rootView = rootView;
    this.btnDone = btnDone;
    this.btnRetry = btnRetry;
    this.layoutFailure = layoutFailure;
    this.layoutSuccess = layoutSuccess;
    this.tvAmount = tvAmount;
    this.tvErrorMessage = tvErrorMessage;
    this.tvMerchant = tvMerchant;
    this.tvTxId = tvTxId;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view that was passed to bind, typed as ConstraintLayout.
    return rootView;
  }

  @NonNull
  public static ActivityPaymentResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, layout attributes on the root element are not applied. Use this form only
    // where the caller, such as setContentView, supplies its own layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaymentResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even when attachToParent is false so that the root's layout attributes
    // are resolved against the parent's layout parameters. Attaching is done by hand afterwards,
    // which means attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_payment_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Every view from the fresh inflation is checked, and a missing id throws before anything is
    // returned.
    return bind(root);
  }

  @NonNull
  public static ActivityPaymentResultBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block
    // with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnDone;
      // findChildViewById searches the descendants of rootView. The result is cast to the declared
      // local type, so a view that exists under this id but has a different class throws
      // ClassCastException instead of taking the missing-view path.
      MaterialButton btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.layoutFailure;
      LinearLayout layoutFailure = ViewBindings.findChildViewById(rootView, id);
      if (layoutFailure == null) {
        break missingId;
      }

      id = R.id.layoutSuccess;
      LinearLayout layoutSuccess = ViewBindings.findChildViewById(rootView, id);
      if (layoutSuccess == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvErrorMessage;
      TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tvMerchant;
      TextView tvMerchant = ViewBindings.findChildViewById(rootView, id);
      if (tvMerchant == null) {
        break missingId;
      }

      id = R.id.tvTxId;
      TextView tvTxId = ViewBindings.findChildViewById(rootView, id);
      if (tvTxId == null) {
        break missingId;
      }

      // This cast requires the view passed to bind to be the ConstraintLayout root of this layout.
      // Any other root type fails here with ClassCastException after all the lookups have
      // succeeded.
      return new ActivityPaymentResultBinding((ConstraintLayout) rootView, btnDone, btnRetry,
          layoutFailure, layoutSuccess, tvAmount, tvErrorMessage, tvMerchant, tvTxId);
    }
    // Only the first missing id, in the order checked above, is reported, even when several views
    // are absent. getResourceName turns the int id into its package:type/name form so the message
    // names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
