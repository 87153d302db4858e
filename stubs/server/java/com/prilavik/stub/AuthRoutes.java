/*
 * The stand-in server's start and sign-in endpoints (see StubServer): each answers from the state it holds and from what
 * the app sent, never a fixed reply.
 */
package com.prilavik.stub;

import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

final class AuthRoutes {

    private AuthRoutes() {
    }

    // ---- start and sign-in ----

    static void register(StubServer s) {
        // The sign-in service's page: the app's WebView fills #username/#Email, the page's script posts them
        // back here and hands the token the server issued to window.external.Notify.
        s.open("GET", "account/signin/?", call -> new StubServer.Reply(200, "text/html; charset=utf-8", (
                "<html><body><form id=\"signin\">"
                + "<input id=\"username\" name=\"username\"><input id=\"Email\" name=\"Email\" type=\"hidden\">"
                + "<button type=\"submit\">Sign in</button></form>"
                + "<script>document.getElementById('signin').onsubmit = function (e) {"
                + " e.preventDefault(); var x = new XMLHttpRequest();"
                + " x.open('POST', '/account/signin/?id=" + call.query.getOrDefault("id", "") + "');"
                + " x.onload = function () { window.external.Notify(x.responseText); };"
                + " x.send(JSON.stringify({username: document.getElementById('username').value}));"
                + "};</script></body></html>").getBytes(StandardCharsets.UTF_8)));
        s.open("POST", "account/signin/?", call -> {
            String user = call.json().optString("username").trim().toLowerCase();
            if (!s.table("users").has(user)) {
                return StubServer.Reply.json(new JSONObject().put("error", "Unknown user " + user).put("statusCode", 401));
            }
            return StubServer.Reply.json(s.issueToken(user, s.db.getJSONObject("settings").getLong("tokenLifetimeSeconds")));
        });
        s.open("POST", "token/refresh", call -> {
            String user = s.refreshIds.remove(call.json().optString("refreshTokenId"));
            if (user == null) {
                return StubServer.Reply.json(new JSONObject().put("error", "Unknown refresh token").put("statusCode", 401));
            }
            return StubServer.Reply.json(s.issueToken(user, s.db.getJSONObject("settings").getLong("tokenLifetimeSeconds")));
        });
        s.route("POST", "app/startup/?", call -> {
            JSONObject startup = new JSONObject(s.db.getJSONObject("startup").toString());
            startup.put("UserInfo", s.user(call.user));
            startup.put("TermsAccepted", s.user(call.user).optString("AcceptedTerms").equals(s.db.getJSONObject("terms").getString("Version")));
            // The user's own posts, as the profile shows their count
            int posts = 0;
            for (int i = 0; i < s.list("posts").length(); i++) {
                if (call.user.equals(s.list("posts").getJSONObject(i).optString("User"))) posts++;
            }
            startup.put("PostCount", posts);
            return StubServer.Reply.json(startup);
        });
        s.route("GET", "terms/current", call -> StubServer.Reply.json(s.db.getJSONObject("terms")));
        s.route("POST", "terms/accept/([^/]+)", call -> {
            boolean current = call.group(1).equals(s.db.getJSONObject("terms").getString("Version"));
            if (current) s.user(call.user).put("AcceptedTerms", call.group(1));
            return StubServer.Reply.json(current);
        });
    }
}
