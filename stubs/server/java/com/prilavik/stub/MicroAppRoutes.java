/*
 * The stand-in server's micro app endpoints (see StubServer): each answers from the state it holds and from what
 * the app sent, never a fixed reply.
 */
package com.prilavik.stub;

import org.json.JSONArray;
import org.json.JSONObject;

final class MicroAppRoutes {

    private MicroAppRoutes() {
    }

    // ---- micro apps ----

    static void register(StubServer s) {
        // The "apps" collection is keyed by the category app id, the id the app posts here and sends
        // with every method call as CategoryApplicationId.
        s.route("POST", "app/definition/([^/]+)/([^/]+)/1", call -> {
            JSONObject app = s.table("apps").optJSONObject(call.group(1));
            return app == null ? StubServer.Reply.status(404, "No app " + call.group(1)) : StubServer.Reply.json(app.getJSONObject("Definition"));
        });
        // Runs <ViewModel>_<Action> of the app's definition on the server's own data for that app: In and Ref
        // parameters are stored under their names, then every parameter is answered from the stored data, so
        // Out and Return values come from what this and earlier calls sent.
        s.route("POST", "execute/method", call -> {
            JSONObject request = call.json();
            // Card apps (cards.json) are keyed by their AppId, micro apps by the category app id.
            JSONObject app = s.table("cardApps").optJSONObject(request.optString("AppId"));
            if (app == null) app = s.table("apps").optJSONObject(request.optString("CategoryApplicationId"));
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
