/*
 * Holds typed references to the views of the fragment_vpn_main layout: a ConstraintLayout root
 * with two buttons, a text input, a loader frame and a title text. The inflate overloads create
 * the tree and hand it to bind, which looks up the five children in a fixed order. The constructor
 * runs only after all five are found, so no field is ever null. A missing child raises an
 * exception that names its resource ID.
 */
package io.gardenia.android.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.gardenia.android.app.R;

/**
 * A view binding class for the {@link io.gardenia.android.app.R.layout#fragment_vpn_main fragment_vpn_main.xml}
 * layout file.
 * <p>
 * The binding fields are assigned views with matching IDs in the inflated layout.
 */
public final class FragmentVpnMainBinding implements ViewBinding {
	/**
	 * Private root, exposed as a ConstraintLayout through getRoot.
	 */
	@NonNull
	private final ConstraintLayout rootView;
	@NonNull
	public final AppCompatButton bConnect;
	@NonNull
	public final AppCompatButton bDisconnect;
	@NonNull
	public final AppCompatEditText etKeyInput;
	@NonNull
	public final FrameLayout loader;
	@NonNull
	public final AppCompatTextView tvInputTitle;

	/**
	 * Reachable only from bind, which guarantees each argument is non-null.
	 */
	private FragmentVpnMainBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatButton bConnect,
			@NonNull AppCompatButton bDisconnect, @NonNull AppCompatEditText etKeyInput,
			@NonNull FrameLayout loader, @NonNull AppCompatTextView tvInputTitle) {
		this.rootView = rootView;
		this.bConnect = bConnect;
		this.bDisconnect = bDisconnect;
		this.etKeyInput = etKeyInput;
		this.loader = loader;
		this.tvInputTitle = tvInputTitle;
	}

	@Override
	@NonNull
	public ConstraintLayout getRoot() {
		return rootView;
	}

	/**
	 * Same as inflating with a null parent and no attachment; the root's layout_ attributes are
	 * then ignored by the inflater.
	 */
	@NonNull
	public static FragmentVpnMainBinding inflate(@NonNull LayoutInflater inflater) {
		return inflate(inflater, null, false);
	}

	@NonNull
	public static FragmentVpnMainBinding inflate(@NonNull LayoutInflater inflater,
			@Nullable ViewGroup parent, boolean attachToParent) {
		// Inflates without attaching so that the returned view is the layout root itself, which
		// bind requires. The root is attached afterwards only on request, and a true
		// attachToParent with a null parent fails in addView.
		View root = inflater.inflate(R.layout.fragment_vpn_main, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static FragmentVpnMainBinding bind(@NonNull View rootView) {
		// Tracks the ID under lookup so that the code after the labeled block can report which one
		// failed.
		int id;
		missingId: {
			// Field names are camel-case forms of the underscore IDs, so R.id.b_connect fills
			// bConnect.
			id = R.id.b_connect;
			AppCompatButton bConnect = ViewBindings.findChildViewById(rootView, id);
			if (bConnect == null) {
				break missingId;
			}

			id = R.id.b_disconnect;
			AppCompatButton bDisconnect = ViewBindings.findChildViewById(rootView, id);
			if (bDisconnect == null) {
				break missingId;
			}

			id = R.id.et_key_input;
			AppCompatEditText etKeyInput = ViewBindings.findChildViewById(rootView, id);
			if (etKeyInput == null) {
				break missingId;
			}

			id = R.id.loader;
			FrameLayout loader = ViewBindings.findChildViewById(rootView, id);
			if (loader == null) {
				break missingId;
			}

			id = R.id.tv_input_title;
			AppCompatTextView tvInputTitle = ViewBindings.findChildViewById(rootView, id);
			if (tvInputTitle == null) {
				break missingId;
			}

			// Casts the root to ConstraintLayout; a root of any other type throws
			// ClassCastException instead of the missing-view exception.
			return new FragmentVpnMainBinding((ConstraintLayout) rootView, bConnect, bDisconnect, etKeyInput,
					loader, tvInputTitle);
		}
		// Only a break reaches here. For example, if loader is absent, the first three lookups
		// succeed, id is left at R.id.loader, and the message names that resource.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
