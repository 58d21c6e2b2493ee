package de.dalrerex.sdk.ui

import androidx.annotation.Keep
import java.io.Serializable

/** Which page editing tools the edit and arrange screens offer. */
@Keep
class PageEditConfiguration : Serializable {
    var allowPageRotation: Boolean = true
    var allowPageFilter: Boolean = true
    var allowPageArrangement: Boolean = true
    var allowPageCropping: Boolean = true
    var allowPageRetake: Boolean = true
    var allowPageAdd: Boolean = true
    var allowPageDeletion: Boolean = true
    /** The width of a column of the arrange screen, in dp. */
    var pageArrangementColumnWidth: Int = 150
    var pageArrangementShowDeleteButton: Boolean = true
    var pageArrangementShowPageNumber: Boolean = true
}
