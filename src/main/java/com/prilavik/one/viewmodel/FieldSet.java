/*
 * Groups the parameters of one action. The constructor copies the action's name and service name,
 * keeps the parent view model and turns each parameter definition into a FieldDefinition in the
 * same order. Equality and hashing use name, field list and type but not the parent. Because list
 * equality depends on order, the same parameters in another order give unequal sets.
 */
package com.prilavik.one.viewmodel;

import java.util.ArrayList;
import java.util.List;

public class FieldSet {

    private String name;
    private String type;
    private ArrayList<FieldDefinition> fields;

    private ViewModel parent;

    public FieldSet(ViewModel.ViewModelFactory.ActionDefinition actionDefinition, ViewModel parent) {
        name = actionDefinition.name;
        type = actionDefinition.serviceName;
        this.parent = parent;

        buildFields(actionDefinition.parameters);
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up in this set and in its
     * equals and hashCode.
     */
    public List<FieldDefinition> getFields() {
        return fields;
    }

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FieldSet fieldSet = (FieldSet) o;

        if (name != null ? !name.equals(fieldSet.name) : fieldSet.name != null) return false;
        if (fields != null ? !fields.equals(fieldSet.fields) : fieldSet.fields != null) return false;
        return type != null ? type.equals(fieldSet.type) : fieldSet.type == null;

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (fields != null ? fields.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    private void buildFields(ViewModel.ViewModelFactory.ParameterDefinition[] definitions) {
        // The list is sized to the array; an empty array gives an empty list.
        fields = new ArrayList<>(definitions.length);
        for (ViewModel.ViewModelFactory.ParameterDefinition definition : definitions) {
            FieldDefinition field = new FieldDefinition(definition);
            fields.add(field);
        }
    }


}
