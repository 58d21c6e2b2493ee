package CyvaBex.barcode;

import de.dalrerex.sdk.ui.Logger;

public final class ExceptionLogger {
	public static void logError(String errorMessage, Exception error, Logger L) {
		// The message and the exception's text are joined with no separator.
		L.error$Dalrerex_SDK_UI_release(new StringBuilder(errorMessage).append(error).toString());
	}
}
