/*
 * Dispatch form handler whose response is built entirely by DispatchXmlRdtFormHandler. It changes
 * only the createWorkAssigment hook, which fixes the third argument of createWorkAssignment to
 * true and passes the on-truck flag through unchanged.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dispatch Lifted Xml Rdt Form
 */
public class DispatchLiftedXmlRdtFormHandler extends DispatchXmlRdtFormHandler {


    @Override
    @NotNull
    public XmlTree createResponse(@NotNull
                                  final CheNaturalKey inCheId, @Nullable final String inMessageId, final boolean inIsPushMessage,
                                  @NotNull final IXmlRdtForm inForm, @NotNull final IEcn4Context inContext) throws XmlRdtException {

        // Delegates unchanged, so any difference in output comes only from the overridden hook
        // below.
        return super.createResponse(inCheId, inMessageId, inIsPushMessage, inForm, inContext);
    }

    @Override
    protected Element createWorkAssigment(final Che inChe, final WorkAssignment inWorkAssignment, boolean inOnTruck,
                                          final IEcn4Context inContext) {
        // The third argument is always true here, and the fourth carries inOnTruck as given.
        final Element xmlWork = createWorkAssignment(inChe, inWorkAssignment, true, inOnTruck, inContext);
        return xmlWork;
    }


}
