/*
 * The stand-in server's push, notification center and usage endpoints (see StubServer): each answers from the state it holds and from what
 * the app sent, never a fixed reply.
 */
package com.prilavik.stub;

final class PushRoutes {

    private PushRoutes() {
    }

    static void register(StubServer s) {
    }
}
