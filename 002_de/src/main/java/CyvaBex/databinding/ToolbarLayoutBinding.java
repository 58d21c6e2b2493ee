/*
 * Binds a toolbar screen. It inflates a layout whose root is a RootConstraintLayout and keeps
 * typed references to its view stub, toolbar and title.
 */
package CyvaBex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.MaterialToolbar;

import de.dalrerex.sdk.ui.R;
import de.dalrerex.sdk.ui.RootConstraintLayout;

public final class ToolbarLayoutBinding implements ViewBinding {
  @NonNull
  public final RootConstraintLayout root;

  @NonNull
  public final ViewStub viewStub;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView title;

  public ToolbarLayoutBinding(@NonNull RootConstraintLayout rootView,
      @NonNull ViewStub viewStub, @NonNull MaterialToolbar toolbar, @NonNull TextView title) {
    this.root = rootView;
    this.viewStub = viewStub;
    this.toolbar = toolbar;
    this.title = title;
  }

  @NonNull
  public static ToolbarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // The layout is inflated with no parent and attachToRoot false, so the root is not added to
    // any view. The cast requires the layout's root element to be a RootConstraintLayout.
    RootConstraintLayout root = (RootConstraintLayout) inflater.inflate(R.layout.dalrerex__sdk_activity_dalrerex, null, false);
    // The three children are looked up by id inside the freshly inflated root.
    return new ToolbarLayoutBinding(root, root.findViewById(R.id.viewStub), root.findViewById(R.id.toolbar),
        root.findViewById(R.id.title));
  }

  @Override
  @NonNull
  public final View getRoot() {
    return root;
  }

}
