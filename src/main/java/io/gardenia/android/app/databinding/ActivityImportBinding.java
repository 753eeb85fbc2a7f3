/*
 * Gives typed access to the views of the activity_import layout so callers can use them without
 * repeated lookups. The inflate overloads build the view tree from that layout and hand its root
 * to bind. bind looks up thirteen child views by ID in a fixed order and builds the binding only
 * when every one of them is found. The first view that is missing ends the lookups and throws a
 * NullPointerException that names its resource. bind also requires the layout root to be a
 * CoordinatorLayout, because it casts the root to that type.
 */
package io.gardenia.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.gardenia.android.app.R;

public final class ActivityImportBinding implements ViewBinding {
  /**
   * The layout's top-level view, returned by getRoot; it is typed as CoordinatorLayout because
   * bind casts the root to that type before it stores it.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton buttonAddFromClipboard;

  @NonNull
  public final MaterialButton buttonConnect;

  @NonNull
  public final ImageButton buttonDeleteSubscription;

  @NonNull
  public final MaterialButton buttonLogs;

  @NonNull
  public final ImageButton buttonRefreshSubscription;

  @NonNull
  public final LinearLayout emptyStateView;

  @NonNull
  public final RecyclerView locationsRecyclerView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView subscriptionDetails;

  @NonNull
  public final TextView subscriptionExpiry;

  @NonNull
  public final MaterialCardView subscriptionInfoCard;

  @NonNull
  public final TextView subscriptionName;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only bind calls this constructor, and it does so only after every lookup has returned a view,
   * so no field of a built binding is ever null.
   */
  private ActivityImportBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton buttonAddFromClipboard, @NonNull MaterialButton buttonConnect,
      @NonNull ImageButton buttonDeleteSubscription, @NonNull MaterialButton buttonLogs,
      @NonNull ImageButton buttonRefreshSubscription, @NonNull LinearLayout emptyStateView,
      @NonNull RecyclerView locationsRecyclerView, @NonNull ProgressBar progressBar,
      @NonNull TextView subscriptionDetails, @NonNull TextView subscriptionExpiry,
      @NonNull MaterialCardView subscriptionInfoCard, @NonNull TextView subscriptionName,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonAddFromClipboard = buttonAddFromClipboard;
    this.buttonConnect = buttonConnect;
    this.buttonDeleteSubscription = buttonDeleteSubscription;
    this.buttonLogs = buttonLogs;
    this.buttonRefreshSubscription = buttonRefreshSubscription;
    this.emptyStateView = emptyStateView;
    this.locationsRecyclerView = locationsRecyclerView;
    this.progressBar = progressBar;
    this.subscriptionDetails = subscriptionDetails;
    this.subscriptionExpiry = subscriptionExpiry;
    this.subscriptionInfoCard = subscriptionInfoCard;
    this.subscriptionName = subscriptionName;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImportBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing, so the caller must add getRoot() to a
    // container itself, or pass it to setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // the parent, and bind receives the right view; a non-null parent still supplies layout params
    // for that root. When attachToParent is true, parent must be non-null, because the root is
    // then added to it by hand.
    View root = inflater.inflate(R.layout.activity_import, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImportBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first so a missing view can be reported by name.
    int id;
    // A break anywhere in this labeled block jumps to the error path below it, with id still
    // holding the ID whose lookup failed; the return at the end of the block runs only when all
    // thirteen lookups succeed.
    missingId: {
      id = R.id.buttonAddFromClipboard;
      MaterialButton buttonAddFromClipboard = ViewBindings.findChildViewById(rootView, id);
      // For example, if only progressBar is absent, the first seven lookups succeed, id is left at
      // R.id.progressBar, and the five lookups after it never run.
      if (buttonAddFromClipboard == null) {
        break missingId;
      }

      id = R.id.buttonConnect;
      MaterialButton buttonConnect = ViewBindings.findChildViewById(rootView, id);
      if (buttonConnect == null) {
        break missingId;
      }

      id = R.id.buttonDeleteSubscription;
      ImageButton buttonDeleteSubscription = ViewBindings.findChildViewById(rootView, id);
      if (buttonDeleteSubscription == null) {
        break missingId;
      }

      id = R.id.buttonLogs;
      MaterialButton buttonLogs = ViewBindings.findChildViewById(rootView, id);
      if (buttonLogs == null) {
        break missingId;
      }

      id = R.id.buttonRefreshSubscription;
      ImageButton buttonRefreshSubscription = ViewBindings.findChildViewById(rootView, id);
      if (buttonRefreshSubscription == null) {
        break missingId;
      }

      id = R.id.emptyStateView;
      LinearLayout emptyStateView = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateView == null) {
        break missingId;
      }

      id = R.id.locationsRecyclerView;
      RecyclerView locationsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (locationsRecyclerView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.subscriptionDetails;
      TextView subscriptionDetails = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionDetails == null) {
        break missingId;
      }

      id = R.id.subscriptionExpiry;
      TextView subscriptionExpiry = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionExpiry == null) {
        break missingId;
      }

      id = R.id.subscriptionInfoCard;
      MaterialCardView subscriptionInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionInfoCard == null) {
        break missingId;
      }

      id = R.id.subscriptionName;
      TextView subscriptionName = ViewBindings.findChildViewById(rootView, id);
      if (subscriptionName == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // If the root is not a CoordinatorLayout, this cast throws ClassCastException even though
      // every child view was found.
      return new ActivityImportBinding((CoordinatorLayout) rootView, buttonAddFromClipboard,
          buttonConnect, buttonDeleteSubscription, buttonLogs, buttonRefreshSubscription,
          emptyStateView, locationsRecyclerView, progressBar, subscriptionDetails,
          subscriptionExpiry, subscriptionInfoCard, subscriptionName, toolbar);
    }
    // Resolves the numeric ID of the view that failed into its full resource name, in the form
    // package:id/entry, so the message names the view rather than giving a hex number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
