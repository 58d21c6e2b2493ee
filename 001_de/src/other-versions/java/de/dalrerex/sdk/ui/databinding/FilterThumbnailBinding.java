/*
 * Binds one filter_thumbnail layout, a ConstraintLayout holding an image view, a circular progress
 * indicator and a text view, to final non-null fields. inflate creates the view tree, attaches it
 * to parent only when asked, and hands the root to bind. bind can also wrap a view inflated
 * elsewhere. Either all three children are found and a binding is built, or a NullPointerException
 * names the first one missing.
 */
package de.dalrerex.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.dalrerex.sdk.ui.R;

public final class FilterThumbnailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final CircularProgressIndicator progressIndicator;

  @NonNull
  public final TextView textView;

  private FilterThumbnailBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageView, @NonNull CircularProgressIndicator progressIndicator,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.progressIndicator = progressIndicator;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FilterThumbnailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilterThumbnailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false applies the parent's layout params without adding the view. The
    // addView below does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.filter_thumbnail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilterThumbnailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the lookup in progress so the throw after the block can name it. For example, a
    // missing progressIndicator leaves id at R.id.progressIndicator.
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.progressIndicator;
      CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The cast assumes a ConstraintLayout root, matching the return type of getRoot.
      return new FilterThumbnailBinding((ConstraintLayout) rootView, imageView, progressIndicator,
          textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
