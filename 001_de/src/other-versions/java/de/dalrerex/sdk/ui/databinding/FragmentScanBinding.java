/*
 * Exposes the scan screen from fragment_scan as typed fields: the camera preview, an overlay
 * surface, the shutter and drawable views, and the camera, torch and finish buttons with their
 * containers. inflate builds the tree and delegates to bind. bind looks up nine children by id in
 * a fixed order, stops at the first one absent and throws with that view's resource name.
 * rootLayout is not looked up: it is the root view itself, so rootLayout and getRoot() return the
 * same object.
 */
package de.dalrerex.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.dalrerex.sdk.ui.R;

public final class FragmentScanBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout buttonsLayout;

  @NonNull
  public final FloatingActionButton cameraButton;

  @NonNull
  public final SurfaceView canvasOverlay;

  @NonNull
  public final View drawableView;

  @NonNull
  public final MaterialButton finishButton;

  @NonNull
  public final FrameLayout finishButtonLayout;

  @NonNull
  public final PreviewView previewView;

  /**
   * Same object as the private rootView; bind casts the root rather than searching for it.
   */
  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final View shutterView;

  @NonNull
  public final Button torchButton;

  /**
   * Private, so instances come only from bind, which has already checked every looked-up argument
   * for null.
   */
  private FragmentScanBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout buttonsLayout, @NonNull FloatingActionButton cameraButton,
      @NonNull SurfaceView canvasOverlay, @NonNull View drawableView,
      @NonNull MaterialButton finishButton, @NonNull FrameLayout finishButtonLayout,
      @NonNull PreviewView previewView, @NonNull RelativeLayout rootLayout,
      @NonNull View shutterView, @NonNull Button torchButton) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.cameraButton = cameraButton;
    this.canvasOverlay = canvasOverlay;
    this.drawableView = drawableView;
    this.finishButton = finishButton;
    this.finishButtonLayout = finishButtonLayout;
    this.previewView = previewView;
    this.rootLayout = rootLayout;
    this.shutterView = shutterView;
    this.torchButton = torchButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScanBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false leaves attaching to the addView below, so the view is attached at most once;
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_scan, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScanBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // The order of the steps below decides which id is reported when several views are missing.
    // For example, if both cameraButton and torchButton are absent, the message names
    // cameraButton.
    missingId: {
      id = R.id.buttonsLayout;
      RelativeLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.cameraButton;
      FloatingActionButton cameraButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.canvasOverlay;
      SurfaceView canvasOverlay = ViewBindings.findChildViewById(rootView, id);
      if (canvasOverlay == null) {
        break missingId;
      }

      id = R.id.drawableView;
      View drawableView = ViewBindings.findChildViewById(rootView, id);
      if (drawableView == null) {
        break missingId;
      }

      id = R.id.finishButton;
      MaterialButton finishButton = ViewBindings.findChildViewById(rootView, id);
      if (finishButton == null) {
        break missingId;
      }

      id = R.id.finishButtonLayout;
      FrameLayout finishButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (finishButtonLayout == null) {
        break missingId;
      }

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      // Not a lookup: the root itself serves as rootLayout. If the root is not a RelativeLayout,
      // this cast throws ClassCastException before shutterView or torchButton are searched.
      RelativeLayout rootLayout = (RelativeLayout) rootView;

      id = R.id.shutterView;
      View shutterView = ViewBindings.findChildViewById(rootView, id);
      if (shutterView == null) {
        break missingId;
      }

      id = R.id.torchButton;
      Button torchButton = ViewBindings.findChildViewById(rootView, id);
      if (torchButton == null) {
        break missingId;
      }

      // This cast repeats the one above and cannot fail once that one succeeded.
      return new FragmentScanBinding((RelativeLayout) rootView, buttonsLayout, cameraButton,
          canvasOverlay, drawableView, finishButton, finishButtonLayout, previewView, rootLayout,
          shutterView, torchButton);
    }
    // id still holds the value from the step that failed; getResourceName maps it to
    // package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
