/*
 * Wraps a "user" XML element as an immutable message: the constructor copies the PGRM, LOGN, PASS
 * and AVAL attributes as raw strings and turns an optional "pool" child into an XmlRdtPool. The
 * raw strings are kept, and getProgramEnum and getAvailabilityEnum map them to enum constants on
 * each call. create is the only way in, since the constructor is private.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlRdtUser extends AbstractXmlRdtMessage {

    @Nullable
    private final String _program;
    @Nullable
    private final String _login;
    @Nullable
    private final String _password;
    @NotNull
    private final String _availability;
    @Nullable
    private final XmlRdtPool _pool;
    // tag names
    @NonNls
    static final String ATTRIBUTE_PGRM = "PGRM";
    @NonNls
    static final String ATTRIBUTE_LOGN = "LOGN";
    @NonNls
    static final String ATTRIBUTE_PASS = "PASS";
    @NonNls
    static final String ATTRIBUTE_AVAL = "AVAL";
    @NonNls
    static final String ELEMENT_NAME = "user";

    /**
     * A null element gives null, so a caller can pass the result of getChild straight in without
     * checking it first.
     */
    @Nullable
    public static XmlRdtUser create(@Nullable final Element inElement) {
        return (inElement == null) ? null : new XmlRdtUser(inElement);
    }

    private XmlRdtUser(@NotNull final Element inElement) {
        super(inElement);
        _program = inElement.getAttributeValue(ATTRIBUTE_PGRM);
        _login = inElement.getAttributeValue(ATTRIBUTE_LOGN);
        _password = inElement.getAttributeValue(ATTRIBUTE_PASS);
        // The raw AVAL string is stored; getAvailabilityEnum derives its enum from this field on
        // every call.
        _availability = inElement.getAttributeValue(ATTRIBUTE_AVAL);
        // getChild returns null when there is no "pool" child, and _pool is declared nullable for
        // that case.
        _pool = XmlRdtPool.create(inElement.getChild("pool"));
    }

    @Nullable
    public String getProgram() {
        return _program;
    }

    /**
     * A missing program gives null without a lookup; otherwise the string must match exactly, so
     * "CHE" gives CHE while "che" gives null.
     */
    @Nullable
    public XmlRdtUserProgramType getProgramEnum() {
        return (_program != null) ? XmlRdtUserProgramType.fromXmlRdtString(_program) : null;
    }

    @Nullable
    public String getLogin() {
        return _login;
    }

    @Nullable
    public String getPassword() {
        return _password;
    }

    @NotNull
    public String getAvailability() {
        return _availability;
    }

    @NotNull
    public XmlRdtAvailType getAvailabilityEnum() {
        return XmlRdtAvailType.fromXmlRdtString(_availability);
    }


    @Nullable
    public XmlRdtPool getPool() {
        return _pool;
    }

    /**
     * The password is masked in the output, so credentials stay hidden when this string is
     * logged.
     */
    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append(ATTRIBUTE_PGRM, _program);
        builder.append(ATTRIBUTE_LOGN, _login);
        // A missing password stays null rather than being masked, so the output still shows
        // whether one was sent.
        builder.append(ATTRIBUTE_PASS, (_password != null) ? "****" : null);
        builder.append(ATTRIBUTE_AVAL, _availability);
        builder.append("pool", _pool);
        return builder.toString();
    }
}
