/*
 * Pairs a filter's ordinal value with its display title.
 */
package de.dalrerex.sdk.ui

internal class FilterThumbnailModel(var filter: Int, var title: String)
