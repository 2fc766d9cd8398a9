package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class StraddlePdsJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final CheNaturalKey                   _cheNaturalKey          = CheNaturalKey.get("720");
    private final ContainerNaturalKey             _containerNaturalKey1   = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey             _containerNaturalKey2   = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction>     _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048l);
    private final IKeyHolder<WorkInstruction>     _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136l);

    @Test
    public void testStraddlePdsManualRehandleFromDispatchWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The steps depend on each other and must keep this order. Each one starts from
                // the form and CHE state the step before it left behind.
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertLiftOtherContainer(context);
                assertDropContainerToProtectedPosition(context);
                assertDropContainer(context);
            }

            // Logging in with AVAL='L' should leave the CHE on FORM_UNAVAILABLE. The next step
            // makes it available.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID=\'720\'>" +
                        "    <user AVAL=\'L\' PGRM=\'CHE\' LOGN=\'1234\'>" +
                        "      <pool name=\'UNASSIGNED\'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String xpath = "/message[@formId=\'FORM_UNAVAILABLE\']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID=\'720\'>" +
                        "    <user AVAL=\'A\' PGRM=\'CHE\' LOGN=\'1234\'/>" +
                        "  </che>" +
                        "</message>";
                String xpath = "/message[@formId=\'FORM_IDLE\']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
            }

            // The joblist request asks for one job starting at TEST0000001, so exactly one job
            // (totalCnt='1') is expected. The CHE stays IDLE in WORKING status until a job is
            // chosen.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID=\'720\'>" +
                        "    <joblist fromEQID=\'TEST0000001\' size=\'1\'/>" +
                        "  </che>" +
                        "</message>";
                String xpath = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                // Each message of type 2609 only asks for the CHE's current state again. Every one
                // is a separate round trip, checked against a single XPath.
                String inputMsg2 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath2 = "//joblist[@totalCnt='1']";
                assertMessageRequestResponseXPath(inputMsg2, xpath2, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE,ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING,ecState.getCheStatusEnum());
            }
            // Picking TEST0000001 from the list (action='A') should move the CHE to FORM_DISPATCH.
            // The reply should carry the job's pick slot 331A04.A and its drop slot 303A16.A.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID=\'720\' action=\'A\'>" +
                        "    <container EQID=\'TEST0000001\'/>" +
                        "  </che>" +
                        "</message>";
                String xpath = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                String inputMsg2 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath2 = "//work[@count='1']";
                assertMessageRequestResponseXPath(inputMsg2, xpath2, inContext);

                String inputMsg3 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath3 = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg3, xpath3, inContext);

                String inputMsg4 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath4 = "//position[@PPOS='331A04.A']";
                assertMessageRequestResponseXPath(inputMsg4, xpath4, inContext);

                String inputMsg5 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath5 = "//position[@PPOS='303A16.A']";
                assertMessageRequestResponseXPath(inputMsg5, xpath5, inContext);
            }

            // The lift is at 331A02.A, not at the dispatched pick slot 331A04.A. Picking up a
            // different box there turns the job into a manual rehandle of TEST0000002, and the
            // work count stays at 1.
            private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID=\'720\' action=\'L\' SPOS=\'2\'>" +
                        "    <position PPOS='331A02.A' JPOS=\'CTR\'/>" +
                        "  </che>" +
                        "</message>";
                String xpath = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                String inputMsg2 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath2 = "//work[@count='1']";
                assertMessageRequestResponseXPath(inputMsg2, xpath2, inContext);

                String inputMsg3 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath3 = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg3, xpath3, inContext);

                String inputMsg4 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath4 = "//position[@PPOS='331A02.A']";
                assertMessageRequestResponseXPath(inputMsg4, xpath4, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID=\'720\' action=\'D\'>" +
                        "    <position PPOS='303A12.A' JPOS=\'CTR\'/>" +
                        "  </che>" +
                        "</message>";
                // The container is read before the drop so the test can prove the slot really
                // moves. It is at 331A02.A before the message and at 303A12.A after it.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());

                String xpath = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                // The same container object is checked again after the message, so this only
                // passes if the change shows through the reference read above.
                TestCase.assertEquals("303A12.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Once the rehandled box is set down, the CHE goes back to its dispatched job and
                // heads empty to the row to pick up TEST0000001.
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Runs between the lift and the good drop, while the CHE still carries TEST0000002
            // from 331A02.A. A refused drop must leave both the form and the container's slot as
            // they were, so the later drop still starts from 331A02.A.
            private void assertDropContainerToProtectedPosition(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String xpathFormRehandle = "/message[@formId='FORM_REHANDLE']";
                String inputMsg2 = "<message type=\'2609\'  MSID=\'8\'>"+
                        "  <che CHID=\'720\'/>"+
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, xpathFormRehandle, inContext);
                String inputMsg = "<message type='2635' MSID='8'>"+
                        "  <che CHID=\'720\' action=\'D\'>"+
                        "    <position PPOS=\'M21A01.1\' JPOS=\'CTR\'/>"+
                        "  </che>"+
                        "</message>";
                // Only the fixed start of the error text is matched, so the container details
                // after it may change without breaking this check.
                String xpath = "//displayMsg[contains(., 'Unable to update inventory: Inventory update for the container Container')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                String inputMsg3 = "<message type=\'2609\'  MSID=\'8\'>"+
                        "  <che CHID=\'720\'/>"+
                        "</message>";
                // After the refused drop the CHE must still be in FORM_REHANDLE. It must not go
                // back to dispatch, or the next drop would be sent from the wrong form.
                assertMessageRequestResponseXPath(inputMsg3, xpathFormRehandle, inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey,inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),inContext);
                TestCase.assertNotNull(pool);
                // The CHE is put in the UNASSIGNED pool, the same pool the login message names.
                // This step has to come before login.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The point of work is set to MANUAL, so the CHE picks its job from the list
                // (FORM_JOB_LIST) and is not given one straight away. The enum ordinal is stored
                // as a Long, so changing the order of the PowDispatchMode constants changes the
                // stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                // Creates the only job the CHE can see: TEST0000001 from 331A04.A to 303A16.A. The
                // dispatch checks look for exactly these two positions.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                // TEST0000002 is placed at 331A02.A with no work instruction of its own, so
                // lifting it can only count as a rehandle.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                Map<MetafieldId,Object> mapC = new HashMap<MetafieldId, Object>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

                // The second work instruction has to exist already in the default cache data,
                // since this step only edits it and does not create it.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // clear the container references of the second work instruction
                Map<MetafieldId,Object> map = new HashMap<MetafieldId, Object>();
                // Both container keys are set to zero, so the second work instruction no longer
                // points at TEST0000002. The lift should then be handled as a rehandle and not as
                // a planned job for that box.
                map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l);
                map.put(WorkInstructionBizMetafield.CONTAINER_PKEY,0l);
                DomainModelTestUtil.update(workInstruction, map, inContext);
            }
        };
        // Runs execute() against a cache built from TestConfiguration.DEFAULT. The data changes
        // made in prepareData apply only to this run.
        template.initAndExecute();
    }
}
