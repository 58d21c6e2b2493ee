package de.dalrerex.sdk.ui.photopayment

import androidx.appcompat.app.AppCompatActivity

/** The photo payment onboarding (Onboarding.showOnDemand starts it once): its pages come with the photo payment work. */
class ActivityPhotoPaymentOnboarding : AppCompatActivity()
