/*
 * Builds a pager with one OnboardingPage per configured item and drives it with next, back and
 * skip buttons. onCreate sets the theme, finishes at once when there are no items, and styles the
 * buttons from the onboarding configuration. A local update function restyles next and sets button
 * visibility; it runs once at start and again on each page change, so the buttons follow swipes as
 * well as clicks.
 */
package de.dalrerex.sdk.ui.photopayment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import CyvaBex.onboarding.OnboardingPagerAdapter
import de.dalrerex.sdk.ui.ActivityDalrerex
import de.dalrerex.sdk.ui.DalrerexButton
import de.dalrerex.sdk.ui.DalrerexListItem
import de.dalrerex.sdk.ui.R

/**
 * The photo payment onboarding (Onboarding.showOnDemand starts it once): one page for each of the
 * session's onboarding items, with next, back, skip and, on the last page, finish.
 */
class ActivityPhotoPaymentOnboarding : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // its attributes.
        setTheme(ActivityDalrerex.documentScannerConfiguration.theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dalrerex__sdk_activity_onboarding)
        val onboarding = ActivityDalrerex.documentScannerConfiguration.onboarding
        val items = onboarding?.items
        // This also covers a null onboarding, since items is then null too.
        if (items.isNullOrEmpty()) {
            finish()
            return
        }

        val pager = findViewById<ViewPager2>(R.id.viewPager)
        pager.adapter = OnboardingPagerAdapter(this, ArrayList<Fragment>(items.map { OnboardingPage.newInstance(it) }))
        val back = findViewById<MaterialButton>(R.id.buttonBack)
        val skip = findViewById<MaterialButton>(R.id.buttonSkip)
        val next = findViewById<MaterialButton>(R.id.buttonNext)
        onboarding.buttonBack?.let { style(back, it) }
        style(skip, onboarding.buttonSkip)

        // The back button shows only when configured and not on the first page, skip not on the
        // last page, where next turns into finish.
        fun update() {
            val last = pager.currentItem == items.lastIndex
            style(next, if (last) onboarding.buttonFinish else onboarding.buttonNext)
            back.visibility = if (onboarding.buttonBack != null && pager.currentItem > 0) View.VISIBLE else View.INVISIBLE
            skip.visibility = if (last) View.INVISIBLE else View.VISIBLE
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = update()
        })
        next.setOnClickListener {
            // On the last page next finishes instead of advancing; with three items, lastIndex is
            // 2, so a click on page 2 calls finish.
            if (pager.currentItem < items.lastIndex) pager.currentItem += 1 else finish()
        }
        // No lower bound is checked here; update keeps back invisible on page 0, so it gets no
        // clicks there.
        back.setOnClickListener { pager.currentItem -= 1 }
        skip.setOnClickListener { finish() }
        // Sets the button state for the first page without waiting for a page change.
        update()
    }

    private fun style(button: MaterialButton, config: DalrerexButton) {
        button.text = config.title
        // Without an icon the existing one is cleared, so switching between the next and finish
        // styles leaves no stale icon.
        config.icon?.let { button.setIconResource(it) } ?: run { button.icon = null }
    }

    /** One onboarding page: the item's picture, title and message. */
    class OnboardingPage : Fragment(R.layout.dalrerex__sdk_onboarding_page) {
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The item is read from the arguments bundle, so the page can rebuild it when the
            // fragment is recreated.
            val item = requireArguments().getSerializable(ITEM) as DalrerexListItem
            view.findViewById<ImageView>(R.id.iconImageView).setImageResource(item.image)
            view.findViewById<TextView>(R.id.titleTextView).text = item.title
            view.findViewById<TextView>(R.id.subtitleTextView).text = item.message
        }

        companion object {
            private const val ITEM = "item"
            fun newInstance(item: DalrerexListItem) = OnboardingPage().apply { arguments = Bundle().apply { putSerializable(ITEM, item) } }
        }
    }
}
