/*
 * Decides whether a lift should be treated as a NO_SLOT case. accept reads the context and the
 * lift message, and returns false when the CHE element or CHE name is missing. It first scans the
 * message's CHE positions: the first one that matches NO_SLOT_PATTERN or has a truck position, and
 * that also yields a carriage position, decides the result as the inverse of whether exactly one
 * container resolves there. If no position decides, a read action looks up the containers at the
 * first CHE position's slot name. Zero or several containers give true, and exactly one gives
 * false. Both lookups run inside AbstractReadAction and rethrow any exception the action recorded.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IsNOSLOTCondition extends AbstractStateTransitionCondition {

    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull final IStateContext inStateContext) {

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        XmlRdtChe xmlChe = message.getChe();
        final CheNaturalKey cheName = message.getCheName();
        // Unlike the CONTEXT and MESSAGE checks, a missing CHE element or name is logged and
        // answered with false rather than an exception.
        if (xmlChe == null || cheName == null) {
            LOGGER.error("lift message did not contain CHE element");
            return false;
        }
        final List<XmlRdtPosition> chePositions = message.getChePositions();

        for (XmlRdtPosition position : chePositions) {
            Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(position.getPositionName());
            // Positions that neither match NO_SLOT_PATTERN nor carry a truck position are skipped.
            if (!m.matches() && StringUtils.isBlank(position.getPositionOnTruck())) {
                if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("PDS for %s not matches NO_SLOT", cheName));
                continue;
            }

            // if the position stack does NOT have container then we assume it's a NO_SLOT case

            String positionOnCarriage = PositionHandler.getPositionOnCarriageFromRequest(position);
            // Exactly one container at the carriage position means not NO_SLOT (false), and none
            // or several mean NO_SLOT (true). A blank carriage position moves on to the next
            // position.
            if (StringUtils.isNotBlank(positionOnCarriage)) {
                return !isContainerPresentAtTkps(positionOnCarriage, position.getCheId(), position.getTruckLicense(), position.getPositionName(), context);
            }
        }

        final List<XmlRdtPosition> xmlRdtPositions = xmlChe.getPositions();
        // An empty position list is treated as not NO_SLOT.
        if (xmlRdtPositions.isEmpty()) {
            LOGGER.error("lift message did not contain position elements");
            return false;
        }

        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context) {

            @Override
            protected void run(ActionResult<Boolean> inResult) {

                // Only the first position's name is used for the slot lookup.
                XmlRdtPosition xmlRdtPosition = xmlRdtPositions.get(0);
                ContainerHandler containerHandler = new ContainerHandler(context);
                List<Container> containers = containerHandler.getContainerListFromLocSlot(xmlRdtPosition.getPositionName(), cheName, context);

                // Example: zero containers with at least one CHE position gives true, two
                // containers give true, and exactly one gives false; zero containers with no CHE
                // positions gives false.
                if (containers.isEmpty()) {
                    if (chePositions.isEmpty()) {
                        LOGGER.error(String.format("PDS lift on %s has null position assuming NOT a noslot lift", cheName));
                        inResult.setResultValue(false);
                    } else {
                        XmlRdtPosition position = chePositions.get(0);
                        final String positionName = position.getPositionName();
                        if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("PDS lift on %s at %s has no container at that slot", cheName, positionName));
                        inResult.setResultValue(true);
                    }
                } else if (containers.size() > 1) {
                    // chePositions may be empty here, so this name serves only the log message and
                    // may be null.
                    final String positionName = chePositions.isEmpty() ? null : chePositions.get(0).getPositionName();
                    if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("PDS lift on %s at %s contains multiple containers: %s", cheName, positionName, Ecn4Util.concatenateNaturalKeys(containers)));
                    inResult.setResultValue(true);
                } else {
                    if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("PDS for %s does not match NO_SLOT", cheName));
                    inResult.setResultValue(false);
                }
            }
        };

        ActionResult<Boolean> actionResult = readAction.execute();
        // Any exception recorded by the action is rethrown before the result is read.
        actionResult.throwExceptionIfExists();

        // A null result value counts as false.
        return Boolean.TRUE.equals(actionResult.getResultValue());
    }

    /**
     * If the position on truck is set and the position on truck is found on the truck and there is only one container in that slot then return true (so it does not go into NO_SLOT)
     */
    private boolean isContainerPresentAtTkps(@Nullable final String inXmlRdtPositionOnTruck,
                                             @Nullable final String inChe,
                                             @Nullable final String inTruckLicense,
                                             @Nullable final String inPosition,
                                             @NotNull final IEcn4Context inContext) {
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {

            @Override
            protected void run(ActionResult<Boolean> inResult) {

                List<Container> containers = containerHandler.resolveContainersFromTKPS(inXmlRdtPositionOnTruck, inChe, inTruckLicense, inPosition, inContext);
                if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("number of container %s found in the che %s and truck license %s slot %s ", containers.size(),inChe,inTruckLicense,inXmlRdtPositionOnTruck));
                // Exactly one container is the only case that yields true; more than one or none
                // yield false, which accept inverts into a NO_SLOT answer.
                if(containers.size()>1){
                    if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("found  more than one container %s  in truck position %s ", containers.size(),inXmlRdtPositionOnTruck));
                    inResult.setResultValue(false);
                    return;
                }
                if(containers.isEmpty()){
                    inResult.setResultValue(false);
                    return;
                }

                inResult.setResultValue(true);
            }
        };
        ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        // A null result value becomes false, which leads accept to report NO_SLOT.
        return actionResult.getResultValue() != null ? actionResult.getResultValue() : false;
    }


    private static final Logger LOGGER = Logger.getLogger(IsNOSLOTCondition.class);
}
