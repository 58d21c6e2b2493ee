/*
 * Shows a single page image and lets the user rotate it, open a filter screen, or delete the
 * current page or all pages. Loading, rotating and deleting run as coroutines on a main-thread
 * scope: each shows the progress indicator on the main thread, does the work on
 * Dispatchers.Default, then returns to the main thread to hide the indicator. The filter screen
 * opens through an activity-result launcher, and an OK result reloads the image. The binding is
 * created in onCreate and is used by every action; onDestroy cancels the scope and then destroys
 * the image view.
 */
package de.dalrerex.sdk.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.dalrerex.sdk.Document
import de.dalrerex.sdk.ui.databinding.ActivityEditimageBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditImageActivity : AppCompatActivity(){
    /**
     * Coroutines launched here start on the main thread. The scope is cancelled in onDestroy, so
     * jobs that have not finished are cancelled along with the activity.
     */
    private val mScope = MainScope()
    /**
     * Null until onCreate inflates it. Every use dereferences it with !!, so no method here may
     * run before onCreate has assigned it.
     */
    var mViewBinding: ActivityEditimageBinding? = null
    /**
     * Registered as a field initializer, which runs before the activity is started, as the result
     * API requires. Only RESULT_OK triggers a reload, so a cancelled filter screen leaves the
     * shown image unchanged.
     */
    private val startForFilterResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult ->
            if (activityResult.resultCode == Activity.RESULT_OK) {
                loadImage()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.DalrerexSDK_Theme_Default)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        title = ""

        mViewBinding = ActivityEditimageBinding.inflate(layoutInflater)
        setContentView(mViewBinding!!.root)

        // Loads the first image before the button listeners exist, so the user cannot start a
        // rotate or filter until this load has been launched.
        loadImage()

        mViewBinding!!.rotateButton.setOnClickListener { rotatePage() }
        mViewBinding!!.filterButton.setOnClickListener { openFilter() }
    }

    /**
     * Returns the launched Job. The indicator is hidden after the withContext block returns,
     * whether imageView.loadImage reported success or failure.
     */
    private fun loadImage() = mScope.launch {
        mViewBinding!!.imageView.showProgressIndicator()
        withContext(Dispatchers.Default) {
            if (!mViewBinding!!.imageView.loadImage()) {
                AlertHandler.showError(
                    this@EditImageActivity,
                    getString(R.string.error_loading_page),
                    "EditImageActivity loadImage() failed"
                )
            }
        }
        mViewBinding!!.imageView.hideProgressIndicator()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.editimage_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_delete -> {
                deletePagesClick()
                true
            }
            R.id.action_finish -> {
                Toast.makeText(this, "Test", Toast.LENGTH_SHORT).show()
                true
            }
            // The home arrow is enabled in onCreate, and pressing it just closes the activity.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * With exactly one page, the page is deleted at once with no dialog. Otherwise a two-item list
     * appears: index 0 deletes the current page and any other index deletes all pages. Cancel only
     * dismisses the dialog.
     */
    private fun deletePagesClick() {
        //open dialog
        if (Document.pageCount() == 1) {
            deleteAktPage()
        } else {
            MaterialAlertDialogBuilder(this)
                .setItems(
                    arrayOf(
                        getString(R.string.delete_current_page),
                        getString(R.string.delete_all_pages)
                    )
                ) { _: DialogInterface?, i: Int ->
                    if (i == 0) {
                        deleteAktPage()
                    } else {
                        deleteAllPages()
                    }
                }
                .setNegativeButton(getString(de.dalrerex.sdk.R.string.cancel)) { _: DialogInterface?, _: Int -> return@setNegativeButton }
                .show()
        }
    }

    /**
     * removePage gets the index from nAktPage. Its Boolean result is stored in rcDelete because
     * this withContext block yields Unit. After a successful delete, the image reloads if pages
     * remain and the activity finishes if none do. For example, deleting from 2 pages leaves 1, so
     * the image reloads; deleting the only page leaves 0, so the activity finishes.
     */
    private fun deleteAktPage() = mScope.launch {
        try {
            var rcDelete = false
            mViewBinding!!.imageView.showProgressIndicator()
            withContext(Dispatchers.Default) {
                rcDelete = ImageManager.removePage(ImageManager.nAktPage())
            }
            mViewBinding!!.imageView.hideProgressIndicator()
            if (rcDelete) {
                if (Document.pageCount() > 0) {
                    mViewBinding!!.imageView.loadImage()
                    mViewBinding!!.imageView.updatePageNumber()
                } else {
                    finish()
                }
            } else {
                AlertHandler.showError(
                    this@EditImageActivity,
                    getString(R.string.error_deleting_page),
                    "EditImageActivity deleteAktPage() ImageManager.removePage(" + ImageManager.nAktPage() + " failed"
                )
            }
        } catch (e: Exception) {
            // Hides the indicator here as well, so it does not stay visible after an exception.
            mViewBinding!!.imageView.hideProgressIndicator()
            AlertHandler.showError(
                this@EditImageActivity,
                getString(R.string.error_deleting_page),
                "EditImageActivity deleteAktPage() Exception: " + e.message
            )
        }
    }

    /**
     * Finishes right after freeAllPages and does not check pageCount. If an exception is thrown,
     * the activity stays open and shows an error.
     */
    private fun deleteAllPages() = mScope.launch {
        try {
            mViewBinding!!.imageView.showProgressIndicator()
            withContext(Dispatchers.Default) {
                ImageManager.freeAllPages()
            }
            mViewBinding!!.imageView.hideProgressIndicator()
            finish()
        } catch (e: Exception) {
            mViewBinding!!.imageView.hideProgressIndicator()
            AlertHandler.showError(
                this@EditImageActivity,
                getString(R.string.error_deleting_page),
                "EditImageActivity deleteAllPages() Exception: " + e.message
            )
        }
    }

    @Synchronized
    private fun rotatePage() = mScope.launch {
        try {
            var rcRotate = false
            mViewBinding!!.imageView.showProgressIndicator()
            withContext(Dispatchers.Default) {
                // The reload happens inside this background block, and only after rotatePage
                // reports success. Each failure path reports its own error detail.
                rcRotate = ImageManager.rotatePage(1)
                if (rcRotate) {
                    if (!mViewBinding!!.imageView.loadImage()) {
                        AlertHandler.showError(
                            this@EditImageActivity,
                            getString(R.string.error_rotating_page),
                            "EditImageActivity rotatePage() imageView.loadImage() returned false"
                        )
                    }
                } else {
                    AlertHandler.showError(
                        this@EditImageActivity,
                        getString(R.string.error_rotating_page),
                        "EditImageActivity rotatePage() ImageManager.rotatePage(1) returned false"
                    )
                }
            }

            mViewBinding!!.imageView.hideProgressIndicator()
        } catch (e: java.lang.Exception) {
            AlertHandler.showError(this@EditImageActivity,
                getString(R.string.error_rotating_page),
                "EditImageActivity rotatePage() Exception: " + e.message)
        }
    }

    private fun openFilter() {
        // The result of this launch is handled by the callback of startForFilterResult.
        startForFilterResult.launch(Intent(this, ActivityFilter::class.java))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the scope before the image view is destroyed, so no coroutine started after this
        // point can reach the view.
        mScope.cancel()
        mViewBinding!!.imageView.destroy()
    }
}
