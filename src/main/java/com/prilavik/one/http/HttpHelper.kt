/*
 * Wraps the app's HTTP calls and turns each outcome into an ApiResponse value. The get, post and
 * delete functions each choose a request modifier, and GET also adds cache hooks; all of them hand
 * off to executeRequest. executeRequest runs on CommonPool, returns early on a missing token or a
 * cache hit, adds auth and client headers, and sends the request through one shared OkHttpClient.
 * A 511 reply triggers a token refresh or a full re-auth and then a repeat of the call, and a 403
 * reply ends in NoResult. Any other reply's body goes to parseResponse, which sorts the text into
 * object, array, boolean, string or empty results.
 */
package com.prilavik.one.http

import android.os.Handler
import android.os.Looper
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.PrilavikOne.Companion.context
import com.prilavik.one.auth.AuthManager
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.push.Preferences
import com.prilavik.one.util.LockState
import com.prilavik.one.util.Logger
import com.prilavik.one.util.ResponseCache
import com.prilavik.one.util.Utils
import com.prilavik.one.util.showToast
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.experimental.suspendCoroutine
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object HttpHelper {

	/**
	 * old=true selects OLD and false selects V2, so NEW can only be reached through the other
	 * overload. For example, buildUrl("users") gives serverBaseUrl + "/api/v2/users".
	 */
	fun buildUrl(relativeUrl: String, old: Boolean = false) = buildUrl(relativeUrl, if (old) ApiVersion.OLD else ApiVersion.V2)

	/**
	 * Plain concatenation with no slash handling: a relativeUrl of "/users" gives
	 * "/api/v2//users".
	 */
	fun buildUrl(relativeUrl: String, endpointApiVersion: ApiVersion) = PrilavikOne.serverBaseUrl + endpointApiVersion.path + relativeUrl


	suspend fun get(relativeUrl: String, old: Boolean, forceCache: Boolean = false, secondLevel: SecondLevelCache? = null, withBaseUrl: Boolean = true, parseBody: Boolean = true, requireToken: Boolean = true, silent: Boolean = false): ApiResponse<Any?> {
		return get(relativeUrl, if (old) ApiVersion.OLD else ApiVersion.V2, forceCache, secondLevel, withBaseUrl, parseBody, requireToken, silent)
	}

	/**
	 * Only GET receives cache hooks. forceCache and secondLevel reach the cache only through
	 * CacheLookup and CacheStore.
	 */
	suspend fun get(relativeUrl: String, apiVersion: ApiVersion = ApiVersion.V2, forceCache: Boolean = false, secondLevel: SecondLevelCache? = null, withBaseUrl: Boolean = true, parseBody: Boolean = true, requireToken: Boolean = true, silent: Boolean = false): ApiResponse<Any?> {
		return executeRequest(
				relativeUrl = relativeUrl,
				apiVersion = apiVersion,
				withBaseUrl = withBaseUrl,
				parseBody = parseBody,
				requireToken = requireToken,
				silent = silent,
				method = "GET",
				requestModifier = GetModifier::identity,
				cacheLookup = CacheLookup(parseBody, forceCache, secondLevel)::lookupCache,
				cacheStore = CacheStore(secondLevel)::storeCache
		)
	}

	suspend fun post(relativeUrl: String, body: Any? = null, old: Boolean, withBaseUrl: Boolean = true, parseBody: Boolean = true, requireToken: Boolean = true, silent: Boolean = false): ApiResponse<Any?> {
		return post(relativeUrl, body, if (old) ApiVersion.OLD else ApiVersion.V2, withBaseUrl, parseBody, requireToken, silent)
	}

	/**
	 * POST passes no cache hooks, so a POST response is never read from or written to either
	 * cache.
	 */
	suspend fun post(relativeUrl: String, body: Any? = null, apiVersion: ApiVersion = ApiVersion.V2, withBaseUrl: Boolean = true, parseBody: Boolean = true, requireToken: Boolean = true, silent: Boolean = false): ApiResponse<Any?> {
		return executeRequest(
				relativeUrl = relativeUrl,
				apiVersion = apiVersion,
				withBaseUrl = withBaseUrl,
				parseBody = parseBody,
				requireToken = requireToken,
				silent = silent,
				method = "POST",
				requestModifier = PostBodyModifier(body)::postBody
		)
	}

	suspend fun delete(relativeUrl: String, apiVersion: ApiVersion = ApiVersion.V2, withBaseUrl: Boolean = true, parseBody: Boolean = true, requireToken: Boolean = true, silent: Boolean = false): ApiResponse<Any?> {
		return executeRequest(
				relativeUrl = relativeUrl,
				apiVersion = apiVersion,
				withBaseUrl = withBaseUrl,
				parseBody = parseBody,
				requireToken = requireToken,
				silent = silent,
				method = "DELETE",
				requestModifier = DeleteModifier::delete
		)
	}

	/**
	 * A MultipartBuilder body is sent as multipart. Any other body is sent as its toString() with
	 * the JSON media type, and a null body becomes an empty string.
	 */
	private class PostBodyModifier(private val body: Any?) {
		fun postBody(builder: Request.Builder): Request.Builder {
			val multipartBody : RequestBody? = (body as? MultipartBuilder)?.build()

			val requestBody : RequestBody =
					multipartBody ?:
					RequestBody.create(jsonMediaType, body?.toString() ?: "")

			return builder.post(requestBody)
		}
	}

	private object GetModifier {
		fun identity(builder: Request.Builder): Request.Builder {
			return builder
		}
	}

	private object DeleteModifier {
		fun delete(builder: Request.Builder): Request.Builder {
			return builder.delete()
		}
	}

	/**
	 * withContext(CommonPool) keeps the blocking execute() call and the token refresh off the
	 * caller's thread. The caller suspends until a result is ready.
	 */
	suspend fun executeRequest(
			relativeUrl: String,
			apiVersion: ApiVersion = ApiVersion.V2,
			withBaseUrl: Boolean = true,
			parseBody: Boolean = true,
			requireToken: Boolean = true,
			silent: Boolean = false,
			method: String,
			requestModifier: (Request.Builder) -> Request.Builder,
			cacheLookup: ((String) -> ApiResponse<Any?>?)? = null,
			cacheStore: ((String, String?) -> Unit)? = null
	): ApiResponse<Any?> = withContext(CommonPool) {

		// When requireToken is false this check is skipped and the request is sent anyway.
		if (requireToken && SecurityToken.currentStatus == LockState.Empty) {
			// since we have no token, there is no point in trying the request.
			Logger.warn("Could not make call to $relativeUrl without a non-empty token.", tag = TAG)
			return@withContext NoResult
		}

		val url = if (withBaseUrl) buildUrl(relativeUrl, apiVersion) else relativeUrl

		Logger.debug("Starting $method call for $url", tag = TAG)

		// A cache hit returns before any header is built or any toast is scheduled.
		cacheLookup?.invoke(url)?.let { return@withContext it }

		// build request
		val builder = Request.Builder().url(url)
		// With requireToken false and no token, the request goes out without an Authorization
		// header; the token goes to the app's own host only.
		SecurityToken.token?.takeIf { HttpUrl.parse(url)?.host() == PrilavikOne.serverHostValue }?.let { builder.header("Authorization", "Bearer $it") }
		builder
				.header("UserDeviceType", "1") // on android, this field is never 0
				.header("X-Prilavik-MobileClient-Version", PrilavikOne.versionName)
				.header("Content-Type", "application/json; charset=utf-8")
				.header("X-Prilavik-UtcOffset", TimeZoneUtils.utcOffset().toString())
				.header("Accept-Language", Utils.getFullLocale())
		// The return value is ignored. This works because Request.Builder methods change and
		// return the same builder, so builder.post() or builder.delete() takes effect.
		requestModifier(builder)


		val request = builder.build()
		val slowConnectionToast = Runnable {
			if (!silent) showToast(context, R.string.toast_slow_connection)
		}
		// The toast shows only if the call is still running after 30 seconds. It is removed at the
		// line that follows the call, whether the call succeeded or threw. The silent flag is
		// checked when the runnable runs.
		mainThreadHandler.postDelayed(slowConnectionToast, SLOW_CONNECTION_WARN_THRESHOLD_MS)

		// act on response
		var response: Response? = null
		var timeoutResult = -1	// -1=no timeout, 0=timed out, 1=timed out, could not connect
		try {
			// execute() blocks. Every IOException is caught here and treated as a timeout, not
			// only socket timeouts.
			response = client.newCall(request).execute()
		} catch (e: IOException) {
			// network timeout
			// InterruptedIOException, SocketTimeoutException
			Logger.info("Request timed out.", throwable = e, tag = TAG)
			if (!silent) {
				launch(UI) {
					showToast(context, R.string.toast_request_timed_out)
				}
			}

			// we know a timeout happened. Was it connecting?
			timeoutResult = if (e.message?.startsWith("connect", ignoreCase = true) == true) 1 else 0
		}
		mainThreadHandler.removeCallbacks(slowConnectionToast)

		if (timeoutResult != -1) {
			Logger.info("Timeout result is $timeoutResult")
			// 1 maps to TimeoutError, and 0 maps to the one shared errorResult instance.
			return@withContext if (timeoutResult==1) TimeoutError else errorResult
		}

		if (response==null) {
			Logger.warn("Response was null without timing out.")
			return@withContext NoResult
		}

		if (response.isSuccessful) {
			// The network access time is saved only for 2xx responses.
			SecurityToken.saveNetworkAccessTime()
			Logger.debug("Calling $url was successful.\nResponse: $response", tag = TAG)

		} else {
			val responseCode = response.code()
			// The repeat call passes every original argument, the modifier and cache hooks
			// included, so the request is rebuilt the same way with the refreshed token.
			if (responseCode == 511) {
				Logger.debug("Calling $url yielded a 511.\nResponse: $response", tag = TAG)

				val result = SecurityToken.refreshIfNeeded()

				if (result == LockState.Valid) {
					Logger.debug("Retrying call to $url after token refresh.", tag = TAG)
				} else {

					Logger.debug("Token expired. Reauthenticating and retrying call.", tag = TAG)
					launch(UI) {
						showToast(context, R.string.auth_token_expired_reauth)
					}

					// suspendCoroutine turns the callback from AuthManager into a suspending
					// Boolean result.
					val success = suspendCoroutine<Boolean> { continuation ->
						AuthManager.startFullAuth(context) { succeeded ->
							continuation.resume(succeeded)
						}
					}
					if (success.not()) {
						// re-authentication failed.
						return@withContext NoResult
					}
				}


				// run call again
				return@withContext executeRequest(relativeUrl, apiVersion, withBaseUrl, parseBody, requireToken, silent, method, requestModifier, cacheLookup, cacheStore)
			}
			// This toast is shown whether or not silent is set.
			if(responseCode == 403) {
				// user has been deleted, will re-auth.
				Logger.debug("Access forbidden by server, will re-auth user.", tag = TAG)
				launch(UI) {
					showToast(context, R.string.authentication_failure_user_deleted)
				}
				return@withContext NoResult
			}
			Logger.debug("Calling $url did not succeed.\nResponse: $response", tag = TAG)
		}

		// continue, either with successful response, or some unsuccessful!=511 response

		val responseString = if (parseBody) {
			// The body can be read only once, so the string is kept for both caching and parsing.
			// Non-successful responses other than 511 and 403 reach this point too, but only a
			// successful body is cached.
			var responseString = response.body()?.string()
			// Only 2xx bodies are cached. CacheStore ignores a null string.
			if (response.isSuccessful) cacheStore?.invoke(url, responseString)
			responseString
		} else null

		// The full body text is logged at info level.
		Logger.info("$method\nresponse: $response\nbody: $responseString", tag = TAG)

		// return parsed response
		return@withContext if (parseBody) parseResponse(responseString, url, response) else RawResponse(response)
	}

	/**
	 * Checks run in this order: null or blank gives ApiEmpty; text starting with "{" or "[" is
	 * parsed as JSON and falls back to ApiString if the JSON is malformed; "true" or "false" gives
	 * ApiBoolean; anything else gives ApiString. For example, "[1,2" gives ApiString. Leading
	 * whitespace is not trimmed, so " {}" also gives ApiString. Only ApiEmpty, ApiSuccess and
	 * ApiArray carry fromCache.
	 */
	private fun parseResponse(responseString: String?, url: String, response: Response?, fromCache: Boolean = false): ApiResponse<Any?> {

		if (responseString == null || responseString.isBlank()) return ApiEmpty(response, fromCache)

		try {
			if (responseString.startsWith("{")) {
				try {
					// is jsonobject
					return ApiSuccess(response, JSONObject(responseString), fromCache)
				} catch (e: JSONException) {
					// is plain string?
					return ApiString(response, responseString)
				}

			} else if (responseString.startsWith("[")) {
				try {
					// is jsonarray
					return ApiArray(response, JSONArray(responseString), fromCache)
				} catch (e: JSONException) {
					// is plain string?
					return ApiString(response, responseString)
				}
			}

			// toBoolean() is case-insensitive too, so "TRUE" gives true.
			if (isBooleanString(responseString)) {
				// is boolean
				return ApiBoolean(response, responseString.toBoolean())
			}

			// is plain string?
			return ApiString(response, responseString)
		} catch (e: JSONException) {
			Logger.warn("Could not parse result value for call $url.\n", tag = TAG)
			Logger.info("Value was: $responseString.", tag = TAG)
		}
		return ApiEmpty(response, fromCache)
	}

	/**
	 * Supplied by GET callers. It is read and written only while the secondLevelCacheEnabled
	 * preference is true.
	 */
	interface SecondLevelCache {
		fun getCached(url: String) : String?
		fun putCached(url: String, value: String)
	}

	private class CacheLookup(private val parseBody : Boolean, private val forceCache : Boolean, private val cache: SecondLevelCache?) {
		/**
		 * Example: offline, with a ResponseCache miss and a second-level miss, this returns
		 * NoResult. Online with forceCache and a stored "{...}", it returns ApiSuccess with
		 * fromCache set to true.
		 */
		fun lookupCache(url: String) : ApiResponse<Any?>? {
			// Caches are read only for parsed bodies, and only when forced or when offline.
			if (parseBody && (forceCache || !PrilavikOne.isOnline())) {
				var responseString: String? = ResponseCache[url]

				// The second-level cache is checked only when the in-memory value is null or
				// blank.
				if (responseString.isNullOrBlank() && (Preferences.secondLevelCacheEnabled().get() == true) && cache != null){
					// try second level cache
					responseString = cache.getCached(url)
					Logger.info("Getting data from second level cache: $responseString", tag = TAG)
				}

				// Neither cache had a value. Offline this returns NoResult and the call never
				// reaches the network. Online, null lets the request go ahead.
				if (responseString == null) {
					return if (PrilavikOne.isOnline().not()) NoResult else null
				} else {
					parseResponse(responseString, url, null, true).let {
						// A blank or unusable cached value is dropped from ResponseCache only, not
						// from the second-level cache. Returning null lets the request go to the
						// network even when offline.
						if (it is ApiEmpty) {
							// seems cache returned junk. Just remove the value and pass on the call
							ResponseCache.remove(url)
							return null
						}

						Logger.info("Retrieved value from cache: $it", tag = TAG)
						return it
					}

				}
			}
			return null
		}
	}

	/**
	 * Each non-null body is written to ResponseCache and, when the preference is on, to the
	 * supplied second-level cache.
	 */
	private class CacheStore(private val cache: SecondLevelCache?) {
		fun storeCache(url: String, responseString: String?) {
			if (responseString != null) {
				ResponseCache.put(url, responseString)
				if (Preferences.secondLevelCacheEnabled().get() == true) {
					cache?.putCached(url, responseString)
				}
			}
		}
	}


	/**
	 * 30 seconds, which is half of each one-minute client timeout.
	 */
	private const val SLOW_CONNECTION_WARN_THRESHOLD_MS = 30000L

	private const val TAG = "HttpHelper"

	/**
	 * Each path has a leading and a trailing slash, so relativeUrl should not start with one.
	 */
	enum class ApiVersion(val path: String) {
		OLD("/2013-01/"),
		V2("/api/v2/"),
		NEW("/api/")
	}

	/**
	 * One shared ApiError is returned for every non-connect failure.
	 */
	private val errorResult = ApiError()

	private val jsonMediaType = MediaType.parse("application/json; charset=utf-8")

	/**
	 * One client serves every call. Connect, read and write timeouts are each one minute.
	 */
	private val client: OkHttpClient = OkHttpClient.Builder()
			.connectTimeout(1, TimeUnit.MINUTES)
			.readTimeout(1, TimeUnit.MINUTES)
			.writeTimeout(1, TimeUnit.MINUTES)
			.build()

	/**
	 * Bound to the main looper so the slow-connection runnable runs on the UI thread.
	 */
	private val mainThreadHandler = Handler(Looper.getMainLooper())

	/**
	 * The whole string must match, ignoring case: "True" matches, but " true" and "true\n" do not.
	 */
	private fun isBooleanString(responseString: String) : Boolean {
		return (responseString.equals("true", ignoreCase = true) ||
				responseString.equals("false", ignoreCase = true))
	}
}
