/*
 * Holds typed references for one item_node card: a MaterialCardView root with a MaterialButton and
 * four text views. Inflating goes through bind, which resolves the five children by ID in field
 * order. Only a complete set of views reaches the private constructor, so every field is non-null.
 * If a child is absent, bind throws with that child's resource name instead of returning.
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
 * A view binding class for the {@link io.gardenia.android.app.R.layout#item_node item_node.xml}
 * layout file.
 * <p>
 * The binding fields are assigned views with matching IDs in the inflated layout.
 */
public final class ItemNodeBinding implements ViewBinding {
	/**
	 * Card root, returned by getRoot as a MaterialCardView.
	 */
	@NonNull
	private final MaterialCardView rootView;
	@NonNull
	public final MaterialButton buttonConnect;
	@NonNull
	public final TextView textActive;
	@NonNull
	public final TextView textEmoji;
	@NonNull
	public final TextView textLatency;
	@NonNull
	public final TextView textName;

	/**
	 * Private constructor; bind is the only caller and supplies non-null views.
	 */
	private ItemNodeBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton buttonConnect,
			@NonNull TextView textActive, @NonNull TextView textEmoji, @NonNull TextView textLatency,
			@NonNull TextView textName) {
		this.rootView = rootView;
		this.buttonConnect = buttonConnect;
		this.textActive = textActive;
		this.textEmoji = textEmoji;
		this.textLatency = textLatency;
		this.textName = textName;
	}

	@Override
	@NonNull
	public MaterialCardView getRoot() {
		return rootView;
	}

	/**
	 * Calls the three-argument form with a null parent, so the card's layout_ attributes are
	 * ignored by the inflater.
	 */
	@NonNull
	public static ItemNodeBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static ItemNodeBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// attach stays false so that bind receives the card, not the parent. attachToParent true
		// with a null parent fails at addView.
		View root = inflater.inflate(R.layout.item_node, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static ItemNodeBinding bind(@NonNull View rootView) {
		// Records the ID being searched for, so the error path knows which one failed.
		int id;
		missingId: {
			// buttonConnect is checked first; if several views are missing, it takes priority in
			// the message.
			id = R.id.buttonConnect;
			MaterialButton buttonConnect = ViewBindings.findChildViewById(rootView, id);
			if (buttonConnect == null) {
				break missingId;
			}

			id = R.id.textActive;
			TextView textActive = ViewBindings.findChildViewById(rootView, id);
			if (textActive == null) {
				break missingId;
			}

			id = R.id.textEmoji;
			TextView textEmoji = ViewBindings.findChildViewById(rootView, id);
			if (textEmoji == null) {
				break missingId;
			}

			id = R.id.textLatency;
			TextView textLatency = ViewBindings.findChildViewById(rootView, id);
			if (textLatency == null) {
				break missingId;
			}

			id = R.id.textName;
			TextView textName = ViewBindings.findChildViewById(rootView, id);
			if (textName == null) {
				break missingId;
			}

			// Casts the root; a root that is not a MaterialCardView throws ClassCastException.
			return new ItemNodeBinding((MaterialCardView) rootView, buttonConnect, textActive, textEmoji,
					textLatency, textName);
		}
		// For example, if textLatency is missing, the first three lookups succeed, id ends at
		// R.id.textLatency, and that name is put into the exception message.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
