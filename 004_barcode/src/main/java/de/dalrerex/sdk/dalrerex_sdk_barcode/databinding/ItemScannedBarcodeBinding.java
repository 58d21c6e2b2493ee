/*
 * Binds the four child views of the scanned-barcode row layout to typed fields, so callers don't
 * look them up one by one. The inflate methods inflate the layout and pass the root to bind. bind
 * looks up each child by id, in order. The first child it can't find ends the lookup with an
 * exception that names that id. An instance exists only when all four views were found.
 */
package de.dalrerex.sdk.dalrerex_sdk_barcode.databinding;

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

import de.dalrerex.sdk.dalrerex_sdk_barcode.R;

/**
 * Typed handles to the views of R.layout.item_scanned_barcode.
 */
public final class ItemScannedBarcodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView barcodeImageItem;

  @NonNull
  public final TextView typeBarcodeItem;

  @NonNull
  public final TextView dataBarcodeItem;

  @NonNull
  public final ImageView deleteIconItem;

  /**
   * Private, so instances come only from bind, after every lookup has found its view.
   */
  private ItemScannedBarcodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView barcodeImageItem, @NonNull TextView typeBarcodeItem, @NonNull TextView dataBarcodeItem, @NonNull ImageView deleteIconItem) {
    this.rootView = rootView;
    this.barcodeImageItem = barcodeImageItem;
    this.typeBarcodeItem = typeBarcodeItem;
    this.dataBarcodeItem = dataBarcodeItem;
    this.deleteIconItem = deleteIconItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemScannedBarcodeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemScannedBarcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching: the parent still supplies layout
    // params, and the explicit addView below keeps root as the layout's own root. Inflating with
    // attach true would return the parent instead.
    View root = inflater.inflate(R.layout.item_scanned_barcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemScannedBarcodeBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before the lookup, so breaking out of this labelled block leaves id
    // naming the first view that was not found.
    missingId: {
      id = R.id.barcode_image_item;
      ImageView barcodeImageItem = ViewBindings.findChildViewById(rootView, id);
      if (barcodeImageItem == null) {
        break missingId;
      }

      id = R.id.type_barcode_item;
      TextView typeBarcodeItem = ViewBindings.findChildViewById(rootView, id);
      if (typeBarcodeItem == null) {
        break missingId;
      }

      id = R.id.data_barcode_item;
      TextView dataBarcodeItem = ViewBindings.findChildViewById(rootView, id);
      if (dataBarcodeItem == null) {
        break missingId;
      }

      id = R.id.delete_icon_item;
      ImageView deleteIconItem = ViewBindings.findChildViewById(rootView, id);
      if (deleteIconItem == null) {
        break missingId;
      }

      // The layout's root must be a LinearLayout; any other root type makes this cast throw
      // ClassCastException.
      return new ItemScannedBarcodeBinding((LinearLayout) rootView, barcodeImageItem, typeBarcodeItem, dataBarcodeItem, deleteIconItem);
    }
    // getResourceName gives the full "package:id/name" form used in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
