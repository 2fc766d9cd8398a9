/*
 * Handles an XmlRDT 2409 request that sets the stack status of yard areas, and builds the 1409
 * acknowledgement. internalExecute reads the yardlocation element, and processYardLocationList
 * sends each listed entry to either the single-position path or the two-corner rectangle path.
 * Both paths resolve position names, directly or through a reference ID, to a yard bin and its
 * block name inside read actions. They map the requested availability to CLEAR or TEMPBLOCK and
 * hand a StackStatusArea to the standard messenger. Each failure becomes a displayMsg element in
 * the reply unless the request holds exactly one entry, in which case it is thrown as an
 * Ecn4RuntimeException.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4RuntimeException;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommand;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.util.RefIDPosition;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
* 2409 is used to send an msg about status of yard area
*/
final class XmlRdtCommand2409 extends AbstractXmlRdtCommand {

    /**
     * Resolves reference IDs to slot names in getAreaStatusPosition; it is built once per command
     * from the same context the command uses.
     */
    @NotNull
    private final PositionHandler _positionHandler;
    /**
     * Private, so instances come only from newInstance, which checks the message type first.
     */
    private XmlRdtCommand2409( @NotNull XmlRdtMessage inXmlRdtMessage, @NotNull IEcn4Context inContext) {
        super(inXmlRdtMessage, inContext);
        _positionHandler = new PositionHandler(inContext);
    }

    /**
     * Throws Ecn4RuntimeException before any reply is built if the request has no yardlocation
     * element. Otherwise it returns a type 1409 message with ack Y and the request's MSID, holding
     * whatever position, areaRectangle and displayMsg children the entries produced.
     */
    @Override
	@NotNull
    public XmlTree internalExecute() {
        XmlRdtMessage inputMessage = getXmlRdtMessage();

        XmlRdtMessageWrapper inMessage = new XmlRdtMessageWrapper(inputMessage);

        // The request's MSID is echoed into the reply.
        String msid = inputMessage.getMessageId();
        XmlRdtYardLocation inYardLocation = inMessage.getYardLocation();
        if (inYardLocation == null) throw new Ecn4RuntimeException(String.format(" No yardlocation element found."));


        Element outputMessageRoot = new Element("message");
        outputMessageRoot.setAttribute("type", XmlRdtResponseMessageType.TYPE_1409.getXmlRdtString());
        outputMessageRoot.setAttribute("ack", "Y");
        outputMessageRoot.setAttribute("MSID", msid);

        // Children are added to the root before it is wrapped in a Document, so the returned tree
        // already holds every per-entry result.
        processYardLocationList(inYardLocation, outputMessageRoot);

        Document outputMessage = new Document(outputMessageRoot);

        XmlTree outputXmlTree = new XmlTree(outputMessage);

        return outputXmlTree;

    }

    /**
     * The single stackstatus value applies to every entry in the list, so a missing attribute
     * fails the whole request rather than one entry.
     */
    @SuppressWarnings({"unchecked"})
    private void processYardLocationList(@NotNull XmlRdtYardLocation inYardLocation, @NotNull Element inOutputMessageRoot) {
        XmlRdtPositionStatus availability = inYardLocation.getStackStatus();
        if (availability == null) {
            throw new Ecn4RuntimeException(String.format("yardlocation is missing attribute stackstatus"));
        }
        List<IXmlRdtMessage> inYardLocationPositions = inYardLocation.getYardLocationPositions();

        // With exactly one entry, any error is thrown and the request fails as a whole. With
        // several entries, each error becomes a displayMsg and the rest are still processed. For
        // example, two positions with one invalid give one position element and one displayMsg. An
        // empty list runs no loop and yields a bare acknowledgement.
        boolean shouldThrowException = inYardLocationPositions.size() == 1;

        for (IXmlRdtMessage yardLocationPosition : inYardLocationPositions) {

            if (yardLocationPosition instanceof XmlRdtPosition) {
                // set area status for position
                processYardLocation((XmlRdtPosition) yardLocationPosition, availability, inOutputMessageRoot, shouldThrowException);
            } else if (yardLocationPosition instanceof XmlRdtYardLocationSpatialRectangle) {
                // set area status for spatial rectangle
                processYardLocation((XmlRdtYardLocationSpatialRectangle) yardLocationPosition, availability, inOutputMessageRoot, shouldThrowException);
            } else {
                // Entries that are neither a position nor a rectangle are reported under a
                // placeholder position rather than silently skipped.
                createErrorElementOrThrow(inOutputMessageRoot, "<Unknown position>" , availability , "Unknown yard position.", " Unknown yard position", shouldThrowException);
            }
        }
    }

