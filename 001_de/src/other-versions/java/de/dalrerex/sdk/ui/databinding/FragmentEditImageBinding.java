/*
 * Holds typed, non-null handles to the crop, filter, rotate and page-order buttons, the
 * SubsampleImageView and the bottom LinearLayout toolbar of the fragment_edit_image layout. This
 * is the same set of views that ActivityEditimageBinding holds for activity_editimage. A caller
 * gets an instance from inflate, which inflates the layout and delegates to bind, or from bind
 * directly on an existing view. bind checks all six children before constructing, so an instance
 * never holds a null view.
 */
package de.dalrerex.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.dalrerex.sdk.ui.R;
import de.dalrerex.sdk.ui.SubsampleImageView;

public final class FragmentEditImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cropButton;

  @NonNull
  public final Button filterButton;

  @NonNull
  public final SubsampleImageView imageView;

  @NonNull
  public final Button orderPageButton;

  @NonNull
  public final Button rotateButton;

  @NonNull
  public final LinearLayout toolbarBottom;

  /**
   * Reachable only through bind, after each view has passed its null check.
   */
  private FragmentEditImageBinding(@NonNull ConstraintLayout rootView, @NonNull Button cropButton,
      @NonNull Button filterButton, @NonNull SubsampleImageView imageView,
      @NonNull Button orderPageButton, @NonNull Button rotateButton,
      @NonNull LinearLayout toolbarBottom) {
    this.rootView = rootView;
    this.cropButton = cropButton;
    this.filterButton = filterButton;
    this.imageView = imageView;
    this.orderPageButton = orderPageButton;
    this.rotateButton = rotateButton;
    this.toolbarBottom = toolbarBottom;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same object for the binding's whole life, since rootView is final.
    return rootView;
  }

  @NonNull
  public static FragmentEditImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater, so the root is added only through the
    // addView below, which needs a non-null parent in that case.
    View root = inflater.inflate(R.layout.fragment_edit_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditImageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break here skips the return and leaves id at the first view not found. With cropButton
    // present and filterButton absent, the error names filterButton.
    missingId: {
      id = R.id.cropButton;
      Button cropButton = ViewBindings.findChildViewById(rootView, id);
      if (cropButton == null) {
        break missingId;
      }

      id = R.id.filterButton;
      Button filterButton = ViewBindings.findChildViewById(rootView, id);
      if (filterButton == null) {
        break missingId;
      }

      id = R.id.imageView;
      SubsampleImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.orderPageButton;
      Button orderPageButton = ViewBindings.findChildViewById(rootView, id);
      if (orderPageButton == null) {
        break missingId;
      }

      id = R.id.rotateButton;
      Button rotateButton = ViewBindings.findChildViewById(rootView, id);
      if (rotateButton == null) {
        break missingId;
      }

      id = R.id.toolbar_bottom;
      LinearLayout toolbarBottom = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBottom == null) {
        break missingId;
      }

      return new FragmentEditImageBinding((ConstraintLayout) rootView, cropButton, filterButton,
          imageView, orderPageButton, rotateButton, toolbarBottom);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
