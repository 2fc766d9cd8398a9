// Stand-in for the cache library's common Bento converter code (not served by any registry).
package com.talbero.xpscache.util;

import com.talbero.community.bento.BentoAttribute;
import com.talbero.community.bento.BentoDataType;
import com.talbero.community.bento.BentoNode;
import com.talbero.community.bento.BentoString;
import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.xpscache.IBentoConverter;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The one implementation behind all *BentoConverter classes.
 * <p>
 * Bento form: a node named after the converted kind, holding first the header attributes, in this order:
 * <code>gkey</code> (s64), <code>tableId</code> (s32), <code>pkey</code> (s64), <code>name</code> (string, entity
 * name), <code>objectVersion</code> (s32), <code>originator</code>, <code>originatorId</code>, <code>userName</code>
 * (strings), then <code>groupId</code> (s64) only if set and <code>deleted</code> (boolean) only if true. The body
 * values follow in body order:
 * <ul>
 * <li>a converter constructed with a field list writes each field under its name with the field's Bento type (a
 * missing attribute reads back as null; a {@link #NODE} field is kept in the body as the XML text of a child node
 * of that name);</li>
 * <li>a converter without a field list writes every body value as attribute <code>_&lt;index&gt;_&lt;KIND&gt;</code>
 * (index from 0, {@link XpsObject.Kind} name); integral kinds as s64 (duration as duration), bit sets as s32/s8,
 * UTC as instant, CHAR as a one-character string, a byte array as a Base64 string; a null value as a string
 * attribute without value. This keeps every value and its kind.</li>
 * </ul>
 */
public abstract class AbstractBentoConverter implements IBentoConverter {

    /** Pseudo type of a field held as a child node. */
    public static final String NODE = "NODE";

    public static final String GKEY = "gkey";
    public static final String TABLE_ID = "tableId";
    public static final String PKEY = "pkey";
    public static final String NAME = "name";
    public static final String OBJECT_VERSION = "objectVersion";
    public static final String ORIGINATOR = "originator";
    public static final String ORIGINATOR_ID = "originatorId";
    public static final String USER_NAME = "userName";
    public static final String GROUP_ID = "groupId";
    public static final String DELETED = "deleted";

    private static final List<String> HEADER = Arrays.asList(GKEY, TABLE_ID, PKEY, NAME, OBJECT_VERSION, ORIGINATOR,
                                                             ORIGINATOR_ID, USER_NAME, GROUP_ID, DELETED);

    @NotNull
    private final String _nodeName;
    @Nullable
    private final List<Field> _fields;

    /**
     * A converter writing body values by position.
     */
    protected AbstractBentoConverter(@NotNull String inNodeName) {
        _nodeName = inNodeName;
        _fields = null;
    }

    /**
     * A converter writing named fields.
     * @param inFields pairs of field name and type: a {@link BentoDataType} name or {@link #NODE}.
     */
    protected AbstractBentoConverter(@NotNull String inNodeName, @NotNull String... inFields) {
        if (inFields.length % 2 != 0) {
            throw new IllegalArgumentException("Fields must be given as name/type pairs");
        }
        _nodeName = inNodeName;
        final List<Field> fields = new ArrayList<Field>();
        for (int i = 0; i < inFields.length; i += 2) {
            fields.add(new Field(inFields[i], inFields[i + 1]));
        }
        _fields = Collections.unmodifiableList(fields);
    }

    @NotNull
    @Override
    public BentoNode toBento(@NotNull XpsObject inXpsObject) {
        final BentoNode node = new BentoNode(_nodeName);
        node.addLong(GKEY, inXpsObject.getGkey());
        node.addInteger(TABLE_ID, inXpsObject.getTableId());
        node.addLong(PKEY, inXpsObject.getPkey());
        node.addString(NAME, inXpsObject.getEntityName());
        node.addInteger(OBJECT_VERSION, inXpsObject.getObjectVersion());
        node.addString(ORIGINATOR, inXpsObject.getOriginator().getName());
        node.addString(ORIGINATOR_ID, inXpsObject.getOriginatorId());
        node.addString(USER_NAME, inXpsObject.getUserName());
        if (inXpsObject.getGroupId() != null) {
            node.addLong(GROUP_ID, inXpsObject.getGroupId());
        }
        if (inXpsObject.isDeleted()) {
            node.addBoolean(DELETED, true);
        }
        final IXpsObjectReader reader = inXpsObject.getReader();
        if (_fields == null) {
            int index = 0;
            while (reader.hasMore()) {
                final XpsObject.Kind kind = reader.peekKind();
                addPositionalValue(node, "_" + index + "_" + kind.name(), kind, reader.readValue());
                index++;
            }
        } else {
            for (Field field : _fields) {
                if (!reader.hasMore()) {
                    throw new IllegalArgumentException(inXpsObject + " has fewer values than the fields of " + _nodeName);
                }
                field.addTo(node, reader.readValue());
            }
            if (reader.hasMore()) {
                throw new IllegalArgumentException(inXpsObject + " has more values than the fields of " + _nodeName);
            }
        }
        return node;
    }

