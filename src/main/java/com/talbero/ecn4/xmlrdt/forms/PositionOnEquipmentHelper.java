/*
 * Sets and reads the truck position of a work instruction's container, writing it to an XML
 * position element as its TKPS attribute. The static factory picks a helper by position format
 * type. The FROM helper draws on the container's carriage slot and on the gate position text, the
 * TO helper uses only a positive carriage slot, and the base class writes nothing and reports 0.
 * Both subclasses write through setContainerPositionOnEquipment, which uses a slot's mapped text
 * when one exists. validatePositionOnCarriage stands apart and checks typed position text against
 * the same slot mapping.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PositionOnEquipmentHelper {

    /**
     * Helper for the FROM format; it reads both the container's slot on the carriage and the work
     * instruction's gate position text.
     */
    private static class FromPositionOnEquipmentHelper extends PositionOnEquipmentHelper {

        @Override
        public void processContainerPositionOnEquipment(@NotNull WorkInstruction inWorkInstruction, @NotNull Element inXmlPosition) {
            if (inWorkInstruction.getContainer() == null) {
                LOGGER.warn(String.format("Cannot find container for workinstruction in ToPositionOnEquipmentHelper >%s<", inWorkInstruction.toLogString()));
            }
            if (inWorkInstruction.getContainer() != null && inWorkInstruction.getContainer().getPosOnCarriage() != null) {
                long positionOnCarriage = inWorkInstruction.getContainer().getPosOnCarriage();
                // Negative slots are clamped to 0, e.g. -3 becomes 0, and
                // setContainerPositionOnEquipment then leaves the element unchanged.
                positionOnCarriage = positionOnCarriage > 0 ? positionOnCarriage : 0;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("container position value on truck %s  and position", positionOnCarriage));
                }
                setContainerPositionOnEquipment(positionOnCarriage, inXmlPosition);
            }
            if (StringUtils.isNotBlank(inWorkInstruction.getGatePositionOnTruck())) {

                // The blank branch can never be taken inside this block. A number is the slot itself;
                // other text is mapped to its slot on the carriage as in validatePositionOnCarriage.
                long gatePositionOnCarriage =
                        StringUtils.isBlank(inWorkInstruction.getGatePositionOnTruck()) ? 0 : gatePositionOnCarriage(inWorkInstruction.getGatePositionOnTruck());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(" gate position on truck %s  and position From type ", gatePositionOnCarriage));
                }
                setContainerPositionOnEquipment(gatePositionOnCarriage, inXmlPosition);
            }
        }

        @Override
        public long getExistingContainerPositionOnEquipment(@NotNull WorkInstruction inWorkInstruction, @NotNull Element inXmlPosition) {
            if (inWorkInstruction.getContainer() == null) {
                LOGGER.warn(String.format("Cannot find container for workinstruction in FromPositionOnEquipmentHelper >%s<", inWorkInstruction.toLogString()));
            }
            if (inWorkInstruction.getContainer() != null && inWorkInstruction.getContainer().getPosOnCarriage() != null) {
                long positionOnCarriage = inWorkInstruction.getContainer().getPosOnCarriage();
                positionOnCarriage = positionOnCarriage > 0 ? positionOnCarriage : 0;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("container position value on truck %s  and position", positionOnCarriage));
                }
                return positionOnCarriage;
            }
            if (StringUtils.isNotBlank(inWorkInstruction.getGatePositionOnTruck())) {

                long gatePositionOnCarriage =
                        StringUtils.isBlank(inWorkInstruction.getGatePositionOnTruck()) ? 0 : gatePositionOnCarriage(inWorkInstruction.getGatePositionOnTruck());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(" gate position on truck %s  and position From type ", gatePositionOnCarriage));
                }
                return gatePositionOnCarriage;
            }
            return 0;
        }

        /**
         * Text made only of digits, such as "3", parses to 3; anything else goes through the
         * custom string mapping. A digit string too long for a long makes parseLong throw
         * NumberFormatException.
         */
        private static long gatePositionOnCarriage(@NotNull String inGatePositionOnTruck) {
            return StringUtils.isNumeric(inGatePositionOnTruck) ? Long.parseLong(inGatePositionOnTruck)
                    : XmlRdtJposType.getLocSlotOnCarriageFromCustomString(inGatePositionOnTruck);
        }
    }

    /**
     * Helper for the TO format; it uses only the container's carriage slot and ignores the gate
     * position text.
     */
    private static class ToPositionOnEquipmentHelper extends PositionOnEquipmentHelper {

        @Override
        public void processContainerPositionOnEquipment(@NotNull WorkInstruction inWorkInstruction, @NotNull Element inXmlPosition) {
            if (inWorkInstruction.getContainer() == null) {
                LOGGER.warn(String.format("Cannot find container for workinstruction in ToPositionOnEquipmentHelper >%s<", inWorkInstruction.toLogString()));
            }
            if (inWorkInstruction.getContainer() != null && inWorkInstruction.getContainer().getPosOnCarriage() != null) {
                long positionOnCarriage = inWorkInstruction.getContainer().getPosOnCarriage();
                positionOnCarriage = positionOnCarriage > 0 ? positionOnCarriage : 0;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("container position value on truck %s  and position TO Format type is ", positionOnCarriage));
                }
                if (positionOnCarriage > 0) { // only a known position is sent for the TO format
                    setContainerPositionOnEquipment(positionOnCarriage, inXmlPosition);
                }
            }
        }

        @Override
        public long getExistingContainerPositionOnEquipment(@NotNull WorkInstruction inWorkInstruction, @NotNull Element inXmlPosition) {
            if (inWorkInstruction.getContainer() == null) {
                LOGGER.warn(String.format("Cannot find container for workinstruction in ToPositionOnEquipmentHelper >%s<", inWorkInstruction.toLogString()));
            }
            if (inWorkInstruction.getContainer() != null && inWorkInstruction.getContainer().getPosOnCarriage() != null) {
                long positionOnCarriage = inWorkInstruction.getContainer().getPosOnCarriage();
                positionOnCarriage = positionOnCarriage > 0 ? positionOnCarriage : 0;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("container position value on truck %s  and position TO Format type is ", positionOnCarriage));
                }
                if (positionOnCarriage > 0) { // only a known position is returned for the TO format
                   return positionOnCarriage;
                }
            }
            return 0;
        }
    }

    /**
     * @return the appropriate PositionOnEquipmentHelper for the position format type
     */
    public static PositionOnEquipmentHelper getPositionOnEquipmentHelperFromFactory(XmlRdtPositionFormatType inFormatType) {

        // Because equals is called on the constant, a null format type falls through both checks
        // to the base helper. Each call builds a new instance, and the helpers keep no fields of
        // their own.
        if (XmlRdtPositionFormatType.FROM_POSITION.equals(inFormatType)) {
            return new FromPositionOnEquipmentHelper();
        }
        if (XmlRdtPositionFormatType.TO_POSITION.equals(inFormatType)) {
            return new ToPositionOnEquipmentHelper();
        }
        // any other format type gets the default helper
        return new PositionOnEquipmentHelper();

    }

    /**
     * Base behaviour: no position is known, so 0 is reported; both nested helpers override this.
     */
    public long getExistingContainerPositionOnEquipment(@NotNull WorkInstruction inWorkInstruction, @NotNull Element inXmlPosition) {
        return 0;
    }

    /*
     * The default helper sets no position.
     */
    public void processContainerPositionOnEquipment(@NotNull WorkInstruction inWorkInstruction, @NotNull Element inXmlPosition) {
    }


    /**
     * Only positive positions are written. For a positive slot the mapped text from XmlRdtJposType
     * is preferred. If the mapping gives null, the number itself is written as decimal text, e.g.
     * slot 2 becomes "2". An existing TKPS attribute is replaced.
     */
    public static void setContainerPositionOnEquipment(long inPositionOnTruck, @NotNull Element inXmlRdtPosition) {
        if (inPositionOnTruck > 0) {
            String customStr = XmlRdtJposType.getCustomStringFromlocSlotOnCarriage(inPositionOnTruck);
            if (customStr != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("positionOnCarriage %s respective mapped position description %s ", inPositionOnTruck, customStr));
                }
                inXmlRdtPosition.setAttribute("TKPS", customStr);
            } else {
                inXmlRdtPosition.setAttribute("TKPS", String.valueOf(inPositionOnTruck));
            }
        }
    }

    /**
     * Null or blank input passes without any check. Non-blank text is mapped to a slot, and a
     * result of 0 means it matched no slot.
     */
    public static void validatePositionOnCarriage(@Nullable String inPositionOnTruck) throws XmlRdtStateTransitionException {

        long positionOnCarriage = StringUtils.isNotBlank(inPositionOnTruck) ? XmlRdtJposType.getLocSlotOnCarriageFromCustomString(inPositionOnTruck) : 0;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("validate positionOnCarriage %s respective mapped position description %s ", inPositionOnTruck, positionOnCarriage));
        }
        if (positionOnCarriage == 0 && StringUtils.isNotBlank(inPositionOnTruck)) {
            // the given position does not map to a slot on the carriage
            XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.INVALID_POSITION_ON_CARRIAGE, null, inPositionOnTruck);
            // The offending text is passed as the error's argument.
            throw new XmlRdtStateTransitionException(xmlRdtUserMessage, true);
        }
    }

    /**
     * Shared by the base class and both nested helpers; being static, it is set up when the class
     * loads, before any helper method can run.
     */
    private static final Logger LOGGER = Logger.getLogger(PositionOnEquipmentHelper.class);

}
