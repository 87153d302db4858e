/*
 * Posts the given JSON to the credential-setting endpoint and returns the API response unchanged.
 */
package com.prilavik.one.action

import com.prilavik.one.http.ApiResponse
import com.prilavik.one.http.HttpHelper
import org.json.JSONObject

internal suspend fun setCredentialsCoroutine(jsonObject: JSONObject): ApiResponse<*> {
    return HttpHelper.post("credential/setcredentials", jsonObject)
}
