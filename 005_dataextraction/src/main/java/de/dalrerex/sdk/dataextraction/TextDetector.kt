/*
 * Runs ML Kit Latin text recognition on one page image and stores each recognized word with its
 * bounding box in the native full-text store for that page. Both readPage variants create the
 * shared recognizer on first use and hand the page to recognizePage. They catch every exception,
 * write it to the trace and return false.
 */
package de.dalrerex.sdk.dataextraction

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.Keep
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextDetector {

	/**
	 * The recognizer is created lazily and kept across calls, so every page reuses one client.
	 */
	var textRecognizer: TextRecognizer? = null

	fun recognizePage(page: Int, bitmap: Bitmap, recycle: Boolean): Boolean
	{
		val image: InputImage = InputImage.fromBitmap(bitmap, 0)

		val recognizedTextTask: Task<Text> = textRecognizer!!.process(image)
		// Tasks.await blocks until recognition ends and throws if called on the main thread, so
		// this must run on a worker thread.
		Tasks.await(recognizedTextTask)
		if (recycle)
		{
			bitmap.recycle()
		}
		if (recognizedTextTask.isSuccessful)
		{
			val recognizedText = recognizedTextTask.result
			// Returns false without adding any words when the page cannot be opened.
			if (LibHelper.fulltextOpenPage(page, bitmap.width, bitmap.height))
			{
				for (block in recognizedText.textBlocks)
				{
					for (line in block.lines)
					{
						for (element in line.elements)
						{
							val word = element.text
							// A word without a bounding box throws here, and readPage turns that
							// into false.
							val box = element.boundingBox!!
							LibHelper.fulltextAddWord(word, box.left, box.top, box.right, box.bottom)
						}
					}
				}
				return LibHelper.fulltextWriteOCRFile(page)
			}
		}
		else
		{
			LibHelper.writeTrace(Logger.TraceLevel.TRACELEVEL_ERROR.level, "TextDetector readPage process not successful Exception: " + recognizedTextTask.exception)
		}
		return false
	}

	@Keep
	fun readPage(page: Int, bitmap: Bitmap): Boolean
	{
		try
		{
			if (textRecognizer == null)
				textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
			if (textRecognizer == null)
			{
				LibHelper.writeTrace(Logger.TraceLevel.TRACELEVEL_ERROR.level, "TextDetector readPage Bitmap initOnDemand() failed")
				return false
			}
			return recognizePage(page, bitmap, false)
		}
		catch (ex: Exception)
		{
			LibHelper.writeTrace(Logger.TraceLevel.TRACELEVEL_ERROR.level, "TextDetector readPage Bitmap Exception: " + ex.message)
			return false
		}
	}

	@Keep
	fun readPage(page: Int, byteArray: ByteArray): Boolean
	{
		try
		{
			if (textRecognizer == null)
				textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
			if (textRecognizer == null)
			{
				LibHelper.writeTrace(Logger.TraceLevel.TRACELEVEL_ERROR.level, "TextDetector readPage ByteArray initOnDemand() failed")
				return false
			}
			// An undecodable array gives null, which fails the non-null Bitmap declaration and
			// ends in the catch; a decoded bitmap is owned here and recycled after recognition.
			val bitmap: Bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
			return recognizePage(page, bitmap, true)
		}
		catch (ex: Exception)
		{
			LibHelper.writeTrace(Logger.TraceLevel.TRACELEVEL_ERROR.level, "TextDetector readPage ByteArray Exception: " + ex.message)
			return false
		}
	}
}
