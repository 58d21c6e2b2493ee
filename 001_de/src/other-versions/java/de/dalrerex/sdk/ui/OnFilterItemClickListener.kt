package de.dalrerex.sdk.ui

/**
 * Callback indicating when the user has clicked a filter item.
 */
interface OnFilterItemClickListener {

    /**
     * Called when the user has clicked a filter item.
     * @param item the [FilterThumbnailModel] clicked
     */
    fun onFilterItemClick(item: FilterThumbnailModel)

}
