/*
 * Fills the empty-result screen from the photo payment configuration and offers a way back to
 * scanning. onViewCreated reads emptyResultScreen from the configuration held on ActivityDalrerex
 * and binds the title, the tips list and the repeat button. A click on that button runs
 * repeatScan, which frees the scanned pages, empties the back stack and puts a fresh ScanFragment
 * into the container.
 */
package de.dalrerex.sdk.ui.photopayment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import CyvaBex.scantips.ScanTipsAdapter
import de.dalrerex.sdk.ui.ActivityDalrerex
import de.dalrerex.sdk.ui.LibHelper
import de.dalrerex.sdk.ui.R
import de.dalrerex.sdk.ui.ScanFragment

/**
 * Shown when the analysis found no payment data: the EmptyResultScreen's title, its tips and its
 * repeat button, which drops the pages and starts the scanner again.
 */
class FragmentPhotoPaymentEmptyResult : Fragment(R.layout.dalrerex__sdk_fragment_empty_result) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no emptyResultScreen configured, nothing is bound and the repeat button gets no
        // click listener.
        val screen = (ActivityDalrerex.documentScannerConfiguration as PhotoPaymentConfiguration).emptyResultScreen ?: return

        view.findViewById<TextView>(R.id.title).text = screen.title
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            // Null items give an empty tips list.
            adapter = ScanTipsAdapter(screen.items ?: emptyList())
        }
        view.findViewById<MaterialButton>(R.id.repeatButton).apply {
            text = screen.repeatButton.title
            screen.repeatButton.icon?.let { setIconResource(it) }
            setOnClickListener { repeatScan() }
        }
    }

    private fun repeatScan() {
        LibHelper.imageFreeAllScannedPages()
        // Pops every entry, so going back from the new scan does not lead to this screen or the
        // ones before it.
        parentFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        parentFragmentManager.commit {
            setReorderingAllowed(true)
            replace(R.id.fragment_container_view, ScanFragment::class.java, null)
        }
    }
}
