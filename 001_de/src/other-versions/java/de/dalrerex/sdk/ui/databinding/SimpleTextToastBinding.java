/*
 * Holds the simple_text_toast layout, whose root TextView is also its one bound view, textView1.
 * inflate creates the tree, and bind checks the root for null and casts it without searching any
 * children.
 */
package de.dalrerex.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.dalrerex.sdk.ui.R;

public final class SimpleTextToastBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textView1;

  /**
   * When built by bind, both arguments are the same view.
   */
  private SimpleTextToastBinding(@NonNull TextView rootView, @NonNull TextView textView1) {
    this.rootView = rootView;
    this.textView1 = textView1;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SimpleTextToastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SimpleTextToastBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view; attaching happens only in addView below, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.simple_text_toast, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SimpleTextToastBinding bind(@NonNull View rootView) {
    // Guards against a null root despite the annotation, which only tools check.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout root is not a TextView.
    TextView textView1 = (TextView) rootView;

    return new SimpleTextToastBinding((TextView) rootView, textView1);
  }
}
