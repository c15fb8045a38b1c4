/*
 * Outcome of a store or server call: either the data, or an Error with its State. Error is a
 * Result<Nothing>, so it fits any Result type.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val state: State) : Result<Nothing>()
}
