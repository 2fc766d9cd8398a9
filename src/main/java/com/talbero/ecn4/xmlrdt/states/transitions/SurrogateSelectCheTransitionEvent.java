/*
 * Assigns a surrogate CHE to the CHE named in the message. Then, if the surrogate is still on its
 * login form, it pushes a login message to it. perform reads the context and message from request
 * attributes and calls surrogateLoginToChe. Inside one write action, that method validates the
 * surrogate through the overridable validateAssignedChe, stores the surrogate's id on the CHE's EC
 * state, and returns the surrogate key with the CHE's login name. Only after the action succeeds
 * does it check the surrogate's state machine and build an XML login message. Attribute values in
 * that message are escaped.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Transition event that assigns a surrogate CHE to the CHE of the message.
 */
public class SurrogateSelectCheTransitionEvent extends AbstractStateTransitionEvent
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext)
        throws XmlRdtStateTransitionException
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming select surrogate select che transition action from [%s] to [%s]...", inFrom, inTo));
        }
        
        // Both attributes must be present, or IllegalArgumentException is thrown before any write
        // action starts.
        final IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        
        surrogateLoginToChe(context, message);
    }

    private void surrogateLoginToChe(@NotNull final IEcn4Context inContext, @NotNull final  XmlRdtMessageWrapper inMessage)
            throws XmlRdtStateTransitionException
    {
        final AbstractAction<DoubleValue<CheNaturalKey, String>> validateSurrogateLoginAction = new AbstractWriteAction<DoubleValue<CheNaturalKey, String>>(inContext) {
            @Override
            protected void run(final ActionResult<DoubleValue<CheNaturalKey, String>> inResult) throws XmlRdtStateTransitionException {
                final CheHandler cheHandler = new CheHandler(inContext);
                // The surrogate is looked up first, so a validation failure throws before the
                // message's own CHE is read or changed.
                final CheNaturalKey aCheName = inMessage.getACheName();
                assert aCheName != null;
                final Che aChe = cheHandler.getCheByShortName(aCheName.value());
                assert aChe != null;
                final XmlRdtError xmlRdtError = validateAssignedChe(aChe);
                // Only an error whose id equals OK lets the assignment proceed; any other code,
                // from the base or a subclass, becomes the exception thrown out of run.
                if (XmlRdtErrorCode.OK.getId() != xmlRdtError.getId()){
                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }
                final CheNaturalKey cheName = inMessage.getCheName();
                assert cheName != null;
                final Che che = cheHandler.getCheByShortName(cheName.value());
                assert che != null;
                final CheECState ecState = che.getECState();
                ecState.setAssignedChe(aChe.getCheId());
                // The login name is read from the EC state of the message's CHE, not from the
                // surrogate, and carried out of the action so the push can happen after it
                // completes.
                inResult.setResultValue(new DoubleValue<CheNaturalKey, String>(aCheName, ecState.getLoginName()));
            }
        };
        final ActionResult<DoubleValue<CheNaturalKey, String>> actionResult = validateSurrogateLoginAction.execute();
        // Rethrows a validation failure recorded by run, so the null checks and the push below run
        // only after a successful assignment.
        actionResult.throwExceptionIfExists();
        final DoubleValue<CheNaturalKey, String> result = actionResult.getResultValue();
        final CheNaturalKey aCheNaturalKey = result.getFirst();
        final String loginName = result.getSecond();
        // A missing login name on the EC state also lands here, and is reported as
        // INVALID_SURROGATE_CHE naming the surrogate key.
        if (null == aCheNaturalKey || null == loginName) {
            throw new XmlRdtStateTransitionException(
                    XmlRdtError.create(XmlRdtErrorCode.INVALID_SURROGATE_CHE, null, aCheNaturalKey), true);
        }

        // Push a login message to the assigned che when it is still on the login form.
        final IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        final StateMachine aCheStateMachine = xmlRdtManager.getStateMachine(aCheNaturalKey);
        final StateId aCheStateId = aCheStateMachine.getCurrentState();
        // The push happens only when the surrogate's state machine sits on the login form; a
        // surrogate already past it gets no message.
        if(StateId.get(StateId.FORM_ID_LOGIN).equals(aCheStateId)){
            pushLoginToAssignedChe(inContext, aCheNaturalKey, loginName);
        }
    }
    
    private void pushLoginToAssignedChe(@NotNull final IEcn4Context inContext, @NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inUserName){
        final IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        final IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();
        final String messageType = "2632";
        // Each pushed message takes a new key from the manager's generator as its MSID.
        final String messageId = String.valueOf(keyGenerator.nextKey());
        // For surrogate key "150" and login "a'b", the attribute becomes LOGN='a&apos;b', so the
        // quote cannot end the single-quoted value early.
        final String message = "<message type='" + messageType +  "' MSID='" + messageId + "'>"
                + "<che CHID='" + inCheNaturalKey + "'>"
                + "<user AVAL='L' PGRM='CHE' LOGN='"+escapeXmlAttribute(inUserName)+"'/>"
                + "</che>"
                + "</message>";
        XmlRdtHelper.pushMessage(message, inContext);
    }

    /**
     * Escapes characters that would break out of a quoted XML attribute value.
     */
    private static String escapeXmlAttribute(final String inValue) {
        // Sized to the input length; escaping can only make the result longer, e.g. "a&b" becomes
        // "a&amp;b".
        final StringBuilder escaped = new StringBuilder(inValue.length());
        // Characters are handled one at a time, with no state carried between them, so "&amp;" in
        // the input becomes "&amp;amp;".
        for (int i = 0; i < inValue.length(); i++) {
            final char c = inValue.charAt(i);
            switch (c) {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '\'':
                escaped.append("&apos;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            default:
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Validate the CHE kind of the assigned CHE.
     * 
     * @param inAssingedChe
     *        assigned che
     * @return instance of {@code XmlRdtError} that holds the status of the validation. If the returned
     *         instance has the ID of {@link XmlRdtErrorCode#OK}, the CHE is valid.
     */
    @NotNull
    protected XmlRdtError validateAssignedChe(@NotNull final Che inAssingedChe) {
        // RMG, RTG, FORK and REACHSTACKER fall through to OK; every other kind returns
        // INVALID_SURROGATE_CHE with the CHE's natural key.
        final CheKind assignedCheKind = inAssingedChe.getCheKindEnum();
        switch (assignedCheKind) {
        case RMG:
        case RTG:
        case FORK:
        case REACHSTACKER:
            break;
        default:
            return XmlRdtError.create(XmlRdtErrorCode.INVALID_SURROGATE_CHE, null, inAssingedChe.getNaturalKey());
        }
        return XmlRdtError.create(XmlRdtErrorCode.OK, null);
    }
    
    private static final Logger LOGGER = Logger.getLogger(SurrogateSelectCheTransitionEvent.class);
}
