/*
 * Gives typed access to the two views of the activity_logs layout, a RecyclerView and a toolbar.
 * inflate builds the view tree from the layout, and bind looks up both children by ID. It returns
 * a binding only when both are found, and otherwise throws a NullPointerException that names the
 * first missing ID. The layout root must be a CoordinatorLayout, because bind casts it to that
 * type.
 */
package io.gardenia.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import io.gardenia.android.app.R;

public final class ActivityLogsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView logsRecyclerView;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityLogsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView logsRecyclerView, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.logsRecyclerView = logsRecyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself, so it always returns the layout root; attaching
    // is done by hand afterwards, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogsBinding bind(@NonNull View rootView) {
    // Each lookup stores its ID first so a missing view can be reported by name.
    int id;
    // A break here skips the return and leaves id on the failed lookup; logsRecyclerView is
    // checked first, so if both views are missing, only that one is reported.
    missingId: {
      id = R.id.logsRecyclerView;
      RecyclerView logsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (logsRecyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityLogsBinding((CoordinatorLayout) rootView, logsRecyclerView, toolbar);
    }
    // Turns the ID that failed into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
