package org.ixbetec.stdext

/** A value, or the reason there is none. */
sealed class RsResult<out T, out E> {
    data class Ok<out T>(val ok: T) : RsResult<T, Nothing>()
    data class Err<out E>(val err: E) : RsResult<Nothing, E>()
}
