// Stand-in for the cache library's yard file reader (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import com.talbero.xpscache.yardmodel.api.EquipmentBasicLengthSetType;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an {@link XpsYardModel} from the bytes of a yard file (*.nyd).
 * <p>
 * Yard file format: UTF-8 text, one statement per line, tokens separated by blanks, attributes written as
 * {@code key=value} (no blanks inside a value), "#" starts a comment. Statements:
 * <pre>
 * yard &lt;code&gt; [&lt;name words...&gt;]     first statement; the code is the yard code (setting ...cache.scope.YRD)
 * block &lt;name&gt; &lt;kind&gt; [attributes]      kind: stack | nonstack | tz
 *     type=&lt;n&gt;        block type code (default stack 5, nonstack 3, tz 0): 3 wheeled, 4 logical, 5 straddle,
 *                     6 RTG, 7 ASC, 8 rail, 9-11 and 14-15 heaps, 18 transfer grid, 19 CARMG transfer zone
 *     rows=&lt;labels&gt;   row (section) labels, row index 1, 2, ... in this order
 *     cols=&lt;labels&gt;   column (stack) labels of every row, column index 1, 2, ... in this order;
 *                     cols without rows give one section with an empty row label
 *     firstrow=&lt;n&gt;  firstcol=&lt;n&gt;   index of the first row / column (default 1), e.g. to line the lanes of a
 *                     transfer zone up with the rows of the block it serves
 *     tiers=&lt;labels&gt;  tier labels from bottom to top (tier 1, 2, ...)
 *     scheme=&lt;pattern&gt; label scheme, parts %Y sub-yard, %B block, %R row, %C column, %T tier (default %B%R%C.%T)
 *     subyard=&lt;s&gt;  code=&lt;chars&gt;  flow=L|A|B (logical, anti-logical, both)
 *     protected=true|false     automated (protected) block; default true for type 7
 *     tzkind=landside|waterside|rail|vessel|carmg|other   the block is a transfer zone of that kind
 *     lengths=20|40|20,40|none basic lengths its stacks accept (default 20,40)
 *     roadway=first|last       column next to the roadway;  blocked=first|last  end without access
 *     direction=F|A|N|S|E|W    (stack blocks) the orientation counting as forward, default F
 * logical &lt;name&gt; &lt;purpose&gt;           a logical block (purpose: a name of XpsLogicalBlockPurpose, e.g. TIP)
 * tz &lt;served block&gt; &lt;tz block&gt; [high|low] [&lt;kind&gt;]   transfer zone association; high = beyond the last row
 * </pre>
 * Labels are a comma separated list of items: a label ("A"), a letter range ("A-F"), a number range keeping the
 * width of its first bound ("01-40" gives 01..40, "101-149/2" every second number), or a 20/40 foot pair "03:04"
 * (the 40 foot name of that row or column is 04). Bin names follow the block's scheme: with the default scheme block
 * "331", row "A", column "04" give section "331A", stack "331A04" and slot "331A04.B" for tier "B". Labels must not
 * hold "." or "-" (they separate the tier in a slot). Tier labels should have one or two characters.
 * <p>
 * Transfer zone kind of a block: for the transfer zone block of a {@code tz} association, the kind written there,
 * else RAIL when the served block has type 8, else CARMG for type 19, else the block's tzkind, else OTHER; a block
 * without association has its tzkind, else OTHER (CARMG for type 19) when its kind is tz, else none.
 * <p>
 * Example:
 * <pre>
 * yard DPWA Antwerp Gateway
 * block 331 stack type=5 rows=A-D cols=01-10 tiers=A-E
 * block AG stack type=5 rows=A cols=01-04 tiers=A-B
 * block 269 stack type=3 rows=A-B cols=01-20 tiers=1
 * block RAIL nonstack type=8 rows=1-4
 * block L21 tz type=7 rows=A cols=01-05 tiers=A tzkind=landside
 * tz 331 L21 low
 * logical TIP TIP
 * </pre>
 * The settings file, when given, may hold further {@code logical} statements; its other lines are ignored.
 */
