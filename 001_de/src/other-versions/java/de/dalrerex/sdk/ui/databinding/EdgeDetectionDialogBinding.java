/*
 * Gives typed access to the image view and the title and message text views of the
 * edge_detection_dialog layout, whose root is a LinearLayout. inflate inflates the layout and
 * forwards the root to bind. bind either returns a binding with all three views or throws
 * NullPointerException naming the first one missing.
 */
package de.dalrerex.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.dalrerex.sdk.ui.R;

public final class EdgeDetectionDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView title;

  private EdgeDetectionDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageView imageView,
      @NonNull TextView message, @NonNull TextView title) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.message = message;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EdgeDetectionDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EdgeDetectionDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself. When attachToParent is true the addView below
    // does, so parent must then be non-null.
    View root = inflater.inflate(R.layout.edge_detection_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EdgeDetectionDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Order matters only for the error: image view, then message, then title, and the first absent
    // one is reported.
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails with ClassCastException here, after all lookups
      // have succeeded.
      return new EdgeDetectionDialogBinding((LinearLayout) rootView, imageView, message, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
