/*
 * Exception that carries the HTTP status next to its message.
 */
package de.zalverex.here.data

class ApiError(val status: Int, message: String) : Exception(message)
