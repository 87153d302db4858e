/*
 * The stand-in server's endpoints (see StubServer): each answers from the state it holds and from what the
 * app sent, never a fixed reply.
 */
package com.prilavik.stub;

import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;

final class Routes {

    private Routes() {
    }

    static void register(StubServer s) {
        auth(s);
        microApps(s);
    }

    // ---- start and sign-in ----

    private static void auth(StubServer s) {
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
            return StubServer.Reply.json(startup);
        });
        s.route("GET", "terms/current", call -> StubServer.Reply.json(s.db.getJSONObject("terms")));
        s.route("POST", "terms/accept/([^/]+)", call -> {
            boolean current = call.group(1).equals(s.db.getJSONObject("terms").getString("Version"));
            if (current) s.user(call.user).put("AcceptedTerms", call.group(1));
            return StubServer.Reply.json(current);
        });
    }

    // ---- micro apps ----

    private static void microApps(StubServer s) {
        s.route("POST", "app/definition/([^/]+)/([^/]+)/1", call -> {
            JSONObject app = s.table("apps").optJSONObject(call.group(1));
            return app == null ? StubServer.Reply.status(404, "No app " + call.group(1)) : StubServer.Reply.json(app.getJSONObject("Definition"));
        });
        // Runs <ViewModel>_<Action> of the app's definition on the server's own data for that app: In and Ref
        // parameters are stored under their names, then every parameter is answered from the stored data, so
        // Out and Return values come from what this and earlier calls sent.
        s.route("POST", "execute/method", call -> {
            JSONObject request = call.json();
            JSONObject app = s.table("apps").optJSONObject(request.optString("AppId"));
            String[] name = request.optString("MethodName").split("_", 2);
            JSONArray parameters = app == null || name.length < 2 ? null : actionParameters(app.getJSONObject("Definition"), name[0], name[1]);
            if (parameters == null) {
                return StubServer.Reply.json(new JSONObject().put("Error", new JSONObject()
                        .put("Message", "Unknown method " + request.optString("MethodName"))));
            }
            JSONObject data = app.optJSONObject("Data");
            if (data == null) app.put("Data", data = new JSONObject());
            JSONObject sent = request.optJSONObject("MethodParams");
            JSONObject answer = new JSONObject();
            for (int i = 0; i < parameters.length(); i++) {
                JSONObject p = parameters.getJSONObject(i);
                int direction = p.optInt("Direction");
                if ((direction == 0 || direction == 2) && sent != null && sent.has(p.getString("Name"))) {
                    data.put(p.getString("Name"), sent.get(p.getString("Name")));
                }
            }
            for (int i = 0; i < parameters.length(); i++) {
                String key = parameters.getJSONObject(i).getString("Name");
                answer.put(key, data.has(key) ? data.get(key) : JSONObject.NULL);
            }
            JSONObject reply = new JSONObject().put("MethodParams", answer);
            if (request.has("CardId") && !request.isNull("CardId")) {
                JSONObject card = s.table("cards").optJSONObject(request.optString("CardId"));
                if (card != null) {
                    card.put("State", 2);
                    reply.put("CardState", 2);
                }
            }
            return StubServer.Reply.json(reply);
        });
    }

    private static JSONArray actionParameters(JSONObject definition, String viewModel, String action) throws Exception {
        JSONArray models = definition.optJSONArray("ViewModels");
        for (int i = 0; models != null && i < models.length(); i++) {
            JSONObject model = models.getJSONObject(i);
            if (!viewModel.equals(model.optString("Name"))) continue;
            JSONArray actions = model.optJSONArray("Actions");
            for (int j = 0; actions != null && j < actions.length(); j++) {
                JSONObject a = actions.getJSONObject(j);
                if (action.equals(a.optString("Name"))) {
                    JSONArray parameters = a.optJSONArray("Parameters");
                    return parameters != null ? parameters : a.optJSONArray("DataParameters");
                }
            }
        }
        return null;
    }
}
