/*
 * Holds typed references to the views of layout activity_multi_barcode_scan, each found once by
 * id. inflate creates the layout and passes its root to bind. bind collects every required child,
 * binds the included sheet through BarcodeBottomSheetBinding, and either returns a holder or
 * throws for the first id that is absent.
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
import de.dalrerex.sdk.barcode.graphic.GraphicMultiOverlay;

import de.dalrerex.sdk.dalrerex_sdk_barcode.R;

/**
 * Typed handles to the views of R.layout.activity_multi_barcode_scan.
 */
public final class ActivityMultiBarcodeScanBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final PreviewView previewView;

  /**
   * Typed as GraphicMultiOverlay, so the view under this id in the layout must be of that class.
   */
  @NonNull
  public final GraphicMultiOverlay multiGraphicOverlay;

  @NonNull
  public final ImageView btnCloseIconToolbar;

  @NonNull
  public final ImageView btnFlashIconToolbar;

  @NonNull
  public final TextView txtPointer;

  @NonNull
  public final BarcodeBottomSheetBinding bottomSheet;

  /**
   * Private, so instances come only from bind, after every view was found.
   */
  private ActivityMultiBarcodeScanBinding(@NonNull CoordinatorLayout rootView, @NonNull PreviewView previewView, @NonNull GraphicMultiOverlay multiGraphicOverlay, @NonNull ImageView btnCloseIconToolbar, @NonNull ImageView btnFlashIconToolbar, @NonNull TextView txtPointer, @NonNull BarcodeBottomSheetBinding bottomSheet) {
    this.rootView = rootView;
    this.previewView = previewView;
    this.multiGraphicOverlay = multiGraphicOverlay;
    this.btnCloseIconToolbar = btnCloseIconToolbar;
    this.btnFlashIconToolbar = btnFlashIconToolbar;
    this.txtPointer = txtPointer;
    this.bottomSheet = bottomSheet;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMultiBarcodeScanBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMultiBarcodeScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so that inflate returns the layout root itself; adding it
    // to parent afterwards keeps bind working on that root.
    View root = inflater.inflate(R.layout.activity_multi_barcode_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMultiBarcodeScanBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets every failed lookup jump straight to the error below, with id still
    // naming the view that failed; a successful run returns from inside the block.
    missingId: {
      id = R.id.preview_view;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.multi_graphic_overlay;
      GraphicMultiOverlay multiGraphicOverlay = ViewBindings.findChildViewById(rootView, id);
      if (multiGraphicOverlay == null) {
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

      id = R.id.bottom_sheet;
      View bottomSheetView = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetView == null) {
        break missingId;
      }
      // Binding the sheet can itself throw, naming a missing child of the sheet.
      BarcodeBottomSheetBinding bottomSheet = BarcodeBottomSheetBinding.bind(bottomSheetView);

      // The root is cast to CoordinatorLayout; any other root type fails here with
      // ClassCastException.
      return new ActivityMultiBarcodeScanBinding((CoordinatorLayout) rootView, previewView, multiGraphicOverlay, btnCloseIconToolbar, btnFlashIconToolbar, txtPointer, bottomSheet);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
