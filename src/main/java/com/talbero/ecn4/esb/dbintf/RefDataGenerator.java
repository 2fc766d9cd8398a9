/*
 * Seeds the ASC database with reference rows: one STATUS row for each configured CHE name plus a
 * NAVIS row, then, if enabled, AREA_STATUS and TRANSFER_POINT_STATUS rows built from yard model
 * positions. generate() opens one connection from the JdbcTemplate held by AscDbTestHelper, runs
 * these steps over it in that order, and closes it in its finally block. The position list is
 * built once and shared by both status steps; when both flags are off it is empty and the yard
 * model is not read. SQL errors are logged and swallowed, but a missing database or a bad CHE name
 * escapes generate() as an unchecked exception.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.api.IAscPosition;
import com.talbero.ecn4.esb.dbintf.impl.AscPosition;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.memory.api.IStorageIndexManager;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardStack;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;

public class RefDataGenerator {
    /**
     * Sets the app settings to use
     *
     * @param inAppSettings the global app settings
     */
    public RefDataGenerator(@NotNull AppSettings inAppSettings, @NotNull IEcn4Context inContext) {
        _appSettings = inAppSettings;
        _context = inContext;
    }

    /**
     * A SQLException in any step skips all later steps, because they share one try block; the
     * connection is still closed.
     */
    public void generate() {
        Connection connection = null;
        try {
            connection = getDBConnection();

            generateAscList(connection);

            // build Yard model positions
            List<IAscPosition> iAscPositions = buildYardPositionList();

            generateAreaStatus(connection, iAscPositions);

            generateTransferPointStatus(connection, iAscPositions);
        } catch (SQLException inE) {
            // Only logged, so the caller of generate() returns normally and cannot tell that
            // seeding stopped part way.
            LOGGER.error("Error :" + inE);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException inE) {
                    LOGGER.error("Error :" + inE);
                }
            }
        }

    }


    /**
     * The split pattern trims whitespace around commas, e.g. "ASC1 , ASC2" gives ASC1 and ASC2.
     * Leading whitespace before the first name or trailing whitespace after the last is kept and
     * then fails the name check. Without the setting the list is empty, and only NAVIS is
     * inserted.
     */
    private void generateAscList(@NotNull Connection inConnection) throws SQLException {
        List<String> initialCheList = null;
        if (_appSettings.containsSetting(INITIAL_CHE_LIST)) {
            initialCheList = Arrays.asList(_appSettings.getSetting(INITIAL_CHE_LIST).asString().split("\\s*,\\s*"));
        } else {
            initialCheList = Collections.emptyList();
        }

        // Insert into Database Initial Che List and predefined NAVIS ASC
        createInitialCheList(inConnection, initialCheList);
    }

    /**
     * Throws IllegalStateException when the handler is null; generate() owns the returned
     * connection and closes it.
     */
    private Connection getDBConnection() throws SQLException {
        JdbcTemplate db = AscDbTestHelper.getDbHandler();
        if (db == null) {
            throw new IllegalStateException("Asc Database not initialized");
        }

        DataSource dataSource = db.getDataSource();
        Connection connection = dataSource.getConnection();
        return connection;
    }

    /**
     * One prepared statement is reused for every insert and closed in finally. Each entry must
     * consist entirely of word characters, so group 1 is the whole entry. The first bad entry
     * throws IllegalArgumentException after the earlier names are already inserted, and NAVIS is
     * then not inserted. NAVIS goes last, so it is inserted even when the list is empty. Duplicate
     * names are not filtered.
     */
    private void createInitialCheList(@NotNull Connection inConnection, @NotNull List<String> inInitialCheList) throws SQLException {
        // insert into STATUS table
        PreparedStatement insertCheSql = null;
        try {
            insertCheSql = inConnection.prepareStatement(INSERT_CHE_SQL);

            for (String initialChe : inInitialCheList) {
                Matcher matcher = PATTERN_INITIAL_CHE.matcher(initialChe);
                if (!matcher.matches()) {
                    String errorMsg = String.format("%s doesn't match %s", initialChe, PATTERN_INITIAL_CHE);
                    LOGGER.error(errorMsg);
                    throw new IllegalArgumentException(errorMsg);
                }
                String cheName = matcher.group(1);
                insertChe(insertCheSql, cheName);
            }

            // Adding the Ficticious ASC NAVIS
            insertChe(insertCheSql, NAVIS);

        } finally {
            if (insertCheSql != null) {
                insertCheSql.close();
            }
        }
    }

    /**
     * Only CHE_ID is bound; the status columns and timestamp are fixed in INSERT_CHE_SQL. The
     * update count goes to the trace log only.
     */
    private void insertChe(PreparedStatement inInsertCheSql, String inCheName) throws SQLException {
        inInsertCheSql.setString(1, inCheName);

        int success = inInsertCheSql.executeUpdate();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Inserted: {%s} %s", success, inInsertCheSql));
        }
    }

    /**
     * The step runs only when AREA_STATUS_ENABLED is true; false is the value passed as the
     * default.
     */
    private void generateAreaStatus(@NotNull Connection inConnection, @NotNull List<IAscPosition> inAscPositions) throws SQLException {
        if (!_appSettings.getSetting("AREA_STATUS_ENABLED").booleanValue(false)) {
            return;
        }

        // insert into AREA_STATUS table
        PreparedStatement insertAreaStatusSql = null;
        try {
            insertAreaStatusSql = inConnection.prepareStatement(INSERT_AREA_STATUS_SQL);

            // Holds block, bay type, row and column joined by '|'. The separator keeps keys apart
            // that plain concatenation would merge, e.g. row "A1" with column "2" and row "A" with
            // column "12".
            Set<String> insertedAreas = new HashSet<String>();
            for (IAscPosition ascPosition : inAscPositions) {
                // The tiers and the 20 and 40 foot bins of a stack repeat block, bay type, bay and
                // cell; each such area is inserted once, whatever positions lie between.
                if (!insertedAreas.add(ascPosition.getStackBlock() + '|' + ascPosition.getBayType() + '|' + ascPosition.getRow() + '|' + ascPosition.getCol())) {
                    // Trying to avoid duplications with different tier only (need to have unique block.bay.row only)
                    continue;
                }

                insertAreaStatus(insertAreaStatusSql, ascPosition);
            }
        } finally {
            if (insertAreaStatusSql != null) {
                insertAreaStatusSql.close();
            }
        }
    }

    /**
     * Binds four values and no tier, so each area row covers every tier of that row and column.
     */
    void insertAreaStatus(@NotNull PreparedStatement inInsertAreaStatusSql, @NotNull IAscPosition inAscPosition) throws SQLException {
        inInsertAreaStatusSql.setString(1, inAscPosition.getStackBlock());
        inInsertAreaStatusSql.setString(2, inAscPosition.getBayType());
        inInsertAreaStatusSql.setString(3, inAscPosition.getRow());
        inInsertAreaStatusSql.setString(4, inAscPosition.getCol());

        int success = inInsertAreaStatusSql.executeUpdate();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Inserted: {%s} %s", success, inInsertAreaStatusSql));
        }
    }


    /**
     * Runs only when TRANSFER_POINT_STATUS_ENABLED is true. Positions with any other bay type, or
     * a type that fromXmlRdtString maps to neither landside nor waterside, are skipped.
     */
    private void generateTransferPointStatus(@NotNull Connection inConnection, @NotNull List<IAscPosition> inAscPositions) throws SQLException {
        if (!_appSettings.getSetting("TRANSFER_POINT_STATUS_ENABLED").booleanValue(false)) {
            return;
        }

        // insert into TRANSFER_POINT_STATUS table
        PreparedStatement insertTransferPointStatusSql = null;
        try {
            insertTransferPointStatusSql = inConnection.prepareStatement(INSERT_TRANSFER_POINT_STATUS_SQL);
            for (IAscPosition ascPosition : inAscPositions) {
                // Inserting into TRANSFER_POINT_STATUS only for landside and waterside bay types
                if (!AscBayType.LANDSIDE.equals(AscBayType.fromXmlRdtString(ascPosition.getBayType())) &&
                        !AscBayType.WATERSIDE.equals(AscBayType.fromXmlRdtString(ascPosition.getBayType()))) {
                    continue;
                }

                insertTransferPointStatus(insertTransferPointStatusSql, ascPosition);
            }
        } finally {
            if (insertTransferPointStatusSql != null) {
                insertTransferPointStatusSql.close();
            }
        }
    }

    /**
     * Unlike the area insert this binds the tier too, so every tier of a landside or waterside
     * position gets its own row.
     */
    void insertTransferPointStatus(@NotNull PreparedStatement inInsertTransferPointStatusSql, IAscPosition inAscPosition) throws SQLException {
        inInsertTransferPointStatusSql.setString(1, inAscPosition.getStackBlock());
        inInsertTransferPointStatusSql.setString(2, inAscPosition.getBayType());
        inInsertTransferPointStatusSql.setString(3, inAscPosition.getRow());
        inInsertTransferPointStatusSql.setString(4, inAscPosition.getCol());
        inInsertTransferPointStatusSql.setString(5, inAscPosition.getTier());

        int success = inInsertTransferPointStatusSql.executeUpdate();
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Inserted: {%s} %s", success, inInsertTransferPointStatusSql));
        }
    }


    /**
     * Returns an empty list without touching the yard model when neither status table is enabled;
     * both status steps then loop over nothing.
     */
    private List<IAscPosition> buildYardPositionList() {
        if (!_appSettings.getSetting("AREA_STATUS_ENABLED").booleanValue(false) &&
                !_appSettings.getSetting("TRANSFER_POINT_STATUS_ENABLED").booleanValue(false)) {
            return Collections.emptyList();
        }

        List<String> initialBlockList = null;
        if (_appSettings.containsSetting(INITIAL_BLOCK_LIST)) {
            initialBlockList = Arrays.asList(_appSettings.getSetting(INITIAL_BLOCK_LIST).asString().split("\\s*,\\s*"));
        } else {
            initialBlockList = Collections.emptyList();
        }

        final IStorageIndexManager storageIndexManager = _context.getStorageIndexManager();
        // The yard model is fetched inside a read action and passed back through its ActionResult.
        // storageIndexManager is final so the anonymous class can capture it.
        IXpsYardModel yardModel = new AbstractReadAction<IXpsYardModel>(_context) {
            @Override
            protected void run(ActionResult<IXpsYardModel> inResult) {
                inResult.setResultValue(storageIndexManager.getYardModel());
            }
        }.execute().getResultValue();

        // A missing yard model is logged and yields no positions, so the status steps insert
        // nothing instead of failing.
        if (yardModel == null) {
            LOGGER.error("Unable to get Yard Model");
            return Collections.emptyList();
        }

        return getPositions(yardModel, initialBlockList, MuleUtils.getEcn4Context());
    }

    /**
     * Block names that are not all word characters, or that the yard model does not know, are
     * skipped silently, unlike bad CHE names, which throw. It casts blocks, sections and stacks to
     * their Abstract classes, so other implementations throw ClassCastException.
     */
    private List<IAscPosition> getPositions(@NotNull IXpsYardModel inXpsYardModel, @NotNull List<String> inInitialBlockList, @NotNull IEcn4Context inContext) {
        List<IXpsYardBlock> yardBlocks = new ArrayList<IXpsYardBlock>();
        for (String block : inInitialBlockList) {
            Matcher matcher = PATTERN_INITIAL_BLOCK.matcher(block);
            if (!matcher.matches()) {
                continue;
            }

            IXpsYardBlock yardBlock = inXpsYardModel.getYardBlock(block);
            if (yardBlock != null) {
                yardBlocks.add(yardBlock);
            }
        }

        List<IAscPosition> ascPositions = new ArrayList<IAscPosition>();
        for (IXpsYardBlock yardBlock : yardBlocks) {
            List<IXpsYardSection> sections = ((AbstractXpsYardBlock) yardBlock).getSections();
            for (IXpsYardSection yardSection : sections) {
                List<IXpsYardStack> stacks = ((AbstractXpsYardSection) yardSection).getStacks();
                for (IXpsYardStack yardStack : stacks) {
                    AbstractXpsYardStack absYardStack = (AbstractXpsYardStack) yardStack;

                    // Walks first to last tier inclusive. With tiers 1 to 5 that is five passes
                    // and up to ten positions, a 20 foot and a 40 foot one per tier. The tier name
                    // is looked up with tier - 1.
                    for (int tier = absYardStack.getFirstTier(); tier <= absYardStack.getLastTier(); tier++) {
                        String locSlotBasic20 = String.format("%s.%s", absYardStack.getBinName(EquipBasicLengthEnum.BASIC20), yardBlock.getConvertedTierName(tier - 1));
                        IAscPosition iAscPositionBasic20 = AscPosition.create(locSlotBasic20, EquipBasicLengthEnum.BASIC20, inContext);
                        // contains relies on AscPosition equality and scans the whole list, so
                        // building is quadratic in the number of positions; it also drops repeats
                        // when a block is listed twice.
                        if (!ascPositions.contains(iAscPositionBasic20)) {
                            ascPositions.add(iAscPositionBasic20);
                        }


                        String locSlotBasic40 = String.format("%s.%s", absYardStack.getBinName(EquipBasicLengthEnum.BASIC40), yardBlock.getConvertedTierName(tier - 1));
                        IAscPosition iAscPositionBasic40 = AscPosition.create(locSlotBasic40, EquipBasicLengthEnum.BASIC40, inContext);
                        if (!ascPositions.contains(iAscPositionBasic40)) {
                            ascPositions.add(iAscPositionBasic40);
                        }
                    }
                }
            }
        }

        return ascPositions;
    }


    /**
     * Both patterns must match the whole entry, so names may hold only letters, digits and
     * underscores.
     */
    private static final Pattern PATTERN_INITIAL_CHE = Pattern.compile("(\\w+)");
    private static final Pattern PATTERN_INITIAL_BLOCK = Pattern.compile("(\\w+)");


    @NonNls
    private static final String INITIAL_CHE_LIST = "INITIAL_CHE_LIST";
    @NonNls
    private static final String INITIAL_BLOCK_LIST = "INITIAL_BLOCK_LIST";

    @NotNull
    private final AppSettings _appSettings;
    @NotNull
    private final IEcn4Context _context;

    private final static Logger LOGGER = Logger.getLogger(RefDataGenerator.class);
    private static final String NAVIS = "NAVIS";

    /**
     * Each CHE starts AUTO, IDLE and WAITING FOR INSTRUCTION, stamped with the database's current
     * time.
     */
    private static final String INSERT_CHE_SQL = "INSERT INTO STATUS (CHE_ID, ONLINE_STATUS, WORK_STATUS, SEQUENCE_STATUS, UPDATED) values (?, 'AUTO', 'IDLE','WAITING FOR INSTRUCTION', CURRENT_TIMESTAMP)";
    private static final String INSERT_AREA_STATUS_SQL = "INSERT INTO AREA_STATUS (block, bay_type, bay, cell) values (?,?,?,?)";
    private static final String INSERT_TRANSFER_POINT_STATUS_SQL = "INSERT INTO TRANSFER_POINT_STATUS (block, bay_type, bay, cell, tier) values (?,?, ?, ?, ?)";
}
