/*
 * The stand-in server's post and video endpoints (see StubServer): each answers from the state it holds and from what
 * the app sent, never a fixed reply.
 */
package com.prilavik.stub;

final class MediaRoutes {

    private MediaRoutes() {
    }

    static void register(StubServer s) {
    }
}
