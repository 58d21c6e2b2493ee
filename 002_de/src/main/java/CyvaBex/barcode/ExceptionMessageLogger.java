/*
 * Appends the exception's message to the caller's builder, which changes that builder, and logs
 * the result.
 */
package CyvaBex.barcode;

import de.dalrerex.sdk.ui.Logger;

public final class ExceptionMessageLogger {
	public static void logExceptionMessage(Exception e, StringBuilder messageBuilder, Logger logger) {
		logger.error$Dalrerex_SDK_UI_release(messageBuilder.append(e.getMessage()).toString());
	}
}