public class XpsYardModelReader {

    private static final Logger LOGGER = Logger.getLogger(XpsYardModelReader.class);

    /**
     * @param inYardFile     the yard file
     * @param inSettingsFile the settings file, may be null
     * @return the yard model
     * @throws IllegalArgumentException when the yard file does not follow the format
     */
    @NotNull
    public XpsYardModel buildYardModel(@NotNull byte[] inYardFile, @Nullable byte[] inSettingsFile) {
        XpsYardModel yard = null;
        List<XpsTransferZoneAssociation> associations = new ArrayList<XpsTransferZoneAssociation>();
        String[] lines = new String(inYardFile, StandardCharsets.UTF_8).split("\r?\n|\r");
        for (int i = 0; i < lines.length; i++) {
            String[] tokens = tokenize(lines[i]);
            if (tokens.length == 0) {
                continue;
            }
            try {
                String statement = tokens[0].toLowerCase();
                if ("yard".equals(statement)) {
                    if (yard != null || tokens.length < 2) {
                        throw new IllegalArgumentException("one 'yard <code> [name]' statement expected");
                    }
                    yard = new XpsYardModel(tokens[1], join(tokens, 2));
                } else if (yard == null) {
                    throw new IllegalArgumentException("the first statement must be 'yard <code> [name]'");
                } else if ("block".equals(statement)) {
                    readBlock(yard, tokens);
                } else if ("logical".equals(statement)) {
                    readLogical(yard, tokens);
                } else if ("tz".equals(statement)) {
                    associations.add(readAssociation(tokens));
                } else {
                    throw new IllegalArgumentException("unknown statement '" + tokens[0] + "'");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(String.format("yard file line %d: %s", i + 1, e.getMessage()), e);
            }
        }
        if (yard == null) {
            throw new IllegalArgumentException("yard file without 'yard <code>' statement");
        }
        if (inSettingsFile != null) {
            for (String line : new String(inSettingsFile, StandardCharsets.UTF_8).split("\r?\n|\r")) {
                String[] tokens = tokenize(line);
                if (tokens.length > 0 && "logical".equalsIgnoreCase(tokens[0])) {
                    readLogical(yard, tokens);
                }
            }
        }
        for (XpsTransferZoneAssociation association : associations) {
            if (yard.getYardBlock(association.getStackBlock()) == null || yard.getYardBlock(association.getTZBlock()) == null) {
                LOGGER.warn("transfer zone association with unknown block: " + association);
            }
            yard.getTZAssociationManager().addRecord(association);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("yard %s read: %d blocks, %d bins", yard.getYardCode(), yard.getYardBlocks().size(),
                    yard.getAllBinNames().size()));
        }
        return yard;
    }

    @NotNull
    private static String[] tokenize(@NotNull String inLine) {
        int comment = inLine.indexOf('#');
        String line = (comment >= 0 ? inLine.substring(0, comment) : inLine).trim();
        return line.isEmpty() ? new String[0] : line.split("\\s+");
    }

    @NotNull
    private static String join(@NotNull String[] inTokens, int inFrom) {
        StringBuilder sb = new StringBuilder();
        for (int i = inFrom; i < inTokens.length; i++) {
            sb.append(i > inFrom ? " " : "").append(inTokens[i]);
        }
        return sb.toString();
    }

