/*
 * Builds the XML response for the job list form shown on a CHE. All the work runs inside one read
 * action: it looks up the CHE and its pool, nests message, CHE, pool, job list and display
 * elements, and returns the finished document. Paging state stored for the CHE (an anchor
 * equipment id and a signed size) goes through getJobListRange and PaginationRangeCalculator to
 * choose which slice of the filtered, sorted work instructions is rendered. Failures from inside
 * the action are logged and rethrown as XmlRdtException.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJobList;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JobListXmlRdtFormHandler extends AbstractXmlRdtFormHandler
{
    @Override
    @NotNull
    public XmlTree createResponse(@NotNull final CheNaturalKey inCheId,
                                  @Nullable final String inMessageId,
                                  final boolean inIsPushMessage,
                                  @NotNull final IXmlRdtForm inForm,
                                  @NotNull final IEcn4Context inContext)
            throws XmlRdtException
    {
        // The anonymous read action runs only when execute() is called below, and it hands back
        // the document through the ActionResult it fills.
        AbstractAction<Document>  action = new AbstractReadAction<Document>(inContext)
        {
            @Override
            protected void run(final ActionResult<Document> inResult)
                    throws XmlRdtException
            {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheId);
                // The XmlRdtException thrown here is expected to come back through actionResult,
                // where it is rethrown unchanged with its UNKNOWN_CHE code.
                if (che == null)
                {
                    throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheId));
                }

                Pool pool = che.getPool();
                if (pool == null)
                {
                    throw new XmlRdtException(
                            XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_POOL_FOR_CHE, null, inCheId));
                }

                // Elements are nested as message > CHE > pool, so the CHE element must exist
                // before the pool can be attached to it.
                Element xmlMessage = JobListXmlRdtFormHandler.this.createMessage(inForm.getId(), inMessageId,
                                                                                 inIsPushMessage);

                Element xmlChe = JobListXmlRdtFormHandler.this.createChe(che, inContext);
                JobListXmlRdtFormHandler.this.appendCheToMessage(xmlChe, xmlMessage);

                Element xmlPool = JobListXmlRdtFormHandler.this.createPool(pool, inContext);
                JobListXmlRdtFormHandler.this.appendPoolToChe(xmlPool, xmlChe);

                XmlRdtJobList xmlRdtJobList = (XmlRdtJobList)XmlRdtHelper.getStateAttribute(
                        che.getNaturalKey(), StateAttributeKey.JOB_LIST, inContext);
                // With no stored job list state, an empty one is used so the later calls to
                // getFromEQID and getSize still have an object to read.
                if (xmlRdtJobList == null)
                {
                    xmlRdtJobList = XmlRdtJobList.createEmpty();
                }

                DoubleValue<IJobListFilter, IJobListSorter> filterAndSorter =
                        cheHandler.getJoblistFilterAndSorter(che);
                IJobListFilter joblistFilter = filterAndSorter.getFirst();
                IJobListSorter joblistSorter = filterAndSorter.getSecond();

                List<WorkInstruction> workInstructions;
                // A missing filter or sorter does not abort the form: the stored type name is read
                // only to word the error, the error state is recorded for the CHE, and an empty
                // job list is rendered.
                if (joblistFilter == null)
                {
                    String jobListFilterName = (String)XmlRdtHelper.getStateAttribute(
                            che.getNaturalKey(), StateAttributeKey.JOB_LIST_FILTER_TYPE_NAME, inContext);
                    XmlRdtError error = XmlRdtError.create(XmlRdtErrorCode.JOBLIST_EXTENSION_EXCEPTION, null,
                                                           String.format(">%s< does not exist, reset joblist filter",
                                                                         jobListFilterName));
                    XmlRdtHelper.setErrorState(inCheId, error, inContext);
                    workInstructions = Collections.emptyList();
                }
                else if (joblistSorter == null)
                {
                    String jobListSorterName = (String)XmlRdtHelper.getStateAttribute(
                            che.getNaturalKey(), StateAttributeKey.JOB_LIST_SORT_TYPE_NAME, inContext);
                    XmlRdtError error = XmlRdtError.create(XmlRdtErrorCode.JOBLIST_EXTENSION_EXCEPTION, null,
                                                           String.format(">%s< does not exist, reset joblist sorter",
                                                                         jobListSorterName));
                    XmlRdtHelper.setErrorState(inCheId, error, inContext);
                    workInstructions = Collections.emptyList();
                }
                else
                {
                    // Jobs are fetched only when both the filter and the sorter resolved.
                    workInstructions = cheHandler.getJobList(che, filterAndSorter);
                }

                String fromEQID = xmlRdtJobList.getFromEQID();

                // The sign of the size string sets the direction, and Math.abs strips it from the
                // count. A size starting with "-" (after trimming) pages up, and a null size pages
                // down. A count of 0 falls back to the configured page size in getJobListRange.
                int numberRequested = Math.abs(xmlRdtJobList.getSizeInt(0));
                String requestedJobListSize = xmlRdtJobList.getSize();
                boolean pageDown = (requestedJobListSize == null) || !requestedJobListSize.trim().startsWith("-");

                PaginationRangeCalculator.Range range = getJobListRange(workInstructions, fromEQID, numberRequested,
                                                                        pageDown, inContext);

                assert joblistFilter != null;
                assert joblistSorter != null;
                Element xmlJoblist = JobListXmlRdtFormHandler.this.createJobList(
                        che, workInstructions, range, joblistFilter, joblistSorter, false, inContext);
                JobListXmlRdtFormHandler.this.appendJobListToChe(xmlJoblist, xmlChe);

                Element displayMsg = JobListXmlRdtFormHandler.this.createDisplay(che, inContext);
                JobListXmlRdtFormHandler.this.appendDisplayToChe(displayMsg, xmlChe);

                JobListXmlRdtFormHandler.this.setMessageResult(xmlMessage, inResult);
            }
        };

        // Runs the run() body above; its outcome, value or exception, is read back from
        // actionResult.
        ActionResult<Document> actionResult = action.execute();
        if (actionResult.hasException())
        {
            Throwable cause = actionResult.getException();
            assert cause != null;
            String message = "Error creating joblist form";
            Ecn4Util.logException(cause, message, LOGGER);
            // XmlRdtExceptions keep their own error code; any other cause is wrapped as
            // CANNOT_CREATE_JOBLIST_FORM, carrying the cause's message.
            if (cause instanceof XmlRdtException)
                throw (XmlRdtException)cause;
            throw new XmlRdtException(
                    XmlRdtError.create(XmlRdtErrorCode.CANNOT_CREATE_JOBLIST_FORM, cause, cause.getMessage()));
        }

        Document document = actionResult.getResultValue();
        assert document != null;
        return new XmlTree(document);
    }


    /**
     * Turns the request into a slice of the job list. A count of 0 is replaced by the
     * JOBLIST_COUNT setting, which defaults to the class constant. The anchor is the index of the
     * job whose unit has the requested equipment id. Example: with 10 jobs, the anchor at index 1,
     * a count of 3 and paging down, the calculator returns start 2, length 3, which are the rows
     * after the anchor. If the setting itself is 0, the calculator's own zero handling applies.
     */
    @NotNull
    private static PaginationRangeCalculator.Range getJobListRange(@NotNull List<WorkInstruction> inWorkInstructions,
                                                           @Nullable String inFromEQID,
                                                           int inNumberRequested,
                                                           boolean inPageDown,
                                                           @NotNull IEcn4Context inContext)
    {
        int totalListSize = inWorkInstructions.size();

        AppSettings appSettings = inContext.getAppSettings();
        int totalJobsPerPage = appSettings.getSetting(
                "com.talbero.ecn4.xmlrdt.JOBLIST_COUNT").integerValue(COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_COUNT);
        int requestedListSize;
        if (inNumberRequested == 0) {
            requestedListSize = totalJobsPerPage;
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Number of jobs requested is %s, So updating to %s", inNumberRequested, totalJobsPerPage));
            }
        } else {
            requestedListSize = inNumberRequested;
        }

        // Yields -1 when the id is null or not in the list; the calculator then takes the first
        // rows when paging down, or the last rows when paging up (10 jobs, count 2, up gives start
        // 8, length 2).
        int listIndex = findWorkInstructionForUnit(inWorkInstructions, inFromEQID);

        PaginationRangeCalculator paginationRangeCalculator = new PaginationRangeCalculator();
        PaginationRangeCalculator.Range range =
                paginationRangeCalculator.getRange(totalListSize, listIndex, requestedListSize, inPageDown);
        return range;
    }


    /**
     * Adds no behaviour; it passes every argument unchanged to the base implementation.
     */
    @Override
    @Nullable
    protected Element createJobForJobList(@NotNull Che inChe,
                                          @NotNull WorkInstruction inWorkInstruction,
                                          int inJobIndex,
                                          boolean inVerbose,
                                          boolean inIsFirst,
                                          @NotNull IWorkInstructionPromoter inPromoter,
                                          @NotNull IEcn4Context inContext)
    {
        return super.createJobForJobList(inChe, inWorkInstruction, inJobIndex, inVerbose, inIsFirst, inPromoter,
                                         inContext);
    }


    /**
     * Linear scan that returns the index of the first job whose unit has this equipment id, so
     * with duplicates the earliest one wins. Jobs without a unit are skipped. A null id never
     * matches, because equals(null) is false, so the result is -1.
     */
    private static int findWorkInstructionForUnit(@NotNull List<WorkInstruction> inWorkInstructions,
                                                  @Nullable String inEquipId)
    {
        for (int index = 0; index < inWorkInstructions.size(); index++)
        {
            WorkInstruction workInstruction = inWorkInstructions.get(index);
            IUnit unit = workInstruction.getUnit();
            if (unit == null)
                continue;

            String unitEquipId = unit.getEquipmentId();
            if (unitEquipId != null && unitEquipId.equals(inEquipId))
                return index;
        }

        return -1;
    }

    /**
     * Used for the exception log in createResponse and for the trace of the substituted default
     * page size.
     */
    private static final Logger LOGGER = Logger.getLogger(JobListXmlRdtFormHandler.class);
}
