/*
 * Wraps one item_location card, a MaterialCardView containing a name text and an image, as a
 * binding whose fields are looked up once at bind time. The inflate methods build the card and
 * delegate to bind, and bind fails with the missing ID rather than returning a partly filled
 * object.
 */
package io.gardenia.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.gardenia.android.app.R;

/**
 * A view binding class for the {@link io.gardenia.android.app.R.layout#item_location item_location.xml}
 * layout file.
 * <p>
 * The binding fields are assigned views with matching IDs in the inflated layout.
 */
public final class ItemLocationBinding implements ViewBinding {
	/**
	 * Root card, returned by getRoot with its MaterialCardView type.
	 */
	@NonNull
	private final MaterialCardView rootView;
	@NonNull
	public final TextView locationName;
	@NonNull
	public final ImageView selectedIndicator;

	private ItemLocationBinding(@NonNull MaterialCardView rootView, @NonNull TextView locationName,
			@NonNull ImageView selectedIndicator) {
		this.rootView = rootView;
		this.locationName = locationName;
		this.selectedIndicator = selectedIndicator;
	}

	@Override
	@NonNull
	public MaterialCardView getRoot() {
		return rootView;
	}

	@NonNull
	public static ItemLocationBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	/**
	 * attachToParent true needs a non-null parent. The inflater never attaches the view itself, so
	 * bind always receives the card rather than the parent.
	 */
	@NonNull
	public static ItemLocationBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.item_location, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemLocationBinding bind(@NonNull View rootView) {
		// Holds the last ID tried, so after a break it names the absent view.
		int id;
		missingId: {
			// Checked first: if both views are missing, only locationName is reported.
			id = R.id.locationName;
			TextView locationName = ViewBindings.findChildViewById(rootView, id);
			if (locationName == null) {
				break missingId;
			}

			id = R.id.selectedIndicator;
			ImageView selectedIndicator = ViewBindings.findChildViewById(rootView, id);
			if (selectedIndicator == null) {
				break missingId;
			}

			// Fails with ClassCastException if the root view is not a MaterialCardView.
			return new ItemLocationBinding((MaterialCardView) rootView, locationName, selectedIndicator);
		}
		// Turns the numeric ID into its package:type/entry resource name so that the exception
		// message is readable.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
