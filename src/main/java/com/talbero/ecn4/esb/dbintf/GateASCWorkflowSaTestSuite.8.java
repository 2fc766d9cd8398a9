package com.talbero.ecn4.esb.dbintf;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.ExchLaneUpdateProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

@Test(groups = {"dbintf_functional_flows"})
public class GateASCWorkflowSaTestSuite extends BaseAscTestCase {

    // ---- Natural keys and work instruction handles ----------------------
    private final CheNaturalKey _cheASCNaturalKey51 = CheNaturalKey.get("51");
    private final CheNaturalKey _cheASCNaturalKey53 = CheNaturalKey.get("53");

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

    // Work instruction handles are looked up by fixed pkeys, including negative ones, and must
    // match the keys of the instructions loaded for these tests.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);

    private static final Logger LOGGER = Logger.getLogger(GateASCWorkflowSaTestSuite.class);

    // Registers a stack block to transfer-zone block pairing in the yard model of the given
    // context, so later gate flows can resolve which transfer zone serves a block.
    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
        final IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        // The yard model must already be loaded in the context; with assertions disabled a null
        // here fails on the next line instead.
        assert yardModel != null;
        final IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        final XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }


    // Builds an exch-lane-update-request with the transaction gkey, the work instruction pkey and
    // the target lane id, and runs it through ExchLaneUpdateProcessor against the given context.
    private void handleExchangeLaneEntry(long inTranGkey, long inWIPkey, @NotNull String inExchLane, @Nullable String inFromExchLane, IEcn4Context inContext) {
        final BentoNode requestNode = new BentoNode("exch-lane-update-request");
        requestNode.addLong("tranGkey", inTranGkey);
        requestNode.addLong("exchLaneWiPkey", inWIPkey);
        requestNode.addString("exchangeLaneId", inExchLane);

        // A new processor is created per call, bound to the supplied context, so each request sees
        // that context's yard state.
        final IBentoRequestProcessor bentoRequestProcessor = new ExchLaneUpdateProcessor(inContext);
        final BentoNodeEnvelope requestEnvelope = BentoNodeEnvelope.fromMessage(requestNode, 21220);
        // The processor returns a response envelope and the message is taken from it; no assertion
        // is made on the response here.
        final BentoNodeEnvelope envelope = bentoRequestProcessor.process(requestEnvelope);
        final BentoNode responseMessage = envelope.getMessage();
    }
}
