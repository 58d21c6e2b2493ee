/*
 * Logs an error made of the given message followed directly by the exception's toString text.
 */
package CyvaBex.barcode;

import de.dalrerex.sdk.ui.Logger;

public final class ExceptionLogger {
	public static void logError(String errorMessage, Exception error, Logger logger) {
		logger.error$Dalrerex_SDK_UI_release(new StringBuilder(errorMessage).append(error).toString());
	}
}
