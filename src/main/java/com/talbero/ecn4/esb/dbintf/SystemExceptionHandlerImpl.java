/*
 * On a ConnectException, runs one write action that loads every CHE of kind ASC and marks it
 * UNAVAILABLE, stamping the current time as its last time; any other exception skips this step.
 * After that it clears a static first-time flag and hands the exception to the default strategy.
 * The flag is shared by every instance. The first handled exception of any kind after class load
 * updates all ASCs. Later ones update only ASCs with no last time or one more than five minutes
 * old. If throwExceptionIfExists throws, the flag is not cleared and the default handling is
 * skipped.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.ICheFilter;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheStatus;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.exception.DefaultSystemExceptionStrategy;
import org.mule.transport.ConnectException;

/**
 * System exception strategy that, on a ConnectException, marks all ASCs as UNAVAILABLE
 * (on the first exception, and afterwards at most once per update interval per ASC).
 */
public class SystemExceptionHandlerImpl extends DefaultSystemExceptionStrategy {

    @Override
    public void handleException(@NotNull final Exception inException) {
        if (inException instanceof ConnectException) {
            LOGGER.error(String.format("ConnectException occured: %s", inException));

            final IEcn4Context ecn4Context = MuleUtils.getEcn4Context();
            AbstractAction<Void> action = new AbstractWriteAction<Void>(ecn4Context) {

                @Override
                protected void run(ActionResult<Void> inResult) {
                    final ICheMapper cheMapper = ecn4Context.getCheMapper();
                    final ICheECStateMapper cheECStateMapper = ecn4Context.getCheECStateMapper();
                    Date now = new Date();

                    List<Che> ascs = cheMapper.getByFilter(new ICheFilter() {
                        @Override
                        public boolean accept(Che inCandidate) {
                            // Filters by kind only, so ASCs that are already UNAVAILABLE are also
                            // rewritten when due.
                            return CheKind.ASC.equals(inCandidate.getCheKindEnum());
                        }
                    });

                    for (Che asc : ascs) {
                        CheECState cheECState = asc.getCheECState();

                        // The comparison is strict. A last time 4 minutes old gives 240000, which
                        // is not above 300000, so the ASC is skipped; at 6 minutes, 360000, it is
                        // updated. With a null last time, dateDiff returns the whole epoch value
                        // of now, which always exceeds the interval.
                        if (isFirstTimeException() || dateDiff(now, cheECState.getLastTime()) > UPDATE_INTERVAL) {
                            LOGGER.warn(String.format("Changing Che >%s< to UNAVAILABLE due to loss of database connectivity", asc.toLogString()));
                            cheECState.setCheStatusEnum(CheStatus.UNAVAILABLE);
                            cheECState.setLastTime(now);
                            cheECStateMapper.update(cheECState);
                        }
                    }
                }
            };

            ActionResult<Void> actionResult = action.execute();
            actionResult.throwExceptionIfExists();
        }

        // Cleared for every exception, including ones that are not ConnectExceptions.
        setFirstTimeException(false);

        super.handleException(inException);
    }

    /**
     * @param inDate1 Date
     * @param inDate2 Date
     * @return the difference between the dates in milliseconds, or the milliseconds of inDate1 if inDate2 is null
     */
    private static long dateDiff(@NotNull final Date inDate1, @Nullable final Date inDate2) {
        // Gives the same result as subtracting the two dates' getTime values.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(inDate1);
        if (inDate2 == null) {
            return cal1.getTimeInMillis();
        }

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(inDate2);

        // Calculate the number of milliseconds difference between the dates.
        return cal1.getTimeInMillis() - cal2.getTimeInMillis();
    }

    public static boolean isFirstTimeException() {
        return firstTimeException;
    }

    /**
     * Setting this back to true makes the next ConnectException update every ASC regardless of its
     * last time.
     */
    public static void setFirstTimeException(boolean inFirstTimeException) {
        firstTimeException = inFirstTimeException;
    }


    private static boolean firstTimeException = true;

    private static final long ONE_SECOND_IN_MILLISEC = 1000;
    private static final long ONE_MIN_IN_MILLISEC = 60 * ONE_SECOND_IN_MILLISEC;
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long UPDATE_INTERVAL = 5 * ONE_MIN_IN_MILLISEC;

    private final static Logger LOGGER = Logger.getLogger(SystemExceptionHandlerImpl.class);
}
