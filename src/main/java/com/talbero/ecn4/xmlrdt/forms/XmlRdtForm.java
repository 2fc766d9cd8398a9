/*
 * Holds one form as read from the form model: its id, the handler that builds its response, and
 * its field and relation lists. It keeps no other state after construction.
 */
package com.talbero.ecn4.xmlrdt.forms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class XmlRdtForm implements IXmlRdtForm {

    public XmlRdtForm(@NotNull String inId, @NotNull IXmlRdtFormHandler inHandler,
                      @NotNull List<XmlRdtFormField> inFields, @NotNull List<XmlRdtFormRelation> inRelations) {

        _id = inId;
        _handler = inHandler;
        // Both lists are copied and wrapped unmodifiable. Later changes to the caller's lists
        // therefore do not reach the form, and the getters can return the lists directly.
        _fields = Collections.unmodifiableList(new ArrayList<>(inFields));
        _relations = Collections.unmodifiableList(new ArrayList<>(inRelations));
    }

    @Override
    @NotNull
    public String getId() {

        return _id;
    }

    @Override
    @NotNull
    public IXmlRdtFormHandler getHandler() {

        return _handler;
    }
    
    @Override
    @NotNull
    public List<XmlRdtFormField> getFields() {

        return _fields;
    }
    
    @Override
    @NotNull
    public List<XmlRdtFormRelation> getRelations() {

        return _relations;
    }

    @NotNull
    private final String _id;

    @NotNull
    private final IXmlRdtFormHandler _handler;

    @NotNull
    private final List<XmlRdtFormField> _fields;

    @NotNull
    private final List<XmlRdtFormRelation> _relations;
}
