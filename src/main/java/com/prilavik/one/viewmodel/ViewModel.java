package com.prilavik.one.viewmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.prilavik.one.util.Logger;
import com.prilavik.one.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the data fields, action field sets and meta fields of one model type. Nested models are
 * stored as field values, forming a tree under the app's root view model.
 */
public class ViewModel implements Cloneable {
    

    private Map<String, AppDataField> fields;
    private Map<String, AppDataField> metaFields = new HashMap<>();
    private Map<String, FieldSet> actions;

    protected String name;
    protected AppDefinition app;

    private boolean dirty;
    /**
     * The match is reluctant, so "{a} and {b}" yields "a" and "b" rather than one span; braces do
     * not nest.
     */
    private static final Pattern bindingPattern = Pattern.compile("\\{(.*?)\\}");
    private static final Pattern tokenPattern = Pattern.compile("\\{?\\$sitxtoken\\}?");



    /**
     * Removes every brace and everything from the first "|" to the end, provided at least one
     * character follows the "|". For example "{total|N2}" becomes "total", while "total|" is left
     * unchanged.
     */
    private static final Pattern delimiterPattern = Pattern.compile("[}{]|\\|.+$");

    protected ViewModel(String name, AppDefinition app) {
        this.name = name;
        this.app = app;
        // Insertion order follows the definition, so toJson emits fields in declared order.
        fields = new LinkedHashMap<>();
        actions = new LinkedHashMap<>();
    }


    public String getName() {
        return name;
    }

    public int getAppVersionCode(){
        return app.getEngineVersion();
    }

    /**
     * Extracts the bindings contained in a given string.
     * @param string String containing potential bindings.
     * @return ArrayList of Strings.
     */
    private static ArrayList<String> extractBindings(String string){
        ArrayList<String> bindings = new ArrayList<>();
        if(string != null && !string.isEmpty()) {
            try {
                Matcher matcher = bindingPattern.matcher(string);
                while (matcher.find()) {
                    String binding = matcher.group(1);
                    bindings.add(binding);
                }
            }catch (Exception ex){
                Logger.error(ex.getMessage(), ex);
            }
        }
        return bindings;
    }

    /**
     * Updates itself from an old {@link ViewModel}
     * @param oldModel ViewModel
     */

    public void updateFrom(ViewModel oldModel) {
        if (oldModel == null || !oldModel.isDirty()) return;
        try {
            /* For all fields of this viewmodel that also exist in the old viewmodel, copy the
             * values from the old viewmodel. */
            for (AppDataField field : fields.values()) {
                // The key goes through getField, so it is parsed as a binding path inside the old
                // model.
                AppDataField oldVersionField = oldModel.getField(field.getKey());
                if (oldVersionField == null) continue;
                field.setValue(oldVersionField.getValue());
            }
            // Marking this model dirty lets a later updateFrom call copy from it in turn.
            setDirty(true);
        }
        catch (Exception ex){
            Logger.error("Error while trying to updated ViewModel from old cards", ex);
        }
    }




    /**
     * Returns true if this ViewModel is "dirty", false if it is unchanged.
     * @return boolean
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Mark a ViewModel as "dirty".
     * @param dirty boolean
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public AppDataField getField(String fieldName) {
        return getField(fieldName, false);
    }

    /**
     * Attempts to retrieve the AppDataField specified in {@code fieldName}.
     * If none is found and {@code createIfNotFound} is false, it will return null.
     *
     * @param fieldName String field name.
     * @param createIfNotFound Boolean.
     * @return AppDataField - potentially null if it cannot be found AND {@code createIfNotFound}
     * is false.
     */
    public AppDataField getField(String fieldName, boolean createIfNotFound){
        return resolveField(fieldName, createIfNotFound, false);
    }

