/*
 * Holds one action parameter built from a parameter definition: its name, the direction turned
 * from a numeric index into a ParameterDirection, and the mapping string kept as the default
 * value. Equality and hashing use all three fields, so two definitions with the same values
 * compare equal and hash alike.
 */
package com.prilavik.one.viewmodel;

public class FieldDefinition {

    private String name;
    private ParameterDirection type;
    private String defaultValue;

    FieldDefinition(ViewModel.ViewModelFactory.ParameterDefinition definition) {
        name = definition.name;
        type = ParameterDirection.fromIndex(definition.direction);
        defaultValue = definition.mapping;
    }

    public String getName() {
        return name;
    }

    public ParameterDirection getType() {
        return type;
    }

    @SuppressWarnings("unused")
    public String getDefaultValue() {
        return defaultValue;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FieldDefinition that = (FieldDefinition) o;

        if (type != that.type) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return defaultValue != null ? defaultValue.equals(that.defaultValue) : that.defaultValue == null;

    }

    @Override
    public int hashCode() {
        // Mixes name, type and defaultValue with the factor 31, the same fields equals compares.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (defaultValue != null ? defaultValue.hashCode() : 0);
        return result;
    }
}
