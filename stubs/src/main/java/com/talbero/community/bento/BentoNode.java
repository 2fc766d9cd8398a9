// Stand-in for the maker's Bento library node (not served by any registry).
package com.talbero.community.bento;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.community.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Bento node: a name, typed attributes (unique by name, in insertion order; adding an attribute under an
 * existing name replaces its value in place) and child nodes (in order, names may repeat).
 * <p>
 * Binary form (the body of a {@link Message}): name as string (int byte count, -1 for null, then UTF-8), int
 * attribute count, the attributes (see {@link BentoAttribute}), int child count, the children in the same form.
 * <p>
 * XML form ({@link #toXmlElement()}, {@link #createFromElement(Element)}): {@code <bento name='…'>} holding one
 * element per attribute ({@code <string name='a' value='b'/>}, {@code <s32 …/>}, … see {@link BentoDataType}) and
 * then the child nodes as nested {@code <bento>} elements.
 * <p>
 * The typed getters without a default throw IllegalArgumentException when the attribute is missing or of another
 * type (integer types convert among each other when the value fits).
 */
public class BentoNode {

    public BentoNode() {
        this("");
    }

    public BentoNode(@NotNull final String inName) {
        _name = inName;
    }

    /**
     * Reads a node in its binary form (without a message frame) from the stream.
     *
     * @throws IOException if the stream does not hold a complete node
     */
    public BentoNode(@NotNull final DataInputStream inInputStream) throws IOException {
        this("");
        read(inInputStream);
    }

    @NotNull
    public String getName() {
        return _name;
    }

    public void setName(@NotNull final String inName) {
        _name = inName;
    }

    // ---- attributes --------------------------------------------------------------------------------------------

    @NotNull
    public BentoNode addAttribute(@NotNull final BentoAttribute inAttribute) {
        _attributes.put(inAttribute.getName(), inAttribute);
        return this;
    }

    @NotNull
    public BentoNode addString(@NotNull final String inName, @Nullable final String inValue) {
        return addAttribute(new BentoString(inName, inValue));
    }

    @NotNull
    public BentoNode addBoolean(@NotNull final String inName, final boolean inValue) {
        return addAttribute(new BentoBoolean(inName, inValue));
    }

    @NotNull
    public BentoNode addByte(@NotNull final String inName, final byte inValue) {
        return addAttribute(new BentoS8(inName, inValue));
    }

    @NotNull
    public BentoNode addShort(@NotNull final String inName, final short inValue) {
        return addAttribute(new BentoS16(inName, inValue));
    }

    @NotNull
    public BentoNode addInteger(@NotNull final String inName, final int inValue) {
        return addAttribute(new BentoS32(inName, inValue));
    }

    @NotNull
    public BentoNode addLong(@NotNull final String inName, final long inValue) {
        return addAttribute(new BentoS64(inName, inValue));
    }

    @NotNull
    public BentoNode addFloat(@NotNull final String inName, final float inValue) {
        return addAttribute(new BentoFloat(inName, inValue));
    }

    @NotNull
    public BentoNode addDouble(@NotNull final String inName, final double inValue) {
        return addAttribute(new BentoDouble(inName, inValue));
    }

    @NotNull
    public BentoNode addInstant(@NotNull final String inName, @NotNull final Date inValue) {
        return addAttribute(new BentoInstant(inName, inValue));
    }

    @NotNull
    public BentoNode addDuration(@NotNull final String inName, final long inMillis) {
        return addAttribute(new BentoDuration(inName, inMillis));
    }

    @NotNull
    public BentoNode addPoint3D(@NotNull final String inName, @NotNull final Point3D inValue) {
        return addAttribute(new BentoPoint3D(inName, inValue));
    }

    @NotNull
    public BentoNode addStringArray(@NotNull final String inName, @NotNull final List<String> inValues) {
        return addAttribute(new BentoStringArray(inName, inValues));
    }

    @NotNull
    public BentoNode addStringArray(@NotNull final String inName, @NotNull final String[] inValues) {
        return addAttribute(new BentoStringArray(inName, Arrays.asList(inValues)));
    }

    @Nullable
    public BentoAttribute findAttribute(@NotNull final String inName) {
        return _attributes.get(inName);
    }

    public boolean hasAttribute(@NotNull final String inName) {
        return _attributes.containsKey(inName);
    }

    @Nullable
    public BentoAttribute removeAttribute(@NotNull final String inName) {
        return _attributes.remove(inName);
    }

    @NotNull
    public Iterator<BentoAttribute> getAttributesIterator() {
        return Collections.unmodifiableCollection(_attributes.values()).iterator();
    }

    @NotNull
    public List<BentoAttribute> getAttributes() {
        return Collections.unmodifiableList(new ArrayList<BentoAttribute>(_attributes.values()));
    }

    public int getAttributesCount() {
        return _attributes.size();
    }

    @Nullable
    public String getString(@NotNull final String inName) {
        return getTyped(inName, BentoString.class).getValue();
    }

    @Nullable
    public String getString(@NotNull final String inName, @Nullable final String inDefault) {
        BentoAttribute attribute = _attributes.get(inName);
        return attribute instanceof BentoString ? ((BentoString) attribute).getValue() : inDefault;
    }

    public boolean getBoolean(@NotNull final String inName) {
        return getTyped(inName, BentoBoolean.class).getValue();
    }

    public boolean getBoolean(@NotNull final String inName, final boolean inDefault) {
        BentoAttribute attribute = _attributes.get(inName);
        return attribute instanceof BentoBoolean ? ((BentoBoolean) attribute).getValue() : inDefault;
    }

    public byte getByte(@NotNull final String inName) {
        long value = getIntegral(inName);
        if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
            throw new IllegalArgumentException("Attribute " + inName + " of " + _name + " does not fit a byte: " + value);
        }
        return (byte) value;
    }

    public short getShort(@NotNull final String inName) {
        long value = getIntegral(inName);
        if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Attribute " + inName + " of " + _name + " does not fit a short: " + value);
        }
        return (short) value;
    }

    public short getShort(@NotNull final String inName, final short inDefault) {
        return isIntegral(_attributes.get(inName)) ? getShort(inName) : inDefault;
    }

    public int getInteger(@NotNull final String inName) {
        long value = getIntegral(inName);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Attribute " + inName + " of " + _name + " does not fit an int: " + value);
        }
        return (int) value;
    }

    public int getInteger(@NotNull final String inName, final int inDefault) {
        return isIntegral(_attributes.get(inName)) ? getInteger(inName) : inDefault;
    }

    public long getLong(@NotNull final String inName) {
        return getIntegral(inName);
    }

    public long getLong(@NotNull final String inName, final long inDefault) {
        return isIntegral(_attributes.get(inName)) ? getIntegral(inName) : inDefault;
    }

    public float getFloat(@NotNull final String inName) {
        return getTyped(inName, BentoFloat.class).getValue();
    }

    public double getDouble(@NotNull final String inName) {
        BentoAttribute attribute = _attributes.get(inName);
        if (attribute instanceof BentoFloat) {
            return ((BentoFloat) attribute).getValue();
        }
        return getTyped(inName, BentoDouble.class).getValue();
    }

    @NotNull
    public Date getInstant(@NotNull final String inName) {
        return getTyped(inName, BentoInstant.class).getValue();
    }

    @Nullable
    public Date getInstant(@NotNull final String inName, @Nullable final Date inDefault) {
        BentoAttribute attribute = _attributes.get(inName);
        return attribute instanceof BentoInstant ? ((BentoInstant) attribute).getValue() : inDefault;
    }

    public long getDuration(@NotNull final String inName) {
        return getTyped(inName, BentoDuration.class).getValue();
    }

    @NotNull
    public Point3D getPoint3D(@NotNull final String inName) {
        return getTyped(inName, BentoPoint3D.class).getValue();
    }

    @NotNull
    public List<String> getStringArray(@NotNull final String inName) {
        return getTyped(inName, BentoStringArray.class).getValue();
    }

    // ---- child nodes -------------------------------------------------------------------------------------------

    @NotNull
    public BentoNode addChildNode(@NotNull final BentoNode inChild) {
        _nodes.add(inChild);
        return inChild;
    }

    /**
     * Adds a new empty child node with the given name and returns it.
     */
    @NotNull
    public BentoNode addNewChildNode(@NotNull final String inName) {
        return addChildNode(new BentoNode(inName));
    }

    /**
     * @return the first child node with the given name, or null
     */
    @Nullable
    public BentoNode findNode(@NotNull final String inName) {
        for (BentoNode node : _nodes) {
            if (node.getName().equals(inName)) {
                return node;
            }
        }
        return null;
    }

    /**
     * @return all child nodes with the given name, in order
     */
    @NotNull
    public List<BentoNode> findNodes(@NotNull final String inName) {
        List<BentoNode> result = new ArrayList<BentoNode>();
        for (BentoNode node : _nodes) {
            if (node.getName().equals(inName)) {
                result.add(node);
            }
        }
        return result;
    }

    public boolean removeNode(@NotNull final BentoNode inChild) {
        return _nodes.remove(inChild);
    }

    /**
     * @return the child nodes (a read-only view)
     */
    @NotNull
    public List<BentoNode> getNodes() {
        return Collections.unmodifiableList(_nodes);
    }

    @NotNull
    public Iterator<BentoNode> getNodesIterator() {
        return getNodes().iterator();
    }

    public int getNodesCount() {
        return _nodes.size();
    }

    /**
     * @return true if the node has neither attributes nor child nodes
     */
    public boolean isEmpty() {
        return _attributes.isEmpty() && _nodes.isEmpty();
    }

    /**
     * Removes all attributes and child nodes (the name stays).
     */
    public void clear() {
        _attributes.clear();
        _nodes.clear();
    }

    // ---- binary form -------------------------------------------------------------------------------------------

    /**
     * Appends the binary form of this node to the body of the message.
     */
    public void writeToStream(@NotNull final Message inMessage) throws IOException {
        DataOutputStream output = inMessage.getOutputStream();
        write(output);
        output.flush();
    }

    /**
     * Writes the binary form of this node (without a message frame) to the stream; see {@link #getSerializedSize()}.
     */
    public void writeToStream(@NotNull final DataOutput inOutput) throws IOException {
        write(inOutput);
    }

    /**
     * Replaces name, attributes and child nodes of this node with the node in the body of the message.
     *
     * @throws IOException if the body does not hold a complete node
     */
    public void readFromStream(@NotNull final Message inMessage) throws IOException {
        read(inMessage.getInputStream());
    }

    /**
     * @return the size of the binary form in bytes
     */
    public int getSerializedSize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.size();
    }

    public void write(@NotNull final DataOutput inOutput) throws IOException {
        BentoAttribute.writeString(inOutput, _name);
        inOutput.writeInt(_attributes.size());
        for (BentoAttribute attribute : _attributes.values()) {
            attribute.write(inOutput);
        }
        inOutput.writeInt(_nodes.size());
        for (BentoNode node : _nodes) {
            node.write(inOutput);
        }
    }

    public void read(@NotNull final DataInput inInput) throws IOException {
        String name = BentoAttribute.readString(inInput);
        clear();
        _name = name == null ? "" : name;
        int attributeCount = inInput.readInt();
        if (attributeCount < 0) {
            throw new IOException("Negative attribute count " + attributeCount);
        }
        for (int i = 0; i < attributeCount; i++) {
            addAttribute(BentoAttribute.read(inInput));
        }
        int nodeCount = inInput.readInt();
        if (nodeCount < 0) {
            throw new IOException("Negative node count " + nodeCount);
        }
        for (int i = 0; i < nodeCount; i++) {
            BentoNode child = new BentoNode();
            child.read(inInput);
            _nodes.add(child);
        }
    }

    // ---- XML and text forms ------------------------------------------------------------------------------------

    @NotNull
    public Element toXmlElement() {
        Element element = new Element(XML_NODE);
        element.setAttribute(XML_NAME, BentoAttribute.stripInvalidXmlCharacters(_name));
        for (BentoAttribute attribute : _attributes.values()) {
            element.addContent(attribute.toXmlElement());
        }
        for (BentoNode node : _nodes) {
            element.addContent(node.toXmlElement());
        }
        return element;
    }

    /**
     * Builds a node from its XML form.
     *
     * @throws IllegalArgumentException if the element is not in the XML form
     */
    @NotNull
    public static BentoNode createFromElement(@NotNull final Element inElement) {
        if (!XML_NODE.equals(inElement.getName())) {
            throw new IllegalArgumentException("Not a bento node element: <" + inElement.getName() + ">");
        }
        String name = inElement.getAttributeValue(XML_NAME);
        BentoNode node = new BentoNode(name == null ? "" : name);
        for (Object child : inElement.getChildren()) {
            Element childElement = (Element) child;
            if (XML_NODE.equals(childElement.getName())) {
                node._nodes.add(createFromElement(childElement));
            } else {
                node.addAttribute(BentoAttribute.fromXmlElement(childElement));
            }
        }
        return node;
    }

    /**
     * @return a multi-line, indented text form for logs
     */
    @NotNull
    public String writeToBentoTextString() {
        StringBuilder builder = new StringBuilder();
        appendText(builder, 0);
        return builder.toString();
    }

    /**
     * @return a one-line text form for logs: {@code name{a=1, b="x", child{…}}}
     */
    @NotNull
    public String getSimpleString() {
        StringBuilder builder = new StringBuilder();
        builder.append(_name).append('{');
        boolean first = true;
        for (BentoAttribute attribute : _attributes.values()) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(attribute.getName()).append('=').append(formatValue(attribute));
        }
        for (BentoNode node : _nodes) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(node.getSimpleString());
        }
        return builder.append('}').toString();
    }

    @Override
    public String toString() {
        return getSimpleString();
    }

    /**
     * Nodes are equal if their names, attributes (in order) and child nodes (in order) are equal.
     */
    @Override
    public boolean equals(final Object inOther) {
        if (this == inOther) {
            return true;
        }
        if (!(inOther instanceof BentoNode)) {
            return false;
        }
        BentoNode other = (BentoNode) inOther;
        return _name.equals(other._name)
               && new ArrayList<BentoAttribute>(_attributes.values()).equals(new ArrayList<BentoAttribute>(other._attributes.values()))
               && _nodes.equals(other._nodes);
    }

    @Override
    public int hashCode() {
        int result = _name.hashCode();
        result = 31 * result + new ArrayList<BentoAttribute>(_attributes.values()).hashCode();
        return 31 * result + _nodes.hashCode();
    }

    // ---- helpers -----------------------------------------------------------------------------------------------

    private void appendText(@NotNull final StringBuilder inBuilder, final int inIndent) {
        String indent = indent(inIndent);
        inBuilder.append(indent).append(_name).append(" {\n");
        for (BentoAttribute attribute : _attributes.values()) {
            inBuilder.append(indent).append("  ").append(attribute.getName()).append(" : ")
                .append(attribute.getDataType().getTag()).append(" = ").append(formatValue(attribute)).append('\n');
        }
        for (BentoNode node : _nodes) {
            node.appendText(inBuilder, inIndent + 1);
        }
        inBuilder.append(indent).append("}\n");
    }

    @NotNull
    private static String indent(final int inLevel) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < inLevel; i++) {
            builder.append("  ");
        }
        return builder.toString();
    }

    @NotNull
    private static String formatValue(@NotNull final BentoAttribute inAttribute) {
        String value = inAttribute.getValueAsString();
        if (inAttribute instanceof BentoString) {
            return value == null ? "null" : '"' + value + '"';
        }
        return String.valueOf(value);
    }

    @NotNull
    private <T extends BentoAttribute> T getTyped(@NotNull final String inName, @NotNull final Class<T> inType) {
        BentoAttribute attribute = _attributes.get(inName);
        if (attribute == null) {
            throw new IllegalArgumentException("Bento node " + _name + " has no attribute " + inName);
        }
        if (!inType.isInstance(attribute)) {
            throw new IllegalArgumentException("Attribute " + inName + " of bento node " + _name + " is a "
                                               + attribute.getDataType().getTag() + ", not a " + inType.getSimpleName());
        }
        return inType.cast(attribute);
    }

    private static boolean isIntegral(@Nullable final BentoAttribute inAttribute) {
        return inAttribute instanceof BentoS8 || inAttribute instanceof BentoS16 || inAttribute instanceof BentoS32
               || inAttribute instanceof BentoS64;
    }

    private long getIntegral(@NotNull final String inName) {
        BentoAttribute attribute = _attributes.get(inName);
        if (attribute == null) {
            throw new IllegalArgumentException("Bento node " + _name + " has no attribute " + inName);
        }
        if (!isIntegral(attribute)) {
            throw new IllegalArgumentException("Attribute " + inName + " of bento node " + _name + " is a "
                                               + attribute.getDataType().getTag() + ", not an integer");
        }
        return ((Number) attribute.getValueAsObject()).longValue();
    }

    @NotNull
    private String _name;
    @NotNull
    private final Map<String, BentoAttribute> _attributes = new LinkedHashMap<String, BentoAttribute>();
    @NotNull
    private final List<BentoNode> _nodes = new ArrayList<BentoNode>();
    private static final String XML_NODE = "bento";
    private static final String XML_NAME = "name";
}
