/*
 * Builds a local CHE operations object whose four-argument constructor inserts one row per
 * configured CHE into dbintf.status, using the JdbcTemplate from AscDbTestHelper, and marks each
 * CHE as AUTO online and IDLE with the current timestamp. The two shorter constructors delegate to
 * it: the first passes empty lists, and both pass a null yard model. Each CHE entry must match a
 * single-word pattern; otherwise construction stops with an IllegalArgumentException. The yard
 * model is stored only after every insert has run.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Deprecated
 * <p/>
 * Local operations backed by the test database.
 * <p/>
 * Registers the initial CHEs as idle in the status table on construction.
 */
@Deprecated
public class LocalAscOperations extends AscOperations {

    /**
     * Inserts no CHE rows and keeps no yard model.
     */
    public LocalAscOperations(@NotNull AppSettings inAscSettings) {
        this(inAscSettings, Collections.<String>emptyList(), Collections.<String>emptyList());
    }

    public LocalAscOperations(@NotNull AppSettings inAppSettings,
                              @NotNull List<String> inInitialCheList,
                              @NotNull List<String> inInitialModuleStatusList) {
        this(inAppSettings, inInitialCheList, inInitialModuleStatusList, null);
    }

    public LocalAscOperations(AppSettings inAppSettings,
                              @NotNull final List<String> inInitialCheList,
                              @NotNull final List<String> inInitialModuleStatusList,
                              @Nullable IXpsYardModel inYardModel) {
        super(inAppSettings, MuleUtils.muleContext());

        final JdbcTemplate db = AscDbTestHelper.getDbHandler();
        assert db != null;

        for (String initialChe : inInitialCheList) {
            // matches() requires the whole entry to be word characters. 'RTG01' passes and gives
            // group 1 'RTG01'; 'RTG 01', 'RTG-01', ' RTG01' and an empty string all fail.
            final Matcher matcher = PATTERN_INITIAL_CHE.matcher(initialChe);
            if (!matcher.matches()) {
                final String errorMsg = String.format("%s doesn't match %s", initialChe, PATTERN_INITIAL_CHE);
                LOGGER.error(errorMsg);
                throw new IllegalArgumentException(errorMsg);
            }

            String cheName = matcher.group(1);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che >%s < is assignable", cheName));
            }

            // Despite the variable name this is an insert, not an update, so each entry adds a new
            // row for its CHE id.
            String cheUpdateStatement = String.format(
                    "insert into dbintf.status " +
                            "(CHE_ID, ONLINE_STATUS, WORK_STATUS, UPDATED) " +
                            "values ('%s', 'AUTO', 'IDLE', CURRENT_TIMESTAMP)", cheName);

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Adding statement:\n%s", cheUpdateStatement));
            }

            // The returned count is the number of rows affected by this single-row insert, logged
            // below as the number of CHEs inserted.
            final int result = db.update(cheUpdateStatement);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Inserted %s CHEs", String.valueOf(result)));
            }

        }

        // Set only after the loop, so a failing CHE entry leaves the object unbuilt; the value may
        // stay null when the shorter constructors are used.
        _yardModel = inYardModel;
    }


    @Nullable
    private final IXpsYardModel _yardModel;

    private static final Pattern PATTERN_INITIAL_CHE = Pattern.compile("(\\w+)");
    private static final Pattern PATTERN_INITIAL_MODULE = Pattern.compile("(\\w+)");

    private static final Pattern PATTERN_AREA = Pattern.compile("(\\w+)");

    // A landmark position: the first letter is the vehicle type [L, M, W]
    private static final Pattern BLOCK_POSITION = Pattern.compile("^[LMW].*");

    @NonNls
    public static final String ATTRIBUTE_KEY = "LOCAL_TOS_DBINTF_OPERATIONS";

    @NonNls
    private static final String UNKNOWN_STACK_POSITION = "";

    @NotNull
    private static final String DBINTF_VERSION = "LOCAL_DBINTF";

    @NotNull
    private static final String DBINTF_ENVIRONMENT = "LOCAL_TEST_SYSTEM";


    private static final Logger LOGGER = Logger.getLogger(LocalAscOperations.class);


    private static final String INSERT_AREA_REF_DATA =
            "INSERT INTO AREA_STATUS " +
                    "(block, bay_type, bay, cell) " +
                    "values " +
                    "(?, ?, ?, ?)";

}
