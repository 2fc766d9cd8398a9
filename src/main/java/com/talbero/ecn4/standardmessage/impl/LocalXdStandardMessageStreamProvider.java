/*
 * Serves yard control requests inside the process. handleMessage records the request node,
 * dispatches by message id and builds a response node carrying a bin slot, a twin slot and a
 * result code. Slots come from the map in _responses, keyed by the request's requestID, or else
 * from a read action that scans the yard model for empty stacks. When updatePlan is "true", the
 * chosen slots are written into the containers' next work instructions, which are then inserted
 * into the mock data source. The map stays in place across requests until it is replaced or reset.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.google.common.collect.Lists;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IStorage;
import com.talbero.ecn4.model.api.IStorageIndex;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.util.BizFailure;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Local stream provider that answers yard control requests from an in-memory map of request ids to
 * slot lists or, for request ids without slots there, with free stacks of the yard, so no real yard
 * service is called.
 */
public final class LocalXdStandardMessageStreamProvider extends AbstractLocalStreamProvider {

    /**
     * Called by LocalXdStandardMessageStreamProviderFactory, which keeps a single instance.
     */
    LocalXdStandardMessageStreamProvider( Ecn4Bootstrap inBootstrap) {
        super( inBootstrap );
    }

    /**
     * Responses reuse the request's message id, so a 16001 request is answered as 16001.
     */
    @Override
    protected int getResponseMessageId( int inRequestMessageId) {
        return inRequestMessageId;
    }

    /**
     * Stores the request before dispatching, so getBentoRequestMessage returns it even for unknown
     * ids. Only 16001 is handled; any other id gets a -1 result from createErrorResponse.
     */
    @NotNull
    @Override
    protected BentoNode handleMessage(int inRequestMessageId, @NotNull BentoNode inRequestNode) throws BizFailure {
        setBentoRequestMessage(inRequestNode);

        BentoNode responseNode;
        switch (inRequestMessageId) {
            case 16001 :
                assertMessageId(  16001 , "YardControlRequest", inRequestNode.getName());
                responseNode = handleSendXDRequestMessage(inRequestNode);
                break;
            default :
                responseNode = createErrorResponse("Unknown message id: " + inRequestMessageId);
                break;
        }

        return responseNode;
    }


    /**
     * Only the first container node drives the container and work instruction lookups. A second
     * node matters only when the twin plan is updated.
     */
    @NotNull
    private BentoNode handleSendXDRequestMessage( BentoNode inRequestNode ) {
        BentoNode responseNode = new BentoNode("response");
        String strRequestID = inRequestNode.getString("requestID");
        // The requestID doubles as the key into the slot map; null here means the slots are found
        // in the yard below.
        List<String> positions = _responses.get(strRequestID);
        // Boolean.parseBoolean is case-insensitive and returns false for null or any other text.
        boolean deckAsTwin = Boolean.parseBoolean(inRequestNode.getString("deckAsTwin"));

        Collection<BentoNode> containers = inRequestNode.getNodes();
        // The child nodes are copied to a list to read the first one, so a request with no child
        // nodes throws IndexOutOfBoundsException here.
        BentoNode containerNode = new ArrayList<>(containers).get(0);
        String containerKey = containerNode.getString("cntrID");
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(containerKey), getContext());
        // An unknown container ends the request with result -1 and empty slot fields, before any
        // work instruction or slot lookup.
        if (container == null) {
            responseNode.addInteger("result", -1);
            responseNode.addString("csBinSlot", "");
            responseNode.addString("csTwinBinSlot", "");
            responseNode.addString("error-message", (String.format("Cannot find container of name %s", containerKey)));
            return responseNode;
        }
        WorkInstruction nextWorkInstruction = getNextWorkInstruction(container, getContext());
        // Request ids 4, 5 and 2 require the container to have a work instruction
        if (nextWorkInstruction == null && (strRequestID.equals(Integer.toString(4)) ||
                strRequestID.equals(Integer.toString(5)) ||
                strRequestID.equals(Integer.toString(2)))) {
            responseNode.addInteger("result", -1);
            responseNode.addString("csBinSlot", "");
            responseNode.addString("csTwinBinSlot", "");
            responseNode.addString("error-message", (String.format("%s does not have a work instruction", containerKey)));
            return responseNode;
        }
        // Without slots set for this request id, the decking service finds them in the yard.
        if (positions == null) {
            // Two slots are requested only when deckAsTwin is set and exactly two containers came
            // in. For example, deckAsTwin true with one container requests 1. A null work
            // instruction means there is no planned block and no job plan to tolerate.
            positions = findFreeSlots(deckAsTwin && containers.size() == 2 ? 2 : 1, nextWorkInstruction,
                    inRequestNode.getString("avoidStack", ""));
        }
        // An empty or missing list yields the placeholder "DUMMY_SLOT_NAME" rather than an empty
        // string.
        String positionFirst =
                (positions != null && !positions.isEmpty())
                ? positions.get(0)
                : "DUMMY_SLOT_NAME";
        // The twin slot is taken only from a list of exactly two. A list of one or three gives the
        // placeholder here.
        String positionSecond =
                (positions != null && 2 == positions.size())
                ? positions.get(1)
                : "DUMMY_SLOT_NAME";

