package com.prilavik.one.auth.startup

/**
 * Outcome of applying a token response: success, or the server's error text and status code.
 */
class AuthResult(val success: Boolean, private val errorMessage: String?, private val errorCode: Int) {
    fun isSuccess(): Boolean = success

    fun getErrorMessage(): String? = errorMessage

    fun getErrorCode(): Int = errorCode
}
