package de.dalrerex.sdk.ui

import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes

import de.dalrerex.sdk.DalrerexSDK

import java.io.Serializable

/**
 * Represents a button.
 */
@Keep
class DalrerexButton : Serializable {
    /**
     * The title of the button.
     */
    var title: String? = null

    /**
     * The icon of the button.
     */
    var icon: Int? = null
        set(value) {
            // 0 is not a valid Android resource id, so it is stored as null, meaning no icon.
            if (value == 0) {
                field = null
            } else {
                field = value
            }
        }

    /**
     * Creates a new instance with empty values.
     */
    constructor()

    /**
     * Creates a new instance with the given parameters.
     *
     * @param title The title of the button.
     * @param icon The icon of the button.
     */
    constructor(title: String?, @DrawableRes icon: Int) {
        this.title = title
        // Goes through the setter, so an icon of 0 becomes null.
        this.icon = icon
    }

    /**
     * Creates a new instance with the given parameters.
     *
     * @param title The title of the button.
     * @param icon The icon of the button.
     */
    constructor(@StringRes title: Int, @DrawableRes icon: Int) {
        // Resolved once with the SDK context, so the title stays in the language current at
        // construction.
        this.title = DalrerexSDK.context.getString(title)
        this.icon = icon
    }
}