    /**
     * Recursively searches for the specified fieldName in this ViewModel instance.
     * @param fieldName String name of field to be found in the ViewModel tree.
     * @param createIfNotFound boolean to indicate whether the field should be created if it can't
     *                         be found.
     * @param getOpposite boolean to indicate whether the opposite state of a boolean value should
     *                    be returned.
     * @return AppDataField or null.
     */
    protected AppDataField resolveField(String fieldName, boolean createIfNotFound, boolean getOpposite) {
        // An empty name returns null even when createIfNotFound is set.
        if (!Utils.isNotEmpty(fieldName)) {
            Logger.error("Tried to get a view model field without specifying a field name.");
            return null;
        }
        AppDataField field = null;
        try {
            // Stripping lets "{!flag|x}" and "!flag" resolve the same field.
            fieldName = delimiterPattern.matcher(fieldName).replaceAll("");
            // If the field name starts with "!", it represents the opposite of the boolean field.
            if (!getOpposite && fieldName.startsWith("!")) {
                fieldName = fieldName.substring(1);
                getOpposite = true;
            }
            // Splits only at the first dot, so "a.b.c" becomes ["a", "b.c"], and the nested model
            // resolves the remainder the same way.
            String[] path = fieldName.split("\\.", 2);
            /* If there is only one piece of data in the path, then this means we have reached the
            *  field where the value of this binding must be retrieved from. */
            if (path.length > 1) {
                /* The path's leftmost part is usually a user-defined field, but keywords start
                *  with a dollar sign.
                *  - $root refers to the top-most Model found in the app tree.
                *  - $meta refers to the meta fields of the root view model, which are not part of
                *    its regular fields. */
                switch (path[0]) {
                    // Resolution restarts at the root model, keeping the create and inversion
                    // flags.
                    case "$root":
                        return getRootViewModel().resolveField(path[1], createIfNotFound, getOpposite);
                    // Meta fields are read straight from the root's map. No field is created, no
                    // inversion is applied, and the remainder is not split, so "$meta.x.y" looks
                    // up the key "x.y".
                    case "$meta":
                        return getRootViewModel().metaFields.get(path[1]);
                }
                field = resolveField(path[0], createIfNotFound, getOpposite);
                if (field == null) {
                    Logger.info(String.format("Couldn't find field \"%s\" in Viewmodel %s", fieldName, name));
                    return null;
                }
                /* If the field does not correspond to a nested ViewModel, then we're not possibly
                 * looking for sub-sub-fields and can't possibly retrieve a field via dot notation. */
                if (field.getKind() != FieldType.Custom) {
                    Logger.warn("ViewModel property of type " + field.getTypeName() + " can't have properties.");
                    return getOpposite ? field.invert() : field;
                }

                Object fieldValue = field.getValue();
                /* If this is a ViewModel field with no value, then we add an instance of the
                 * corresponding ViewModel definition. */
                if (fieldValue == null) {
                    // createViewModel returns null when the factory has no definition for the type
                    // name.
                    if (createIfNotFound) {
                        fieldValue = createViewModel(field.getTypeName());
                        field.setValue(fieldValue);
                    } else {
                        Logger.info(String.format("Tried to retrieve a value from an empty view model! Model name: %s; Field name: %s",
                                this.name, path[0]));
                        return null;
                    }
                }
                ViewModel nestedViewModel = (ViewModel) fieldValue;
                /* Continue the recursion with the next piece of data in the path. */
                return nestedViewModel.resolveField(path[1], createIfNotFound, getOpposite);
            } else if (fields.containsKey(fieldName)) {
                field = fields.get(fieldName);
            } else if (createIfNotFound) {
                field = createField(fieldName);
            }
        } catch (Exception ex) {
            Logger.critical("Error while trying to retrieve " + fieldName + " for ViewModel " + this.name, ex);
        }
        // Inversion is applied only here, at the leaf, and only to a field that was found.
        return (getOpposite && (field != null)) ? field.invert() : field;
    }

    private ViewModel getRootViewModel() {
        return this.app.getViewModel();
    }

    /**
     * Attempts to retrieve the value of an {@link AppDataField} of nested {@link ViewModel}.
     * @param fieldName String field name.
     * @return Object value of the field in the ViewModel tree.
     */
    public Object getValue(String fieldName) {
        AppDataField field = getField(fieldName);
        return (field == null) ? null : field.getValue();
    }