        responseNode.addString("csBinSlot", positionFirst);
        responseNode.addString("csTwinBinSlot", positionSecond);
        // Every response that gets this far reports DeckingResult true and result 0, even when
        // only placeholders were found.
        responseNode.addBoolean("DeckingResult", true);

        responseNode.addInteger("result", 0);

        // Only the exact lowercase string "true" triggers the plan update, unlike the
        // case-insensitive deckAsTwin parse above.
        String bUpdatePlan = inRequestNode.getString("updatePlan");
        if ("true".equals(bUpdatePlan)) {
            // Both containers are updated only when a real twin slot exists and two containers
            // came in. Their list order matches the order of positions.
            if (!"DUMMY_SLOT_NAME".equals(positionSecond) && containers.size() == 2) {
                BentoNode containerNode2 = new ArrayList<>(containers).get(1);
                String containerKey2 = containerNode2.getString("cntrID");
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(containerKey2), getContext());
                updateWorkInstruction(Lists.newArrayList(new Container[]{container, container2}), positions);
            } else {
                updateWorkInstruction(Lists.newArrayList(new Container[]{container}), positions);
            }
        }
        return responseNode;
    }

    /**
     * Pairs each container with the position at its index in inPositions, sets that slot on its
     * next work instruction and inserts the instruction into the mock data source as an XPS
     * object. A null or empty position list changes nothing. A placeholder position returns at
     * once, so later containers are left untouched.
     */
    private void updateWorkInstruction( @NotNull List<Container> inContainers, @Nullable List<String> inPositions) {
        for (Container container : inContainers) {
            WorkInstruction nextWorkInstruction = getNextWorkInstruction(container, getContext());
            if (inPositions != null && !inPositions.isEmpty()) {
                String position = inPositions.get(inContainers.indexOf(container));
                if (position.equals("DUMMY_SLOT_NAME"))
                    return;
                if (nextWorkInstruction != null) {
                    Ecn4Util.setValue(nextWorkInstruction, "_locSlot", (Object) position);
                    // The cast expects the bootstrap's data source to be a MuleTestDataSource; any
                    // other type throws ClassCastException.
                    MuleTestDataSource dataSource = (MuleTestDataSource) (getEcn4Bootstrap()).getDataSource() ;
                    assert (dataSource != null);
                    IBundle<WorkInstruction> workInstructionBundle = getContext().getBundleManager().getBundleByDomainObjectClass(WorkInstruction.class);
                    assert (workInstructionBundle != null);
                    IDomainObjectFactory<WorkInstruction> wiFactory = workInstructionBundle.getFactory();
                    dataSource.mockInsert(wiFactory.asXpsObject(nextWorkInstruction));
                }
            }
        }
    }

    /**
     * Finds empty yard stacks to deck on, as the decking service does: stacks that are not protected,
     * chassis or logical bins, hold no unit and no plan but the job's own and are not the stack to avoid,
     * those of the block of the job's planned slot first, in bin name order.
     *
     * @return the ground slots (tier A) of up to inCount stacks.
     */
    @NotNull
    private List<String> findFreeSlots(final int inCount, @Nullable final WorkInstruction inJob, @NotNull final String inAvoidStack) {
        // The yard scan runs inside a read action. throwExceptionIfExists is called after execute,
        // so a failure inside run reaches the caller.
        AbstractAction<List<String>> action = new AbstractReadAction<List<String>>(getContext()) {
            @Override
            protected void run(ActionResult<List<String>> inResult) {
                IXpsYardModel yardModel = getContext().getStorageIndexManager().getYardModel();
                IStorageIndex storageIndex = getContext().getStorageIndexManager().getStorageIndex();
                List<String> inPlannedBlock = new ArrayList<String>();
                List<String> elsewhere = new ArrayList<String>();
                // Without a yard model or a job there is no planned bin, so every free stack goes
                // into elsewhere.
                IXpsYardBin plannedBin = yardModel == null || inJob == null ? null : yardModel.getBinFromSlot(inJob.getLocSlot());
                // A null yard model gives an empty name list, so the loop below never runs and the
                // result is empty.
                List<String> binNames = yardModel == null ? new ArrayList<String>() : new ArrayList<String>(yardModel.getAllBinNames());
                // Sorting makes the result order fixed within each group; for example, bin A01
                // comes before A02.
                Collections.sort(binNames);
                for (String binName : binNames) {
                    IXpsYardBin bin = yardModel.getBin(binName);
                    if (!(bin instanceof IXpsYardStack) || bin.isProtectedBin() || bin.isChassisBin() || bin.isLogicalBlock()) {
                        continue;
                    }
                    String position = bin.getUiFullPosition(EquipBasicLengthEnum.BASIC20);
                    IStorage storage = storageIndex.getStorage(bin);
                    // A stack is skipped if its storage holds anything but the job's plan, or if
                    // its 20-foot position starts with the avoid prefix. An empty avoidStack skips
                    // nothing.
                    if ((storage != null && !holdsOnly(storage, inJob)) || (!inAvoidStack.isEmpty() && position.startsWith(inAvoidStack))) {
                        continue;
                    }
                    // The returned slot is the tier A position at 20-foot length.
                    String slot = bin.getUiFullPositionWithTier(EquipBasicLengthEnum.BASIC20, "A");
                    if (plannedBin != null && bin.isMatchBlock(plannedBin)) {
                        inPlannedBlock.add(slot);
                    } else {
                        elsewhere.add(slot);
                    }
                }
                // Planned-block stacks come first, then the rest, before the list is trimmed to
                // inCount. For example, with 1 free stack in the planned block, 3 elsewhere and
                // inCount 2, the result is that block's slot followed by the first other slot.
                inPlannedBlock.addAll(elsewhere);
                // Copying the sublist detaches the result from the working list.
                inResult.setResultValue(new ArrayList<String>(inPlannedBlock.subList(0, Math.min(inCount, inPlannedBlock.size()))));
            }
        };
        ActionResult<List<String>> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * @return true if the storage holds nothing but the plan of inJob.
     */
    private static boolean holdsOnly(@NotNull IStorage inStorage, @Nullable WorkInstruction inJob) {
        // An empty storage returns true. With a null job, any positionable makes it false.
        for (IPositionable positionable : inStorage.getPositionables()) {
            if (inJob == null || !inJob.getUKey().equals(positionable.getUKey())) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private WorkInstruction getNextWorkInstruction( @NotNull final Container inContainer, @NotNull final IEcn4Context inContext) {
        // Reads the container's next work instruction inside a read action on the given context.
        // throwExceptionIfExists is not called here, so the caller only sees the result value,
        // which may be null.
        AbstractAction<WorkInstruction> getNextWorkInstruction = new AbstractReadAction<WorkInstruction>( inContext) {
            @Override
            protected void run( ActionResult<WorkInstruction> inResult) {
                inResult.setResultValue( inContainer.getNextWorkInstruction( inContext));}
        };

        ActionResult<WorkInstruction> actionResult = getNextWorkInstruction.execute();
        return actionResult.getResultValue();
    }

    @NotNull
    @Override
    protected BentoNode createErrorResponse( @Nullable String inMessage) {
        // Unknown message ids get a node named "response" with result -1.
        return createErrorResponse( inMessage, BENTO_RESPONSE_HEADER);
    }

    @NotNull
    private static BentoNode createErrorResponse( @Nullable String inMessage, @NotNull String inBentoResponseHeader) {
        BentoNode responseNode = new BentoNode( inBentoResponseHeader);
        responseNode.addInteger( "result", -1);
        // A null message becomes an empty error-message string.
        responseNode.addString( "error-message", StringUtils.defaultString( inMessage, ""));
        return responseNode;
    }


    private void setBentoRequestMessage(BentoNode inBentoRequestMessage) {
        _bentoRequestMessage = inBentoRequestMessage;
    }

    /**
     * Swaps in a new empty map, so every request id then falls back to the yard search.
     */
    public void resetBentoRequestMessageMap() {
        _responses = new HashMap<String, ArrayList<String>>();
    }

    /**
     * Stores the caller's map itself rather than a copy, so later changes to it affect lookups.
     */
    public void setBentoRequestMessageMap(Map<String, ArrayList<String>> inMap) {
        _responses = inMap;
    }

    @Nullable
    public BentoNode getBentoRequestMessage() {
        return _bentoRequestMessage;
    }

    /**
     * Maps a requestID to the slots to answer with. Ids absent from the map use the yard search.
     */
    @NotNull
    private Map<String, ArrayList<String>> _responses = new HashMap<>();

    /**
     * The last request node seen by handleMessage; null until the first request arrives.
     */
    private BentoNode _bentoRequestMessage = null;
    private static final String BENTO_RESPONSE_HEADER = "response";
}
