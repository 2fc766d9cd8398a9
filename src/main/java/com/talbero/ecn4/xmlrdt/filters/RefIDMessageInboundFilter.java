package com.talbero.ecn4.xmlrdt.filters;

import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.xmlrdt.filters.impl.AbstractMessageFilter;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.xpscache.util.RefIDPosition;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Filter for {@link XmlRdtMessage}s which parses the RefID position info and adds storageSlotName, chassisID and trailerLicense attributes to the XML Message
 */
public class RefIDMessageInboundFilter extends AbstractMessageFilter {

    /**
     * Runs only for LIFT, PROGRESS_UPDATE and DROP. Any other action gets back the very same
     * element it came with, while those three always get a newly built element, even when no
     * position changed.
     */
    @NotNull
    @Override
    public Element filter(@NotNull final Element inElement, @NotNull final IStateContext inStateContext) throws StateMachineException {
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inElement);
        XmlRdtMessageWrapper messageWrapper = new XmlRdtMessageWrapper(xmlRdtMessage);
        if (!isValidXmlRdtAction(messageWrapper)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Action '%s' not supported by Inbound refID filter %s", messageWrapper.getActionEnum(), xmlRdtMessage.toTreeString()));
            }
            //Just return the input element... nothing to do
            return inElement;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Received Message %s...", xmlRdtMessage.toLogString()));
        }

        //Create the RDT Position Handler
        PositionHandler posHandler = new PositionHandler(getContext());

        // Positions are matched to the "che"/"position" children by their order, so index must
        // count every position, skipped ones included.
        List<XmlRdtPosition> chePositions = messageWrapper.getChePositions();

        int index = 0;
        // Each refID hit rebuilds the message from a DOM copy, so later rounds work on the newest
        // message, not on the wrapper's original list.
        for (XmlRdtPosition chePosition : chePositions) {

            //Ensure that we have no position name to begin with as then anything else passed in is just an override
            boolean positionOverride = StringUtils.isNotBlank(chePosition.getPositionName());

            //We don't want to process anything if an override name is passed in.
            if (positionOverride) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("POSITION OVERRIDE: No refID processing since '%s' is already supplied", chePosition.getPositionName()));
                }
                // Still counts the skipped position so that later positions keep their right
                // place.
                index++;
                continue;
            }
            String slotPosition;
            //Get the refID from the Position
            RefIDPosition refID = chePosition.getRefID();
            // A position without a refID is left untouched and gets no PPOS.
            if (refID != null) {
                //Figure out which position we are dealing with
                Character qualifier = refID.getQualifier();
                // Only yard and rail refIDs can map to a storage slot. Every other qualifier, and
                // any yard slot the handler cannot find, gets NO_SLOT so that PPOS is always set.
                if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(qualifier) || AbstractXpsYardBin.LOC_TYPE_RAIL.equals(qualifier)) {
                    //Add the additional storage slot info to the message as PPOS
                    slotPosition = posHandler.getSlotNameByRefID(refID);
                    if (slotPosition == null) {
                        slotPosition = NO_SLOT;
                    }
                }
                else {
                    //Even no storage slot on the Chassis or Truck
                    slotPosition = NO_SLOT;
                }
                // This goes for every qualifier, so chassis and truck data are added here even
                // though the slot is NO_SLOT.
                xmlRdtMessage = createNewMessage(slotPosition, xmlRdtMessage, refID, index);
            }

            index++;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...Filtered Inbound refID Message %s", xmlRdtMessage.toLogString()));
        }
        return xmlRdtMessage.toDomElement();
    }

    /**
     * Only actions that carry CHE positions are worth enriching.
     */
    private boolean isValidXmlRdtAction(@NotNull final XmlRdtMessageWrapper inMessageWrapper) {
        if (XmlRdtActionType.LIFT.equals(inMessageWrapper.getActionEnum())
                || XmlRdtActionType.PROGRESS_UPDATE.equals(inMessageWrapper.getActionEnum())
                || XmlRdtActionType.DROP.equals(inMessageWrapper.getActionEnum())) {
            return true;
        }
        return false;
    }

    /**
     * Sets PPOS on the position at inIndex, overwriting any value already there. A CHE refID also
     * fills TKPS and CHID, and a truck refID fills TKPS and TRKL. An index past the last position
     * changes nothing. The message needs a "che" child, since cheElem is used without a null
     * check.
     */
    private XmlRdtMessage createNewMessage(@NotNull final String inSlotPosition, @NotNull final XmlRdtMessage inMessage, @NotNull final RefIDPosition inRefID, int inIndex) {
        Element messageDom = inMessage.toDomElement();
        Element cheElem = messageDom.getChild("che");
        List<Element> positionElements = cheElem.getChildren("position");

        int positionIndex = 0;
        for (Element positionElement : positionElements) {
            if (positionIndex == inIndex) {
                positionElement.setAttribute(PPOS, inSlotPosition);

                //Add any extra information like Chassis ID and Trailer Truck license
                Character qualifier = inRefID.getQualifier();
                //Add chassis ID info from the RefID
                if (AbstractXpsYardBin.LOC_TYPE_CHE.equals(qualifier)) {
                    setPositionTKPS(positionElement, inRefID);
                    setPositionCHID(positionElement, inRefID);
                }
                //Add Trailer Truck info from the RefID
                else if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(qualifier)) {
                    setPositionTKPS(positionElement, inRefID);
                    setPositionTRKL(positionElement, inRefID);
                }
            }
            positionIndex++;
        }

        return XmlRdtMessage.create(messageDom);
    }

    /**
     * CHID comes from the refID block, so a value the message already holds wins; an existing
     * attribute is filled only when blank.
     */
    private void setPositionCHID(@NotNull final Element inPositionElem, @NotNull final RefIDPosition inRefID) {
        Attribute chidAttrib = inPositionElem.getAttribute("CHID");
        final String chID = inRefID.getBlock();
        if (chidAttrib == null) {
            inPositionElem.setAttribute("CHID", chID);
        } else {
            String value = chidAttrib.getValue();
            //Fill in only if currently empty
            if (StringUtils.isEmpty(value)) {
                chidAttrib.setValue(chID);
            }
        }
    }

    /**
     * TKPS comes from the refID tier and is filled only when the attribute is missing or empty.
     */
    private void setPositionTKPS(@NotNull final Element inPositionElem, @NotNull final RefIDPosition inRefID) {
        Attribute tkpsAttrib = inPositionElem.getAttribute("TKPS");
        final String truckPosition = inRefID.getTier();
        if (tkpsAttrib == null) {
            inPositionElem.setAttribute("TKPS", truckPosition);
        } else {
            String value = tkpsAttrib.getValue();
            //Fill in only if currently empty
            if (StringUtils.isEmpty(value)) {
                tkpsAttrib.setValue(truckPosition);
            }
        }
    }

    /**
     * TRKL comes from the refID block and is filled only when the attribute is missing or empty.
     */
    private void setPositionTRKL(@NotNull final Element inPositionElem, @NotNull final RefIDPosition inRefID) {
        Attribute trklAttrib = inPositionElem.getAttribute("TRKL");
        final String license = inRefID.getBlock();
        if (trklAttrib == null) {
            inPositionElem.setAttribute("TRKL", license);
        } else {
            String value = trklAttrib.getValue();
            //Fill in only if currently empty
            if (StringUtils.isEmpty(value)) {
                trklAttrib.setValue(license);
            }
        }
    }


    public void init() {
        //Nothing to do here
    }

    @NotNull
    public String getName() {
        // The canonical class name is the filter's name, which is also used in log output.
        return this.getClass().getCanonicalName();
    }

    @NotNull
    public String toLogString() {
        return getName();
    }

    private static final String NO_SLOT = "NO_SLOT";
    private static final String PPOS = "PPOS";

    private static final Logger LOGGER = Logger.getLogger(RefIDMessageInboundFilter.class);

}
