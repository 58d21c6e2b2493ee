/*
 * Mutable box for one int that callers can share and update.
 */
package CyvaBex.barcode;

public final class IntHolder {
	public int value;

	public IntHolder(int value) {
		this.value = value;
	}
}
