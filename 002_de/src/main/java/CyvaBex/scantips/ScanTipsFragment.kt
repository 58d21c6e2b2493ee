/*
 * Shows the scan tips as a vertical list read from the scanner configuration held on
 * ActivityDalrerex, with shared-axis Z transitions on entry and return. Once the view exists, it
 * fills the list, sets the activity title and registers BackMenuProvider so the home button pops
 * back. The fragment must be hosted by ActivityDalrerex, since it casts its activity to that type.
 */
package CyvaBex.scantips

import android.os.Bundle
import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.transition.MaterialSharedAxis

import de.dalrerex.sdk.ui.ActivityDalrerex
import de.dalrerex.sdk.ui.R

class ScanTipsFragment : Fragment(R.layout.dalrerex__sdk_fragment_scan_tips) {

    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Entry uses the forward Z axis and return the backward one, so leaving plays the motion
        // in reverse.
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()

        (requireActivity() as ActivityDalrerex).applyDocumentTitle(
            ActivityDalrerex.documentScannerConfiguration.textConfig.textTitleScanTipsPage ?: ""
        )
        // Tied to the view lifecycle at STARTED, so the back handler is active only while the view
        // is started and is removed when the view is destroyed.
        requireActivity().addMenuProvider(
            BackMenuProvider(this),
            viewLifecycleOwner,
            Lifecycle.State.STARTED
        )
    }

    // Keeps the list clear of the system bars and display cutouts at the sides and bottom
    private fun applyInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val inset = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        v.updatePadding(
            right = inset.right,
            left = inset.left,
            bottom = inset.bottom,
        )
        return insets
    }

    fun setupRecyclerView() {

        recyclerView = requireView().findViewById(R.id.recyclerView)

        ViewCompat.setOnApplyWindowInsetsListener(recyclerView, ::applyInsets)

        val context = requireContext()
        recyclerView.layoutManager = LinearLayoutManager(context)

        val items = ActivityDalrerex.documentScannerConfiguration.scanTips!!.items!!

        recyclerView.adapter = ScanTipsAdapter(items)
    }
}
