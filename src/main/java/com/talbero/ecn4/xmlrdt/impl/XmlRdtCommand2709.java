/*
 * Handles a 2709 parking request for an over-the-road truck identified by its license. The
 * request's CHE position is checked as a valid yard slot and a wheeled position. The truck's
 * receival work instructions are then loaded, sorted by move number. Inside one write action, each
 * container is placed at that position and its work execution is completed. Failures are not
 * thrown; each stage stores its outcome in _xmlRdtError and returns early. createResponse always
 * builds a 1709 reply whose displayMsg carries that error's id and description, so processing must
 * finish before the reply is created.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Ordering;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.NominalLength;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommand;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class XmlRdtCommand2709 extends AbstractXmlRdtCommand {
    private static final Logger LOGGER = Logger.getLogger(XmlRdtCommand2709.class);


    /**
     * _xmlRdtError holds the most recently recorded outcome; each set replaces the previous one,
     * so the reply shows only the last message recorded.
     */
    public XmlRdtError getXmlRdtError() {
        return _xmlRdtError;
    }

    public void setXmlRdtError(XmlRdtError inXmlRdtError) {
        this._xmlRdtError = inXmlRdtError;
    }

    /**
     * This is the cap on containers parked per request; the seventh receival instruction stops the
     * loop in processOTRParking.
     */
    private final int _maxParkCount = 6;

    private XmlRdtError _xmlRdtError ;

    private XmlRdtCommand2709(@NotNull final XmlRdtMessage inXmlRdtMessage, @NotNull final IEcn4Context inContext) {
        super(inXmlRdtMessage, inContext);
        // Starting with an empty error gives createDisplay a value when no stage records one.
        _xmlRdtError = XmlRdtError.createEmpty();
    }

    @NotNull
    @Override
    public XmlTree internalExecute()  {
        XmlRdtMessage inputMessage = getXmlRdtMessage();
        XmlRdtMessageWrapper message = new XmlRdtMessageWrapper(inputMessage);

        String msid = inputMessage.getMessageId();
        XmlRdtChe xmlRdtChe = inputMessage.getChe();
        // A null or empty license skips all processing and records "No Truck License"; the reply
        // then carries an empty TRKL attribute.
        final String truckLicense = xmlRdtChe.getTruckLicense();
        if (truckLicense != null && !truckLicense.isEmpty()) {            
            validateAndProcess(message, truckLicense);
            // A reply is built whether processing succeeded or not; the outcome is visible only
            // through the display message.
            return createResponse(truckLicense, msid);
        } else {
            setXmlRdtError(XmlRdtError.create(XmlRdtErrorCode.ERROR_PROCESSING_OTR_PARK, null,"No Truck License",""));
            LOGGER.warn("Truck License should not be null");
        }
        return createResponse("",msid);
    }

    private void validateAndProcess(final XmlRdtMessageWrapper inMessage, final String inTruckLicense) {
        DoubleValue<Boolean, String> result = validateChePosition(getContext(), inMessage );
        // A null result counts as invalid, as does a false first element; in both cases nothing is
        // loaded or parked.
        boolean isValid = result != null && result.getFirst().booleanValue();
        if (!isValid) {
            LOGGER.error(String.format("OTR parking Position validation is failed for truck License %s,", inTruckLicense));
            return;
        } 
        
        List<WorkInstruction> listReceivalWI = retrieveReceivalMovesForOTR(getContext(), inTruckLicense);
        if(listReceivalWI.isEmpty()){
            LOGGER.error(String.format("OTR parking is failed for truck License %s, no Receival Move available", inTruckLicense));
            return;
        }
        
        // The parking position is the second element of the validation result, i.e. the position
        // name checked last.
        String position = result.getSecond();
        
        processOTRParking(getContext(), position, listReceivalWI);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...Validation and Process of OTR Parking for Truck License %s", inTruckLicense));
        }
    }


    /**
     * Each listed position overwrites the action's result, so the pair returned comes from the
     * last position in the list. Its first element is true only if that slot is both a valid yard
     * slot and a wheeled position.
     */
    private DoubleValue<Boolean, String> validateChePosition(final IEcn4Context inContext, final XmlRdtMessageWrapper inMessage)
            throws IllegalArgumentException {
        final List<XmlRdtPosition> listXmlRDTPositions = inMessage.getChePositions();
        final EcOperations ecOperations = new EcOperations(inContext);

        AbstractAction<DoubleValue<Boolean, String>> action = new AbstractReadAction<DoubleValue<Boolean, String>>(getContext()) {
            @Override
            protected void run(final ActionResult<DoubleValue<Boolean, String>> inResult) {
                for (final XmlRdtPosition xmlRdtPosition : listXmlRDTPositions) {
                    final String position = xmlRdtPosition.getPositionName();
                    final boolean isSuccess;
                    // The yard slot check comes first, so a position failing both checks reports
                    // "Invalid Yard Position", not the wheeled error.
                    if (!ecOperations.isValidYardSlotPosition(position)) {
                        setXmlRdtError(XmlRdtError.create(XmlRdtErrorCode.ERROR_PROCESSING_OTR_PARK, null, String.format("Invalid Yard Position : %s", position),""));
                        isSuccess = false;
                    } else if (!WorkInstructionHandler.isWheeledPosition(position, inContext)) {
                        setXmlRdtError(XmlRdtError.create(XmlRdtErrorCode.ERROR_PROCESSING_OTR_PARK, null, String.format("Invalid Wheeled Position : %s", position),""));
                        isSuccess = false;
                    } else {
                        isSuccess = true;
                    }
                    inResult.setResultValue(new DoubleValue<>(isSuccess, position));
                }
            }
        };
        return  action.execute().getResultValue();
    }

    /**
     * Reads the receival instructions for the license inside a read action. An empty list records
     * a "No Receival Move" error and yields an empty list, which validateAndProcess treats as a
     * reason to stop.
     */
    public  List<WorkInstruction> retrieveReceivalMovesForOTR(IEcn4Context inContext, String inTruckLicense)
            throws IllegalArgumentException {
        AbstractAction<List<WorkInstruction>> readAction = new AbstractReadAction<List<WorkInstruction>>(inContext) {
            @Override
            protected void run(final ActionResult<List<WorkInstruction>> inResult) throws XmlRdtStateTransitionException {

                final ContainerHandler containerHandler = new ContainerHandler(inContext);

                List<WorkInstruction> listOfWI = containerHandler.getReceivalWorkInstructionFromTruckLicense(inTruckLicense);

                if (listOfWI.isEmpty()) {
                    setXmlRdtError(XmlRdtError.create(XmlRdtErrorCode.ERROR_PROCESSING_OTR_PARK, null, String.format("No Receival Move available for Truck %s", inTruckLicense),""));
                    LOGGER.error(String.format("Truck License does not have a valid  not have a valid Retrieval WorkInstruction null %s", inTruckLicense));
                    inResult.setResultValue(Collections.<WorkInstruction>emptyList());
                } else {
                    // sortedCopy leaves the handler's list untouched and returns a new list
                    // ordered by move number; instructions with equal move numbers keep their
                    // original order.
                    final Ordering<WorkInstruction> ordering = Ordering.from(WorkInstructionComparators.COMPARE_BY_MOVE_NUMBER);
                    inResult.setResultValue(ordering.sortedCopy(listOfWI));
                }
            }
        };
        final ActionResult<List<WorkInstruction>> resultData = readAction.execute();
        return resultData.getResultValue();
    }

    public void processOTRParking(final IEcn4Context inContext, final String inPosition, final Iterable<WorkInstruction> inListReceivalWI ) {
        AbstractAction<List<WorkInstruction>> readAction = new AbstractWriteAction<List<WorkInstruction>>(inContext) {
            @Override
            protected void run(final ActionResult<List<WorkInstruction>> inResult) throws XmlRdtStateTransitionException {
                final ContainerHandler containerHandler = new ContainerHandler(inContext);

                // Any container already in the slot blocks all parking. If one of the truck's own
                // containers is found there, "already Parked" is recorded; otherwise "Position
                // occupied" is recorded.
                List<Container> listOfContainers = containerHandler.getContainerListFromLocSlot(inPosition, inContext);
                if(!listOfContainers.isEmpty()){
                    for (WorkInstruction workInstruction : inListReceivalWI) {
                        Container parkableContainer = workInstruction.getContainer();
                        for(Container container: listOfContainers) {
                            if (container.equalsByKey(parkableContainer)) {
                                setXmlRdtError(XmlRdtError.create(XmlRdtErrorCode.ERROR_PROCESSING_OTR_PARK, null, String.format("Container %s already Parked at %s",parkableContainer.getEquipmentId(), inPosition), ""));
                                // This return leaves run itself, ending the action, not just the
                                // inner loop, so the "occupied" message is not recorded
                                // afterwards.
                                return;
                                }
                            }
                        }
                    setXmlRdtError(XmlRdtError.create(XmlRdtErrorCode.ERROR_PROCESSING_OTR_PARK, null, String.format("Position %s already occupied",inPosition), ""));
                    return;
                }
                
                final EcOperations ecOperations = new EcOperations(inContext);
                final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
                int successfulPark = 0;                        

                // The counter rises before the check, so instructions one to six are parked and
                // the seventh records the max-count error; with eight instructions, six are parked
                // and the last two are left untouched.
                for (WorkInstruction workInstruction : inListReceivalWI) {
                   successfulPark ++ ;
                   if (successfulPark > _maxParkCount){
                      setXmlRdtError(XmlRdtError.create(XmlRdtErrorCode.ERROR_PROCESSING_OTR_PARK, null, String.format("Maxmium park count  %s reached at %s",_maxParkCount, inPosition),""));
                      return ;
                   }
                   // The container's position is set to the yard slot first, then persisted
                   // through the position mapper using the container's updated position.
                   containerHandler.setContainerPosition(workInstruction.getContainer(), workInstruction, null, inPosition, AbstractXpsYardBin.LOC_TYPE_YARD);
                   final IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
                   final ContainerPosition containerPosition = workInstruction.getContainer().getPosition();
                   containerPositionMapper.update(containerPosition);                  
                   // The current stored version of the instruction is fetched so that the work
                   // execution completed and updated is the latest one; setSetCompleteMove still
                   // receives the instruction from the sorted list.
                   final WorkInstruction latestWorkInstruction = workInstructionHandler.getRequiredCurrentVersion(workInstruction);
                   final WorkExecution workExecution = latestWorkInstruction.getWorkExecution();
                                                                                   
                   workExecution.setSetCompleteMove(workInstruction, inContext);
                   workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
                   final IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                   workExecutionMapper.update(workExecution);
                                                          
    
                   Container parkableContainer = workInstruction.getContainer();
                   // After a 40' or 45' container has been fully parked and recorded, the loop
                   // stops with this message, so no further container from the list is placed at
                   // the same slot.
                   if (containerHandler.isNOMContainer(parkableContainer, NominalLength.NOM40) || containerHandler.isNOMContainer(parkableContainer, NominalLength.NOM45)) {
                       setXmlRdtError(XmlRdtError.create(XmlRdtErrorCode.ERROR_PROCESSING_OTR_PARK, null, 
                    		   					String.format("a 40'/45' container %s is parked at %s", parkableContainer.getEquipmentId() ,inPosition),""));
                       return ;
                       }
                   }
                }
            };
    
            // The action's result value is not read; the outcome reaches the caller only through
            // _xmlRdtError.
            readAction.execute();
    }

    /**
     * Builds a message element with type 1709, ack Y and MSID. Inside it sits a che element with
     * an empty CHID and the truck license, which holds a displayMsg taken from _xmlRdtError.
     */
    @NotNull
    public XmlTree createResponse(@NotNull String inTruckLicense, @Nullable final String inMessageId) {
        final Element xmlMessage = createMessage(inMessageId);
        final Element xmlChe = createCheTag(inTruckLicense);
        xmlChe.addContent(createDisplay());
        xmlMessage.addContent(xmlChe);
        final Document document = new Document(xmlMessage);
        return new XmlTree(document);
    }

    private Element createCheTag(@NotNull String inTruckLicense) {
        final Element xmlChe = new Element("che");
        xmlChe.setAttribute("CHID", "");
        xmlChe.setAttribute("TRKL", inTruckLicense);
        return xmlChe;
    }

    @NotNull
    private Element createMessage(@Nullable final String inMessageId) {
        final Element xmlMessage = new Element("message");
        final XmlRdtResponseMessageType responseMessageType =  XmlRdtResponseMessageType.TYPE_1709;
        xmlMessage.setAttribute("type", responseMessageType.getXmlRdtString());
        xmlMessage.setAttribute("ack", "Y");
        // When the message id is null, the literal "-0" is sent as MSID.
        xmlMessage.setAttribute("MSID", inMessageId != null ? inMessageId : "-0");
        return xmlMessage;
    }

    @NotNull
    private Element createDisplay() {
        final Element displayMsg = new Element("displayMsg");
        // The id and text reflect whichever error was set last, or the empty error when processing
        // recorded nothing.
        displayMsg.setAttribute("msgID", String.valueOf(_xmlRdtError.getId()));
        displayMsg.setText(_xmlRdtError.getDescription());
        return displayMsg;
    }


    /**
     * Returns null for any type other than 2709, letting the factory try the next command.
     */
    @Nullable
    public static IXmlRdtCommand newInstance(@NotNull final XmlRdtMessage inXmlRdtMessage,
                                             @NotNull final IEcn4Context inContext) {
        if (XmlRdtMessageType.TYPE_2709.equals(inXmlRdtMessage.getMessageTypeEnum())) {
            return new XmlRdtCommand2709(inXmlRdtMessage, inContext);
        }

        return null;
    }

}
