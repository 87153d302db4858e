/*
 * Extends a navigation action with the MIME type of the document it opens, read from JSON as an
 * enum index. A missing or unreadable MimeType is logged and leaves the field null. An index past
 * the end of the enum falls back to BasedOnFile. Equality and hashing add mimeType to the
 * parent's.
 */
package com.prilavik.one.control

import com.prilavik.one.util.Logger
import org.json.JSONException
import org.json.JSONObject

class DocumentAction(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    NavigationAction(json, version, parent) {
    private val mimeType: MimeType?

    init {
        mimeType = try {
            // getInt throws JSONException if the key is absent or not numeric, which sends control
            // to the catch below.
            MimeType.fromIndex(json.getInt("MimeType"))
        } catch (e: JSONException) {
            Logger.error(
                "There was an error parsing DocumentAction data. JSON: " + json.toString(),
                e
            )
            null
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as DocumentAction

        return if (mimeType != null) mimeType == other.mimeType else other.mimeType == null
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        return result
    }

    enum class MimeType {
        BasedOnFile,
        Generic,
        PDF,
        Word,
        Powerpoint,
        Excel;

        companion object MimeTypeFactory {
            fun fromIndex(index: Int): MimeType {
                // Example: index 5 gives Excel, while 6 logs a warning and returns BasedOnFile.
                return if (index < values().size) {
                    values()[index]
                } else {
                    Logger.warn(
                        "Unrecognized value for Document.MimeType. Needs to be smaller than " + values().size + ". Actual value was: " + index
                    )
                    BasedOnFile
                }
            }
        }
    }

}
