/*
 * Looks up the views of layout activity_barcode_scan once and keeps them as typed fields. inflate
 * builds the layout and hands its root to bind. bind finds each required child by id, binds the
 * included bottom sheet through BarcodeBottomSheetBinding and builds the holder through the
 * private constructor, or throws, naming the first view it could not find.
 */
package de.dalrerex.sdk.dalrerex_sdk_barcode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import de.dalrerex.sdk.barcode.graphic.GraphicOverlay;

import de.dalrerex.sdk.dalrerex_sdk_barcode.R;

/**
 * Typed handles to the views of R.layout.activity_barcode_scan.
 */
public final class ActivityBarcodeScanBinding implements ViewBinding {
  /**
   * Returned by getRoot; it must be a CoordinatorLayout, since bind casts the root to one.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final GraphicOverlay graphicOverlay;

  @NonNull
  public final ImageView btnCloseIconToolbar;

  @NonNull
  public final ImageView btnFlashIconToolbar;

  @NonNull
  public final TextView txtPointer;

  @NonNull
  public final ImageView bottomImage;

  /**
   * The nested holder of the included sheet, so its children are reached as
   * bottomSheet.barcodesRecyclerview and so on.
   */
  @NonNull
  public final BarcodeBottomSheetBinding bottomSheet;

  private ActivityBarcodeScanBinding(@NonNull CoordinatorLayout rootView, @NonNull PreviewView previewView, @NonNull GraphicOverlay graphicOverlay, @NonNull ImageView btnCloseIconToolbar, @NonNull ImageView btnFlashIconToolbar, @NonNull TextView txtPointer, @NonNull ImageView bottomImage, @NonNull BarcodeBottomSheetBinding bottomSheet) {
    this.rootView = rootView;
    this.previewView = previewView;
    this.graphicOverlay = graphicOverlay;
    this.btnCloseIconToolbar = btnCloseIconToolbar;
    this.btnFlashIconToolbar = btnFlashIconToolbar;
    this.txtPointer = txtPointer;
    this.bottomImage = bottomImage;
    this.bottomSheet = bottomSheet;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBarcodeScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the layout without a parent and without attaching it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBarcodeScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached and added afterwards, so the returned root is the layout's
    // own root and not the parent; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_barcode_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBarcodeScanBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break leaves id at the view that was missing, and the
    // lookups after it never run.
    missingId: {
      id = R.id.preview_view;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.graphic_overlay;
      GraphicOverlay graphicOverlay = ViewBindings.findChildViewById(rootView, id);
      if (graphicOverlay == null) {
        break missingId;
      }

      id = R.id.btn_close_icon_toolbar;
      ImageView btnCloseIconToolbar = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseIconToolbar == null) {
        break missingId;
      }

      id = R.id.btn_flash_icon_toolbar;
      ImageView btnFlashIconToolbar = ViewBindings.findChildViewById(rootView, id);
      if (btnFlashIconToolbar == null) {
        break missingId;
      }

      id = R.id.txt_pointer;
      TextView txtPointer = ViewBindings.findChildViewById(rootView, id);
      if (txtPointer == null) {
        break missingId;
      }

      id = R.id.bottom_image;
      ImageView bottomImage = ViewBindings.findChildViewById(rootView, id);
      if (bottomImage == null) {
        break missingId;
      }

      id = R.id.bottom_sheet;
      // Found as a plain View and handed to the sheet's own bind, which checks the sheet's
      // children in turn and throws if one is missing.
      View bottomSheetView = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetView == null) {
        break missingId;
      }
      BarcodeBottomSheetBinding bottomSheet = BarcodeBottomSheetBinding.bind(bottomSheetView);

      return new ActivityBarcodeScanBinding((CoordinatorLayout) rootView, previewView, graphicOverlay, btnCloseIconToolbar, btnFlashIconToolbar, txtPointer, bottomImage, bottomSheet);
    }
    // getResourceName yields the full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
