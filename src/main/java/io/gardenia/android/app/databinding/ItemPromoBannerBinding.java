/*
 * Binds one item_promo_banner card, a MaterialCardView root with a MaterialButton and two text
 * views, to typed fields. Both inflate overloads build the card and then call bind, which looks up
 * the three children and constructs the binding only if all are present. Any absent child aborts
 * with an exception naming its resource ID.
 */
package io.gardenia.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.gardenia.android.app.R;

/**
 * A view binding class for the {@link io.gardenia.android.app.R.layout#item_promo_banner item_promo_banner.xml}
 * layout file.
 * <p>
 * The binding fields are assigned views with matching IDs in the inflated layout.
 */
public final class ItemPromoBannerBinding implements ViewBinding {
	/**
	 * Root card, kept private and returned through getRoot.
	 */
	@NonNull
	private final MaterialCardView rootView;
	@NonNull
	public final MaterialButton promoButton;
	@NonNull
	public final TextView promoDescription;
	@NonNull
	public final TextView promoTitle;

	/**
	 * Only bind calls this, after all three lookups have succeeded.
	 */
	private ItemPromoBannerBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton promoButton,
			@NonNull TextView promoDescription, @NonNull TextView promoTitle) {
		this.rootView = rootView;
		this.promoButton = promoButton;
		this.promoDescription = promoDescription;
		this.promoTitle = promoTitle;
	}

	@Override
	@NonNull
	public MaterialCardView getRoot() {
		return rootView;
	}

	/**
	 * Inflates with no parent, so the card's own layout_ attributes are not applied.
	 */
	@NonNull
	public static ItemPromoBannerBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemPromoBannerBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Inflates without attaching so that bind gets the card itself. Attachment happens
		// afterwards only on request, and requires a non-null parent.
		View root = inflater.inflate(R.layout.item_promo_banner, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemPromoBannerBinding bind(@NonNull View rootView) {
		// After an early break, id names the view that could not be found.
		int id;
		missingId: {
			// Lookups go button, description, title; the first one missing ends the search.
			id = R.id.promoButton;
			MaterialButton promoButton = ViewBindings.findChildViewById(rootView, id);
			if (promoButton == null) {
				break missingId;
			}

			id = R.id.promoDescription;
			TextView promoDescription = ViewBindings.findChildViewById(rootView, id);
			if (promoDescription == null) {
				break missingId;
			}

			id = R.id.promoTitle;
			TextView promoTitle = ViewBindings.findChildViewById(rootView, id);
			if (promoTitle == null) {
				break missingId;
			}

			// Throws ClassCastException if the root view is not a MaterialCardView.
			return new ItemPromoBannerBinding((MaterialCardView) rootView, promoButton, promoDescription,
					promoTitle);
		}
		// For example, if only promoTitle is absent, id is R.id.promoTitle and its
		// package:type/entry name ends the message.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
