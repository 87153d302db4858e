package com.prilavik.one.viewmodel

import org.json.JSONObject

/**
 * One backend system of the user, an entry of endpoint/forUser's "Endpoints". [status] tells
 * whether credentials are saved for it, e.g. "LogonSavedAndValid".
 */
class SystemModel(val id: String, var name: String, var status: String) {

    /**
     * Sets the system's status (CredentialSaver marks a system "LogonSavedAndValid").
     */
    fun setValue(value: String) {
        status = value
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject) = SystemModel(
            json.getString("Id"),
            json.getString("Name"),
            json.optString("Status")
        )
    }
}
