package com.prilavik.one.chat.conversation

import com.twilio.chat.Member

/**
 * A Twilio member update and its reason, as TwilioChatService hands it to ChatService.
 */
data class MemberUpdate(val member: Member, val reason: Member.UpdateReason)