    @NotNull
    @Override
    public XpsObject toXpsObject(@NotNull BentoNode inBentoNode) {
        final Long groupId = inBentoNode.hasAttribute(GROUP_ID) ? inBentoNode.getLong(GROUP_ID) : null;
        final String originator = inBentoNode.getString(ORIGINATOR, null);
        final XpsObjectMetadata metadata = new XpsObjectMetadata(
                originator == null ? Originator.UNKNOWN : Originator.valueOf(originator),
                inBentoNode.getString(ORIGINATOR_ID, null), inBentoNode.getString(USER_NAME, null),
                inBentoNode.getLong(GKEY), inBentoNode.getInteger(TABLE_ID), inBentoNode.getLong(PKEY),
                inBentoNode.getString(NAME, null), inBentoNode.getInteger(OBJECT_VERSION, 0));
        final XpsObject xpsObject = new XpsObject(metadata, 256);
        xpsObject.setGroupId(groupId);
        if (inBentoNode.hasAttribute(DELETED) && inBentoNode.getBoolean(DELETED)) {
            xpsObject.markDeleted();
        }
        if (_fields == null) {
            int index = 0;
            for (BentoAttribute attribute : inBentoNode.getAttributes()) {
                if (HEADER.contains(attribute.getName())) {
                    continue;
                }
                readPositionalValue(xpsObject, attribute, index);
                index++;
            }
        } else {
            for (Field field : _fields) {
                field.writeTo(xpsObject, inBentoNode);
            }
        }
        return xpsObject;
    }

    private static void addPositionalValue(@NotNull BentoNode inNode, @NotNull String inName, @NotNull XpsObject.Kind inKind,
                                           @Nullable Object inValue) {
        if (inValue == null) {
            inNode.addString(inName, null);
            return;
        }
        switch (inKind) {
            case STRING:
                inNode.addString(inName, (String) inValue);
                break;
            case BOOLEAN:
                inNode.addBoolean(inName, (Boolean) inValue);
                break;
            case UTC:
                inNode.addInstant(inName, (Date) inValue);
                break;
            case CHAR:
                inNode.addString(inName, String.valueOf(inValue));
                break;
            case FLOAT:
                inNode.addFloat(inName, (Float) inValue);
                break;
            case DOUBLE:
                inNode.addDouble(inName, (Double) inValue);
                break;
            case STRING_ARRAY:
                inNode.addStringArray(inName, castStringList(inValue));
                break;
            case DURATION_MS:
                inNode.addDuration(inName, (Long) inValue);
                break;
            case BIT_SET_32:
                inNode.addInteger(inName, ((Number) inValue).intValue());
                break;
            case BIT_SET_8:
                inNode.addByte(inName, ((Number) inValue).byteValue());
                break;
            case POINT_3D:
                inNode.addPoint3D(inName, (Point3D) inValue);
                break;
            case BYTE_ARRAY:
                inNode.addString(inName, Base64.getEncoder().encodeToString((byte[]) inValue));
                break;
            default:
                inNode.addLong(inName, ((Number) inValue).longValue());
                break;
        }
    }

    private static void readPositionalValue(@NotNull XpsObject inXpsObject, @NotNull BentoAttribute inAttribute, int inIndex) {
        final String name = inAttribute.getName();
        final String prefix = "_" + inIndex + "_";
        if (!name.startsWith(prefix)) {
            throw new IllegalArgumentException("Attribute >" + name + "< found where value " + inIndex + " was expected");
        }
        final XpsObject.Kind kind;
        try {
            kind = XpsObject.Kind.valueOf(name.substring(prefix.length()));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Attribute >" + name + "< does not name a value kind", e);
        }
        final Object value = inAttribute.getValueAsObject();
        final boolean textKind = kind == XpsObject.Kind.STRING || kind == XpsObject.Kind.CHAR
                                 || kind == XpsObject.Kind.BYTE_ARRAY;
        if (value == null || (inAttribute instanceof BentoString && !textKind)) {
            writeNull(inXpsObject, kind);
        } else if (kind == XpsObject.Kind.BYTE_ARRAY) {
            inXpsObject.writeByteArray(Base64.getDecoder().decode(String.valueOf(value)));
        } else if (kind == XpsObject.Kind.CHAR) {
            final String text = String.valueOf(value);
            inXpsObject.writeChar(text.isEmpty() ? null : text.charAt(0));
        } else {
            inXpsObject.writeValue(kind, value);
        }
    }

