package com.talbero.ecn4.tbdunit.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.AbstractWaitForFilter;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.tbdunit.api.ITbdUnitMerger;
import com.talbero.ecn4.util.BentoHelper;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.IStreamProvider;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.xpscache.SharedMessageIds;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Default implementation for {@link ITbdUnitMerger}.
 */
public final class TbdUnitMerger extends AbstractService implements ITbdUnitMerger {
    
    /** The message from ECN4 to N4 to merge a temporary container with an out-of-gate container */
    static final String N4_TBD_VALIDATE = "tdbunit-validate-request";
    /** The message from ECN4 to N4 to merge a temporary container with a new physical container */
    static final String N4_TBD_SUBSTITUTE = "tdbunit-substitute-request";
    /** The message from ECN4 to notify N4 about an IFT move */
    static final String N4_IFT_REQUEST = "ift-request";
    /** The message from ECN4 to XPS to request moving a WorkInstruction from a temporary or TBD container to an in-gate container */
    static final String XPS_TBD_MOVE_WI = "request";
    /** The temporary container's GKey in the {@link #N4_TBD_VALIDATE} and {@link #N4_TBD_SUBSTITUTE} message */
    static final String N4_TBD_GKEY = "tdbunit-gkey";
    /** The in-gate container's GKey in the {@link #N4_TBD_VALIDATE} message */
    static final String N4_CONTAINER_GKEY = "uyv-gkey";
    /** The in-gate container's equipment ID in the {@link #N4_TBD_VALIDATE} message */
    static final String N4_CONTAINER_EQID = "unit-id";
    /** The equipment ID of the container on which the IFT move took place */
    static final String N4_IFT_EQID = "unit-id";
    /** The truck license number to where the IFT move went to */
    static final String N4_IFT_TRUCK_LICENSE_NBR = "truck-license-nbr";

    /** The temporary container's GKey in the {@link #XPS_TBD_MOVE_WI} message */
    static final String XPS_TBD_GKEY = "tbdUnitGKey";
    /** The temporary container's equipment ID in the {@link #XPS_TBD_MOVE_WI} message */
    static final String XPS_TBD_EQID = "tbdUnitEqid";
    /** The in-gate container's GKey in the {@link #XPS_TBD_MOVE_WI} message */
    static final String XPS_CONTAINER_GKEY = "containerGKey";
    /** The in-gate container's equipment ID in the {@link #XPS_TBD_MOVE_WI} message */
    static final String XPS_CONTAINER_EQID = "containerEqId";
    /** The PKey of the created WorkInstruction in the {@link #XPS_TBD_MOVE_WI} response message */
    static final String XPS_NEW_WI_PKEY = "newWorkInstructionPKey";

    
    /**
     * Creates a new {@code TbdUnitMerger}.
     * 
     * @param inContext                     The {@link IEcn4Context}
     * @param inN4StreamProviderFactory     The {@link IStreamProviderFactory} to send messages to S*BS/N4
     * @param inXpsStreamProviderFactory    The {@link IStreamProviderFactory} to send messages to XPS
     */
    public TbdUnitMerger(@NotNull IEcn4Context inContext,
                         @NotNull IStreamProviderFactory inN4StreamProviderFactory,
                         @NotNull IStreamProviderFactory inXpsStreamProviderFactory) {
        super();
        
        _context = inContext;
        _n4StreamProviderFactory = inN4StreamProviderFactory;
        _xpsStreamProviderFactory = inXpsStreamProviderFactory;
    }

    
    /** {@inheritDoc} */
    @Override
    protected void initService() {
        // Nothing
    }

    /** {@inheritDoc} */
    @Override
    protected void destroyService() {
        // Nothing
    }

