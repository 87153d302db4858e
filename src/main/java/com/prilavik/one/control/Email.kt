/*
 * Reads an Email action's address, subject and body from JSON; a missing key leaves the field
 * null. Running the action passes it to ActionRunner.executeEmail together with the view model and
 * queue, and returns that call's Boolean.
 */
package com.prilavik.one.control

import android.content.Context
import com.prilavik.one.action.ActionRunner
import com.prilavik.one.util.getStringOrNull
import com.prilavik.one.viewmodel.ViewModel
import org.json.JSONObject

/**
 * "Email" action: opens a mail app with address, subject and body (all may hold bindings).
 */
class Email(json: JSONObject, version: Int, parent: ViewElement<*>?) :
    Banner(json, version, parent) {
    val emailAddress: String? = json.getStringOrNull("EmailAddress")
    val subject: String? = json.getStringOrNull("Subject")
    val body: String? = json.getStringOrNull("Body")

    override suspend fun execute(
        context: Context,
        executor: ActionRunner,
        viewModel: ViewModel,
        queue: ActionRunner.ActionQueue
    ): Boolean {
        return executor.executeEmail(context, this, viewModel, queue)
    }

    /**
     * Equal only to another Email whose Banner part and all three strings match. hashCode mixes
     * the same fields with 31, so equal items hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as Email

        if (emailAddress != other.emailAddress) return false
        if (subject != other.subject) return false
        return body == other.body
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (emailAddress?.hashCode() ?: 0)
        result = 31 * result + (subject?.hashCode() ?: 0)
        result = 31 * result + (body?.hashCode() ?: 0)
        return result
    }
}
