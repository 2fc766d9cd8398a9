/*
 * Supplies the deck-on-dispatch hook of RequestDeckOnDispatchPreEvent by asking
 * ExpertDeckingHelper for decking of the CHE's containers with the COMPOSITE time frame.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.TimeFrame;
import com.talbero.ecn4.standardmessage.impl.ExpertDeckingHelper;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *  PreEvent class for requesting deck composite on dispatch.
 */
public class CompositeTimeFrameDeckOnDispatchPreEvent extends RequestDeckOnDispatchPreEvent {

    @Override
    protected void doDeckOnDispatch(@NotNull Che inChe, @NotNull List<Container> inContainers, @NotNull IEcn4Context inContext) {
        // An XmlRdtStateTransitionException from the helper is logged with its cause and not
        // rethrown, so a failed deck request does not stop the state transition.
        try {
            ExpertDeckingHelper.requestDeckOnDispatch(inChe, inContainers, inContext, TimeFrame.COMPOSITE, LOGGER);
        }  catch (XmlRdtStateTransitionException ex) {
            LOGGER.error("XDRequestDeckOnDispatch request has not been set: " + ex.getMessage(), ex);
        }
    }

    //-------------------------------
    // private static final members
    //-------------------------------

    private static final Logger LOGGER = Logger.getLogger(CompositeTimeFrameDeckOnDispatchPreEvent.class);
}
