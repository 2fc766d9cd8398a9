package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dispatch form handler that copies the action, position and equipment of the current request message
 * into the che element.
 */
public class CheRequestDispatchXmlRdtFormHandler extends DispatchXmlRdtFormHandler {

    @Override
    @NotNull
    public XmlTree createResponse(@NotNull CheNaturalKey inCheId, @Nullable String inMessageId,
                                  boolean inIsPushMessage, @NotNull IXmlRdtForm inForm,
                                  @NotNull IEcn4Context inContext) throws XmlRdtException {
        // Delegates unchanged; the request-specific attributes come from the createChe override
        // below.
        return super.createResponse(inCheId, inMessageId, inIsPushMessage, inForm, inContext);
    }

    /**
     * Return a Che element with the action, position and equipment taken from the current request message.
     *
     * @param inChe     The CHE for which to create the element
     * @param inContext the context in which to work
     * @return a che element if it was successfully retrieved
     */
    @Override
    Element createChe(@NotNull Che inChe, @NotNull IEcn4Context inContext) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Beginning of createChe");
        }
        Element xmlChe = super.createChe(inChe, inContext);
        // The request message stored for this CHE supplies the attributes; without one the che
        // element from the superclass is returned as is.
        XmlRdtMessageWrapper requestMessageWrapper = (XmlRdtMessageWrapper) XmlRdtHelper.getStateRequestAttribute(
                inChe.getNaturalKey(), StateRequestAttributeKey.MESSAGE, inContext
        );
        if (requestMessageWrapper != null) {
            // Action must be copied from request message
            XmlRdtActionType action = requestMessageWrapper.getActionEnum();
            if (action != null) {
                // Attributes are written in the che namespace, which must match the one used by
                // the rest of the dispatch message.
                xmlChe.setAttribute("action", action.getXmlRdtString(), _cheNamespace);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Added che:action " + action.getXmlRdtString());
                }
            }
            List<XmlRdtPosition> chePositions = requestMessageWrapper.getChePositions();
            // Only the first CHE position is used, and a chassis attribute is added only when its
            // id is not blank.
            if (!chePositions.isEmpty()) {
                // Add the first position in the list
                XmlRdtPosition position = chePositions.get(0);
                // And copy to the output response document
                xmlChe.setAttribute("ppos", position.getPositionName(), _cheNamespace);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Added che:ppos " + position.getPositionName());
                }
                if (StringUtils.isNotBlank(position.getChassisID())) {
                    xmlChe.setAttribute("chassis", position.getChassisID(), _cheNamespace);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Added che:chassis " + position.getChassisID());
                    }
                }
            }
            List<XmlRdtUnit> xmlrdtUnits = requestMessageWrapper.getUnits();
            if (!xmlrdtUnits.isEmpty()) {
                // Only add the first one
                XmlRdtUnit xmlRdtUnit = xmlrdtUnits.get(0);
                // Only the first unit is used; its eqid is set even when the equipment id is
                // absent.
                xmlChe.setAttribute("eqid", xmlRdtUnit.getEquipmentId(), _cheNamespace);
                if(LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Added che:eqid " + xmlRdtUnit.getEquipmentId());
                }
                XmlRdtContainerPosition xmlRdtPosition = xmlRdtUnit.getPosition();
                // Because this runs after the CHE position, a unit position overwrites any ppos
                // set from the CHE positions.
                if (xmlRdtPosition != null) {
                    xmlChe.setAttribute("ppos", xmlRdtPosition.getPositionName(), _cheNamespace);
                    if(LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Added che:ppos " + xmlRdtPosition.getPositionName());
                    }
                }
            }
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("End of createChe");
        }
        return xmlChe;
    }

    /**
     * One namespace instance per handler, shared by every attribute this class adds.
     */
    private final Namespace _cheNamespace = Namespace.getNamespace("che", "http://www.terminal-vendor.example");
    private static final Logger LOGGER = Logger.getLogger(CheRequestDispatchXmlRdtFormHandler.class);
}
