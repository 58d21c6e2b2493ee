/*
 * Wraps a result as success data, an error payload, or loading.
 */
package de.dalrerex.sdk.barcode.data

sealed class DataState <out T> {
    data class Success <out T>(val data: T) : DataState<T>()
    data class Error <out T>(val error: T) : DataState<T>()
    class Loading<out T>: DataState<T>()

}
