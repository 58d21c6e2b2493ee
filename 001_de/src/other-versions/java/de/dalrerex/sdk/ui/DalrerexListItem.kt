package de.dalrerex.sdk.ui

import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import de.dalrerex.sdk.DalrerexSDK
import java.io.Serializable

@Keep
data class DalrerexListItem(
    @DrawableRes
    val image: Int,
    val title: String,
    val message: String
) : Serializable {
    /**
     * Both strings are resolved once through DalrerexSDK.context, then stored as plain text.
     */
    constructor(@DrawableRes image: Int, @StringRes title: Int, @StringRes message: Int) : this(
        image,
        DalrerexSDK.context.getString(title),
        DalrerexSDK.context.getString(message)
    )
}
