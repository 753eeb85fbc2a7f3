/*
 * Binds one item_location_node card: a MaterialCardView root holding a name text, a progress bar,
 * a ping text and an image. Callers either inflate a new card, which then goes through bind, or
 * bind an existing one. bind checks the four children in field order and builds the instance only
 * after all of them are present. The first missing child aborts with an exception carrying its
 * resource name.
 */
package io.gardenia.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.gardenia.android.app.R;

/**
 * A view binding class for the {@link io.gardenia.android.app.R.layout#item_location_node item_location_node.xml}
 * layout file.
 * <p>
 * The binding fields are assigned views with matching IDs in the inflated layout.
 */
public final class ItemLocationNodeBinding implements ViewBinding {
	/**
	 * Card root, kept private and returned by getRoot.
	 */
	@NonNull
	private final MaterialCardView rootView;
	@NonNull
	public final TextView locationName;
	@NonNull
	public final ProgressBar pingProgress;
	@NonNull
	public final TextView pingText;
	@NonNull
	public final ImageView selectionIndicator;

	/**
	 * Private, so every instance passes the lookups in bind first.
	 */
	private ItemLocationNodeBinding(@NonNull MaterialCardView rootView, @NonNull TextView locationName,
			@NonNull ProgressBar pingProgress, @NonNull TextView pingText,
			@NonNull ImageView selectionIndicator) {
		this.rootView = rootView;
		this.locationName = locationName;
		this.pingProgress = pingProgress;
		this.pingText = pingText;
		this.selectionIndicator = selectionIndicator;
	}

	@Override
	@NonNull
	public MaterialCardView getRoot() {
		return rootView;
	}

	/**
	 * Delegates with a null parent and no attachment, so the card's own layout_ attributes are not
	 * applied at inflation.
	 */
	@NonNull
	public static ItemLocationNodeBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemLocationNodeBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// attach is always false here. With attachToParent true the card is added to parent
		// afterwards, and parent must be non-null.
		View root = inflater.inflate(R.layout.item_location_node, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemLocationNodeBinding bind(@NonNull View rootView) {
		// After a break, id names the view that was not found.
		int id;
		missingId: {
			id = R.id.locationName;
			TextView locationName = ViewBindings.findChildViewById(rootView, id);
			if (locationName == null) {
				break missingId;
			}

			// A null here stops the lookup, so later views such as pingText are never searched
			// for.
			id = R.id.pingProgress;
			ProgressBar pingProgress = ViewBindings.findChildViewById(rootView, id);
			if (pingProgress == null) {
				break missingId;
			}

			id = R.id.pingText;
			TextView pingText = ViewBindings.findChildViewById(rootView, id);
			if (pingText == null) {
				break missingId;
			}

			id = R.id.selectionIndicator;
			ImageView selectionIndicator = ViewBindings.findChildViewById(rootView, id);
			if (selectionIndicator == null) {
				break missingId;
			}

			// A root that is not a MaterialCardView fails this cast with ClassCastException.
			return new ItemLocationNodeBinding((MaterialCardView) rootView, locationName, pingProgress,
					pingText, selectionIndicator);
		}
		// Reached only after a break. For example, if selectionIndicator alone is missing, the
		// first three lookups pass and its resource name appears in the message.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
