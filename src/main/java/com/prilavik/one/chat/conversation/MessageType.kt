package com.prilavik.one.chat.conversation

/**
 * A message someone wrote (Type 0), or an info line such as a member joining (Type 1).
 */
enum class MessageType { Normal, Info }
