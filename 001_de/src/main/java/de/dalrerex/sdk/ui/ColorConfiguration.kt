/*
 * Groups nullable DalrerexColor overrides for the scanner screens, one per UI element, all unset
 * by default; ButtonSecondary applies colorPrimary only when it is non-null.
 */
package de.dalrerex.sdk.ui

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class ColorConfiguration : Serializable {
    var colorPrimary: DalrerexColor? = null
    var colorOnPrimary: DalrerexColor? = null
    var colorSecondary: DalrerexColor? = null
    var colorOnSecondary: DalrerexColor? = null
    var colorScanButtonsLayoutBackground: DalrerexColor? = null
    var colorScanButtonsForeground: DalrerexColor? = null
    var colorScanPolygon: DalrerexColor? = null
    var colorBottomBarBackground: DalrerexColor? = null
    var colorBottomBarForeground: DalrerexColor? = null
    var colorTopBarBackground: DalrerexColor? = null
    var colorTopBarForeground: DalrerexColor? = null
    var colorTopBarTitle: DalrerexColor? = null
}
