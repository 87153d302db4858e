/*
 * Models a user profile read from server JSON and builds it through a companion parser. The parser
 * reads the id, first, last and display names with throwing getters and reads every other field
 * through getStringOrNull, so a missing optional key leaves that field null instead of failing the
 * parse. Description is passed to the Profile base as null because no description key is read for
 * users.
 */
package com.prilavik.one.main.profile

import com.prilavik.one.util.DateUtils
import com.prilavik.one.util.Logger
import com.prilavik.one.util.getStringOrNull
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

/**
 * Represents a user profile on the server.
 */
data class UserProfile(
    override val id: Long,
    val firstName: String,
    val lastName: String,
    override val name: String,
    val email: String?,
    override val image: String?,

    val title: String?,
    val aboutMe: String?,
    val department: String?,
    val location: String?,
    val skills: String?,
    val phone: String?,
    val expertise: String?,
    val modifiedDate: Date?,
    val revision: String?
) : Profile(id, name, null, image) {

    /**
     * Static [UserProfile] parser containing real logic for parsing a user profile from the server.
     */
    companion object UserProfileParser {
        /**
         * A missing or mistyped required key, such as an absent FirstName, raises JSONException
         * inside this block.
         */
        fun parse(json: JSONObject): UserProfile {
            return try {
                // ModifiedDate is read as an optional string and converted by DateUtils.parseDate,
                // so the date field may be null.
                UserProfile(
                    id = json.getLong("OneUserId"),
                    firstName = json.getString("FirstName"),
                    lastName = json.getString("LastName"),
                    name = json.getString("DisplayName"),
                    email = json.getStringOrNull("Email"),
                    image = json.getStringOrNull("Image"),

                    title = json.getStringOrNull("Title"),
                    aboutMe = json.getStringOrNull("AboutMe"),
                    department = json.getStringOrNull("Department"),
                    location = json.getStringOrNull("Location"),
                    skills = json.getStringOrNull("Skills"),
                    phone = json.getStringOrNull("Phone"),
                    expertise = json.getStringOrNull("Expertise"),
                    modifiedDate = DateUtils.parseDate(json.getStringOrNull("ModifiedDate")),
                    revision = json.getStringOrNull("Revision")
                )
            } catch (error: JSONException) {
                // The failure is logged under the Profile tag, then rethrown as
                // IllegalArgumentException with the JSONException kept as its cause.
                Logger.d("Unexpected JSON while parsing user profile.", error, "Profile")
                throw IllegalArgumentException("JSON not as expected.", error)
            }
        }
    }
}
