/*
 * Binds the views of the activity_subscription_main layout, whose root is a CoordinatorLayout, to
 * typed final fields so callers skip repeated ID lookups. Either inflate overload builds the view
 * tree and passes it to bind, which also serves a tree that is already inflated. bind finds all
 * seven required children first and only then calls the private constructor, so every instance
 * holds non-null references. A tree lacking any of those IDs fails at once with an exception that
 * names the first absent ID. After construction an instance holds no other state and does no
 * further work.
 */
package io.gardenia.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import io.gardenia.android.app.R;

/**
 * A view binding class for the {@link io.gardenia.android.app.R.layout#activity_subscription_main activity_subscription_main.xml}
 * layout file.
 * <p>
 * The binding fields are assigned views with matching IDs in the inflated layout.
 */
public final class ActivitySubscriptionMainBinding implements ViewBinding {
	/**
	 * Root of the inflated tree, kept private and reached only through getRoot, which returns it
	 * with its concrete type.
	 */
	@NonNull
	private final CoordinatorLayout rootView;
	@NonNull
	public final ProgressBar progressBar;
	@NonNull
	public final RecyclerView recyclerLogs;
	@NonNull
	public final RecyclerView recyclerNodes;
	@NonNull
	public final TabLayout tabLayout;
	@NonNull
	public final TextView textEmptyState;
	@NonNull
	public final TextView textLogsEmpty;
	@NonNull
	public final MaterialToolbar toolbar;

	/**
	 * Private, so instances come only from bind, after every view has been found.
	 */
	private ActivitySubscriptionMainBinding(@NonNull CoordinatorLayout rootView, @NonNull ProgressBar progressBar,
			@NonNull RecyclerView recyclerLogs, @NonNull RecyclerView recyclerNodes,
			@NonNull TabLayout tabLayout, @NonNull TextView textEmptyState,
			@NonNull TextView textLogsEmpty, @NonNull MaterialToolbar toolbar) {
		this.rootView = rootView;
		this.progressBar = progressBar;
		this.recyclerLogs = recyclerLogs;
		this.recyclerNodes = recyclerNodes;
		this.tabLayout = tabLayout;
		this.textEmptyState = textEmptyState;
		this.textLogsEmpty = textLogsEmpty;
		this.toolbar = toolbar;
	}

	/**
	 * Narrows the return type of ViewBinding.getRoot from View to CoordinatorLayout.
	 */
	@Override
	@NonNull
	public CoordinatorLayout getRoot() {
		return rootView;
	}

	/**
	 * Passes a null parent, so the inflater has no parent to build layout params from and the
	 * root's layout_ attributes are not applied.
	 */
	@NonNull
	public static ActivitySubscriptionMainBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ActivitySubscriptionMainBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Inflates with attach set to false even when attachToParent is true, because inflate with
		// attach true returns the parent rather than the layout root, and bind needs the root. The
		// parent still supplies layout params, and the view is then added by hand. When
		// attachToParent is true, parent must be non-null or addView throws.
		View root = inflater.inflate(R.layout.activity_subscription_main, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ActivitySubscriptionMainBinding bind(@NonNull View rootView) {
		// id always holds the ID currently being looked up, so a break out of the labeled block
		// leaves it naming the view that was not found.
		int id;
		missingId: {
			id = R.id.progressBar;
			// A null result means no descendant carries this ID. Lookups run in field order, so
			// only the first missing ID is ever reported.
			ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
			if (progressBar == null) {
				break missingId;
			}

			id = R.id.recyclerLogs;
			RecyclerView recyclerLogs = ViewBindings.findChildViewById(rootView, id);
			if (recyclerLogs == null) {
				break missingId;
			}

			id = R.id.recyclerNodes;
			RecyclerView recyclerNodes = ViewBindings.findChildViewById(rootView, id);
			if (recyclerNodes == null) {
				break missingId;
			}

			id = R.id.tabLayout;
			TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
			if (tabLayout == null) {
				break missingId;
			}

			id = R.id.textEmptyState;
			TextView textEmptyState = ViewBindings.findChildViewById(rootView, id);
			if (textEmptyState == null) {
				break missingId;
			}

			id = R.id.textLogsEmpty;
			TextView textLogsEmpty = ViewBindings.findChildViewById(rootView, id);
			if (textLogsEmpty == null) {
				break missingId;
			}

			id = R.id.toolbar;
			MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
			if (toolbar == null) {
				break missingId;
			}

			// Casts the root: a View that is not a CoordinatorLayout throws ClassCastException
			// here even when all seven children were found.
			return new ActivitySubscriptionMainBinding((CoordinatorLayout) rootView, progressBar,
					recyclerLogs, recyclerNodes, tabLayout, textEmptyState, textLogsEmpty, toolbar);
		}
		// Reached only through a break. For example, if recyclerLogs is absent, id still holds
		// R.id.recyclerLogs and the message ends with its full resource name in package:type/entry
		// form.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
