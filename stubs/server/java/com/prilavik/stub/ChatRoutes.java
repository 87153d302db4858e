/*
 * The stand-in server's chat endpoints (see StubServer): each answers from the state it holds and from what
 * the app sent, never a fixed reply.
 */
package com.prilavik.stub;

final class ChatRoutes {

    private ChatRoutes() {
    }

    static void register(StubServer s) {
    }
}
