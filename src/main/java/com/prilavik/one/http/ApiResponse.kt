package com.prilavik.one.http

import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Result of an HttpHelper call: the OkHttp [response] (null when the call never got one or the
 * value came from a cache) and the parsed body as [data].
 *
 * HttpHelper gives: [ApiSuccess] (JSON object), [ApiArray] (JSON array), [ApiString],
 * [ApiBoolean], [ApiEmpty] (blank body), [RawResponse] (body left unread), [ApiError] (timeout;
 * [TimeoutError] when connecting timed out) and [NoResult] (no call made or re-auth failed).
 */
open class ApiResponse<out T>(val response: Response?, val data: T) {
    /** Other names of [response]. */
    val originalResponse: Response?
        get() = response
    val httpResponse: Response?
        get() = response

    /** Other name of [data]. */
    val body: T
        get() = data

    /** Whether there was an HTTP response with a 2xx code. */
    fun isSuccessful(): Boolean = response?.isSuccessful == true

    /** The HTTP status message, or the body text for an unsuccessful call. */
    fun errorMessage(): String? = response?.message()?.takeIf { it.isNotEmpty() } ?: data?.toString()

    override fun toString(): String = "${javaClass.simpleName}(code=${response?.code()}, data=$data)"
}

class ApiSuccess(response: Response?, data: JSONObject, val fromCache: Boolean = false) : ApiResponse<JSONObject>(response, data) {
    /** Other names of [data]. */
    val json: JSONObject
        get() = data
    val obj: JSONObject
        get() = data

    /** Whether the result carries a non-zero app badge count ("BadgeCount"). */
    fun hasBadge(): Boolean = data.optInt("BadgeCount", 0) > 0
}

class ApiArray(response: Response?, data: JSONArray, val fromCache: Boolean = false) : ApiResponse<JSONArray>(response, data) {
    val json: JSONArray
        get() = data
}

class ApiString(response: Response?, data: String) : ApiResponse<String>(response, data)

class ApiBoolean(response: Response?, data: Boolean) : ApiResponse<Boolean>(response, data)

class ApiEmpty(response: Response?, val fromCache: Boolean = false) : ApiResponse<Nothing?>(response, null)

/** The response with its body unread (parseBody = false). */
class RawResponse(response: Response?) : ApiResponse<Response?>(response, response)

/** The call failed with an IOException (timeout). */
open class ApiError : ApiResponse<Nothing?>(null, null)

open class ApiTimeout : ApiError()

/** Connecting to the server timed out. */
object TimeoutError : ApiTimeout()

object NoResult : ApiResponse<Nothing?>(null, null)
