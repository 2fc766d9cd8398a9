/*
 * Immutable node in a tree of relations: each instance names a referenced entity, says whether the
 * relation is multiple, and holds its own fields and child relations. The constructor copies both
 * lists into unmodifiable views, so later changes to the caller's lists are not seen and the
 * getters cannot be used to add or remove elements.
 */
package com.talbero.ecn4.xmlrdt.forms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class XmlRdtFormRelation {

    public XmlRdtFormRelation(
            @NotNull final String inRefEntity,
            final boolean inMultiple,
            @NotNull final List<XmlRdtFormField> inFields,
            @NotNull final List<XmlRdtFormRelation> inRelations) {

        _refEntity = inRefEntity;
        _multiple = inMultiple;
        _fields = Collections.unmodifiableList(new ArrayList<XmlRdtFormField>(inFields));
        _relations = Collections.unmodifiableList(new ArrayList<XmlRdtFormRelation>(inRelations));
    }

    @NotNull
    public List<XmlRdtFormField> getFields() {
        return _fields;
    }

    public boolean isMultiple() {
        return _multiple;
    }

    @NotNull
    public String getRefEntity() {
        return _refEntity;
    }

    @NotNull
    public List<XmlRdtFormRelation> getRelations() {
        return _relations;
    }

    private final @NotNull String _refEntity;
    private final boolean _multiple;
    private final @NotNull List<XmlRdtFormField> _fields;
    private final @NotNull List<XmlRdtFormRelation> _relations;

}