    private static void readBlock(@NotNull XpsYardModel inYard, @NotNull String[] inTokens) {
        if (inTokens.length < 3) {
            throw new IllegalArgumentException("'block <name> <kind> [attributes]' expected");
        }
        String name = inTokens[1];
        String kind = inTokens[2].toLowerCase();
        Map<String, String> attributes = new HashMap<String, String>();
        for (int i = 3; i < inTokens.length; i++) {
            int eq = inTokens[i].indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("attribute 'key=value' expected, not '" + inTokens[i] + "'");
            }
            attributes.put(inTokens[i].substring(0, eq).toLowerCase(), inTokens[i].substring(eq + 1));
        }
        AbstractXpsYardBlock block;
        if ("stack".equals(kind)) {
            block = new XpsStackBlock(inYard, name, intAttribute(attributes, "type", AbstractXpsYardBlock.BLOCK_TYPE_STRADDLE));
        } else if ("nonstack".equals(kind)) {
            block = new XpsNonStackBlock(inYard, name, intAttribute(attributes, "type", AbstractXpsYardBlock.BLOCK_TYPE_WHEELED));
        } else if ("tz".equals(kind)) {
            block = new XpsTransferZoneBlock(inYard, name, intAttribute(attributes, "type", AbstractXpsYardBlock.BLOCK_TYPE_UNKNOWN));
        } else {
            throw new IllegalArgumentException("block kind stack, nonstack or tz expected, not '" + kind + "'");
        }
        block.setTierNames(firstLabels(parseLabels(attributes.get("tiers"))));
        block.setLabelScheme(new XpsYardLabelScheme(attributes.get("scheme")));
        if (attributes.containsKey("subyard")) {
            block.setSubYardName(attributes.get("subyard"));
        }
        if (attributes.containsKey("code")) {
            block.setCodeChars(attributes.get("code"));
        }
        if (attributes.containsKey("flow")) {
            String flow = attributes.get("flow").toUpperCase();
            block.setTrafficFlow(flow.isEmpty() ? null : flow.charAt(0));
        }
        if (attributes.containsKey("protected")) {
            block.setProtected(Boolean.parseBoolean(attributes.get("protected")));
        }
        if (attributes.containsKey("tzkind")) {
            block.setDeclaredTransferZoneKind(parseKind(attributes.get("tzkind")));
        }
        if (attributes.containsKey("direction") && block instanceof XpsStackBlock && !attributes.get("direction").isEmpty()) {
            ((XpsStackBlock) block).setDirection(Character.toUpperCase(attributes.get("direction").charAt(0)));
        }
        if (attributes.containsKey("lengths")) {
            block.setBasicLengthsAllowed(parseLengths(attributes.get("lengths")));
        }
        List<String[]> rows = parseLabels(attributes.get("rows"));
        List<String[]> cols = parseLabels(attributes.get("cols"));
        if (rows.isEmpty() && !cols.isEmpty()) {
            rows.add(new String[]{"", ""});
        }
        String blocked = attributes.get("blocked");
        block.setAccessBlocked("first".equalsIgnoreCase(blocked), "last".equalsIgnoreCase(blocked));
        int firstRow = intAttribute(attributes, "firstrow", 1);
        int firstCol = intAttribute(attributes, "firstcol", 1);
        String roadway = attributes.get("roadway");
        if ("first".equalsIgnoreCase(roadway)) {
            block.setRoadwayColumn(cols.isEmpty() ? -1 : firstCol);
        } else if ("last".equalsIgnoreCase(roadway)) {
            block.setRoadwayColumn(cols.isEmpty() ? -1 : firstCol + cols.size() - 1);
        }

