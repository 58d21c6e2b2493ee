/*
 * Wraps a FilterFragment so it can be passed to FilterThumbnailAdapter.
 */
package de.dalrerex.sdk.ui

class FilterFragmentRef(val fragment: FilterFragment)
