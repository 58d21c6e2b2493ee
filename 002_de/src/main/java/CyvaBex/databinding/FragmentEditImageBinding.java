/*
 * Collects nine views into one object: the constructor copies each argument into a matching public
 * final field, and getRoot returns the ConstraintLayout so the object meets the ViewBinding
 * contract. The fields are final, so each view reference stays fixed for the life of the binding.
 */
package CyvaBex.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.material.button.MaterialButton;
import de.dalrerex.sdk.ui.SubsampleImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the views of the layout; the fragment looks them up and passes them in.
 */
public final class FragmentEditImageBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final MaterialButton addButton;

  @NonNull
  public final MaterialButton cropButton;

  @NonNull
  public final MaterialButton filterButton;

  /**
   * imageView is typed as SubsampleImageView, so callers reach that class's own methods through
   * this field without casting.
   */
  @NonNull
  public final SubsampleImageView imageView;

  @NonNull
  public final MaterialButton orderPageButton;

  @NonNull
  public final MaterialButton retakeButton;

  @NonNull
  public final MaterialButton rotateButton;

  @NonNull
  public final LinearLayout toolbarBottom;

  /**
   * Five parameters share the MaterialButton type, so passing two buttons in swapped order still
   * compiles but binds each field to the wrong view.
   */
  public FragmentEditImageBinding(@NonNull ConstraintLayout root, @NonNull MaterialButton addButton, @NonNull MaterialButton cropButton, @NonNull MaterialButton filterButton, @NonNull SubsampleImageView imageView, @NonNull MaterialButton orderPageButton, @NonNull MaterialButton retakeButton, @NonNull MaterialButton rotateButton, @NonNull LinearLayout toolbarBottom) {
    this.root = root;
    this.addButton = addButton;
    this.cropButton = cropButton;
    this.filterButton = filterButton;
    this.imageView = imageView;
    this.orderPageButton = orderPageButton;
    this.retakeButton = retakeButton;
    this.rotateButton = rotateButton;
    this.toolbarBottom = toolbarBottom;
  }

  @Override
  @NonNull
  public final View getRoot() {
    // The object returned here is the same one passed to the constructor as root.
    return root;
  }
}
