package de.dalrerex.sdk.ui

import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import de.dalrerex.sdk.DalrerexSDK
import java.io.Serializable

@Keep
class DalrerexButton : Serializable {
    var title: String? = null

    var icon: Int? = null
        set(value) {
            // A resource id of 0 is stored as null, so both mean "no icon".
            field = if (value != null && value == 0) null else value
        }

    constructor()

    constructor(title: String?, @DrawableRes icon: Int) {
        this.title = title
        this.icon = icon
    }

    constructor(@StringRes title: Int, @DrawableRes icon: Int) {
        // The string resource is resolved here through DalrerexSDK.context, so the title is fixed
        // at construction.
        this.title = DalrerexSDK.context.getString(title)
        this.icon = icon
    }
}
