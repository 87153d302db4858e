package com.prilavik.one.viewmodel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import com.prilavik.one.util.Logger;

public class AppDataField implements Cloneable {

    private String key;      // The field name.
    private String typeName;  // The name of the value type, e.g. "Int32" or "String?".
    private FieldType kind;    // The simplified kind of the value type.
    private boolean list;      // Whether the field holds a list.
    private Object value;      // A variable holding the value, no matter what the type is.
    private ViewModel owner;


    AppDataField(String key, String typeName, boolean list, ViewModel owner) {
        this.key = key;
        if (typeName != null) {
            parseType(typeName);
        }

        // Byte fields are never lists, whatever the caller passes. With a null typeName, kind,
        // typeName and value all stay null.
        this.list = (kind != FieldType.Byte) && list;
        this.owner = owner;

    }

    public String getKey() {
        return key;
    }

    public String getTypeName() {
        return typeName;
    }

    public FieldType getKind() {
        return kind;
    }

    public boolean isList() {
        return list;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object newValue) {
        value = newValue;
    }

    private AppDataField() {
    }

    /**
     * Transforms a type name into a more simple enum with the basic types and leaves the rest
     * to a generic custom object.
     *
     * @param typeName The .NET type name for the field's type.
     */
    private void parseType(String typeName) {
        this.typeName = typeName;
        // Matching ignores case and "?", so "Int32?" and "int32" map to the same kind. typeName
        // keeps the original spelling.
        switch (typeName.toLowerCase(Locale.ROOT).replace("?", "")) {
            case "guid":
            case "string":
            case "char":
                kind = FieldType.Text;
                break;

            case "datetime":
            case "datetimeoffset":
                kind = FieldType.DateTime;
                break;

            case "int32":
            case "int16":
            case "uint32":
            case "uint16":
                kind = FieldType.Int;
                // FieldType constants are shared, so this flag applies to every field of this
                // kind, not only this one.
                kind.numeric = true;
                // The literal 0 boxes to Integer, also for the Decimal kind. This matters for
                // equals, because Integer 0 is not equal to BigDecimal 0.
                value = 0;
                break;

            case "int64":
            case "uint64":
                kind = FieldType.Long;
                kind.numeric = true;
                value = 0L;
                break;

            case "decimal":
                kind = FieldType.Decimal;
                kind.numeric = true;
                value = 0;
                break;

            case "double":
            case "single":
                kind = FieldType.Double;
                kind.numeric = true;
                value = 0.0;
                break;

            case "byte":
            case "sbyte":
                kind = FieldType.Byte;
                break;

            // Only numeric and boolean kinds get a default value; all other kinds start as null.
            case "boolean":
                kind = FieldType.Boolean;
                value = false;
                break;

            case "bandaid":
                kind = FieldType.BandAid;
                break;

            default:
                kind = FieldType.Custom;
                break;
        }
    }

    /**
     * Returns this field's serialized key/value pair <b>without braces</b>, ready to be concatenated.
     *
     * @return This field's serialized value without braces, ready to be concatenated.
     */
    @Override
    public String toString() {
        JSONObject fields = new JSONObject();
        try {
            fields.put(key, value != null ? value : JSONObject.NULL);
            // Removes the braces.
            String json = fields.toString();
            // For key "Age" and value 5, {"Age":5} becomes "Age":5. A null value is written as
            // "Age":null.
            return json.substring(1, json.length() - 1);
        } catch (JSONException ex) {
            String errorMessage = String.format("Error while trying to create a String for AppDataField \"%s\".", key);
            Logger.error(errorMessage, ex);
            // If put rejects the key or the value, the field falls back to Object.toString.
            return super.toString();
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // This is a shallow copy, so the clone shares its value and owner with the original.
        return super.clone();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppDataField that = (AppDataField) o;

        // The owner is not compared, so equal fields may belong to different view models.
        if (list != that.list) return false;
        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (typeName != null ? !typeName.equals(that.typeName) : that.typeName != null) return false;
        if (kind != that.kind) return false;
        return value != null ? value.equals(that.value) : that.value == null;

    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (list ? 1 : 0);
        result = 31 * result + (typeName != null ? typeName.hashCode() : 0);
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    /**
     * Creates and returns a wrapper of this instance with an inverted boolean value.
     * Non-boolean fields keep their normal values.
     *
     * @return An AppDataField with an inverted boolean value when the inverted field is a boolean.
     */
    public AppDataField invert() {
        return new InvertedField(this);
    }

    /**
     * A sort of AppDataField wrapper for getting the contrary value of the boolean values of AppDataFields.
     */
    private static class InvertedField extends AppDataField {
        private AppDataField target;

        /**
         * This uses the private no-arg constructor, so the wrapper's own fields stay null and
         * every accessor must delegate to target.
         */
        InvertedField(AppDataField processedField) {
            target = processedField;
        }

        @Override
        public String getKey() {
            return target.getKey();
        }

        @Override
        public String getTypeName() {
            return target.getTypeName();
        }

        @Override
        public FieldType getKind() {
            return target.getKind();
        }

        @Override
        public boolean isList() {
            return target.isList();
        }

        @Override
        public Object getValue() {
            // For Boolean fields any non-Boolean value, including null, reads as true. True reads
            // as false, and false reads as true.
            return (target.getKind() == FieldType.Boolean)
                    ? !(target.getValue() instanceof Boolean) || !(Boolean) target.getValue()
                    : target.getValue();
        }

        @Override
        public void setValue(Object newValue) {
            // The new value is stored as given, not inverted, so setting true reads back as false.
            target.setValue(newValue);
        }

        @Override
        public String toString() {
            // Serialization uses the target's value, which is not inverted.
            return target.toString();
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            InvertedField clone = (InvertedField) super.clone();
            // The target is cloned too, so the copy does not share the wrapped field with the
            // original.
            clone.target = (AppDataField) target.clone();
            return clone;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            InvertedField that = (InvertedField) o;

            return (target != null) ? target.equals(that.target) : that.target == null;

        }

        @Override
        public int hashCode() {
            return target != null ? target.hashCode() : 0;
        }
    }

    /**
     * A placeholder AppDataField of the band-aid kind.
     */
    static class BandAidField extends AppDataField {

        private BandAidField(String key, ViewModel owner) {
            // A band-aid field is never a list, has kind BandAid and starts with a null value.
            super(key, "bandaid", false, owner);
        }

        /**
         * Creates a band-aid field and logs its creation.
         */
        public static AppDataField createBandAid(String key, ViewModel owner) {
            return createBandAid(key, owner, false);
        }

        public static AppDataField createBandAid(String key, ViewModel owner, boolean hide) {
            AppDataField bandAid = new BandAidField(key, owner);
            // The hide flag only suppresses the log line; the field is created either way.
            if (!hide) Logger.info("Created a band-aid for field '" + key + "'.");
            return bandAid;
        }

    }
}
