/*
 * Finds the views of layout barcode_bottom_sheet by id and keeps them as typed fields. bind works
 * on the sheet's root view, which the two scan-screen holders pass in after finding it under
 * R.id.bottom_sheet. inflate creates the layout and then calls bind.
 */
package de.dalrerex.sdk.dalrerex_sdk_barcode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.dalrerex.sdk.dalrerex_sdk_barcode.R;

/**
 * Typed handles to the views of R.layout.barcode_bottom_sheet; its root is the sheet itself
 * (bottomSheetLayout), whatever id the include gives it.
 */
public final class BarcodeBottomSheetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The same object as rootView: the sheet's root is this layout, so it is not looked up by id.
   */
  @NonNull
  public final ConstraintLayout bottomSheetLayout;

  @NonNull
  public final RecyclerView barcodesRecyclerview;

  @NonNull
  public final TextView clearTextBottomSheet;

  @NonNull
  public final TextView codesTextBottomSheet;

  @NonNull
  public final TextView doneTextBottomSheet;

  private BarcodeBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView barcodesRecyclerview, @NonNull TextView clearTextBottomSheet,
      @NonNull TextView codesTextBottomSheet, @NonNull TextView doneTextBottomSheet) {
    this.rootView = rootView;
    this.bottomSheetLayout = rootView;
    this.barcodesRecyclerview = barcodesRecyclerview;
    this.clearTextBottomSheet = clearTextBottomSheet;
    this.codesTextBottomSheet = codesTextBottomSheet;
    this.doneTextBottomSheet = doneTextBottomSheet;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Only this three-argument inflate exists here; attachToParent true needs a non-null parent.
   */
  @NonNull
  public static BarcodeBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and then added, so bind receives the sheet's root rather than the parent.
    View root = inflater.inflate(R.layout.barcode_bottom_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BarcodeBottomSheetBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so when a view is absent the break leaves its id for the error
    // message.
    missingId: {
      id = R.id.barcodes_recyclerview;
      RecyclerView barcodesRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (barcodesRecyclerview == null) {
        break missingId;
      }

      id = R.id.clear_text_bottom_sheet;
      TextView clearTextBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (clearTextBottomSheet == null) {
        break missingId;
      }

      id = R.id.codes_text_bottom_sheet;
      TextView codesTextBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (codesTextBottomSheet == null) {
        break missingId;
      }

      id = R.id.done_text_bottom_sheet;
      TextView doneTextBottomSheet = ViewBindings.findChildViewById(rootView, id);
      if (doneTextBottomSheet == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast; it becomes both rootView and
      // bottomSheetLayout.
      return new BarcodeBottomSheetBinding((ConstraintLayout) rootView, barcodesRecyclerview,
          clearTextBottomSheet, codesTextBottomSheet, doneTextBottomSheet);
    }
    // Throws NullPointerException with the full resource name, for example
    // package:id/clear_text_bottom_sheet when that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
