/*
 * Holds a four-corner quad of detection points. It can be built zeroed or from another quad, and
 * callers can test it for emptiness, zero it again or scale it. Reset and scale put new point
 * objects into the slots instead of changing the old ones.
 */
package CyvaBex.barcode;

import de.dalrerex.sdk.ui.ImageDetectionPoint;
import de.dalrerex.sdk.ui.Logger;

import kotlin.jvm.JvmField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CropQuad {

	@JvmField
	@NotNull
	public final ImageDetectionPoint[] points = new ImageDetectionPoint[4];

	public CropQuad() {
		for (int i = 0; i < this.points.length; i++) {
			this.points[i] = new ImageDetectionPoint();
		}
		reset();
	}

	/**
	 * A null argument logs an error and gives an all-zero quad. Otherwise the slots share the
	 * other quad's point objects rather than copies of them.
	 */
	public CropQuad(@Nullable CropQuad other) {
		for (int i = 0; i < this.points.length; i++) {
			this.points[i] = new ImageDetectionPoint();
		}
		if (other == null) {
			Logger.INSTANCE.error$Dalrerex_SDK_UI_release("CutRaute Other == null");
			reset();
		} else {
			this.points[0] = other.points[0];
			this.points[1] = other.points[1];
			this.points[2] = other.points[2];
			this.points[3] = other.points[3];
		}
	}

	public final boolean isEmpty2() {
		if (this.points[0].isEmpty() && this.points[1].isEmpty()) {
			return true;
		}
		return false;
	}

	public final void reset() {
		this.points[0] = new ImageDetectionPoint(0, 0);
		this.points[1] = new ImageDetectionPoint(0, 0);
		this.points[2] = new ImageDetectionPoint(0, 0);
		this.points[3] = new ImageDetectionPoint(0, 0);
	}

	public final void scale(float sX, float sY) {
		for (int i = 0; i < this.points.length; i++) {
			// The int cast truncates, so x = 10 with sX = 0.55 gives 5.5, which is stored as 5.
			this.points[i] = new ImageDetectionPoint((int) (this.points[i].getX() * sX), (int) (this.points[i].getY() * sY));
		}
	}
}
