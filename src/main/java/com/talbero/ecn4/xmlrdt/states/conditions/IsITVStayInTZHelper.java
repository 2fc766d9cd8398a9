/*
 * Decides whether an ITV may stay in the TZ rather than exit it, using the from or the to position
 * of the current message. TruckOperations resolves the unit, positionable, yard model and Che for
 * the chosen position. A missing piece, an empty slot or a blank last yard position gives false,
 * meaning the ITV must exit. Otherwise CarmgTZDecker, run inside a read action, compares the slot
 * with the Che's last yard position, and the answer is the negation of whether an exit is
 * required. The inbound and outbound conditions each create a fresh helper per call.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.CarmgTZDecker;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsITVStayInTZHelper {

    /**
     * Decides whether the ITV may stay in the TZ, using either the from or the to position.
     *
     * @param inFrom           state id
     * @param inTo             state id
     * @param inXmlRdtPositionFormatType to or from depending on enum
     * @param inStateContext   state context
     * @return true if no exit from the TZ is required
     */
    @SuppressWarnings({"ConstantConditions"})
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull XmlRdtPositionFormatType inXmlRdtPositionFormatType, @NotNull final IStateContext inStateContext) {
        // A missing CONTEXT or MESSAGE attribute throws, unlike the later guards, which return
        // false.
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper messageWrapper = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (messageWrapper == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        // In the tuple, the second element is the positionable and the fourth is the Che; the unit
        // and yard model are not used here, and a null tuple gives false.
        final QuadrupleValue<IUnit, IPositionable, IXpsYardModel, Che> upy = TruckOperations.getUnitPositionableYardAndChe(inXmlRdtPositionFormatType, messageWrapper, context);
        if (upy == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("null ups - assuming non ASC or CARMG block - must exit");
            }
            return false;
        }
        final IPositionable positionable = upy.getSecond();
        if (positionable == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("null ups - assuming non ASC or CARMG block - must exit");
            }
            return false;
        }
        // isEmpty rejects only null or "", so a whitespace-only slot passes, while the last
        // position below uses isBlank and rejects whitespace too.
        final String locSlot = positionable.getLocSlot();
        if (StringUtils.isEmpty(locSlot)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("null loc slot assume must exit");
            }
            return false;
        }
        final Che che = upy.getForth();
        if (che == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("null ups - assuming non ASC or CARMG block - must exit");
            }
            return false;
        }
        final CheECState cheECState = che.getCheECState();
        final String lastPosition = cheECState.getLastYardPosition();
        if (StringUtils.isBlank(lastPosition)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("The last position of the che is blank - assuming CHE must exit");
            }
            return false;
        }

        // locSlot and lastPosition are final locals captured by the anonymous action, so they must
        // be resolved before it is built.
        final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                final CarmgTZDecker carmgTZDecker = new CarmgTZDecker(context);
                inResult.setResultValue(carmgTZDecker.isExitRequired(locSlot, lastPosition));
            }
        };
        final ActionResult<Boolean> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        final Boolean exitRequired = actionResult.getResultValue();
        // A null result counts as no exit required and gives true; exitRequired true gives false,
        // and false gives true.
        return exitRequired == null || !exitRequired;
    }

    private static final Logger LOGGER = Logger.getLogger(IsITVStayInTZHelper.class);
}