    /**
     * Resolve the value of a binding.
     * @param field String with binding notation. Does NOT include "{" and "}".
     * @return String
     */
    private String resolveBinding(String field){
        // A token binding always resolves to an empty string, whatever its case or braces.
        if(tokenPattern.matcher(field.toLowerCase()).matches())
            return "";
        AppDataField dataField = getField(field);
        Object val = dataField == null ? null : dataField.getValue();
        if (val == null) {
            return "";
        } else if (dataField.isList()) {
            // A list field's value must be an ArrayList.
            return new JSONArray((ArrayList<?>) val).toString();
        } else {
            String ret = val.toString();
            if (field.contains("|")) {
               // The formatter receives the whole binding text, including its "|" suffix, while
               // getField has already stripped that suffix.
               ret = Utils.formatValue(field, ret, dataField.getKind());
            }
            return ret;
        }
    }
    /**
     * Sets a value for a specific field in the ViewModel. This function works the same
     * as {@link ViewModel#getField(String) getField}, but creates the field if it can't
     * be found.
     * @param field String field name.
     * @param value Object value.
     * @return boolean True if the value was successfully set. False if the value was not set
     */
    public boolean setValue(String field, Object value) {
        AppDataField dataField = getField(field, true);
        if (dataField != null) {
            dataField.setValue(value);
            return true;
        } else {
            Logger.error(String.format("%s could not be found in Model %s and thus was not filled with a value.", field, this.name));
            return false;
        }
    }

    public FieldSet getAction(String actionName){
        return actions.get(actionName);
    }

    /**
     * Resolve all bindings in a string. Bindings point to a specific {@link AppDataField} of
     * a {@link ViewModel}.
     * @param bindingText String
     * @return String
     */
    public String resolveBindings(String bindingText) {
        if (bindingText == null) return null;
        ArrayList<String> bindings = extractBindings(bindingText);
        String resolvedText = bindingText;
        try {
            for (String fieldName : bindings) {
                String replacementText = resolveBinding(fieldName);
                resolvedText = resolvedText.replace("{" + fieldName + "}", replacementText);
            }
        } catch (Exception ex) {
            Logger.error("Error while trying to resolve bindings. Binding Text: \"" + bindingText + "\" - Error: " + ex.getMessage(), ex);
        }
        return resolvedText;
    }


    public ViewModel createViewModel(String typeName){
        return app.getViewModelFactory().createNewInstance(typeName, app);
    }

