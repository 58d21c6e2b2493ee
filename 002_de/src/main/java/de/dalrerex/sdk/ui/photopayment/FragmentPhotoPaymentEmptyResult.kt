package de.dalrerex.sdk.ui.photopayment

import androidx.fragment.app.Fragment

/** The screen shown when the analysis found no payment data (EmptyResultScreen): its views come with the photo payment work. */
class FragmentPhotoPaymentEmptyResult : Fragment()
