package de.dalrerex.sdk.ui

import androidx.annotation.Keep
import java.io.Serializable

/** A colour for the light and the dark theme, each as a Color.parseColor string ("#RRGGBB"). */
@Keep
data class DalrerexColor(val light: String, val dark: String) : Serializable
