package com.prilavik.one.viewmodel

import com.prilavik.one.util.getStringOrDefault
import com.prilavik.one.util.getStringOrNull
import org.json.JSONObject

/**
 * One app of a [FieldGroup] (an app category): keys Id (the category application id), AppId, Name,
 * Image (icon url) and Version. Id and AppId are required.
 */
data class App(
        val id: Int,
        val appId: String,
        val name: String,
        val image: String,
        val version: String?
) {
    constructor(json: JSONObject) : this(
            json.getInt("Id"),
            json.getString("AppId"),
            json.getStringOrDefault("Name", ""),
            json.getStringOrDefault("Image", ""),
            json.getStringOrNull("Version"))
}
