package CyvaBex.databinding;

import android.view.View;
import android.widget.FrameLayout;
import de.dalrerex.sdk.ui.AutofitRecyclerView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Holds the views of the layout; the fragment looks them up and passes them in.
 */
public final class ReorderPagesViewBinding implements ViewBinding {
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final AutofitRecyclerView recyclerView;

  public ReorderPagesViewBinding(@NonNull FrameLayout root, @NonNull AutofitRecyclerView recyclerView) {
    this.root = root;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return root;
  }
}
