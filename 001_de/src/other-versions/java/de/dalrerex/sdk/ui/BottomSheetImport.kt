/*
 * Shows a bottom sheet offering image or PDF import and reports the choice through the fragment
 * result API once the sheet closes. Each tap stores its key in clickedAction and then dismisses,
 * and onDismiss publishes an empty result under that key.
 */
package de.dalrerex.sdk.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.Keep
import androidx.fragment.app.setFragmentResult

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class BottomSheetImport : BottomSheetDialogFragment() {

    /**
     * Stays NOTHING_CLICKED if the sheet closes without a tap, so a listener on that key can tell
     * a cancel apart from a choice.
     */
    private var clickedAction: String = "NOTHING_CLICKED";

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.bottom_sheet_import, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.image).setOnClickListener { v -> onImageImportClick(v) }
        view.findViewById<TextView>(R.id.pdf).setOnClickListener { v -> onPdfImportClick(v) }
    }

    private fun onImageImportClick(view: View) {
        clickedAction = "IMAGE_IMPORT_CLICKED"
        dismiss()
    }

    private fun onPdfImportClick(view: View) {
        clickedAction = "PDF_IMPORT_CLICKED"
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The result key itself carries the choice, since the bundle is always empty.
        setFragmentResult(clickedAction, Bundle.EMPTY)
        super.onDismiss(dialog)
    }

    @Keep
    companion object

}
