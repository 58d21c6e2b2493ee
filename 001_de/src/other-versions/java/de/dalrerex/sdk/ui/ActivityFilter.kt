/*
 * Lets the user pick a colour-mode filter for the current page, preview it, and optionally apply
 * it to every page on leaving. On creation a background job prepares the current page through
 * ImageManager. When that job completes, the UI thread builds the thumbnail strip, starting at the
 * page's current colour mode. Tapping a thumbnail records the mode and converts the preview
 * through loadFilter. Back or Up sets the result and, if the checkbox is ticked, waits for
 * filterAllPagesAsync before leaving; both conversion paths share mConvertDispatcher.
 */
package de.dalrerex.sdk.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.ui.databinding.ActivityFilterBinding
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivityFilter : AppCompatActivity() {

    /**
     * Assigned in onCreate before any setup runs, so every later method can use it.
     */
    lateinit var mViewBinding: ActivityFilterBinding

    private val mScope = MainScope()
    // Conversions share ImageManager's current page, so they run one at a time.
    private val mConvertDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Becomes true on any thumbnail tap, even one that re-selects the same mode, and decides
     * RESULT_OK versus RESULT_CANCELED.
     */
    var mChangedFilter = false
    /**
     * Starts at 0, is replaced by the page's loaded mode and then by each tapped filter;
     * filterAllPagesAsync applies this value.
     */
    var mSelectedColorMode = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(R.style.DalrerexSDK_Theme_Default)
        title = getString(R.string.filter)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        mViewBinding = ActivityFilterBinding.inflate(getLayoutInflater())
        setContentView(mViewBinding.root)

        setupImageView()
        setupThumbnailView()
        setupCheckbox()
    }

    private fun setupCheckbox() {
        // The apply-to-all checkbox is made visible only for multi-page documents; otherwise the
        // layout's own visibility is kept.
        if(Document.pageCount() > 1) {
            mViewBinding.checkboxFilterAll.visibility = View.VISIBLE
        }
    }

    private fun setupImageView() {
        mViewBinding.imageView.setPreserveState()
        mViewBinding.imageView.setDisablePageChange()
        mViewBinding.imageView.loadAktImage()
        mViewBinding.imageView.hidePageNumber()
    }

    private fun setupThumbnailView() {
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mViewBinding.thumbnailView.setLayoutManager(linearLayoutManager)

        // This job runs in its own MainScope rather than mScope, so the cancel in onDestroy does
        // not reach it.
        MainScope().launch(Dispatchers.Default) {
            if (!ImageManager.storeAktToOrgCut()) {
                AlertHandler.showErrorBlocking(
                    this@ActivityFilter,
                    getString(R.string.error_loading_page),
                    "FilterActivity storeAktToOrgCut() failed"
                )
                finish()
                return@launch
            }

            if (!ImageManager.loadPreviewImage()) {
                AlertHandler.showErrorBlocking(
                    this@ActivityFilter,
                    getString(R.string.error_loading_page),
                    "FilterActivity loadPreviewImage() failed"
                )
                finish()
                return@launch
            }
        }.invokeOnCompletion {
            if (!isFinishing && !isDestroyed) {
                runOnUiThread {
                    val colorMode = ColorMode()
                    // getColorModeAktPage fills colorMode as an out-parameter; false means the
                    // page's mode could not be read.
                    if (!ImageManager.getColorModeAktPage(colorMode)) {
                        AlertHandler.showErrorBlocking(
                            this,
                            getString(R.string.error_loading_page),
                            "FilterActivity getColorModeAktPage($colorMode) failed"
                        )
                        finish()
                        return@runOnUiThread
                    }

                    mSelectedColorMode = colorMode.mColorMode

                    val adapter = FilterThumbnailAdapter(object : OnFilterItemClickListener {
                        override fun onFilterItemClick(item: FilterThumbnailModel) {
                            mChangedFilter = true
                            mSelectedColorMode = item.filter
                            loadFilter(mSelectedColorMode)
                        }
                    }, mSelectedColorMode)

                    mViewBinding.thumbnailView.setAdapter(adapter)
                    // Scrolls the strip so the thumbnail of the page's current mode is in view.
                    mViewBinding.thumbnailView.smoothScrollToPosition(adapter.getItemPosition(mSelectedColorMode))
                }
            }
        }
    }

    /**
     * Callers wait on the returned Deferred through invokeOnCompletion. Errors are caught inside,
     * so it completes normally even when filtering fails.
     */
    private fun filterAllPagesAsync(): Deferred<Any?> {
        return mScope.async {
            val progress =
                ProgressDialog(this@ActivityFilter, getString(R.string.processing_pages), false)
            try {
                progress.show(this@ActivityFilter)

                withContext(mConvertDispatcher) {
                    val pageCount = Document.pageCount()

                    // apply the selected color mode to all other pages, then return to the current page
                    val currentPage = ImageManager.nAktPage()
                    // Progress is n out of pageCount as a percentage; with 4 pages it reads 25,
                    // 50, 75 and 100.
                    for (n in 1..pageCount) {
                        runOnUiThread {
                            progress.setProgress(((n.toDouble() / pageCount.toDouble()) * 100).toInt())
                        }

                        // The current page is skipped: it already has mSelectedColorMode, either
                        // as its loaded mode or through loadFilter.
                        if (n != currentPage) {
                            ImageManager.goToPage(n)
                            ImageManager.convertAktImage(mSelectedColorMode)
                        }
                    }
                    // Returns ImageManager to the page the user was editing, so the activity's
                    // view still matches it.
                    ImageManager.goToPage(currentPage)
                }

                progress.hide(this@ActivityFilter)
            } catch (e: Exception) {
                progress.hide(this@ActivityFilter)
                AlertHandler.showError(this@ActivityFilter, getString(R.string.error_filtering_page), "FilterActivity filterAllPagesAsync Exception: ${e.message}")
            }
        }
    }

    /**
     * Shows the indicator on the main thread and converts on mConvertDispatcher. It then reloads
     * the view from the converted image; each failure is reported separately.
     */
    fun loadFilter(filter: Int): Job {
        return mScope.launch {
            mViewBinding.imageView.showProgressIndicator()

            withContext(mConvertDispatcher) {
                if (!ImageManager.convertAktImage(filter)) {
                    AlertHandler.showError(
                        this@ActivityFilter, getString(R.string.error_loading_page),
                        "FilterActivity loadFilter convertAktImage failed"
                    )
                } else {
                    if (!mViewBinding.imageView.loadImage()) {
                        AlertHandler.showError(
                            this@ActivityFilter, getString(R.string.error_loading_page),
                            "FilterActivity loadFilter imageView.loadImage() failed"
                        )
                    }
                }
            }

            // Reached after success or either failure, so the indicator never stays visible.
            mViewBinding.imageView.hideProgressIndicator()
        }
    }

    override fun onBackPressed() {
        // The result is set before any waiting, so it stands however long the all-pages pass
        // takes.
        setResult(if (mChangedFilter) RESULT_OK else RESULT_CANCELED)

        if (mViewBinding.checkboxFilterAll.isChecked) {
            // The screen is left only after filterAllPagesAsync finishes, whether it succeeded or
            // reported an error.
            filterAllPagesAsync().invokeOnCompletion {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false

        // The Up button follows the same result and apply-to-all path as back, but ends with
        // finish().
        if(item.itemId == android.R.id.home) {
            setResult(if (mChangedFilter) RESULT_OK else RESULT_CANCELED)
            if (mViewBinding.checkboxFilterAll.isChecked) {
                filterAllPagesAsync().invokeOnCompletion {
                    finish()
                }
            } else {
                finish()
            }
            handled = true
        } else {
            handled = super.onOptionsItemSelected(item)
        }

        return handled
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancelling mScope stops any pending loadFilter or filterAllPagesAsync work before the
        // view is torn down.
        mScope.cancel()

        mViewBinding.imageView.destroy()

        mViewBinding.thumbnailView.setAdapter(null)
    }
}
