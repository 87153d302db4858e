package com.prilavik.one.main.profile

import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import org.json.JSONException
import org.json.JSONObject

/**
 * Represents a channel profile on the server.
 *
 * @property id Id of the channel.
 * @property name Display name of the channel.
 * @property description Description of the channel.
 * @property image Url to display the channels image.
 * @property banner Url to display the channels banner.
 * @property mandatory [Boolean] containing whether the current user is forced to subscribe to the channel.
 * @property subscribed [Boolean] containing whether the current user is subscribed to the channel.
 */
data class ChannelProfile(
    override val id: Long,
    override val name: String,
    override val description: String?,
    override val image: String?,

    val banner: String?,
    val mandatory: Boolean,
    val subscribed: Boolean
) : Profile(id, name, description, image) {

    /**
     * Static [ChannelProfile] parser containing real logic for parsing a channel profile from the server.
     */
    companion object ChannelProfileParser {
        /**
         * getLong and getString throw JSONException when Id or Name is missing or cannot be
         * converted, which fails the whole parse.
         */
        fun parse(json: JSONObject): ChannelProfile {
            return try {
                ChannelProfile(
                    id = json.getLong("Id"),
                    name = json.getString("Name"),
                    description = json.getStringOrNull("Description"),
                    image = json.getStringOrNull("Image"),

                    banner = json.getStringOrNull("Banner"),
                    mandatory = json.optBoolean("Mandatory"), // "optBoolean" is important as it defaults to false if property doesn't exist.
                    subscribed = json.optBoolean("Subscribed") // "optBoolean" is important as it defaults to false if property doesn't exist.
                )
            } catch (error: JSONException) {
                // Any JSONException is logged and rethrown as IllegalArgumentException, so callers
                // handle one exception type with the cause kept.
                Logger.d("Unexpected JSON while parsing channel profile.", error, "Profile")
                throw IllegalArgumentException("JSON not as expected.", error)
            }
        }
    }
}
