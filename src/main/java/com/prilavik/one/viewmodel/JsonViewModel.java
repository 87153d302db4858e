/*
 * Exposes a JSONObject as a view model whose fields are read by dotted paths such as
 * "user.address.city". resolveField calls lookup, which walks nested objects one segment at a
 * time. A JSON array result is turned into a list, with each element that is an object wrapped as
 * a child JsonViewModel. The value is then returned inside an AppDataField. A lookup made with
 * throwOnInexistent set can add empty objects to the backing data, and toJson returns that same
 * live object.
 */
package com.prilavik.one.viewmodel;

import java.util.ArrayList;
import java.util.List;

import com.prilavik.one.util.JsonKt;
import com.prilavik.one.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonViewModel extends ViewModel {

    private JSONObject data;

    JsonViewModel(String name, AppDefinition app, JSONObject data) {
        super(name, app);
        this.data = data;
    }

    @Override
    public AppDataField getField(String name, boolean throwOnInexistent) {
        return resolveField(name, throwOnInexistent, false);
    }

    @Override
    public AppDataField getField(String name) {
        // Passes false for the flag, so a plain lookup never adds missing path segments to the
        // data.
        return getField(name, false);
    }

    @Override
    protected AppDataField resolveField(String name, boolean throwOnInexistent, boolean invertBool) {
        String valueType = null;

        // Returns null when the path cannot be followed or an exception is logged. The field is
        // then built with a null value.
        Object value = lookup(name, null, throwOnInexistent);

        boolean isList = false;
        if (value instanceof JSONArray) {
            value = wrapArray(name, (JSONArray)value);
            isList = true;
        }

        // an inverted boolean lookup yields the negated value, typed as boolean
        if (invertBool && value instanceof Boolean) {
            value = !(Boolean)value;
            valueType = "boolean";
        }

        // valueType stays null unless the inverted-boolean branch ran, and a non-Boolean value is
        // never negated.
        AppDataField field = new AppDataField(name, valueType, isList, this);
        field.setValue(value);
        return field;
    }

    private Object lookup(String name, JSONObject obj, boolean throwOnInexistent) {
        if (obj == null) {
            obj = this.data;
        }

        try {
            String sanitized = name.replaceAll("[}{]|\\|.+$",""); // drops braces and everything from the first '|' on
            // The limit of 2 splits only at the first dot: "a.b.c" gives ["a", "b.c"], and the
            // recursion deals with the rest.
            String[] split = sanitized.split("\\.", 2);
            if (sanitized.contains(".")) {
                Object child = JsonKt.getOptionalValue(obj, split[0]);
                if (child instanceof JSONObject) {
                    return lookup(split[1], (JSONObject)child, throwOnInexistent);
                }
                else if (child == null && throwOnInexistent) {
                    if (split.length > 1) {
                        child = new JSONObject();
                    }
                    obj.put(split[0], child);
                    return split.length > 1 ? lookup(split[1], (JSONObject)child, true) : child;
                }
                // Reached when the segment exists but is not an object, or is missing with the
                // flag off. In both cases the result is null.
                Logger.warn(String.format("\"%s\" cannot have any further children (Requested \"%s\")", split[0], split[1]));
                return null;
            }
            return JsonKt.getOptionalValue(obj, sanitized);

        } catch (Exception e) {
            Logger.error("Error while trying to retrieve " + name + " for ViewModel " + this.name, e);
        }
        return null;
    }

    // JSON objects inside the array are wrapped as view models, other values are kept as they are
    private Object wrapArray(String name, JSONArray array) {
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                Object jsonObject = array.get(i);
                if (jsonObject instanceof JSONObject) {
                    // Each child view model gets the same name and app as its parent.
                    result.add(new JsonViewModel(name, app, (JSONObject)jsonObject));
                }
                else {
                    result.add(jsonObject);
                }
            } catch(JSONException e) {
                // An element that cannot be read is logged and skipped, so the list can be shorter
                // than the array.
                Logger.error("JSONArray seems corrupted. Array: " + array + ", count: " + i , e);
            }
        }
        return result;
    }

    @Override
    public JSONObject toJson() {
        // Returns the backing object itself, so changes made through it also change this view
        // model.
        return this.data;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        JsonViewModel clone = (JsonViewModel)super.clone();
        try {
            // Rebuilds the data from its text form, so nested objects in the clone are separate.
            // On JSONException, clone.data keeps whatever super.clone gave it.
            clone.data = new JSONObject(this.data.toString());
        }
        catch(JSONException e) {

        }
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JsonViewModel that = (JsonViewModel)o;

        return data != null ? data.equals(that.data) : that.data == null;
    }

    @Override
    public int hashCode() {
        return data != null ? data.hashCode() : 0;
    }

}