    private static void writeNull(@NotNull XpsObject inXpsObject, @NotNull XpsObject.Kind inKind) {
        if (inKind == XpsObject.Kind.SHORT) {
            // the body cannot hold a null short
            inXpsObject.writeShort(0);
        } else {
            inXpsObject.writeValue(inKind, null);
        }
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private static List<String> castStringList(@NotNull Object inValue) {
        return (List<String>) inValue;
    }

    /**
     * A named field of a converter with a field list.
     */
    private static final class Field {

        @NotNull
        private final String _name;
        /** null for a {@link #NODE} field. */
        @Nullable
        private final BentoDataType _type;

        private Field(@NotNull String inName, @NotNull String inType) {
            _name = inName;
            _type = NODE.equals(inType) ? null : BentoDataType.valueOf(inType);
        }

        @NotNull
        private XpsObject.Kind getKind() {
            if (_type == null) {
                return XpsObject.Kind.STRING;
            }
            switch (_type) {
                case STRING:
                    return XpsObject.Kind.STRING;
                case BOOLEAN:
                    return XpsObject.Kind.BOOLEAN;
                case S8:
                    return XpsObject.Kind.BYTE;
                case S16:
                    return XpsObject.Kind.SHORT;
                case S32:
                    return XpsObject.Kind.INT;
                case S64:
                    return XpsObject.Kind.LONG;
                case FLOAT:
                    return XpsObject.Kind.FLOAT;
                case DOUBLE:
                    return XpsObject.Kind.DOUBLE;
                case INSTANT:
                    return XpsObject.Kind.UTC;
                case DURATION:
                    return XpsObject.Kind.DURATION_MS;
                case STRING_ARRAY:
                    return XpsObject.Kind.STRING_ARRAY;
                case POINT3D:
                    return XpsObject.Kind.POINT_3D;
                default:
                    throw new IllegalStateException("Bento type " + _type + " cannot be held in a cached object");
            }
        }

        private void addTo(@NotNull BentoNode inNode, @Nullable Object inValue) {
            if (inValue == null) {
                return;
            }
            if (_type == null) {
                final BentoNode child = BentoNode.createFromElement(parseXml((String) inValue));
                child.setName(_name);
                inNode.addChildNode(child);
                return;
            }
            switch (_type) {
                case STRING:
                    inNode.addString(_name, (String) inValue);
                    break;
                case BOOLEAN:
                    inNode.addBoolean(_name, (Boolean) inValue);
                    break;
                case S8:
                    inNode.addByte(_name, ((Number) inValue).byteValue());
                    break;
                case S16:
                    inNode.addShort(_name, ((Number) inValue).shortValue());
                    break;
                case S32:
                    inNode.addInteger(_name, ((Number) inValue).intValue());
                    break;
                case S64:
                    inNode.addLong(_name, ((Number) inValue).longValue());
                    break;
                case FLOAT:
                    inNode.addFloat(_name, ((Number) inValue).floatValue());
                    break;
                case DOUBLE:
                    inNode.addDouble(_name, ((Number) inValue).doubleValue());
                    break;
                case INSTANT:
                    inNode.addInstant(_name, (Date) inValue);
                    break;
                case DURATION:
                    inNode.addDuration(_name, ((Number) inValue).longValue());
                    break;
                case STRING_ARRAY:
                    inNode.addStringArray(_name, castStringList(inValue));
                    break;
                case POINT3D:
                    inNode.addPoint3D(_name, (Point3D) inValue);
                    break;
                default:
                    throw new IllegalStateException("Bento type " + _type + " cannot be held in a cached object");
            }
        }

        private void writeTo(@NotNull XpsObject inXpsObject, @NotNull BentoNode inNode) {
            final XpsObject.Kind kind = getKind();
            if (_type == null) {
                final BentoNode child = inNode.findNode(_name);
                inXpsObject.writeString(child == null ? null : toXml(child));
                return;
            }
            final BentoAttribute attribute = inNode.findAttribute(_name);
            final Object value = attribute == null ? null : attribute.getValueAsObject();
            if (value == null) {
                writeNull(inXpsObject, kind);
            } else {
                inXpsObject.writeValue(kind, value);
            }
        }
    }

    @NotNull
    private static String toXml(@NotNull BentoNode inNode) {
        return new XMLOutputter(Format.getCompactFormat()).outputString(inNode.toXmlElement());
    }

    @NotNull
    private static org.jdom.Element parseXml(@NotNull String inXml) {
        try {
            final Document document = new SAXBuilder().build(new StringReader(inXml));
            return document.detachRootElement();
        } catch (JDOMException e) {
            throw new IllegalArgumentException("Not a Bento node in XML form: " + inXml, e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a Bento node in XML form: " + inXml, e);
        }
    }
}
