package com.prilavik.one.viewmodel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for representing a <code>FieldGroup</code> object parsed from JSON.
 * This object represents a collection of <code>App</code> objects.
 */

public class FieldGroup {

    private int id;
    private String name;
    private List<App> items;

    /**
     * Constructs a new <code>FieldGroup</code> using the contents of a <code>JSONObject</code>.
     *
     * @param jsonObject A <code>JSONObject</code> containing information about the field group.
     * @throws JSONException If one of the elements in the <code>jsonObject</code> could not be parsed.
     */
    public FieldGroup(JSONObject jsonObject) throws JSONException {
        // Each getter throws JSONException when its key is missing or has the wrong type, so one
        // bad item fails the whole group.
        id = jsonObject.getInt("Id");
        name = jsonObject.getString("Name");
        items = new ArrayList<>();

        JSONArray jsonArray = jsonObject.getJSONArray("Items");
        // Apps keep the order they have in the "Items" array.
        for (int i = 0, count = jsonArray.length(); i < count; i++) {
            items.add(new App(jsonArray.getJSONObject(i)));
        }
    }

    /**
     * @return The ID of this field group.
     */
    public int getId() {
        return id;
    }

    /**
     * @return The name of this field group.
     */
    public String getName() {
        return name;
    }

    /**
     * @return A list of <code>App</code> objects contained in this field group.
     */
    public List<App> getItems() {
        // This returns the internal list, so changes made by callers show up in this group.
        return items;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FieldGroup that = (FieldGroup) o;

        if (id != that.id) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        // Equality depends on App.equals for every item and on the items being in the same order.
        return items != null ? items.equals(that.items) : that.items == null;

    }

    @Override
    public int hashCode() {
        // This uses the same three fields as equals, so equal groups hash alike.
        return 31 * (31 * id + (name != null ? name.hashCode() : 0)) + (items != null ? items.hashCode() : 0);
    }
}
