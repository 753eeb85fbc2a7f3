/*
 * Binds one item_log row: a LinearLayout root with four text views. The inflate overloads create
 * the row and pass it to bind, and bind resolves each text view by ID before the private
 * constructor stores them. The constructor runs only when all four lookups succeed, so the fields
 * are never null. Any missing ID ends in an exception that names it.
 */
package io.gardenia.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.gardenia.android.app.R;

/**
 * A view binding class for the {@link io.gardenia.android.app.R.layout#item_log item_log.xml}
 * layout file.
 * <p>
 * The binding fields are assigned views with matching IDs in the inflated layout.
 */
public final class ItemLogBinding implements ViewBinding {
	/**
	 * Row root, exposed by getRoot as a LinearLayout.
	 */
	@NonNull
	private final LinearLayout rootView;
	@NonNull
	public final TextView detailsText;
	@NonNull
	public final TextView levelText;
	@NonNull
	public final TextView messageText;
	@NonNull
	public final TextView timeText;

	/**
	 * Called only from bind, with all four views already found.
	 */
	private ItemLogBinding(@NonNull LinearLayout rootView, @NonNull TextView detailsText,
			@NonNull TextView levelText, @NonNull TextView messageText, @NonNull TextView timeText) {
		this.rootView = rootView;
		this.detailsText = detailsText;
		this.levelText = levelText;
		this.messageText = messageText;
		this.timeText = timeText;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	/**
	 * Uses a null parent, so the row's layout_ attributes are not applied by the inflater.
	 */
	@NonNull
	public static ItemLogBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemLogBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Inflates unattached so the returned view is the row root. It is attached by hand only if
		// asked, which then requires a non-null parent.
		View root = inflater.inflate(R.layout.item_log, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemLogBinding bind(@NonNull View rootView) {
		// Keeps the ID being looked up so that a break can report it.
		int id;
		missingId: {
			// Lookups follow field order, so the first absent view in that order is the one
			// reported.
			id = R.id.detailsText;
			TextView detailsText = ViewBindings.findChildViewById(rootView, id);
			if (detailsText == null) {
				break missingId;
			}

			id = R.id.levelText;
			TextView levelText = ViewBindings.findChildViewById(rootView, id);
			if (levelText == null) {
				break missingId;
			}

			id = R.id.messageText;
			TextView messageText = ViewBindings.findChildViewById(rootView, id);
			if (messageText == null) {
				break missingId;
			}

			id = R.id.timeText;
			TextView timeText = ViewBindings.findChildViewById(rootView, id);
			if (timeText == null) {
				break missingId;
			}

			// A root that is not a LinearLayout throws ClassCastException at this cast.
			return new ItemLogBinding((LinearLayout) rootView, detailsText, levelText, messageText,
					timeText);
		}
		// For example, if timeText is missing, id is R.id.timeText when the block breaks, and the
		// message carries its full resource name.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