        inYard.addBlock(block);
        for (int r = 0; r < rows.size(); r++) {
            XpsYardSection section = new XpsYardSection(block, rows.get(r)[0], rows.get(r)[1], firstRow + r);
            block.addSection(section);
            inYard.indexSection(section);
            for (int c = 0; c < cols.size(); c++) {
                XpsYardStack stack = new XpsYardStack(section, cols.get(c)[0], cols.get(c)[1], firstCol + c);
                section.addStack(stack);
                inYard.indexStack(stack);
            }
        }
    }

    private static void readLogical(@NotNull XpsYardModel inYard, @NotNull String[] inTokens) {
        if (inTokens.length < 3) {
            throw new IllegalArgumentException("'logical <name> <purpose>' expected");
        }
        XpsLogicalBlockPurpose purpose = XpsLogicalBlockPurpose.fromName(inTokens[2]);
        if (inYard.getYardBlock(inTokens[1]) != null) {
            LOGGER.warn("logical block " + inTokens[1] + " already defined, ignored");
            return;
        }
        inYard.addBlock(new XpsLogicalBlock(inYard, inTokens[1], purpose.getName()));
    }

    @NotNull
    private static XpsTransferZoneAssociation readAssociation(@NotNull String[] inTokens) {
        if (inTokens.length < 3) {
            throw new IllegalArgumentException("'tz <served block> <tz block> [high|low] [kind]' expected");
        }
        boolean high = false;
        TransferZoneKind kind = null;
        for (int i = 3; i < inTokens.length; i++) {
            if ("high".equalsIgnoreCase(inTokens[i])) {
                high = true;
            } else if (!"low".equalsIgnoreCase(inTokens[i])) {
                kind = parseKind(inTokens[i]);
            }
        }
        return new XpsTransferZoneAssociation(inTokens[1], inTokens[2], high, kind);
    }

    @NotNull
    private static TransferZoneKind parseKind(@NotNull String inKind) {
        for (TransferZoneKind kind : TransferZoneKind.values()) {
            if (kind.name().equalsIgnoreCase(inKind)) {
                return kind;
            }
        }
        throw new IllegalArgumentException("unknown transfer zone kind '" + inKind + "'");
    }

    @NotNull
    private static EquipmentBasicLengthSetType parseLengths(@NotNull String inLengths) {
        if ("20".equals(inLengths)) {
            return EquipmentBasicLengthSetType.BASIC_LENGTH_20s_ONLY;
        } else if ("40".equals(inLengths)) {
            return EquipmentBasicLengthSetType.BASIC_LENGTH_40s_ONLY;
        } else if ("20,40".equals(inLengths) || "40,20".equals(inLengths)) {
            return EquipmentBasicLengthSetType.BASIC_LENGTH_20s_40s;
        } else if ("none".equalsIgnoreCase(inLengths)) {
            return EquipmentBasicLengthSetType.BASIC_LENGTH_SET_NONE;
        }
        throw new IllegalArgumentException("lengths 20, 40, 20,40 or none expected, not '" + inLengths + "'");
    }

    private static int intAttribute(@NotNull Map<String, String> inAttributes, @NotNull String inKey, int inDefault) {
        String value = inAttributes.get(inKey);
        return value == null ? inDefault : Integer.parseInt(value);
    }

    @NotNull
    private static List<String> firstLabels(@NotNull List<String[]> inLabels) {
        List<String> labels = new ArrayList<String>();
        for (String[] label : inLabels) {
            labels.add(label[0]);
        }
        return labels;
    }

    /**
     * @return the {20 foot, 40 foot} label pairs of a label list, empty for null
     */
    @NotNull
    static List<String[]> parseLabels(@Nullable String inLabels) {
        List<String[]> labels = new ArrayList<String[]>();
        if (inLabels == null || inLabels.isEmpty()) {
            return labels;
        }
        for (String item : inLabels.split(",")) {
            if (item.isEmpty()) {
                continue;
            }
            int colon = item.indexOf(':');
            int dash = item.indexOf('-', 1);
            if (colon > 0) {
                labels.add(new String[]{item.substring(0, colon), item.substring(colon + 1)});
            } else if (dash > 0) {
                String from = item.substring(0, dash);
                String to = item.substring(dash + 1);
                int step = 1;
                int slash = to.indexOf('/');
                if (slash > 0) {
                    step = Integer.parseInt(to.substring(slash + 1));
                    to = to.substring(0, slash);
                }
                if (step < 1) {
                    throw new IllegalArgumentException("label range step must be positive: " + item);
                }
                if (from.length() == 1 && to.length() == 1 && Character.isLetter(from.charAt(0)) && Character.isLetter(to.charAt(0))) {
                    for (char c = from.charAt(0); c <= to.charAt(0); c += step) {
                        labels.add(new String[]{String.valueOf(c), String.valueOf(c)});
                    }
                } else {
                    int first = Integer.parseInt(from);
                    int last = Integer.parseInt(to);
                    for (int n = first; n <= last; n += step) {
                        String label = String.format("%0" + from.length() + "d", n);
                        labels.add(new String[]{label, label});
                    }
                }
            } else {
                labels.add(new String[]{item, item});
            }
        }
        return labels;
    }
}
