/*
 * Backs a ViewPager2 with a fixed list of fragments from the onboarding activity; the page count
 * is the list size, and each position returns the stored fragment instance.
 */
package CyvaBex.onboarding

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import de.dalrerex.sdk.ui.photopayment.ActivityPhotoPaymentOnboarding

/*
Class Name: OnboardingPagerAdapter
*/

class OnboardingPagerAdapter(
    activity: ActivityPhotoPaymentOnboarding,
    private val fragments: ArrayList<Fragment>
) : FragmentStateAdapter(activity) {
    override fun getItemCount(): Int {
        return fragments.size
    }

    override fun createFragment(position: Int): Fragment {
        return fragments.get(position)
    }
}
