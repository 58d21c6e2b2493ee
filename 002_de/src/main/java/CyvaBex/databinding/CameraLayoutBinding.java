/*
 * Holds typed references to the views of a camera screen. These are a CameraX preview, the
 * capture, gallery, torch and finish buttons with their layouts, a hint text, and overlay and
 * shutter views. The constructor only stores the views it is given and looks nothing up itself.
 */
package CyvaBex.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Implements ViewBinding so that generic code can reach the screen through getRoot.
 */
public final class CameraLayoutBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final RelativeLayout bottomBar;

  @NonNull
  public final FloatingActionButton captureButton;

  @NonNull
  public final FrameLayout captureButtonLayout;

  @NonNull
  public final View overlay;

  @NonNull
  public final MaterialButton finishButton;

  @NonNull
  public final FrameLayout finishButtonLayout;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final MaterialButton galleryButton;

  @NonNull
  public final LinearLayout controls;

  /**
   * CameraX view that shows the live camera stream.
   */
  @NonNull
  public final PreviewView previewView;

  @NonNull
  public final View shutter;

  @NonNull
  public final MaterialButton torchButton;

  /**
   * Every argument is stored as given, with no null or type checks, and rootView becomes root.
   */
  public CameraLayoutBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout bottomBar,
      @NonNull FloatingActionButton captureButton, @NonNull FrameLayout captureButtonLayout,
      @NonNull View overlay, @NonNull MaterialButton finishButton,
      @NonNull FrameLayout finishButtonLayout, @NonNull TextView hintText,
      @NonNull MaterialButton galleryButton, @NonNull LinearLayout controls,
      @NonNull PreviewView previewView, @NonNull View shutter,
      @NonNull MaterialButton torchButton) {
    this.root = rootView;
    this.bottomBar = bottomBar;
    this.captureButton = captureButton;
    this.captureButtonLayout = captureButtonLayout;
    this.overlay = overlay;
    this.finishButton = finishButton;
    this.finishButtonLayout = finishButtonLayout;
    this.hintText = hintText;
    this.galleryButton = galleryButton;
    this.controls = controls;
    this.previewView = previewView;
    this.shutter = shutter;
    this.torchButton = torchButton;
  }

  /**
   * Returns the same RelativeLayout that was passed as rootView, typed as View for the interface.
   */
  @Override
  @NonNull
  public final View getRoot() {
    return root;
  }

}
