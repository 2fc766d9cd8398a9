// Stand-in for the cache library's cache dump reader and writer (not served by any registry).
package com.talbero.xpscache.util;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.xpscache.IXpsObjectReader;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes cache dumps: XML files holding cached objects, used as seed data for the domain model (SEED),
 * and for the miscellaneous entries such as the yard file (MISC).
 * <p>
 * Format (UTF-8):
 * <pre>
 * &lt;cacheDump&gt;
 *   &lt;object table="34" gkey="1001" pkey="1001" entity="TEST0000001" version="1"
 *           originator="XPS" originatorId="" userName="" groupId="7" deleted="false" key="..."&gt;
 *     &lt;string name="EQID"&gt;TEST0000001&lt;/string&gt;
 *     &lt;int&gt;5&lt;/int&gt;
 *     &lt;db_object_id null="true"/&gt;
 *     ...
 *   &lt;/object&gt;
 * &lt;/cacheDump&gt;
 * </pre>
 * The root element's name is not checked; every <code>object</code> child is one cached object.
 * <ul>
 * <li><code>table</code> (required): table id, or a table name of {@link XpsDbManagerId} (e.g.
 * <code>CONTAINER</code>) or of {@link SparcsTableNamingConvention} (e.g. <code>containers</code>).</li>
 * <li><code>pkey</code> (required): primary key, which is also the cache key; <code>gkey</code> defaults to the pkey,
 * <code>version</code> to 0, <code>originator</code> to the planning server's ({@link Originator#XPS}); <code>entity</code>, <code>originatorId</code>,
 * <code>userName</code>, <code>groupId</code> are left out when null; <code>deleted</code> defaults to false.</li>
 * <li><code>key</code> (optional): the key of the object in the map filled by the readers; without it
 * {@link #readCacheFromXmlDumpFile} uses the cache map key (<code>table:pkey</code>) and
 * {@link #readCacheEntriesFromResource} the entity name.</li>
 * <li>The child elements are the body values in order. The element name is the value kind in lower case
 * ({@link XpsObject.Kind}: <code>string, int, boolean, utc, byte, short, char, db_object_id, long, float, double,
 * string_array, duration_ms, bit_set_32, bit_set_8, point_3d, byte_array</code>); the optional attribute
 * <code>name</code> documents the field and is ignored; <code>null="true"</code> makes a null value (a
 * <code>short</code> cannot be null).</li>
 * <li>Value text: decimal numbers; <code>true</code>/<code>false</code>; <code>utc</code> as ISO-8601 instant
 * (<code>2011-09-04T00:01:42.361Z</code>) or milliseconds since 1970; <code>char</code> one character;
 * <code>string_array</code> as <code>item</code> children (an item with <code>null="true"</code> is a null element);
 * <code>point_3d</code> as <code>x,y,z</code>; <code>byte_array</code> as Base64. Text is taken as written (no
 * trimming) for <code>string</code> and <code>item</code>, trimmed for all others.</li>
 * </ul>
 * MISC dumps hold named entries, e.g. the yard file as <code>&lt;object table="0" pkey="1" entity="yard.nyd"&gt;
 * &lt;byte_array&gt;...&lt;/byte_array&gt;&lt;/object&gt;</code> and the settings as entity
 * <code>sparcs settings.txt</code>.
 */
public class CachePersister {

    private static final Logger LOGGER = Logger.getLogger(CachePersister.class);

    public static final String ROOT = "cacheDump";
    public static final String OBJECT = "object";
    public static final String ITEM = "item";

    /**
     * Reads a dump file into the map, keyed by the <code>key</code> attribute or else the cache map key, in file
     * order (the map's own order permitting).
     * @throws IllegalStateException if the file cannot be read or is not a valid dump.
     */
    public void readCacheFromXmlDumpFile(@NotNull Map<String, XpsObject> inCache, @NotNull File inFile) {
        final Element root = parse(inFile.toString(), () -> new java.io.FileInputStream(inFile));
        for (Object child : root.getChildren(OBJECT)) {
            final Element element = (Element) child;
            final XpsObject xpsObject = readObject(element);
            final String key = element.getAttributeValue("key");
            inCache.put(key != null ? key : xpsObject.getCacheMapKey(), xpsObject);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Read " + root.getChildren(OBJECT).size() + " cached objects from " + inFile);
        }
    }

    /**
     * Reads a dump resource of named entries.
     * @return the objects keyed by the <code>key</code> attribute or else the entity name, in file order.
     * @throws IllegalStateException if the resource cannot be read or is not a valid dump.
     */
    @NotNull
    public static Map<String, XpsObject> readCacheEntriesFromResource(@NotNull URL inResource) {
        final Element root = parse(inResource.toString(), inResource::openStream);
        final Map<String, XpsObject> entries = new LinkedHashMap<String, XpsObject>();
        for (Object child : root.getChildren(OBJECT)) {
            final Element element = (Element) child;
            final XpsObject xpsObject = readObject(element);
            final String key = element.getAttributeValue("key");
            entries.put(key != null ? key : String.valueOf(xpsObject.getEntityName()), xpsObject);
        }
        return entries;
    }

    /**
     * Writes objects as a dump file (without <code>key</code> attributes).
     * @throws UncheckedIOException if the file cannot be written.
     */
    public void writeCacheToXmlDumpFile(@NotNull Collection<XpsObject> inObjects, @NotNull File inFile) {
        try (OutputStream out = new FileOutputStream(inFile)) {
            writeCache(inObjects, out);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write cache dump " + inFile, e);
        }
    }

    /**
     * Writes objects in dump form to a stream (which stays open).
     */
    public void writeCache(@NotNull Collection<XpsObject> inObjects, @NotNull OutputStream inOut) throws IOException {
        final Element root = new Element(ROOT);
        for (XpsObject xpsObject : inObjects) {
            root.addContent(writeObject(xpsObject));
        }
        final Format format = Format.getPrettyFormat();
        format.setEncoding("UTF-8");
        // string values keep their blanks
        format.setTextMode(Format.TextMode.PRESERVE);
        new XMLOutputter(format).output(new Document(root), inOut);
    }

    /**
     * @return the dump element of one object.
     */
    @NotNull
    public static Element writeObject(@NotNull XpsObject inXpsObject) {
        final Element element = new Element(OBJECT);
        element.setAttribute("table", String.valueOf(inXpsObject.getTableId()));
        element.setAttribute("gkey", String.valueOf(inXpsObject.getGkey()));
        element.setAttribute("pkey", String.valueOf(inXpsObject.getPkey()));
        if (inXpsObject.getEntityName() != null) {
            element.setAttribute("entity", inXpsObject.getEntityName());
        }
        element.setAttribute("version", String.valueOf(inXpsObject.getObjectVersion()));
        element.setAttribute("originator", inXpsObject.getOriginator().getName());
        if (inXpsObject.getOriginatorId() != null) {
            element.setAttribute("originatorId", inXpsObject.getOriginatorId());
        }
        if (inXpsObject.getUserName() != null) {
            element.setAttribute("userName", inXpsObject.getUserName());
        }
        if (inXpsObject.getGroupId() != null) {
            element.setAttribute("groupId", String.valueOf(inXpsObject.getGroupId()));
        }
        if (inXpsObject.isDeleted()) {
            element.setAttribute("deleted", "true");
        }
        final IXpsObjectReader reader = inXpsObject.getReader();
        while (reader.hasMore()) {
            final XpsObject.Kind kind = reader.peekKind();
            element.addContent(writeValue(kind, reader.readValue()));
        }
        return element;
    }

    /**
     * @return the object of a dump element.
     * @throws IllegalStateException if the element is not valid.
     */
    @NotNull
    public static XpsObject readObject(@NotNull Element inElement) {
        final String table = required(inElement, "table");
        final long pkey = parseLong(required(inElement, "pkey"), inElement);
        final String gkey = inElement.getAttributeValue("gkey");
        final String version = inElement.getAttributeValue("version");
        final String originator = inElement.getAttributeValue("originator");
        final XpsObjectMetadata metadata = new XpsObjectMetadata(
                originator == null ? Originator.XPS : Originator.valueOf(originator),
                inElement.getAttributeValue("originatorId"), inElement.getAttributeValue("userName"),
                gkey == null ? pkey : parseLong(gkey, inElement), toTableId(table, inElement), pkey,
                inElement.getAttributeValue("entity"), version == null ? 0 : (int) parseLong(version, inElement));
        final XpsObject xpsObject = new XpsObject(metadata, 256);
        final String groupId = inElement.getAttributeValue("groupId");
        if (groupId != null && !groupId.trim().isEmpty()) {
            xpsObject.setGroupId(parseLong(groupId, inElement));
        }
        if (Boolean.parseBoolean(inElement.getAttributeValue("deleted"))) {
            xpsObject.markDeleted();
        }
        for (Object child : inElement.getChildren()) {
            readValue(xpsObject, (Element) child);
        }
        return xpsObject;
    }

    @NotNull
    private static Element writeValue(@NotNull XpsObject.Kind inKind, @Nullable Object inValue) {
        final Element element = new Element(inKind.name().toLowerCase(Locale.ROOT));
        if (inValue == null) {
            element.setAttribute("null", "true");
            return element;
        }
        switch (inKind) {
            case UTC:
                element.setText(((Date) inValue).toInstant().toString());
                break;
            case STRING_ARRAY:
                for (Object item : (List<?>) inValue) {
                    final Element itemElement = new Element(ITEM);
                    if (item == null) {
                        itemElement.setAttribute("null", "true");
                    } else {
                        itemElement.setText((String) item);
                    }
                    element.addContent(itemElement);
                }
                break;
            case POINT_3D:
                final Point3D point = (Point3D) inValue;
                element.setText(point.getX() + "," + point.getY() + "," + point.getZ());
                break;
            case BYTE_ARRAY:
                element.setText(Base64.getEncoder().encodeToString((byte[]) inValue));
                break;
            default:
                element.setText(String.valueOf(inValue));
                break;
        }
        return element;
    }

    private static void readValue(@NotNull XpsObject inXpsObject, @NotNull Element inElement) {
        final XpsObject.Kind kind;
        try {
            kind = XpsObject.Kind.valueOf(inElement.getName().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Unknown value element <" + inElement.getName() + "> in " + describe(inElement), e);
        }
        if (Boolean.parseBoolean(inElement.getAttributeValue("null"))) {
            if (kind == XpsObject.Kind.SHORT) {
                throw new IllegalStateException("A short cannot be null in " + describe(inElement));
            }
            inXpsObject.writeValue(kind, null);
            return;
        }
        final String text = inElement.getTextTrim();
        try {
            switch (kind) {
                case STRING:
                    inXpsObject.writeString(inElement.getText());
                    break;
                case BOOLEAN:
                    inXpsObject.writeBoolean(Boolean.valueOf(text));
                    break;
                case UTC:
                    inXpsObject.writeUTC(text.matches("-?\\d+") ? new Date(Long.parseLong(text)) : Date.from(Instant.parse(text)));
                    break;
                case CHAR:
                    if (text.length() != 1) {
                        throw new IllegalStateException("A char must be one character");
                    }
                    inXpsObject.writeChar(text.charAt(0));
                    break;
                case FLOAT:
                    inXpsObject.writeFloat(Float.valueOf(text));
                    break;
                case DOUBLE:
                    inXpsObject.writeDouble(Double.valueOf(text));
                    break;
                case STRING_ARRAY:
                    final List<String> items = new ArrayList<String>();
                    for (Object item : inElement.getChildren(ITEM)) {
                        final Element itemElement = (Element) item;
                        items.add(Boolean.parseBoolean(itemElement.getAttributeValue("null")) ? null : itemElement.getText());
                    }
                    inXpsObject.writeStringArray(items);
                    break;
                case BIT_SET_32:
                    inXpsObject.writeBitSet32(Integer.valueOf(text));
                    break;
                case BIT_SET_8:
                    inXpsObject.writeBitSet8(Byte.valueOf(text));
                    break;
                case POINT_3D:
                    final String[] xyz = text.split(",");
                    if (xyz.length != 3) {
                        throw new IllegalStateException("A point needs x,y,z");
                    }
                    inXpsObject.writePoint3D(new Point3D(Double.parseDouble(xyz[0].trim()), Double.parseDouble(xyz[1].trim()),
                                                         Double.parseDouble(xyz[2].trim())));
                    break;
                case BYTE_ARRAY:
                    inXpsObject.writeByteArray(Base64.getMimeDecoder().decode(text));
                    break;
                default:
                    inXpsObject.writeValue(kind, Long.valueOf(text));
                    break;
            }
        } catch (RuntimeException e) {
            throw new IllegalStateException("Bad value <" + inElement.getName() + ">" + text + "</" + inElement.getName()
                                            + "> in " + describe(inElement) + ": " + e.getMessage(), e);
        }
    }

    private static int toTableId(@NotNull String inTable, @NotNull Element inElement) {
        if (inTable.trim().matches("-?\\d+")) {
            return (int) parseLong(inTable, inElement);
        }
        final int tableId = SparcsTableNamingConvention.convert(inTable);
        if (tableId == -1) {
            throw new IllegalStateException("Unknown table >" + inTable + "< in " + describe(inElement));
        }
        return tableId;
    }

    @NotNull
    private static String required(@NotNull Element inElement, @NotNull String inAttribute) {
        final String value = inElement.getAttributeValue(inAttribute);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException("Attribute " + inAttribute + " missing in " + describe(inElement));
        }
        return value.trim();
    }

    private static long parseLong(@NotNull String inText, @NotNull Element inElement) {
        try {
            return Long.parseLong(inText.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Not a number >" + inText + "< in " + describe(inElement), e);
        }
    }

    @NotNull
    private static String describe(@NotNull Element inElement) {
        Element object = inElement;
        while (object != null && !OBJECT.equals(object.getName())) {
            object = object.getParentElement();
        }
        if (object == null) {
            return "<" + inElement.getName() + ">";
        }
        return "<object table=\"" + object.getAttributeValue("table") + "\" pkey=\"" + object.getAttributeValue("pkey")
               + "\" entity=\"" + object.getAttributeValue("entity") + "\">";
    }

    private interface StreamOpener {
        InputStream open() throws IOException;
    }

    @NotNull
    private static Element parse(@NotNull String inSource, @NotNull StreamOpener inOpener) {
        try (InputStream in = inOpener.open()) {
            final Document document = new SAXBuilder().build(in, inSource);
            return document.getRootElement();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read cache dump " + inSource + ": " + e.getMessage(), e);
        } catch (JDOMException e) {
            throw new IllegalStateException("Cache dump " + inSource + " is not valid XML: " + e.getMessage(), e);
        }
    }
}
