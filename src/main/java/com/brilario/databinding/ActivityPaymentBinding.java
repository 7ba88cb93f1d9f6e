/*
 * Wraps the payment screen's layout and gives callers typed fields for its views instead of
 * repeated id lookups. An instance comes from inflate, which builds the layout and hands its root
 * to bind, or from bind directly on a view tree that already exists. bind looks up every exposed
 * view by id in a fixed order, stops at the first one that is absent and throws with that view's
 * resource name. Only when all are found does it call the private constructor, so every public
 * field of a returned instance is non-null. The root view must be a ConstraintLayout, because bind
 * casts it.
 */
package com.brilario.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.brilario.R;

/**
 * One instance holds final references to one inflated view tree; the fields never change after
 * construction, so a new tree needs a new instance from inflate or bind.
 */
public final class ActivityPaymentBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; its ConstraintLayout type is guaranteed only by the
   * cast in bind, not by a lookup.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout amountSection;

  @NonNull
  public final MaterialButton btnAuthenticatePay;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnCancelPayment;

  @NonNull
  public final MaterialButton btnConfirmPayment;

  /**
   * Each dialpad key, the ten digits plus delete and dot, is a TextView rather than a button type,
   * so click handling must be attached to these views directly.
   */
  @NonNull
  public final TextView btnDialpad0;

  @NonNull
  public final TextView btnDialpad1;

  @NonNull
  public final TextView btnDialpad2;

  @NonNull
  public final TextView btnDialpad3;

  @NonNull
  public final TextView btnDialpad4;

  @NonNull
  public final TextView btnDialpad5;

  @NonNull
  public final TextView btnDialpad6;

  @NonNull
  public final TextView btnDialpad7;

  @NonNull
  public final TextView btnDialpad8;

  @NonNull
  public final TextView btnDialpad9;

  @NonNull
  public final TextView btnDialpadDelete;

  @NonNull
  public final TextView btnDialpadDot;

  @NonNull
  public final ImageButton btnDismissError;

  @NonNull
  public final MaterialButton btnDone;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final MaterialButton btnViewExplorer;

  /**
   * The confirmation, error, failure, success and user-info cards are separate fields, so showing
   * one state and hiding the others is left to the caller.
   */
  @NonNull
  public final MaterialCardView cardConfirmation;

  @NonNull
  public final MaterialCardView cardError;

  @NonNull
  public final MaterialCardView cardFailure;

  @NonNull
  public final MaterialCardView cardSuccess;

  @NonNull
  public final MaterialCardView cardUserInfo;

  @NonNull
  public final LinearLayout dialpadSection;

  /**
   * Declared as TextView, so callers reach only TextView methods here unless they cast to a
   * subtype.
   */
  @NonNull
  public final TextView etAmount;

  /**
   * Typed as FrameLayout, so callers can toggle it as a whole while tvLoadingMessage carries its
   * text.
   */
  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final LinearLayout merchantSection;

  @NonNull
  public final TextView tvActiveMerchant;

  @NonNull
  public final TextView tvConfirmAmount;

  @NonNull
  public final TextView tvConfirmFromUser;

  @NonNull
  public final TextView tvConfirmToMerchant;

  @NonNull
  public final TextView tvErrorMessage;

  @NonNull
  public final TextView tvFailureMessage;

  @NonNull
  public final TextView tvLoadingMessage;

  @NonNull
  public final TextView tvMerchantAddress;

  @NonNull
  public final TextView tvSuccessAmount;

  @NonNull
  public final TextView tvSuccessMerchant;

  @NonNull
  public final TextView tvSuccessTxId;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final TextView tvWalletAddress;

  /**
   * Private, so the only way to obtain an instance is through bind, which has already checked each
   * argument against null.
   */
  private ActivityPaymentBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout amountSection, @NonNull MaterialButton btnAuthenticatePay,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnCancelPayment,
      @NonNull MaterialButton btnConfirmPayment, @NonNull TextView btnDialpad0,
      @NonNull TextView btnDialpad1, @NonNull TextView btnDialpad2, @NonNull TextView btnDialpad3,
      @NonNull TextView btnDialpad4, @NonNull TextView btnDialpad5, @NonNull TextView btnDialpad6,
      @NonNull TextView btnDialpad7, @NonNull TextView btnDialpad8, @NonNull TextView btnDialpad9,
      @NonNull TextView btnDialpadDelete, @NonNull TextView btnDialpadDot,
      @NonNull ImageButton btnDismissError, @NonNull MaterialButton btnDone,
      @NonNull MaterialButton btnRetry, @NonNull MaterialButton btnViewExplorer,
      @NonNull MaterialCardView cardConfirmation, @NonNull MaterialCardView cardError,
      @NonNull MaterialCardView cardFailure, @NonNull MaterialCardView cardSuccess,
      @NonNull MaterialCardView cardUserInfo, @NonNull LinearLayout dialpadSection,
      @NonNull TextView etAmount, @NonNull FrameLayout loadingOverlay,
      @NonNull LinearLayout merchantSection, @NonNull TextView tvActiveMerchant,
      @NonNull TextView tvConfirmAmount, @NonNull TextView tvConfirmFromUser,
      @NonNull TextView tvConfirmToMerchant, @NonNull TextView tvErrorMessage,
      @NonNull TextView tvFailureMessage, @NonNull TextView tvLoadingMessage,
      @NonNull TextView tvMerchantAddress, @NonNull TextView tvSuccessAmount,
      @NonNull TextView tvSuccessMerchant, @NonNull TextView tvSuccessTxId,
      @NonNull TextView tvUserName, @NonNull TextView tvWalletAddress) {
    // Plain assignments with no checks of their own; the non-null guarantee on these fields rests
    // entirely on bind having rejected any missing view first.
    this.rootView = rootView;
    this.amountSection = amountSection;
    this.btnAuthenticatePay = btnAuthenticatePay;
    this.btnBack = btnBack;
    this.btnCancelPayment = btnCancelPayment;
    this.btnConfirmPayment = btnConfirmPayment;
    this.btnDialpad0 = btnDialpad0;
    this.btnDialpad1 = btnDialpad1;
    this.btnDialpad2 = btnDialpad2;
    this.btnDialpad3 = btnDialpad3;
    this.btnDialpad4 = btnDialpad4;
    this.btnDialpad5 = btnDialpad5;
    this.btnDialpad6 = btnDialpad6;
    this.btnDialpad7 = btnDialpad7;
    this.btnDialpad8 = btnDialpad8;
    this.btnDialpad9 = btnDialpad9;
    this.btnDialpadDelete = btnDialpadDelete;
    this.btnDialpadDot = btnDialpadDot;
    this.btnDismissError = btnDismissError;
    this.btnDone = btnDone;
    this.btnRetry = btnRetry;
    this.btnViewExplorer = btnViewExplorer;
    this.cardConfirmation = cardConfirmation;
    this.cardError = cardError;
    this.cardFailure = cardFailure;
    this.cardSuccess = cardSuccess;
    this.cardUserInfo = cardUserInfo;
    this.dialpadSection = dialpadSection;
    this.etAmount = etAmount;
    this.loadingOverlay = loadingOverlay;
    this.merchantSection = merchantSection;
    this.tvActiveMerchant = tvActiveMerchant;
    this.tvConfirmAmount = tvConfirmAmount;
    this.tvConfirmFromUser = tvConfirmFromUser;
    this.tvConfirmToMerchant = tvConfirmToMerchant;
    this.tvErrorMessage = tvErrorMessage;
    this.tvFailureMessage = tvFailureMessage;
    this.tvLoadingMessage = tvLoadingMessage;
    this.tvMerchantAddress = tvMerchantAddress;
    this.tvSuccessAmount = tvSuccessAmount;
    this.tvSuccessMerchant = tvSuccessMerchant;
    this.tvSuccessTxId = tvSuccessTxId;
    this.tvUserName = tvUserName;
    this.tvWalletAddress = tvWalletAddress;
  }

  /**
   * Satisfies ViewBinding by returning the same root that bind received and cast, so the result
   * can be passed wherever a top-level view for this layout is needed.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent and no attaching; the returned root has no parent and no layout
   * parameters from one, so the caller must place it in a hierarchy itself.
   */
  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent set to true requires a non-null parent, since addView is then called on it;
   * with false the parent may be null and is used only during inflation.
   */
  @NonNull
  public static ActivityPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so the call returns the layout's own root rather
    // than the parent, which is what bind needs; a non-null parent still shapes the root's layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_payment, parent, false);
    // Attaching happens only after inflation and before bind, so a bind failure here still leaves
    // the root already added to the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // All lookups and the missing-view check are done by bind, so both inflate overloads fail the
    // same way when the layout lacks a required view.
    return bind(root);
  }

  /**
   * Works on any tree whose root is a ConstraintLayout and which contains every required id; the
   * ids are searched from rootView, so the same layout included elsewhere can also be bound.
   */
  @NonNull
  public static ActivityPaymentBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the block
    // with its id kept for the error message.
    int id;
    // Labeled block used as a single exit: any break skips the constructor call and falls through
    // to the exception below, while a full pass returns from inside the block.
    missingId: {
      // id is set before each lookup rather than after a failure, so at any break it already holds
      // the id that was not found.
      id = R.id.amountSection;
      // The lookup result is assigned straight to the expected view type; a view with the right id
      // but a different class would fail with a ClassCastException here, not with the missing-view
      // message.
      LinearLayout amountSection = ViewBindings.findChildViewById(rootView, id);
      if (amountSection == null) {
        break missingId;
      }

      id = R.id.btnAuthenticatePay;
      MaterialButton btnAuthenticatePay = ViewBindings.findChildViewById(rootView, id);
      if (btnAuthenticatePay == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCancelPayment;
      MaterialButton btnCancelPayment = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelPayment == null) {
        break missingId;
      }

      id = R.id.btnConfirmPayment;
      MaterialButton btnConfirmPayment = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmPayment == null) {
        break missingId;
      }

      id = R.id.btnDialpad0;
      TextView btnDialpad0 = ViewBindings.findChildViewById(rootView, id);
      if (btnDialpad0 == null) {
        break missingId;
      }

      id = R.id.btnDialpad1;
      TextView btnDialpad1 = ViewBindings.findChildViewById(rootView, id);
      if (btnDialpad1 == null) {
        break missingId;
      }

      id = R.id.btnDialpad2;
      TextView btnDialpad2 = ViewBindings.findChildViewById(rootView, id);
      if (btnDialpad2 == null) {
        break missingId;
      }

      id = R.id.btnDialpad3;
      TextView btnDialpad3 = ViewBindings.findChildViewById(rootView, id);
      if (btnDialpad3 == null) {
        break missingId;
      }

      id = R.id.btnDialpad4;
      TextView btnDialpad4 = ViewBindings.findChildViewById(rootView, id);
      if (btnDialpad4 == null) {
        break missingId;
      }

      id = R.id.btnDialpad5;
      TextView btnDialpad5 = ViewBindings.findChildViewById(rootView, id);
      if (btnDialpad5 == null) {
        break missingId;
      }

      id = R.id.btnDialpad6;
      TextView btnDialpad6 = ViewBindings.findChildViewById(rootView, id);
      if (btnDialpad6 == null) {
        break missingId;
      }

      id = R.id.btnDialpad7;
      TextView btnDialpad7 = ViewBindings.findChildViewById(rootView, id);
      if (btnDialpad7 == null) {
        break missingId;
      }

      id = R.id.btnDialpad8;
      TextView btnDialpad8 = ViewBindings.findChildViewById(rootView, id);
      if (btnDialpad8 == null) {
        break missingId;
      }

      id = R.id.btnDialpad9;
      TextView btnDialpad9 = ViewBindings.findChildViewById(rootView, id);
      if (btnDialpad9 == null) {
        break missingId;
      }

      id = R.id.btnDialpadDelete;
      TextView btnDialpadDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDialpadDelete == null) {
        break missingId;
      }

      id = R.id.btnDialpadDot;
      TextView btnDialpadDot = ViewBindings.findChildViewById(rootView, id);
      if (btnDialpadDot == null) {
        break missingId;
      }

      id = R.id.btnDismissError;
      ImageButton btnDismissError = ViewBindings.findChildViewById(rootView, id);
      if (btnDismissError == null) {
        break missingId;
      }

      id = R.id.btnDone;
      MaterialButton btnDone = ViewBindings.findChildViewById(rootView, id);
      if (btnDone == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnViewExplorer;
      MaterialButton btnViewExplorer = ViewBindings.findChildViewById(rootView, id);
      if (btnViewExplorer == null) {
        break missingId;
      }

      id = R.id.cardConfirmation;
      MaterialCardView cardConfirmation = ViewBindings.findChildViewById(rootView, id);
      if (cardConfirmation == null) {
        break missingId;
      }

      id = R.id.cardError;
      MaterialCardView cardError = ViewBindings.findChildViewById(rootView, id);
      if (cardError == null) {
        break missingId;
      }

      id = R.id.cardFailure;
      MaterialCardView cardFailure = ViewBindings.findChildViewById(rootView, id);
      if (cardFailure == null) {
        break missingId;
      }

      id = R.id.cardSuccess;
      MaterialCardView cardSuccess = ViewBindings.findChildViewById(rootView, id);
      if (cardSuccess == null) {
        break missingId;
      }

      id = R.id.cardUserInfo;
      MaterialCardView cardUserInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardUserInfo == null) {
        break missingId;
      }

      // The lookups run in declaration order, which fixes which id gets reported when several
      // views are missing: only the earliest absent one is named.
      id = R.id.dialpadSection;
      LinearLayout dialpadSection = ViewBindings.findChildViewById(rootView, id);
      if (dialpadSection == null) {
        break missingId;
      }

      // Looked up as TextView, matching the field type, so a layout view of any TextView subclass
      // under this id is accepted.
      id = R.id.etAmount;
      TextView etAmount = ViewBindings.findChildViewById(rootView, id);
      if (etAmount == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.merchantSection;
      LinearLayout merchantSection = ViewBindings.findChildViewById(rootView, id);
      if (merchantSection == null) {
        break missingId;
      }

      id = R.id.tvActiveMerchant;
      TextView tvActiveMerchant = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveMerchant == null) {
        break missingId;
      }

      id = R.id.tvConfirmAmount;
      TextView tvConfirmAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmAmount == null) {
        break missingId;
      }

      id = R.id.tvConfirmFromUser;
      TextView tvConfirmFromUser = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmFromUser == null) {
        break missingId;
      }

      id = R.id.tvConfirmToMerchant;
      TextView tvConfirmToMerchant = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirmToMerchant == null) {
        break missingId;
      }

      id = R.id.tvErrorMessage;
      TextView tvErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorMessage == null) {
        break missingId;
      }

      id = R.id.tvFailureMessage;
      TextView tvFailureMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvFailureMessage == null) {
        break missingId;
      }

      id = R.id.tvLoadingMessage;
      TextView tvLoadingMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingMessage == null) {
        break missingId;
      }

      id = R.id.tvMerchantAddress;
      TextView tvMerchantAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvMerchantAddress == null) {
        break missingId;
      }

      id = R.id.tvSuccessAmount;
      TextView tvSuccessAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessAmount == null) {
        break missingId;
      }

      id = R.id.tvSuccessMerchant;
      TextView tvSuccessMerchant = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessMerchant == null) {
        break missingId;
      }

      id = R.id.tvSuccessTxId;
      TextView tvSuccessTxId = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessTxId == null) {
        break missingId;
      }

      id = R.id.tvUserName;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      // Last required lookup; passing it means every local is non-null and the constructor call
      // below can no longer fail on a missing view.
      id = R.id.tvWalletAddress;
      TextView tvWalletAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvWalletAddress == null) {
        break missingId;
      }

      // Casting rootView is the only check on the root's type; a root that is not a
      // ConstraintLayout throws ClassCastException at this point even though every child was
      // found.
      return new ActivityPaymentBinding((ConstraintLayout) rootView, amountSection,
          btnAuthenticatePay, btnBack, btnCancelPayment, btnConfirmPayment, btnDialpad0,
          btnDialpad1, btnDialpad2, btnDialpad3, btnDialpad4, btnDialpad5, btnDialpad6, btnDialpad7,
          btnDialpad8, btnDialpad9, btnDialpadDelete, btnDialpadDot, btnDismissError, btnDone,
          btnRetry, btnViewExplorer, cardConfirmation, cardError, cardFailure, cardSuccess,
          cardUserInfo, dialpadSection, etAmount, loadingOverlay, merchantSection, tvActiveMerchant,
          tvConfirmAmount, tvConfirmFromUser, tvConfirmToMerchant, tvErrorMessage, tvFailureMessage,
          tvLoadingMessage, tvMerchantAddress, tvSuccessAmount, tvSuccessMerchant, tvSuccessTxId,
          tvUserName, tvWalletAddress);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full name, so
    // with btnBack absent the message ends in the form package:id/btnBack rather than a raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException signals the missing view instead of returning null, so callers never
    // receive a partly filled binding; catching it is the only way to handle a layout without
    // every required view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
