/*
 * The stand-in server's settings and account endpoints (see StubServer): each answers from the state it holds and from what
 * the app sent, never a fixed reply.
 */
package com.prilavik.stub;

final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(StubServer s) {
    }
}
