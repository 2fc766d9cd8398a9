/*
 * Answers accept-container queries for equipment at the quay and keeps per-CHE state attributes
 * for that flow. Each query that reads stored data runs inside an AbstractReadAction, calls
 * throwExceptionIfExists on its ActionResult, and only then uses the value outside the action.
 * getContainersInQuay fetches carry-ready work instructions for a point of work and passes them to
 * AcceptContainerSummary, which groups them into twin pairs and singles. Position checks split
 * each position name with splitQuayLocation and look up its first segment as a point of work. The
 * static helpers store or clear list and mode attributes keyed by CHE natural key.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.IXmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtSposType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AcceptContainerOperations {

    /**
     * Each single whitespace character, hyphen or dot separates segments, so "Q1-02.3" splits into
     * "Q1", "02", "3", and two separators in a row give an empty segment, as in "Q1--3" giving
     * "Q1", "", "3".
     */
    public static final String POSITION_REGEX = "\\s|-|\\.";
    @NotNull
    private final IEcn4Context _context;
    @NotNull
    private final CheHandler _cheHandler;
    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;
    @NotNull
    private final PointOfWorkHandler _pointOfWorkHandler;

    /**
     * All three handlers are built from the same context, and the read actions of this instance
     * also use it.
     */
    public AcceptContainerOperations(@NotNull IEcn4Context inContext) {
        _context = inContext;
        _cheHandler = new CheHandler(_context);
        _workInstructionHandler = new WorkInstructionHandler(_context);
        _pointOfWorkHandler = new PointOfWorkHandler(_context);
    }

    /**
     * Get the wilistoflist for the pow.
     */
    public List<List<WorkInstruction>> getContainersInQuay(@NotNull final String inQuayLocation, @Nullable XmlRdtSposType inXmlRdtSPosType) {
        // Only fetching the instructions happens inside the read action; grouping into twins and
        // singles is done afterwards on the returned list.
        AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                List<WorkInstruction> workInstructions = _workInstructionHandler.getCarryReadyWorkInstructionsSortedForPow(inQuayLocation, _context);
                inResult.setResultValue(workInstructions);
            }
        };

        ActionResult<List<WorkInstruction>> actionResult = action.execute();
        // Surfaces any exception recorded by the action before its result is used.
        actionResult.throwExceptionIfExists();
        List<WorkInstruction> workInstructions = actionResult.getResultValue();
        // The assert only runs when JVM assertions are enabled; without them a null list would go
        // on to AcceptContainerSummary, whose constructor iterates over it.
        assert (workInstructions != null);

        //get the payload.
        List<List<WorkInstruction>> wiPayload = getWIListOfList(workInstructions, inXmlRdtSPosType);
        return wiPayload;
    }

    public List<List<WorkInstruction>> getWIListOfList(List<WorkInstruction> inWorkInstructions, XmlRdtSposType inXmlRdtSPosType) {

        AcceptContainerSummary acceptContainerSummary = new AcceptContainerSummary(inWorkInstructions, _context);
        // Only TWIN selects groups of more than one instruction; any other value, including null,
        // selects the one-instruction groups, so the caller gets one half of the summary and never
        // both.
        List<List<WorkInstruction>> wiPayload = (XmlRdtSposType.TWIN.equals(inXmlRdtSPosType)) ? acceptContainerSummary.viewTwins() : acceptContainerSummary.viewSingles();

        return wiPayload;
    }


    /**
     * An unknown CHE makes the action throw UNKNOWN_CHE carrying the key's value; a known CHE
     * whose dispatched point of work name is null yields the empty string, so callers never
     * receive null.
     */
    @NotNull
    public String getChePowName(@NotNull final CheNaturalKey inCheNaturalKey) {
        AbstractAction<String> action = new AbstractReadAction<String>(_context) {
            @Override
            protected void run(ActionResult<String> inResult) throws XmlRdtException {
                Che che = _cheHandler.getCheByNaturalKey(inCheNaturalKey);

                if (che == null) {
                    throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheNaturalKey.value()));
                }
                String powName = _cheHandler.getDispatchedPowName(che);
                inResult.setResultValue(powName);
            }
        };

        ActionResult<String> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        String powName = actionResult.getResultValue();
        //An empty string is returned in place of null.
        return powName != null ? powName : "";
    }

    /**
     * Returns true at the first position whose first name segment names an existing point of work,
     * and false when none match or the list is empty; positions "Q1-02" and "B5" are looked up as
     * "Q1" and then "B5", stopping at the first hit.
     */
    public boolean isQuayPosition(@NotNull final List<IXmlRdtPosition> inXmlRdtPositions) {
        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(_context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {

                for (IXmlRdtPosition xmlRdtPosition : inXmlRdtPositions) {
                    TripleValue<String, String, String> quayLocation = splitQuayLocation(xmlRdtPosition.getPositionName());
                    String powName = quayLocation.getFirst();
                    if (powName == null)
                        continue;

                    PointOfWorkNaturalKey pointOfWorkNaturalKey = PointOfWorkNaturalKey.get(powName);
                    PointOfWork pointOfWork = _pointOfWorkHandler.getByNaturalKey(pointOfWorkNaturalKey, PointOfWork.class);
                    if (pointOfWork != null) {
                        inResult.setResultValue(true);
                        return;
                    }
                }

                inResult.setResultValue(false);

            }
        };
        ActionResult<Boolean> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        return (actionResult.getResultValue());
    }

    /**
     * Missing segments are padded with "0": "Q1" gives ("Q1", "0", "0") and "Q1-02" gives ("Q1",
     * "02", "0"), while four or more segments give three empty strings. String.split drops
     * trailing empty segments, so "Q1-" counts as one segment, but a leading separator as in "-Q1"
     * gives ("", "Q1", "0").
     */
    @NotNull
    public static TripleValue<String, String, String> splitQuayLocation(@NotNull String inQuayLocation) {
        String[] substr = inQuayLocation.split(POSITION_REGEX);
        if (substr.length == 1)
            return new TripleValue<String, String, String>(substr[0], "0", "0");
        else if (substr.length == 2)
            return new TripleValue<String, String, String>(substr[0], substr[1], "0");

        else if (substr.length == 3)
            return new TripleValue<String, String, String>(substr[0], substr[1], substr[2]);

        else return new TripleValue<String, String, String>("", "", "");

    }

    /**
     * Collects the che positions of the message, or the container positions when there are no che positions.
     *
     * @param inXmlRdtMessageWrapper
     * @return true if at least one of the collected positions belongs to a known point of work
     */
    public boolean isAtQuayLocation(@NotNull XmlRdtMessageWrapper inXmlRdtMessageWrapper) {

        // CHE positions take precedence: container positions are gathered only when the message
        // has no CHE positions, and containers without a position are skipped. With neither, the
        // list stays empty and isQuayPosition returns false.
        List<IXmlRdtPosition> positions = new ArrayList<IXmlRdtPosition>();
        List<XmlRdtPosition> chePositions = inXmlRdtMessageWrapper.getChePositions();
        if (chePositions.isEmpty()) {
            List<XmlRdtContainer> containers = inXmlRdtMessageWrapper.getContainers();
            if (!containers.isEmpty()) {
                for (XmlRdtContainer container : containers) {
                    XmlRdtContainerPosition position = container.getPosition();
                    if (position != null)
                        positions.add(position);
                }
            }
        }
        else {
            for (XmlRdtPosition position : chePositions) {
                positions.add(position);
            }
        }

        return isQuayPosition(positions);
    }


    //Housekeeping

    public static void clearAcceptContainerAttributes(CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) {
        // Clears the work instruction list and its spos mode for this CHE in one call; the
        // container list attributes set below are not touched here.
        XmlRdtHelper.clearStateAttribute(inCheNaturalKey, StateAttributeKey.ACCEPT_CONTAINER_WI_LIST, inContext);
        XmlRdtHelper.clearStateAttribute(inCheNaturalKey, StateAttributeKey.ACCEPT_CONTAINER_WI_LIST_MODE, inContext);
    }

    //save the wiListofLList on a state attribute.
    public static void setAcceptContainerList(@NotNull CheNaturalKey inCheNaturalKey, @Nullable List<List<WorkInstruction>> inWiListOfList, @NotNull IEcn4Context inContext) {
        // A null list is ignored rather than stored, so the attribute keeps whatever value it
        // already held.
        if (inWiListOfList != null) {
            XmlRdtHelper.setStateAttribute(inCheNaturalKey, StateAttributeKey.ACCEPT_CONTAINER_WI_LIST, inWiListOfList, inContext);
        }
    }

    public static void setAcceptContainersList(@NotNull CheNaturalKey inCheNaturalKey, @Nullable List<List<Container>> inContainerListOfList, @NotNull IEcn4Context inContext) {
        // Container groups are kept under their own key, separate from the work instruction
        // groups; null leaves the existing value unchanged.
        if (inContainerListOfList != null) {
            XmlRdtHelper.setStateAttribute(inCheNaturalKey, StateAttributeKey.ACCEPT_CONTAINER_LIST, inContainerListOfList, inContext);
        }
    }

    public static void setContainersList(@NotNull CheNaturalKey inCheNaturalKey, @Nullable List<Container> inContainerList, @NotNull IEcn4Context inContext) {
        // Null is ignored and the previous value stays; clearContainersList removes this
        // attribute.
        if (inContainerList != null) {
            XmlRdtHelper.setStateAttribute(inCheNaturalKey, StateAttributeKey.CONTAINER_LIST, inContainerList, inContext);
        }
    }

    public static void clearContainersList(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) {
        XmlRdtHelper.clearStateAttribute(inCheNaturalKey, StateAttributeKey.CONTAINER_LIST, inContext);
    }

    public static void setAcceptContainerListMode(@NotNull CheNaturalKey inCheNaturalKey, @Nullable XmlRdtSposType inSposType, @NotNull IEcn4Context inContext) {
        // Stores the spos type under the mode key that clearAcceptContainerAttributes clears along
        // with the work instruction list; null leaves the previous mode in place.
        if (inSposType != null) {
            XmlRdtHelper.setStateAttribute(inCheNaturalKey, StateAttributeKey.ACCEPT_CONTAINER_WI_LIST_MODE, inSposType, inContext);
        }
    }


}
