/*
 * Binds the activity_scan layout, whose root is a RelativeLayout, to typed fields for the camera
 * preview, a SurfaceView overlay, the shutter and drawable views, the buttons container and the
 * camera, finish and torch buttons. inflate creates the view tree and passes its root to bind,
 * which finds each required child in turn and only then builds the object. Unlike the other
 * children, rootLayout is not searched for. It is the root view itself, so rootLayout and
 * getRoot() refer to the same object.
 */
package de.dalrerex.sdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.dalrerex.sdk.ui.R;

public final class ActivityScanBinding implements ViewBinding {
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
  public final PreviewView previewView;

  @NonNull
  public final RelativeLayout rootLayout;

  @NonNull
  public final View shutterView;

  @NonNull
  public final Button torchButton;

  private ActivityScanBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout buttonsLayout, @NonNull FloatingActionButton cameraButton,
      @NonNull SurfaceView canvasOverlay, @NonNull View drawableView,
      @NonNull MaterialButton finishButton, @NonNull PreviewView previewView,
      @NonNull RelativeLayout rootLayout, @NonNull View shutterView, @NonNull Button torchButton) {
    this.rootView = rootView;
    this.buttonsLayout = buttonsLayout;
    this.cameraButton = cameraButton;
    this.canvasOverlay = canvasOverlay;
    this.drawableView = drawableView;
    this.finishButton = finishButton;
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
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null only when attachToParent is false. The inflater is always told not to
    // attach, so the addView below is what attaches the root.
    View root = inflater.inflate(R.layout.activity_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run buttonsLayout, cameraButton, canvasOverlay, drawableView, finishButton,
    // previewView, shutterView, torchButton. The first null leaves the block with id naming that
    // view.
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

      id = R.id.previewView;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      // The root itself fills this field, so there is no null check and id is not updated. A root
      // of any other type fails here with ClassCastException before the remaining lookups run.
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

      // rootView is cast a second time here. Both casts yield the same object, so rootView and
      // rootLayout stay identical.
      return new ActivityScanBinding((RelativeLayout) rootView, buttonsLayout, cameraButton,
          canvasOverlay, drawableView, finishButton, previewView, rootLayout, shutterView,
          torchButton);
    }
    // For example, if only torchButton is absent, every earlier lookup succeeds, id ends as
    // R.id.torchButton and the exception names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