    /** {@inheritDoc} */
    @SuppressWarnings("ThrowFromFinallyBlock")
    @Override
    public void notifyIFTMove(@NotNull String inTruckLicenseNbr, @NotNull Container inContainer) throws ValidationException, IOException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Notifying about IFT move of %s on truck >%s<...", inContainer.toLogString(), inTruckLicenseNbr));
        }
        
        // The IFT notification goes to N4 on message ID 21104, and its result is always flagged as
        // a user error.
        sendAndReceive(inTruckLicenseNbr, inContainer, "ift-request", 21104);
        
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...successfully notified about IFT move of %s on truck >%s<", inContainer.toLogString(), inTruckLicenseNbr));
        }
    }
    
    
    /** {@inheritDoc} */
    @SuppressWarnings("ThrowFromFinallyBlock")
    @Override
    public void validate(@NotNull TbdUnit inTbdUnit, @NotNull Container inContainer) throws IOException, ValidationException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Validating %s against %s...", inTbdUnit.toLogString(), inContainer.toLogString()));
        }
        
        // A rejected validation is reported as a user error, so the UI shows it, while a rejected
        // substitute below is not.
        sendAndReceive(inTbdUnit, inContainer, "validate", N4_TBD_VALIDATE, 21100, true);
        
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...successfully validated %s against %s", inTbdUnit.toLogString(), inContainer.toLogString()));
        }
    }
    
    
    /** {@inheritDoc} */
    @SuppressWarnings("ThrowFromFinallyBlock")
    @Override
    public void substitute(@NotNull TbdUnit inTbdUnit, @NotNull Container inContainer) throws IOException, ValidationException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Substituting %s by %s...", inTbdUnit.toLogString(), inContainer.toLogString()));
        }
        
        // Passing false means a rejected substitute is not flagged as a user error for the UI,
        // unlike validate.
        sendAndReceive(inTbdUnit, inContainer, "substitute", N4_TBD_SUBSTITUTE, 21101, false);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("... successfully substituted %s by %s", inTbdUnit.toLogString(), inContainer.toLogString()));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void validateDelivery(@NotNull WorkInstruction inWorkInstruction, @NotNull Container inContainer) throws ValidationException, IOException {
        if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Validating empty delivery swap for %s with %s...", inWorkInstruction.toLogString(), inContainer.toLogString()));
                }

        BentoNode request = new BentoNode("validate-delivery-request");
        // The work instruction key is sent as wiPKey, and the container is identified both by key
        // and by equipment ID.
        request.addLong("wiPKey", inWorkInstruction.getKey());
        request.addLong("gate-transaction-gkey", inWorkInstruction.getGateTruckTransactionGkey());

        request.addLong("uyv-gkey", inContainer.getKey());
        request.addString("unit-id", inContainer.getEquipmentId());

        // Locale
        request.addString("locale", CheLocale.get().toString());

        // Goes through the generic N4 helper on message ID 21200; a non-zero result becomes a
        // ValidationException without the user error flag.
        sendReceive(request, 21200, "Validate swappable delivery request");

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("... successfully validated delivery %s with %s...", inWorkInstruction.toLogString(), inContainer.toLogString()));
        }
    }

    /**
     * Sends the given request to N4 and waits for the response on the same socket.
     * <p/>
     * If an {@link IOException} occurs while creating the stream provider, it will be logged but re-thrown by this method.
     *
     * @param inInRequestNode           The request to be sent
     * @param inMessageId               The message's ID
     * @param inMessageName             The message name, for logging and error messages
     * @return The response node
     * @throws IOException              Thrown if an {@link IOException} occurs
     * @throws ValidationException      Thrown if the response has a {@code result} other than {@code 0}
     */
    @NotNull
    private BentoNode sendReceive(@NotNull BentoNode inInRequestNode, int inMessageId, @NotNull String inMessageName)
            throws IOException, ValidationException
    {
        IStreamProvider streamProvider;
        try {
            // A new stream provider is created for every request, so each request and its response
            // use their own stream.
            streamProvider = _n4StreamProviderFactory.createStreamProvider();
        } catch (IOException ioe) {
            LOGGER.error(String.format("Error creating stream provider to send %s: %s", inMessageName, ioe.getMessage()), ioe);
            throw ioe;
        }
        BentoHelper bentoHelper = new BentoHelper(SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, streamProvider);
        BentoNode responseNode = bentoHelper.sendAndReceive(inInRequestNode, inMessageId);

        // A result of 0 means success; any other value is turned into a ValidationException. A
        // missing error-message becomes "Unknown error".
        int result = responseNode.getInteger("result");
        if (result != 0) {
            String errorMessage = responseNode.getString("error-message", "Unknown error");
            throw new ValidationException(errorMessage, String.format("Unable to set %s: %s", inMessageName, errorMessage));
        }
        return responseNode;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("OverlyBroadCatchBlock")
    @NotNull
    @Override
    public WorkInstruction moveWorkInstruction(@NotNull TbdUnit inFromTbdUnit, @NotNull Container inToContainer) throws Ecn4Exception, IOException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Moving WorkInstruction from %s to %s...", inFromTbdUnit.toLogString(), inToContainer.toLogString()));
        }

        // Only XPS is called here. The returned key names the new work instruction that XPS
        // creates on the target container.
        long newWorkInstructionKey = sendAndReceive(inFromTbdUnit, inToContainer, XPS_TBD_MOVE_WI, 21000);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("... successfully moved WorkInstruction from %s to %s", inFromTbdUnit.toLogString(), inToContainer.toLogString()));
        }
        
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Awaiting merged WorkInstruction with key >%s< in domain model...", newWorkInstructionKey));
        }
        
        Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(_context);
        // The time to wait for the new work instruction to appear in the domain model is taken
        // from app settings and defaults to 5000 ms.
        long delay = _context.getAppSettings().getSetting("com.talbero.ecn4.cache.UPDATE_TIMEOUT").longValue(5000L);
        WorkInstruction newWorkInstruction =
                gate.waitForRequired(
                        delay, TimeUnit.MILLISECONDS, WorkInstruction.class, new AbstractWaitForFilter() {
                            
                            @NotNull
                            @Override
                            public String describe() {
                                return String.format("merged WorkInstruction with key %s", newWorkInstructionKey);
                            }
    
                            @Override
                            public boolean accept(@NotNull IDomainObject inCandidate) {
                                WorkInstruction workInstruction = (WorkInstruction) inCandidate;
    
                                // Other work instructions seen while waiting are ignored without
                                // being recorded as rejected.
                                if (workInstruction.getKey() != newWorkInstructionKey) {
                                    return false;
                                }
                                
                                // A matching work instruction that has no container yet is treated
                                // as not fully merged. It is recorded as rejected and the wait
                                // goes on, so only a complete one is accepted.
                                if (null == workInstruction.getContainer()) {
                                    reject(workInstruction.toLogString());
                                    if (LOGGER.isInfoEnabled()) {
                                        LOGGER.info(String.format("Awaiting %s in domain model, rejecting %s without container", describe(), workInstruction.toLogString()));
                                    }
                                    
                                    return false;
                                }
                                
                                return true;
                            }

                            @NotNull
                            @Override
                            public Ecn4Exception createException(@NotNull String inMessage) {
                                // A timeout surfaces as a ValidationException carrying the same
                                // text as both its messages.
                                return new ValidationException(inMessage, inMessage);
                            }
                            
                        }, false);
        
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...received merged %s", newWorkInstruction.toLogString()));
        }

        return newWorkInstruction;
    }
    
    
    /**
     * Notifies N4 about an IFT move.
     * <p/>
     * If an {@link IOException} occurs, it will be logged but re-thrown by this method.
     * 
     * @param inTruckLicenseNbr                 The number of the truck being used 
     * @param inContainer                       The container being moved by the truck
     * @throws ValidationException              Thrown if N4 reports a <em>user</em> error that should <b>not</b> lead to creating an ESB error
     * @throws IOException                      Thrown if an {@link IOException} occurs
     */
    @SuppressWarnings("ThrowFromFinallyBlock")
    private void sendAndReceive(@NotNull String inTruckLicenseNbr, @NotNull Container inContainer, @NotNull String inMessageDesc, int inMessageId)
            throws IOException, ValidationException
    {
        IStreamProvider streamProvider;
        try {
            // The provider is created before the request is built, so a failure to connect is
            // logged with the truck and container and then rethrown unchanged.
            streamProvider = _n4StreamProviderFactory.createStreamProvider();
        } catch (IOException ioe) {
            LOGGER.error(String.format("Error creating stream provider to notify about IFT move of %s on truck >%s<: %s", inContainer.toLogString(), inTruckLicenseNbr, ioe.getMessage()), ioe);
            throw ioe;
        }
        BentoHelper bentoHelper = new BentoHelper(SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, streamProvider);

        BentoNode requestNode = new BentoNode(inMessageDesc);
        // N4_IFT_EQID and N4_CONTAINER_EQID share the value "unit-id", so N4 reads the equipment
        // ID from the same key in both messages.
        requestNode.addString(N4_IFT_TRUCK_LICENSE_NBR, inTruckLicenseNbr);
        requestNode.addString(N4_IFT_EQID, inContainer.getEquipmentId());
        requestNode.addString("locale", CheLocale.get().toString());
        BentoNode responseNode = bentoHelper.sendAndReceive(requestNode, inMessageId);

        int result = responseNode.getInteger("result");
        if (result != 0) {
            String errorMessage = responseNode.getString("error-message", "Unknown error");
            // The final true marks the error as a user error, so an N4 rejection here is reported
            // to the UI.
            throw new ValidationException(errorMessage, String.format("Unable to notify about IFT move of %s on truck >%s<: %s", inContainer.toLogString(), inTruckLicenseNbr, errorMessage), null, true);
        }
    }
    
    
    /**
     * Sends the given operation regarding the given {@link TbdUnit} and {@link Container}, waiting for a response
     * on the same socket and treating the response.
     * <p/>
     * If an {@link IOException} occurs, it will be logged but re-thrown by this method.
     * <p/>
     * If a message with a {@code result} other than {@code 0} is received from the other end, this represents a <em>user</em> error
     * that should <b>not</b> lead to creating an ESB error, so a {@code ValidationException} will be thrown
     * instead of an {@code Ecn4Exception}.
     * 
     * @param inTbdUnit                 The {@link TbdUnit} being operated upon
     * @param inContainer               The actual {@link Container} to which the {@link TbdUnit} will be changed to
     * @param inOperation               The operation to be performed, for logging 
     * @param inMessageDesc             The name of the request node
     * @param inMessageId               The message's ID
     * @param inTreatAsUserError        If {@code true}, report error to UI, else do not
     * @throws IOException              Thrown if an {@link IOException} occurs
     * @throws ValidationException      Thrown if a validation error occurs 
     */
    @SuppressWarnings("ThrowFromFinallyBlock")
    private void sendAndReceive(@NotNull TbdUnit inTbdUnit, @NotNull Container inContainer, @NotNull String inOperation, @NotNull String inMessageDesc, int inMessageId, boolean inTreatAsUserError)
            throws IOException, ValidationException
    {
        IStreamProvider streamProvider;
        try {
            streamProvider = _n4StreamProviderFactory.createStreamProvider();
        } catch (IOException ioe) {
            LOGGER.error(String.format("Error creating stream provider to %s %s with %s: %s", inOperation, inTbdUnit.toLogString(), inContainer.toLogString(), ioe.getMessage()), ioe);
            throw ioe;
        }
        BentoHelper bentoHelper = new BentoHelper(SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, streamProvider);

        BentoNode requestNode = new BentoNode(inMessageDesc);
        // N4 gets the TBD unit only by key, while the container is sent with both its key and its
        // equipment ID.
        requestNode.addLong(N4_TBD_GKEY, inTbdUnit.getKey());
        requestNode.addLong(N4_CONTAINER_GKEY, inContainer.getKey());
        requestNode.addString(N4_CONTAINER_EQID, inContainer.getEquipmentId());
        // The caller's locale is sent, presumably so N4 can localize the returned error message.
        requestNode.addString("locale", CheLocale.get().toString());
        BentoNode responseNode = bentoHelper.sendAndReceive(requestNode, inMessageId);

        int result = responseNode.getInteger("result");
        if (result != 0) {
            String errorMessage = responseNode.getString("error-message", "Unknown error");
            // The user-error flag is taken from the caller: validate passes true and substitute
            // passes false.
            throw new ValidationException(errorMessage, String.format("Unable to %s %s with %s: %s", inOperation, inTbdUnit.toLogString(), inContainer.toLogString(), errorMessage), null, inTreatAsUserError);
        }
    }
    
    
    /**
     * Sends the given information to XPS so that the WorkInstruction can be moved from the given {@link TbdUnit} to the
     * given {@link Container}.
     * <p/>
     * If an {@link IOException} occurs, it will be logged but re-thrown by this method.
     * <p/>
     * If a message with a {@code result} other than {@code 0} is received from the other end, this represents a <em>user</em> error
     * that should <b>not</b> lead to creating an ESB error, so a {@code ValidationException} will be thrown
     * instead of an {@code Ecn4Exception}.
     * 
     * @param inFromTbdUnit             The {@link TbdUnit} from which the {@link WorkInstruction} will be moved from
     * @param inContainer               The actual {@link Container} to which the {@link WorkInstruction} will be moved
     * @param inMessageDesc             The name of the request node
     * @param inMessageId               The message's ID
     * @throws IOException              Thrown if an {@link IOException} occurs
     * @throws ValidationException      Thrown if a logical error occurs in XPS, should result in an ESB error
     */
    @SuppressWarnings("ThrowFromFinallyBlock")
    private long sendAndReceive(@NotNull TbdUnit inFromTbdUnit, @NotNull Container inContainer, @NotNull String inMessageDesc, int inMessageId)
            throws IOException, ValidationException
    {
        IStreamProvider streamProvider;
        try {
            // Unlike the other helpers, this one uses the XPS factory, not the N4 factory.
            streamProvider = _xpsStreamProviderFactory.createStreamProvider();
        } catch (IOException ioe) {
            LOGGER.error(String.format("Error creating stream provider to move WorkInstruction from %s to %s: %s", inFromTbdUnit.toLogString(), inContainer.toLogString(), ioe.getMessage()), ioe);
            throw ioe;
        }
        BentoHelper bentoHelper = new BentoHelper(SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, streamProvider);

        BentoNode requestNode = new BentoNode(inMessageDesc);
        requestNode.addLong(XPS_TBD_GKEY, inFromTbdUnit.getKey());
        requestNode.addString(XPS_TBD_EQID, inFromTbdUnit.getEquipmentId());
        requestNode.addLong(XPS_CONTAINER_GKEY, inContainer.getKey());
        requestNode.addString(XPS_CONTAINER_EQID, inContainer.getEquipmentId());
        requestNode.addString("locale", CheLocale.get().toString());
        BentoNode responseNode = bentoHelper.sendAndReceive(requestNode, inMessageId);
        
        int result = responseNode.getInteger("result");
        if (result != 0) {
            String errorMessage = responseNode.getString("error-message", "Unknown error");
            // The two-argument constructor does not set the user-error flag, so an XPS rejection
            // is not reported to the UI as a user error.
            throw new ValidationException(errorMessage, String.format("Unable to move WorkInstruction from %s to %s: %s", inFromTbdUnit.toLogString(), inContainer.toLogString(), errorMessage));
        }
        
        // Read only after a zero result, so the new work instruction key is taken only from a
        // successful response.
        return responseNode.getLong(XPS_NEW_WI_PKEY);
    }

    /**
     * Gets the {@link IEcn4Context}.
     * 
     * @return See above
     */
    @NotNull
    public IEcn4Context getContext() {
        return _context;
    }
    
    
    @NotNull final private IEcn4Context _context;
    
    @NotNull final private IStreamProviderFactory _n4StreamProviderFactory;
    @NotNull final private IStreamProviderFactory _xpsStreamProviderFactory;
    
    final private static Logger LOGGER = Logger.getLogger(TbdUnitMerger.class);
    
}