    /**
     * A null list field becomes an empty array, and other nulls become JSONObject.NULL, so every
     * key is present. A JSONException gives an empty object rather than a partial one.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for(Map.Entry<String, AppDataField> me: fields.entrySet()) {
                AppDataField field = me.getValue();
                String name = me.getKey();
                Object value = field.getValue();
                if (field.isList()){
                    JSONArray array = new JSONArray();
                    if(value != null){
                        for (Object obj: (ArrayList<?>) value) {
                            array.put(toJsonValue(obj));
                        }
                    }
                    json.put(name, array);
                } else {
                    json.put(name, toJsonValue(value));
                }
            }
        } catch (JSONException error) {
            Logger.error(error.getMessage(), error);
            return new JSONObject();
        }
        return json;
    }

    /**
     * Convert an object into a json compatible object. E.g. ViewModel has to be converted into JSONObject
     * @param in Object to be converted.
     * @return Object json compatible object.
     */
    private Object toJsonValue(Object in) {
        Object out;
        if(in != null && in instanceof ViewModel)
            in = ((ViewModel)in).toJson();
        out = in == null ? JSONObject.NULL : in;
        return out;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {


        ViewModel m = (ViewModel) super.clone();
        m.app = null;
        m.fields = new LinkedHashMap<>();

        for(Map.Entry<String, AppDataField> field: fields.entrySet())
            m.fields.put(field.getKey(), (AppDataField) field.getValue().clone());

        /* metaFields values are not cloned; the clone shares them. */
        m.metaFields = new HashMap<>(metaFields.size());
        // The map is new, but it holds the same AppDataField objects as the original.
        for (Map.Entry<String, AppDataField> field: metaFields.entrySet())
            m.metaFields.put(field.getKey(), field.getValue());

        return m;
    }

    public String getAppName() {
        return app.getId();
    }

    /**
     * Only the first non-null app is kept; later calls are logged and ignored.
     */
    public void setApplication(AppDefinition app) {
        if(this.app != null) {
            Logger.warn("Cannot set CloudApplication. This AppViewModel instance already has one.");
            return;
        }
        this.app = app;
    }

    /**
     * Creates a BandAid {@link AppDataField} with the name {@code fieldName} and registers it to
     * this ViewModel, via the {@link AppDataField.BandAidField} class.
     * @param fieldName String name.
     * @return AppDataField or null.
     */
    AppDataField createField(String fieldName) {
        AppDataField field = AppDataField.BandAidField.createBandAid(fieldName, this);
        fields.put(fieldName, field);
        return field;
    }

    /**
     * Writes to the meta fields, which toJson never serializes. An existing meta field is reused
     * and gets the new value.
     */
    public void setTextValue(String name, String value){
        AppDataField field;
        if(metaFields.containsKey(name))
            field = metaFields.get(name);
        else
            field = AppDataField.BandAidField.createBandAid(name, this);
        field.setValue(value);
        metaFields.put(name, field);
    }

    public static class ViewModelFactory {

        /**
         * Entries may disappear once nothing else references the app id string, and the next
         * getInstance then parses again.
         */
        private static WeakHashMap<String, ViewModelFactory> cache = new WeakHashMap<>();

        private Map<String, ViewModelDefinition> definitions = new HashMap<>();
        /**
         * A parse error stops at the failing definition; the definitions before it are kept.
         */
        private ViewModelFactory(JSONArray viewModels){
            try {
                for(int i = 0; i< viewModels.length(); ++i){
                    JSONObject viewModel = viewModels.getJSONObject(i);
                    parseDefinition(viewModel);
                }


            } catch (JSONException ex){
                Logger.error("Error thrown while parsing ViewModel JSON data: " + ex.getMessage(), ex);
            }
        }

        /**
         * The array is read only on the first call for an app id; later calls return the cached
         * factory.
         */
        public static ViewModelFactory getInstance(String appId, JSONArray viewModels){
            ViewModelFactory factory = cache.get(appId);
            if(factory == null) {
                synchronized (ViewModelFactory.class) {
                    factory = cache.get(appId);
                    if(factory == null) {
                        factory = new ViewModelFactory(viewModels);
                        cache.put(appId, factory);
                    }
                }
            }
            return factory;
        }


        /**
         * Returns null for an unknown name. Fields and actions are added in definition order, and
         * the new model starts clean.
         */
        public ViewModel createNewInstance(String viewModelName, AppDefinition app){
            if(!definitions.containsKey(viewModelName)){
                Logger.info(String.format("Factory.createNewInstance - No ViewModel definition found for \"%s\"", viewModelName));
                return null;
            }
            ViewModel viewModel = new ViewModel(viewModelName, app);
            ViewModelDefinition definition = definitions.get(viewModelName);

            addFields(viewModel, definition.dataFields);
            addActions(viewModel, definition.actions);
            return viewModel;
        }


        private void addActions(ViewModel viewModel, ActionDefinition[] actions){
            for(ActionDefinition d: actions){
                FieldSet set = new FieldSet(d, viewModel);
                viewModel.actions.put(d.name, set);
            }
        }
        private void addFields(ViewModel viewModel, DataFieldDefinition[] dataFields){
            for(DataFieldDefinition dataField: dataFields){
                AppDataField field = new AppDataField(dataField.name, dataField.type, dataField.isList, viewModel);
                viewModel.fields.put(dataField.name, field);
            }
        }

        /**
         * Name, DataFields and Actions are required. A repeated Name replaces the earlier
         * definition.
         */
        private void parseDefinition(JSONObject obj) throws JSONException {
            String name = obj.getString("Name");
            ViewModelDefinition def = new ViewModelDefinition();
            def.dataFields = parseDataFields(obj.getJSONArray("DataFields"));
            def.actions = parseActions(obj.getJSONArray("Actions"));
            definitions.put(name, def);
        }

        /**
         * "Parameters" takes precedence over "DataParameters". If neither is present, the
         * parameters stay null.
         */
        private ActionDefinition[] parseActions(JSONArray actions) throws JSONException {

            ActionDefinition[] action = new ActionDefinition[actions.length()];
            for(int i = 0; i< actions.length(); ++i){
                JSONObject actionJson = actions.getJSONObject(i);
                ActionDefinition a = new ActionDefinition();
                a.name = actionJson.getString("Name");
                a.serviceName = actionJson.optString("ServiceName");
                ParameterDefinition[] params = parseParameters(actionJson.optJSONArray("Parameters"));
                if(params == null)
                    params = parseParameters(actionJson.optJSONArray("DataParameters"));
                if(params == null)
                    Logger.error("Missing parameters for action " + a.name);
                else
                    a.parameters = params;
                action[i] = a;
            }
            return action;
        }

        /**
         * Returns null for a null array and an empty array for an empty one.
         */
        private ParameterDefinition[] parseParameters(JSONArray parameters) throws JSONException {
            ParameterDefinition[] param = null;
            if(parameters != null) {

                param = new ParameterDefinition[parameters.length()];
                for (int i = 0; i < parameters.length(); ++i) {
                    JSONObject parameter = parameters.getJSONObject(i);
                    ParameterDefinition p = new ParameterDefinition();
                    p.direction = parameter.getInt("Direction");
                    p.mapping = parameter.getString("Mapping");
                    p.name = parameter.getString("Name");
                    param[i] = p;
                }
            }

            return param;
        }

        /**
         * Name, IsList and Type are required; Value is optional.
         */
        private DataFieldDefinition[] parseDataFields(JSONArray dataFields) throws JSONException {
            DataFieldDefinition[] fields = new DataFieldDefinition[dataFields.length()];
            for(int i = 0; i< dataFields.length(); ++i){
                JSONObject dataField = dataFields.getJSONObject(i);
                DataFieldDefinition d = new DataFieldDefinition();
                d.name = dataField.getString("Name");
                d.isList = dataField.getBoolean("IsList");
                d.type = dataField.getString("Type");
                d.value = dataField.opt("Value");
                fields[i] = d;
            }
            return fields;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ViewModelFactory that = (ViewModelFactory) o;

            return definitions != null ? definitions.equals(that.definitions) : that.definitions == null;

        }

        @Override
        public int hashCode() {
            return definitions != null ? definitions.hashCode() : 0;
        }

        static class ViewModelDefinition {
             DataFieldDefinition[] dataFields;
             ActionDefinition[] actions;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                ViewModelDefinition that = (ViewModelDefinition) o;

                if (!Arrays.equals(dataFields, that.dataFields)) return false;
                return Arrays.equals(actions, that.actions);

            }

            @Override
            public int hashCode() {
                int result = Arrays.hashCode(dataFields);
                result = 31 * result + Arrays.hashCode(actions);
                return result;
            }
        }

        static class DataFieldDefinition {
            String name;
             boolean isList;
             String type;
             Object value;

            /**
             * Equality ignores value.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                DataFieldDefinition that = (DataFieldDefinition) o;

                if (isList != that.isList) return false;
                if (name != null ? !name.equals(that.name) : that.name != null) return false;
                return type != null ? type.equals(that.type) : that.type == null;

            }

            @Override
            public int hashCode() {
                int result = name != null ? name.hashCode() : 0;
                result = 31 * result + (isList ? 1 : 0);
                result = 31 * result + (type != null ? type.hashCode() : 0);
                return result;
            }
        }

        static class ActionDefinition {
            String name;
             String serviceName;
             ParameterDefinition[] parameters;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                ActionDefinition that = (ActionDefinition) o;

                if (name != null ? !name.equals(that.name) : that.name != null) return false;
                if (serviceName != null ? !serviceName.equals(that.serviceName) : that.serviceName != null)
                    return false;
                return Arrays.equals(parameters, that.parameters);

            }

            @Override
            public int hashCode() {
                int result = name != null ? name.hashCode() : 0;
                result = 31 * result + (serviceName != null ? serviceName.hashCode() : 0);
                result = 31 * result + Arrays.hashCode(parameters);
                return result;
            }
        }

        static class ParameterDefinition {
            String name;
             int direction;
             String mapping;

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                ParameterDefinition that = (ParameterDefinition) o;

                if (direction != that.direction) return false;
                if (name != null ? !name.equals(that.name) : that.name != null) return false;
                return mapping != null ? mapping.equals(that.mapping) : that.mapping == null;

            }

            @Override
            public int hashCode() {
                int result = name != null ? name.hashCode() : 0;
                result = 31 * result + direction;
                result = 31 * result + (mapping != null ? mapping.hashCode() : 0);
                return result;
            }
        }
    }

    /**
     * Equality includes the dirty flag and meta fields but not app. The hash changes as values
     * change.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ViewModel viewModel = (ViewModel) o;

        if (dirty != viewModel.dirty) return false;
        if (name != null ? !name.equals(viewModel.name) : viewModel.name != null) return false;
        if (fields != null ? !fields.equals(viewModel.fields) : viewModel.fields != null)
            return false;
        if (actions != null ? !actions.equals(viewModel.actions) : viewModel.actions != null)
            return false;
        return metaFields != null ? metaFields.equals(viewModel.metaFields) : viewModel.metaFields == null;

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (fields != null ? fields.hashCode() : 0);
        result = 31 * result + (actions != null ? actions.hashCode() : 0);
        result = 31 * result + (metaFields != null ? metaFields.hashCode() : 0);
        result = 31 * result + (dirty ? 1 : 0);
        return result;
    }
}
