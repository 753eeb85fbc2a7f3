/*
 * Binds one item_log_entry row, a LinearLayout root holding four text views, to final fields.
 * inflate creates the row and hands it to bind, and bind may also be called on a row that already
 * exists. bind looks up the four views in a fixed order and constructs the binding only when every
 * one is found. Otherwise it throws, naming the first ID it could not find.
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
 * A view binding class for the {@link io.gardenia.android.app.R.layout#item_log_entry item_log_entry.xml}
 * layout file.
 * <p>
 * The binding fields are assigned views with matching IDs in the inflated layout.
 */
public final class ItemLogEntryBinding implements ViewBinding {
	/**
	 * Private row root, returned by getRoot with its LinearLayout type.
	 */
	@NonNull
	private final LinearLayout rootView;
	@NonNull
	public final TextView textDetails;
	@NonNull
	public final TextView textLevel;
	@NonNull
	public final TextView textMessage;
	@NonNull
	public final TextView textTimestamp;

	/**
	 * Private, so all four arguments come from successful lookups in bind.
	 */
	private ItemLogEntryBinding(@NonNull LinearLayout rootView, @NonNull TextView textDetails,
			@NonNull TextView textLevel, @NonNull TextView textMessage,
			@NonNull TextView textTimestamp) {
		this.rootView = rootView;
		this.textDetails = textDetails;
		this.textLevel = textLevel;
		this.textMessage = textMessage;
		this.textTimestamp = textTimestamp;
	}

	@Override
	@NonNull
	public LinearLayout getRoot() {
		return rootView;
	}

	/**
	 * Null parent and no attachment, so layout_ attributes on the row root are dropped at
	 * inflation.
	 */
	@NonNull
	public static ItemLogEntryBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemLogEntryBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Never lets the inflater attach the row, so bind always gets the row root. A true
		// attachToParent then needs a non-null parent for addView.
		View root = inflater.inflate(R.layout.item_log_entry, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemLogEntryBinding bind(@NonNull View rootView) {
		// id is left holding the failing ID when the labeled block is exited early.
		int id;
		missingId: {
			id = R.id.textDetails;
			TextView textDetails = ViewBindings.findChildViewById(rootView, id);
			if (textDetails == null) {
				break missingId;
			}

			// Each null check breaks before later lookups run, so textMessage and textTimestamp
			// are skipped when textLevel is absent.
			id = R.id.textLevel;
			TextView textLevel = ViewBindings.findChildViewById(rootView, id);
			if (textLevel == null) {
				break missingId;
			}

			id = R.id.textMessage;
			TextView textMessage = ViewBindings.findChildViewById(rootView, id);
			if (textMessage == null) {
				break missingId;
			}

			id = R.id.textTimestamp;
			TextView textTimestamp = ViewBindings.findChildViewById(rootView, id);
			if (textTimestamp == null) {
				break missingId;
			}

			// Throws ClassCastException if the root is not a LinearLayout.
			return new ItemLogEntryBinding((LinearLayout) rootView, textDetails, textLevel, textMessage,
					textTimestamp);
		}
		// For example, a row without textDetails fails on the first lookup, and its resource name
		// is reported.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
