/*
 * Wraps the fragment_filter layout so callers reach its checkbox, image view and thumbnail list as
 * typed fields instead of repeated id lookups. Either inflate overload builds the view tree and
 * hands it to bind, which finds each required child by id and creates the holder. bind can also be
 * called directly on a tree inflated elsewhere. A missing child, or a root that is not a
 * ConstraintLayout, fails inside bind rather than later at first use.
 */
package de.dalrerex.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.dalrerex.sdk.ui.R;
import de.dalrerex.sdk.ui.SubsampleImageView;

public final class FragmentFilterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox checkboxFilterAll;

  @NonNull
  public final SubsampleImageView imageView;

  @NonNull
  public final RecyclerView thumbnailView;

  private FragmentFilterBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox checkboxFilterAll, @NonNull SubsampleImageView imageView,
      @NonNull RecyclerView thumbnailView) {
    this.rootView = rootView;
    this.checkboxFilterAll = checkboxFilterAll;
    this.imageView = imageView;
    this.thumbnailView = thumbnailView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFilterBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means the inflater never attaches the view; parent only supplies layout
    // params, and attaching happens below. If attachToParent is true with a null parent, addView
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFilterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // The id is assigned before each lookup so it is still correct after a break; assigning it
    // after the lookup would report the previous view's id.
    missingId: {
      id = R.id.checkboxFilterAll;
      CheckBox checkboxFilterAll = ViewBindings.findChildViewById(rootView, id);
      if (checkboxFilterAll == null) {
        break missingId;
      }

      id = R.id.imageView;
      SubsampleImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.thumbnailView;
      RecyclerView thumbnailView = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new FragmentFilterBinding((ConstraintLayout) rootView, checkboxFilterAll, imageView,
          thumbnailView);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
