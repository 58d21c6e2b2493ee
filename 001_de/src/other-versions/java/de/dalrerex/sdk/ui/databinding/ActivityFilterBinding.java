/*
 * Binds the activity_filter layout, whose ConstraintLayout root holds a filter-all checkbox, a
 * SubsampleImageView and a RecyclerView of thumbnails, all kept as non-null final fields. inflate
 * inflates the layout, attaches it to a parent if asked, and passes the root to bind. bind looks
 * up the three children in order and throws NullPointerException naming the first one that is
 * missing.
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

public final class ActivityFilterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox checkboxFilterAll;

  @NonNull
  public final SubsampleImageView imageView;

  @NonNull
  public final RecyclerView thumbnailView;

  private ActivityFilterBinding(@NonNull ConstraintLayout rootView,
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
  public static ActivityFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand below, so a null parent is fine only while attachToParent is
    // false.
    View root = inflater.inflate(R.layout.activity_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFilterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Checks run checkbox, image view, thumbnails. If both the image view and the thumbnails are
    // missing, only the image view's id reaches the error, since the block is left at the first
    // null.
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

      return new ActivityFilterBinding((ConstraintLayout) rootView, checkboxFilterAll, imageView,
          thumbnailView);
    }
    // getResourceName turns the numeric id into its full resource name, which makes the message
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
