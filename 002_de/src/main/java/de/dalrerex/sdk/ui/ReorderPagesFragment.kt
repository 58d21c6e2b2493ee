/*
 * Shows the scanned pages in a grid that the user can drag to reorder, titled as either the
 * confirmation page or the arrangement page. When the view is created, it calls
 * LibHelper.imageStoreAktToOrgCut in a coroutine and attaches a PageReorderAdapter and a drag
 * helper only after that call completes. During a drag, the adapter moves items on screen only.
 * When the drag ends, the start and end positions become one library page move, and every item is
 * rebound. Back navigation goes to the current page and pops the fragment.
 */
package de.dalrerex.sdk.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.view.MenuHost
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.google.android.material.transition.MaterialSharedAxis
import de.dalrerex.sdk.DalrerexSDK
import CyvaBex.barcode.ExceptionLogger
import CyvaBex.barcode.ReorderPagesHelper
import CyvaBex.databinding.ReorderPagesViewBinding
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ReorderPagesFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView. The helpers below use !!, so they must
     * only run while a view exists.
     */
    private var binding: ReorderPagesViewBinding? = null
    /**
     * Adapter position where the current drag began; null when no drag is in progress.
     */
    private var draggedPosition: Int? = null
    /**
     * Chooses the title. It is saved in the instance state so the choice survives recreation.
     */
    var isConfirmation = false
    private val confirmationKey = "IS_CONFIRMATION_KEY"
    /**
     * Built on first use and then reused for each view this fragment creates later.
     */
    private val itemTouchHelper by lazy { createItemTouchHelper(this) }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(confirmationKey, isConfirmation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enterTransition = MaterialSharedAxis(MaterialSharedAxis.Z, true)
        returnTransition = MaterialSharedAxis(MaterialSharedAxis.Z, false)

        savedInstanceState?.let {
            // The saved value wins; the current field value is only the fallback when the key is
            // missing.
            isConfirmation = it.getBoolean(confirmationKey, isConfirmation)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Lets the system choose the orientation for this screen.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        with(requireActivity() as ActivityDalrerex) {
            applyDocumentTitle(
                if (isConfirmation) {
                    ActivityDalrerex.documentScannerConfiguration.textConfig.textTitleConfirmationPage
                } else {
                    ActivityDalrerex.documentScannerConfiguration.textConfig.textTitleArrangementPage
                }
            )
        }
        val view = layoutInflater.inflate(R.layout.dalrerex__sdk_fragment_reorder_pages, null, false)
        // The binding is built by hand, so a missing recycler_view fails here, with its resource
        // name in the message.
        val recyclerView = ViewBindings.findChildViewById<AutofitRecyclerView>(view, R.id.recycler_view)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.recycler_view)
            )
        binding = ReorderPagesViewBinding(view as FrameLayout, recyclerView)
        // This must run after binding is set, because the listener is installed on the binding's
        // RecyclerView.
        installInsetsListener()
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val menuHost: MenuHost = requireActivity()
        menuHost.addMenuProvider(
            OrderPagesMenuProvider(this), viewLifecycleOwner, Lifecycle.State.STARTED
        )

        // invokeOnCompletion runs whether the store call succeeded, failed or threw, so the grid
        // is set up in every case.
        MainScope().launch {
            if (!LibHelper.imageStoreAktToOrgCut()) {
                Logger.error("FragmentReorderPages ImageManager.storeAktToOrgCut() failed")
            }
        }.invokeOnCompletion { throwable ->
            // The view may be gone by the time the store call has run.
            if (binding != null) setupRecyclerView(throwable)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                LibHelper.imageGoToPage(LibHelper.imageNAktPage(), true)
                parentFragmentManager.popBackStack()
            }
        }
        // The callback is tied to this fragment's lifecycle, so it is removed when the fragment is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter is detached before the binding is released.
        binding!!.recyclerView.adapter = null
        binding = null
    }

    private fun installInsetsListener() {
        ViewCompat.setOnApplyWindowInsetsListener(
            binding!!.recyclerView,
            ::applyWindowInsets
        )
    }

    private fun applyWindowInsets(
        root: View,
        windowInset: WindowInsetsCompat
    ): WindowInsetsCompat {
        // System bars and display cutout are combined; for example, a 48 px navigation bar with no
        // cutout gives a bottom padding of 48.
        val insets = windowInset.getInsets(
            WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
        )
        // Top padding is left unchanged, and the insets are returned unconsumed.
        root.updatePadding(
            left = insets.left,
            bottom = insets.bottom,
            right = insets.right,
        )
        return windowInset
    }

    private fun setupRecyclerView(throwable: Throwable?) {
        // Set up RecyclerView
        binding!!.recyclerView.setHasFixedSize(true)
        // The deletion handler passed here leaves the screen once the last page is removed.
        val adapter = PageReorderAdapter(ReorderPagesHelper(this), AllPagesDeletedHandler(this))
        binding!!.recyclerView.adapter = adapter

        itemTouchHelper.attachToRecyclerView(binding!!.recyclerView)
    }

    fun createItemTouchHelper(
        fragment: ReorderPagesFragment,
    ): ItemTouchHelper {
        // Dragging is allowed in all four directions to suit the grid. The swipe flags are 0, so
        // no swipe gesture is started.
        val callback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val adapter = recyclerView.adapter as PageReorderAdapter
                // Only the displayed order changes during a drag; the library move waits until
                // clearView.
                adapter.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Do nothing, as swiping is not used
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                // Records where the drag began and dims the item to half opacity.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    viewHolder?.itemView?.alpha = 0.5f
                    fragment.draggedPosition = viewHolder?.adapterPosition
                }
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                try {
                    val newPos = viewHolder.adapterPosition
                    // Nothing is moved when no start was recorded or the item was dropped where it
                    // started. For example, dragging from position 0 to position 2 calls
                    // imageMovePage(1, 3).
                    if (fragment.draggedPosition != null && newPos != fragment.draggedPosition) {
                        // page numbers in the library start at 1
                        val fromPos = fragment.draggedPosition!! + 1
                        val toPos = newPos + 1
                        if (!LibHelper.imageMovePage(fromPos, toPos)) {
                            // A failed move is only logged, and the items are still refreshed.
                            Logger.error("move page from $fromPos to $toPos failed, last error: ${DalrerexSDK.getLastError()}")
                        }
                        val adapter = recyclerView.adapter as PageReorderAdapter
                        // Every item is rebound, with its own index as the payload, after the
                        // move.
                        for (i in adapter.pageNumbers.indices) {
                            adapter.notifyItemChanged(i, i)
                        }
                    }
                    // Opacity and the recorded start are reset on every drop, whether or not a
                    // move happened.
                    viewHolder.itemView.alpha = 1.0f
                    fragment.draggedPosition = null
                } catch (e: Exception) {
                    ExceptionLogger.logError(
                        "FragmentReorderPages clearView Exception: ",
                        e,
                        Logger
                    )
                }
            }
        }

        return ItemTouchHelper(callback)
    }

    companion object {
        var sharedIndex = 0
    }
}
