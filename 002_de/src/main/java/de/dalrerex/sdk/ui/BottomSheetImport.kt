/*
 * Shows a bottom sheet of import choices and reports which one the user picked. Each click handler
 * stores an action string in selectedAction and dismisses the sheet. onDismiss then publishes a
 * fragment result under that string, so the choice is sent when the sheet closes, not when the row
 * is tapped. The X invoice row is wired only when the scanner configuration is a
 * PhotoPaymentConfiguration that allows it.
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
import de.dalrerex.sdk.ui.photopayment.PhotoPaymentConfiguration

class BottomSheetImport : BottomSheetDialogFragment() {

    /**
     * Stays "NOTHING_CLICKED" when the sheet is closed without a choice, for example by back press
     * or swipe, and that value is still sent as a result.
     */
    var selectedAction = "NOTHING_CLICKED"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return layoutInflater.inflate(R.layout.dalrerex__sdk_bottom_sheet_import, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // inject on click events
        val onImageImportClicked = { _: View -> 
            selectedAction = "IMAGE_IMPORT_CLICKED"

            dismiss()
        }
        val onPdfImportClicked = { _: View -> 
            selectedAction = "PDF_IMPORT_CLICKED"

            dismiss()
        }
        val onXInvoiceImportClicked = { _: View -> 
            selectedAction = "X_INVOICE_IMPORT_CLICKED"

            dismiss()
        }

        val imageView: TextView = view.findViewById(R.id.image)
        imageView.setOnClickListener(onImageImportClicked)

        val pdfView: TextView = view.findViewById(R.id.pdf)
        pdfView.setOnClickListener(onPdfImportClicked)

        (ActivityDalrerex.documentScannerConfiguration as? PhotoPaymentConfiguration)?.let {
            // Any other configuration type, or a false flag, leaves this row as the layout defines
            // it, with no click handler.
            if (it.allowXRechnungImport) {
                val xRechnungView: TextView = view.findViewById(R.id.xRechnung)
                xRechnungView.visibility = View.VISIBLE
                xRechnungView.setOnClickListener(onXInvoiceImportClicked)
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The action string is the request key and the bundle is empty, so a listener must
        // register under each key it handles.
        setFragmentResult(selectedAction, Bundle.EMPTY)

        super.onDismiss(dialog)
    }

    @Keep
    companion object
}
