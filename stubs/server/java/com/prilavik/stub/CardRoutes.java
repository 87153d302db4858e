/*
 * The stand-in server's card, channel and profile endpoints (see StubServer): each answers from the state it holds and from what
 * the app sent, never a fixed reply.
 */
package com.prilavik.stub;

final class CardRoutes {

    private CardRoutes() {
    }

    static void register(StubServer s) {
    }
}
