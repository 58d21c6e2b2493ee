/*
 * Keeps three views in final fields, each set once by the constructor, with getRoot returning the
 * RelativeLayout to ViewBinding callers.
 */
package de.dalrerex.sdk.ui.CyvaBex.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import de.dalrerex.sdk.ui.CroppingImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the views of the layout; the fragment looks them up and passes them in.
 */
public final class CroppingPageBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final CroppingImageView cropimage;

  @NonNull
  public final CircularProgressIndicator progressBar;

  public CroppingPageBinding(@NonNull RelativeLayout root, @NonNull CroppingImageView cropimage, @NonNull CircularProgressIndicator progressBar) {
    this.root = root;
    this.cropimage = cropimage;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return root;
  }
}
