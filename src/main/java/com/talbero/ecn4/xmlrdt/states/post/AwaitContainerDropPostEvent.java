/*
 * On a state transition, arranges for the che named in the message to react when a container lands
 * on it at the yard bins where it is expected to wait. postProcess looks up the che inside a read
 * action and works out those bins from the che's last yard position and move direction. It then
 * builds a TZSlotDropEventListener, stores it as the STATE_SCOPE_LISTENER state attribute and
 * attaches it to the container position mapper. From then on, each container position update from
 * an accepted updater is checked against the expected bins, and a match is passed to EcOperations
 * as a placement on the che. detach removes the listener from the same mapper.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.impl.ContainerByContainerPositionIndexer;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.impl.CARMGHandler;
import com.talbero.ecn4.model.impl.CarmgTZDecker;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Attach a state scoped listener that waits for a container to be dropped
 * onto the UTR at its last yard position.
 */
public final class AwaitContainerDropPostEvent extends AbstractPostEvent{

    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull final IStateContext inStateContext) {
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        // Context and che key are guarded only by asserts, unlike the message, which is checked
        // with an exception.
        assert context != null;

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        final CheNaturalKey cheNaturalKey = message.getCheName();
        assert cheNaturalKey != null;

        // The read action is run only for its side effects: it never sets its String result, and
        // the value returned by execute is not used.
        new AbstractReadAction<String>(context) {
            @Override
            protected void run(ActionResult<String> inResult) {
                final Che che = new CheHandler(context).getCheByNaturalKey(cheNaturalKey);
                assert che != null;
                final List<IXpsYardBin> yardBins = getUtrBinsFromLastPosition(che, context);

                final IContainerPositionMapper containerPositionMapper = context.getContainerPositionMapper();
                TZSlotDropEventListener tzSlotDropEventListener = new TZSlotDropEventListener(che, yardBins, containerPositionMapper
                        , context, new EcOperations(context)) ;
                // The listener is stored on the state context before attaching, so the state holds
                // the same instance that the mapper will notify.
                inStateContext.setAttribute(StateAttributeKey.STATE_SCOPE_LISTENER,tzSlotDropEventListener);
                tzSlotDropEventListener.attach();
            }
        }.execute();
    }

    @NotNull
    private List<IXpsYardBin> getUtrBinsFromLastPosition(@NotNull Che inChe, @NotNull IEcn4Context inContext) {

        // Only TT ches get UTR bins; any other kind gets an empty list, so its listener warns on
        // every drop whose slot resolves to a bin and never processes one.
        if(!CheKind.isTT(inChe.getCheKind())){
            if(LOGGER.isDebugEnabled()){
                LOGGER.debug(String.format("%s is of type %s - hence no utr bin position to consider",inChe.toLogString(), inChe.getCheKindEnum() ));
            }
            return Collections.emptyList();
        }

        CheHandler cheHandler = new CheHandler(inContext);
        List<WorkInstruction> cheWorkInstructions = cheHandler.getCheWorkInstructions(inChe);
        CARMGHandler carmgHandler = new CARMGHandler(inContext);
        CarmgDirectionKind carmgDirectionKind = carmgHandler.getMoveDirection(cheWorkInstructions);

        CheECState cheECState = inChe.getCheECState();
        String cheLastYardPosition = cheECState.getLastYardPosition();
        // A blank last yard position is logged as an error and also yields an empty list.
        if(StringUtils.isBlank(cheLastYardPosition)){
            LOGGER.error(String.format("%s last position is blank",inChe.toLogString()));
            return Collections.emptyList();
        }


        // Unless the work instructions move from a CARMG block, only the bin of the last yard
        // position is expected.
        if(!CarmgDirectionKind.FromCARMGBlock.equals(carmgDirectionKind)){
            return Arrays.asList(Ecn4Util.getBin(cheLastYardPosition, inContext));
        }
        else{
            CarmgTZDecker carmgTZDecker = new CarmgTZDecker(inContext);



            // For moves from a CARMG block, the adjacent slot found with flag true adds a second
            // expected bin, and a blank answer leaves only the last position's bin. Example: last
            // position P with adjacent slot Q gives [bin(P), bin(Q)].
            String previousSlotString = carmgTZDecker.findAdjacentSlotInCARMGTP(cheLastYardPosition, true);
            return StringUtils.isNotBlank(previousSlotString) ? Arrays.asList(Ecn4Util.getBin(cheLastYardPosition, inContext),
                    Ecn4Util.getBin(previousSlotString, inContext)) :
                    Arrays.asList(Ecn4Util.getBin(cheLastYardPosition, inContext));
        }
    }

    /**
     * Domain model listener tied to one che and its expected bins; it receives nothing until
     * attach registers it with the container position mapper.
     */
    private static class TZSlotDropEventListener implements IDomainModelEventListener {

        private final ContainerByContainerPositionIndexer _containerByContainerPositionIndexer;
        private final Che _che;
        private final List<IXpsYardBin> _utrYardBins;
        private final IContainerPositionMapper _containerPositionMapper;
        private final IEcn4Context _context;
        private final EcOperations _ecOperations;


        private TZSlotDropEventListener(Che inChe, List<IXpsYardBin> inInYardBins,
                                        IContainerPositionMapper inContainerPositionMapper, IEcn4Context inContext, EcOperations inEcOperations) {
            _che = inChe;
            _utrYardBins = inInYardBins;
            _containerPositionMapper = inContainerPositionMapper;
            _context = inContext;
            _ecOperations = inEcOperations;
            // The indexer maps a container position key to the containers at that position and is
            // used to find which container was dropped.
            _containerByContainerPositionIndexer = (ContainerByContainerPositionIndexer) _context.getIndexer(ContainerPosition.class, Container.class);
        }

        @Override
        public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
            // Only UPDATE events are handled, and updates made by ECN4, the XPS check tool or
            // manual move completion are ignored, so those sources never trigger processing.
            if(DomainModelEvent.DomainModelEventType.UPDATE == inEvent.getType() && !INVALID_UPDATERS.contains(inEvent.getUpdater())){
                final ContainerPosition containerPosition = (ContainerPosition) inEvent.getSource();
                // Check of bin is correct
                String locSlot = containerPosition.getLocSlot();

                // A slot that resolves to no bin is logged as an error and otherwise ignored.
                final IXpsYardBin dropYardBin = Ecn4Util.getBinFromSlot(locSlot, _context);
                if(dropYardBin != null){
                    // The drop bin is compared with equals against each expected bin in turn.
                    Optional<IXpsYardBin> foundBin = Iterables.tryFind(_utrYardBins, new Predicate<IXpsYardBin>() {
                        @Override
                        public boolean apply(IXpsYardBin inTZBlockSection) {
                            return dropYardBin.equals(inTZBlockSection);
                        }
                    });

                    // Guava's getOnlyElement throws if the position key maps to no container or to
                    // more than one.
                    Container container = Iterables.getOnlyElement(_containerByContainerPositionIndexer.getDomainObjects(containerPosition.getKey()));
                    // A drop outside the expected bins only logs a warning; nothing is passed to
                    // EcOperations.
                    if(!foundBin.isPresent()){
                        LOGGER.warn(String.format("%s was dropped to %s but %s is assumed to be at %s",container.toLogString(), locSlot,
                                _che.toErrorString(), Ecn4Util.concatenateBinUiNames(_utrYardBins)));
                    }
                    else{
                        if(LOGGER.isInfoEnabled()){
                            LOGGER.info(String.format("%s dropped to %s at loc slot >%s<", container.toLogString(), _che.toLogString(), locSlot));
                        }
                        // A matching drop passes the che, the dropped container and the exact slot
                        // on for processing.
                        _ecOperations.processPlacedOnITVFromExternalASC(_che, container, locSlot);
                    }
                }
                else{
                    LOGGER.error(String.format("Could not find bin from %s",locSlot));
                }
            }
        }

        @Override
        public void attach() {
            _containerPositionMapper.addDomainModelListener(this);
        }

        @Override
        public void detach() {
            _containerPositionMapper.removeDomainModelListener(this);
        }


        @Override
        @NotNull
        public String describe() {
            return "Confirm lane, and await container drop onto UTR, signaled by A4 domain model update";
        }

        private static final Collection<Updater> INVALID_UPDATERS = EnumSet.of(Updater.ECN4, Updater.XPS_CHECK_TOOL,Updater.XPS_MANUAL_MOVE_COMPLETION);

    }

    private static final Logger LOGGER = Logger.getLogger(AwaitContainerDropPostEvent.class);


}
