/*
 * Holds five views as final fields of one ViewBinding: the constructor assigns each argument to
 * its field, and getRoot returns the ConstraintLayout root. Nothing is looked up or checked here,
 * so the views must already exist when the constructor runs.
 */
package CyvaBex.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import de.dalrerex.sdk.ui.SubsampleImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the views of the layout; the fragment looks them up and passes them in.
 */
public final class PageImageBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final CheckBox checkboxFilterAll;

  @NonNull
  public final FrameLayout checkboxFilterAllLayout;

  @NonNull
  public final SubsampleImageView imageView;

  @NonNull
  public final RecyclerView thumbnailView;

  public PageImageBinding(@NonNull ConstraintLayout root, @NonNull CheckBox checkboxFilterAll, @NonNull FrameLayout checkboxFilterAllLayout, @NonNull SubsampleImageView imageView, @NonNull RecyclerView thumbnailView) {
    this.root = root;
    this.checkboxFilterAll = checkboxFilterAll;
    this.checkboxFilterAllLayout = checkboxFilterAllLayout;
    this.imageView = imageView;
    this.thumbnailView = thumbnailView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    // getRoot and the root field give the same object.
    return root;
  }
}