    /**
     * Runs its checks in order: the name resolves, the name maps to a stack bin with a block, and
     * the block name is non-empty. Each failure reports and returns before anything is sent. The
     * one resolved name is used as both the from and the to of the area. AVAILABLE maps to CLEAR,
     * and every other status maps to TEMPBLOCK.
     */
    private void processYardLocation(@NotNull XmlRdtPosition inPosition, @NotNull XmlRdtPositionStatus inAvailability, @NotNull Element inOutputMessageRoot, boolean inThrowException) {
        String thePosition = getAreaStatusPosition(inPosition);
        if(StringUtils.isEmpty(thePosition)){
            String errMsg = "Could not determine yard location position.";
            createErrorElementOrThrow(inOutputMessageRoot, "<unknown>" , inAvailability , errMsg, errMsg, inThrowException);
            return;
        }
        // Yields null when the slot, its block or the block name cannot be found;
        // isValidStackStatusPosition turns that into the invalid-position error below.
        DoubleValue<IXpsYardBin,String> positionBinStructure = getValidPosition(thePosition);

        if(!isValidStackStatusPosition(positionBinStructure)){
            String posString = StringUtils.isBlank(thePosition) ? "<null>" : thePosition;
            String errMsg = String.format("Invalid stack status position - %s.", posString);
            createErrorElementOrThrow(inOutputMessageRoot, posString , inAvailability , errMsg, errMsg, inThrowException);
            return;
        }
        String blockName = positionBinStructure.getSecond();

        if(StringUtils.isEmpty(blockName)) {
            String errMsg = String.format("Invalid stack status block position - %s.", thePosition);
            createErrorElementOrThrow(inOutputMessageRoot, thePosition, inAvailability, errMsg, errMsg, inThrowException);
            return;
        }

        // we only allow 2 user modifiable values:
        //      - clear  ( for availability : available )
        //      - tempblock ( for availability : unavailable )
        String fixedStackStatusCategorySetting = XmlRdtPositionStatus.AVAILABLE.equals(inAvailability) ? "CLEAR" : "TEMPBLOCK";

        // Create StackStatusArea object
        StackStatusArea stackStatusArea = new StackStatusArea(thePosition, thePosition, "STATUS" , fixedStackStatusCategorySetting);

        // Depending on inThrowException, a messenger failure is either thrown or added to the
        // reply as a displayMsg carrying the area's from position.
        updateStackStatusArea(stackStatusArea, inAvailability, blockName, inOutputMessageRoot, inThrowException);

        // The reply's position element carries the resolved name, the requested stackstatus, type
        // from, and the refID when the request had one.
        createPositionElement(inOutputMessageRoot, inPosition, stackStatusArea.getFrom(), "from", inAvailability);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Set AreaStatus over position %s", thePosition));
        }
    }

    /**
     * The areaRectangle element is appended before any check, so it appears in the reply even when
     * the rectangle later fails. Error elements go to the root, not inside it. Both corners must
     * resolve to valid stack bins on the same block.
     */
    private void processYardLocation(@NotNull XmlRdtYardLocationSpatialRectangle inSpatialRectangle, @NotNull XmlRdtPositionStatus inAvailability, @NotNull Element inOutputMessageRoot, boolean inThrowException) {
        Element spatialRectangleResponse = new Element("areaRectangle");
        spatialRectangleResponse.setAttribute("stackstatus", inAvailability.getXmlRdtString());
        inOutputMessageRoot.addContent(spatialRectangleResponse);


        XmlRdtPosition rectangleCoordinate1 = inSpatialRectangle.getRectangleCoordinate1();
        XmlRdtPosition rectangleCoordinate2 = inSpatialRectangle.getRectangleCoordinate2();

        // When both corners are missing, only coordinate-1 is named in the message.
        if (rectangleCoordinate1 == null || rectangleCoordinate2 == null) {
            String errMsg = (rectangleCoordinate1 == null ? "Spatial rectangle coordinate-1 is missing" : "Spatial rectangle coordinate-2 is missing");
            createErrorElementOrThrow(inOutputMessageRoot, "SpatialRectangle", inAvailability, errMsg, errMsg, inThrowException);
            return;
        }
        // determine the spatial rectangle (both coordinates on the same block), send back an error otherwise

        TripleValue<String, String, String> spatialRectangle = determineSpatialRectangle(rectangleCoordinate1, rectangleCoordinate2);

        // Null here covers several cases: a corner that does not resolve to a name, a corner whose
        // bin is not a stack with a block, corners on different blocks, or a first-corner block
        // without a name.
        if (spatialRectangle == null) {
            // Corner names are resolved again only to build the message; an unresolvable corner is
            // shown by a placeholder.
            String errMsg = String.format("Could not determine spatial rectangle for coordinates [%s]:[%s]",
                    getAreaStatusPosition(rectangleCoordinate1) == null ? "<unknown Position1>":getAreaStatusPosition(rectangleCoordinate1),getAreaStatusPosition(rectangleCoordinate2) == null? "<unknown Position2>" :getAreaStatusPosition(rectangleCoordinate2));
            createErrorElementOrThrow(inOutputMessageRoot, "SpatialRectangle", inAvailability, errMsg, errMsg, inThrowException);
            return;
        }

        String position1 = spatialRectangle.getFirst();
        String position2 = spatialRectangle.getSecond();
        String blockName = spatialRectangle.getThird();
        //at this point the current spatial rectangle is identified:
        if (StringUtils.isEmpty(position1) || StringUtils.isEmpty(position2) || StringUtils.isEmpty(blockName)) {
            String errMsg = String.format("Invalid Spatial rectangle coordinates: position1='%s' position2='%s' block='%s'",
                    position1 == null ? "<unknown position1>" : position1,
                    position2 == null ? "<unknown position2>" : position2,
                    blockName == null ? "<unknown block>" : blockName);
            createErrorElementOrThrow(inOutputMessageRoot, "SpatialRectangle", inAvailability, errMsg, errMsg, inThrowException);
            return;
        }

        // we only allow 2 user modifiable values:
        //      - clear  ( for availability : available )
        //      - tempblock ( for availability : unavailable )
        String fixedStackStatusCategorySetting = XmlRdtPositionStatus.AVAILABLE.equals(inAvailability) ? "CLEAR" : "TEMPBLOCK";

        // Unlike the single-position path, from and to are the two corners' resolved names, and
        // blockName comes from the first corner's block.
        StackStatusArea stackStatusArea = new StackStatusArea(position1, position2, "STATUS" , fixedStackStatusCategorySetting);

        updateStackStatusArea(stackStatusArea,inAvailability, blockName, inOutputMessageRoot, inThrowException);

        //add element to report that areastatus was initiated
        // create position
        createPositionElement(spatialRectangleResponse, rectangleCoordinate1, position1, "from",null);
        // The corner elements are nested in areaRectangle without a stackstatus attribute, since
        // the rectangle element already carries it.
        createPositionElement(spatialRectangleResponse,rectangleCoordinate2,position2, "to",null);

        if(LOGGER.isInfoEnabled()){
            LOGGER.info(String.format("Set AreaStatus >%s< over rectangular range %s<->%s",inAvailability.getXmlRdtString(),position1,position2));
        }
    }

    /**
     * Asks the standard messenger to set the status on the named block, passing false as the third
     * argument. Every failure, including unchecked ones caught by the final Throwable clause, is
     * reported through createErrorElementOrThrow against the area's from position. The specific
     * catches come first so that validation and IO problems keep their own message prefixes.
     */
    private void updateStackStatusArea(@NotNull StackStatusArea inStackStatusArea, @NotNull XmlRdtPositionStatus inAvailability, @NotNull String inBlockName, @NotNull Element inOutputMessageRoot , boolean inThrowException){

        IStandardMessageManager standardMessageManager = getContext().getStandardMessageManager();
        IStandardMessenger messenger = standardMessageManager.getStandardMessenger();

        try {
            messenger.setStackStatus(inBlockName , inStackStatusArea , false);
        }
        catch(ValidationException ve){
            String errorMsg = String.format("StackStatus has not been set: %s", ve.getMessage());
            createErrorElementOrThrow(inOutputMessageRoot, inStackStatusArea.getFrom(), inAvailability, errorMsg, errorMsg, inThrowException);
        }
        catch(IOException ioe) {
            String errorMsg = String.format("Unable to send StackStatus report: %s", ioe.getMessage());
            createErrorElementOrThrow(inOutputMessageRoot, inStackStatusArea.getFrom(), inAvailability, errorMsg, errorMsg, inThrowException);
        }
        catch(Throwable t) {
            String errorMsg = String.format("Unexpected error while setting StackStatus: %s", t.getMessage());
            createErrorElementOrThrow(inOutputMessageRoot, inStackStatusArea.getFrom(), inAvailability, errorMsg, errorMsg, inThrowException);
        }
    }

    /**
     * Builds one position element with the PPOS, the type (from or to), the refID only when
     * present, and stackstatus only when inAvailability is non-null.
     */
    private void createPositionElement(@NotNull Element inOutputMessageRoot, @NotNull XmlRdtPosition inXmlRdtPosition, @NotNull String inThePosition, String inThePositionType, @Nullable XmlRdtPositionStatus inAvailability) {
        Element outputMessageContent = new Element("position");
        outputMessageContent.setAttribute("PPOS", inThePosition);
        RefIDPosition refIDPosition = inXmlRdtPosition.getRefID();
        if (refIDPosition != null) {
            outputMessageContent.setAttribute("refID", refIDPosition.getRefID());
        }
        outputMessageContent.setAttribute("type", inThePositionType);
        if(inAvailability != null) {
            outputMessageContent.setAttribute("stackstatus", inAvailability.getXmlRdtString());
        }
        inOutputMessageRoot.addContent(outputMessageContent);

    }

    /**
     * When inThrowInstead is set, the thrown exception carries inThrowDescription and nothing is
     * added to the reply. Otherwise a displayMsg with PPOS, stackstatus and error is appended to
     * the given element.
     */
    private void createErrorElementOrThrow(@NotNull Element inOutputMessageRoot, @Nullable String inThePosition, @NotNull XmlRdtPositionStatus inAvailability, @NotNull String inErrorDescription, @NotNull String inThrowDescription,boolean inThrowInstead) {
        if(inThrowInstead) throw new Ecn4RuntimeException(inThrowDescription);

        Element outputMessageContent = new Element("displayMsg");

        outputMessageContent.setAttribute("PPOS", inThePosition);
        outputMessageContent.setAttribute("stackstatus", inAvailability.getXmlRdtString());

        outputMessageContent.setAttribute("error", inErrorDescription);
        inOutputMessageRoot.addContent(outputMessageContent);
    }

    /**
     * Prefers the explicit position name. If that is empty, it looks up the slot name for a
     * non-empty reference ID. Otherwise it returns null. getPositionName must not return null, or
     * the isEmpty call throws a NullPointerException.
     */
    @Nullable
    private String getAreaStatusPosition(@NotNull XmlRdtPosition inXmlRdtPosition) {
        if(!inXmlRdtPosition.getPositionName().isEmpty()) {
            return inXmlRdtPosition.getPositionName();
        }
        RefIDPosition refIDPosition = inXmlRdtPosition.getRefID();

        if(refIDPosition != null) {
            String refIDString = refIDPosition.getRefID();
            if(!StringUtils.isEmpty(refIDString)) {
                return _positionHandler.getSlotNameByRefID(refIDString);
            }
        }
        if(LOGGER.isTraceEnabled()){
            LOGGER.trace(String.format("Could not resolve area status position for %s", inXmlRdtPosition.toString()));
        }
        return null;
    }

    /**
     * Returns true only when the pair exists, its bin is an XpsYardStack, and its block name is
     * non-null. An empty block name passes this check and is rejected by the caller instead.
     */
    private boolean isValidStackStatusPosition(@Nullable DoubleValue<IXpsYardBin,String> inBinStructure){
        if(inBinStructure == null) return false;
        IXpsYardBin validPosition = inBinStructure.getFirst();
        String blockName = inBinStructure.getSecond();
        if(validPosition == null) return false;
        if(!(validPosition instanceof XpsYardStack)) {
            if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("Yard position not a stack type (%s)", validPosition.getClass().getName()));
            return false;
        }

        if(blockName == null) {
            if(LOGGER.isDebugEnabled()) LOGGER.debug(String.format("Invalid block for position (%s)", (( XpsYardStack)validPosition).getBinName(EquipBasicLengthEnum.BASIC20)));
            return false;
        }
        return true;
    }

    /**
     * Runs the same name resolution and bin lookup as the single-position path, but returns just
     * the bin, or null at the first failed step.
     */
    @Nullable
    private IXpsYardBin getAreaStatusPositionBin(@NotNull XmlRdtPosition inXmlRdtPosition){
        String position = getAreaStatusPosition(inXmlRdtPosition);
        if(StringUtils.isEmpty(position)) return null;
        DoubleValue<IXpsYardBin,String> positionBinStructure = getValidPosition(position);
        boolean validPosition = isValidStackStatusPosition(positionBinStructure);
        if(!validPosition) return null;
        IXpsYardBin positionBin = positionBinStructure.getFirst();
        if(positionBin == null) return null;
        return positionBin;
    }

    /**
     * Package-private. Each corner is resolved twice: once for its name and again inside
     * getAreaStatusPositionBin for its bin. It returns the two corner names plus the first
     * corner's block name, or null on any failure. For example, two stacks in one block give their
     * names and that block's name; stacks in different blocks give null.
     */
    @Nullable
    TripleValue<String,String,String> determineSpatialRectangle(@NotNull XmlRdtPosition inRectangleCoordinate1,@NotNull XmlRdtPosition inRectangleCoordinate2){
        String position1 = getAreaStatusPosition(inRectangleCoordinate1);
        if(StringUtils.isEmpty(position1)) return null;
        String position2 = getAreaStatusPosition(inRectangleCoordinate2);
        if(StringUtils.isEmpty(position2)) return null;
        IXpsYardBin positionBin1 = getAreaStatusPositionBin(inRectangleCoordinate1);
        if(positionBin1 == null) return null;
        IXpsYardBin positionBin2 = getAreaStatusPositionBin(inRectangleCoordinate2);
        if(positionBin2 == null) return null;
        // evaluate : both coordinates must be on same block
        if(!positionBin1.isMatchBlock(positionBin2)) return null;
        // grab the block name from the first coordinate's bin

        AbstractReadAction<String> action = new AbstractReadAction<String>(getContext()) {
            // Leaves the result unset when the block or its name is missing, which makes the value
            // read below null.
            @Override
            protected void run(ActionResult<String> inResult) {
                IXpsYardBlock block = positionBin1.getBlock();
                if (block == null) {
                    return;
                }
                String blockName = block.getBlockName();
                if (StringUtils.isEmpty(blockName)) {
                    return;
                }
                inResult.setResultValue(blockName);
            }
        };

        ActionResult<String> actionResult = action.execute();
        // An exception raised inside the read action is rethrown here rather than being treated as
        // a missing block name.
        actionResult.throwExceptionIfExists();

        String blockName = actionResult.getResultValue();
        if(StringUtils.isEmpty(blockName)){
           return null;
        }
        return new TripleValue<String, String, String>(position1, position2,blockName);
    }



    /**
     * Looks up the bin for a slot name through Ecn4Util.getBinFromSlot inside a read action. It
     * returns a bin and block name pair, or null when the bin, its block or a non-empty block name
     * is missing. Exceptions from the action are rethrown.
     */
    @Nullable
    private DoubleValue<IXpsYardBin,String> getValidPosition(@NotNull final String inPosition) {
        AbstractReadAction<DoubleValue<IXpsYardBin,String>> action = new AbstractReadAction<DoubleValue<IXpsYardBin,String>>(getContext()) {
            @Override
            protected void run(ActionResult<DoubleValue<IXpsYardBin,String>> inResult) {

                // The command's own context is reached through the outer-instance reference,
                // because the anonymous action has its own members.
                IXpsYardBin cheBin = Ecn4Util.getBinFromSlot(inPosition, XmlRdtCommand2409.this.getContext());

                if(cheBin == null) {
                    return;
                }

                IXpsYardBlock block = cheBin.getBlock();

                if(block == null) {
                    return;
                }

                String blockName = block.getBlockName();
                if (StringUtils.isEmpty(blockName)) {
                    return;
                }

                DoubleValue<IXpsYardBin,String> result = new DoubleValue<IXpsYardBin, String>(cheBin,blockName);
                inResult.setResultValue(result);
            }
        };

        ActionResult<DoubleValue<IXpsYardBin,String>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * Creates a command only for a TYPE_2409 message and returns null for any other type.
     */
    @Nullable
    public static IXmlRdtCommand newInstance(@NotNull XmlRdtMessage inXmlRdtMessage, @NotNull IEcn4Context inContext) {
        if (XmlRdtMessageType.TYPE_2409.equals(inXmlRdtMessage.getMessageTypeEnum())) {
            IXmlRdtCommand command = new XmlRdtCommand2409(inXmlRdtMessage, inContext);
            return command;
        }
        return null;
    }

    private static final String SPATIAL_RECTANGLE = "SpatialRectangle";
    private static final Logger LOGGER = Logger.getLogger(XmlRdtCommand2409.class);
}
