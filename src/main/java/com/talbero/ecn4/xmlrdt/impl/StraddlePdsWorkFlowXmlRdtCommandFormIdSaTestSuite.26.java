package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * Key of the work instruction shared by all tests; prepareMove creates it and later lookups
     * find it by the same key.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testStraddlePDSSetToChassisOnFormLadenAtDest() {
        // Each test runs its steps in execute inside a fresh cache built from the default
        // configuration; initAndExecute starts it.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createContainerDomainObject(ContainerNaturalKey.get("TEST0000004"), context);
                // The chassis named in the drop message must exist and be set up before the drop
                // is sent.
                prepareChassis("TEST0000004", context);

                // The yard block type is set before the move is prepared so the move uses it.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                // Moves TEST0000001 from 331A04.A to 269A01.A; the lift and drop messages below
                // use these same slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "269A01.A", context);

                // Login, becoming available and selecting the job must run in this order; each
                // message expects the form state left by the one before it.
                doLogin(context);
                doBecomeAvailable(context);
                doSelectJob(context);
                assertLiftContainer(context);
                assertDropContainer(context);
            }

            private void createContainerDomainObject(ContainerNaturalKey inCntrNatKey, IEcn4Context inContext) {
                // Creates the slot 269A01.A with gkey 9995; the container below links to it
                // through CONTAINER_POSITION_GKEY, so both values must stay equal.
                DomainModelTestUtil.createNewContainerPosition(inContext, 9995L, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "269A01.A"));
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
                values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9995L);
                DomainModelTestUtil.createNewContainer(inContext, 9995L, values);
            }

            private void doLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void doSelectJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='L'>" +
                                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                Container domainObject = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(domainObject);
                // Precondition: the container has no chassis before the drop, so a chassis found
                // afterwards can only come from the CHASSIS attribute in the drop message.
                TestCase.assertEquals("", domainObject.getValue(ContainerArgoBizMetafield.CHASSIS));
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='269A01.A' JPOS='CTR' CHASSIS='TEST0000004'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerAfter);
                TestCase.assertEquals("TEST0000004", domainObject.getValue(ContainerArgoBizMetafield.CHASSIS));
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testStraddleLiftFromChassis() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMarriedContainer(_containerNaturalKey1, context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "269A01.A", _workInstructionKeyHolder1, "331A04.A", context);

                doLogin(context);
                doBecomeAvailable(context);
                doSelectJob(context);
                assertDriveToJob(context);
                assertLiftContainer(context);
            }

            private void assertDriveToJob(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='269A01.C'/>" +
                                "  </che>" +
                                "</message>";
                // The reported position 269A01.C is in the same row as the pickup slot 269A01.A,
                // so the CHE is expected to be empty at origin rather than still driving.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            @SuppressWarnings({"ConstantConditions"})
            private void prepareMarriedContainer(@NotNull ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                TestCase.assertNotNull(container);
                // The container starts mounted on chassis TEST0000004, so the lift in
                // assertLiftContainer starts from a loaded chassis.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS_TYPE, "C"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS_LINE_OP, "MSK"), inContext);
                // The chassis needs its own container record and chassis setup before its key can
                // be read for the unit combo.
                createContainerDomainObject(ContainerNaturalKey.get("TEST0000004"), inContext);
                prepareChassis("TEST0000004", inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000004"), inContext);
                TestCase.assertNotNull(chassis);
                // Marks the container and chassis as one unit by giving both the same UNIT_COMBO,
                // the chassis key; the lift from chassis below relies on this pairing.
                long newUnitCombo = chassis.getKey();
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, newUnitCombo), inContext);
                DomainModelTestUtil.update(chassis.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, newUnitCombo), inContext);
            }

            private void doLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void doSelectJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg, inContext);
            }

            @SuppressWarnings({"ConstantConditions"})
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                Container domainObject = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(domainObject);
                // Precondition set by prepareMarriedContainer: the container is still on its
                // chassis before the lift.
                TestCase.assertEquals("TEST0000004", domainObject.getValue(ContainerArgoBizMetafield.CHASSIS));

                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='L'>" +
                                "    <position PPOS='269A01.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerAfter);
                // After the lift the chassis field is expected to be empty, showing the lift took
                // the container off the chassis.
                TestCase.assertEquals("", domainObject.getValue(ContainerArgoBizMetafield.CHASSIS));
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testStraddleDropOnStraddleGridAndWithTRKL() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                prepareStraddle(context);
                assertDispatchStraddle720(context, "TEST0000001");
                assertReceivePositionUpdateAtRow(context);
                assertLiftContainer(context);
                assertReceivePositionUpdateToRow(context);
                // Truck position "2" is sent as TKPS in the drop message.
                placeContainerExternalTruck(context, "2");

                Container container;
                //After the drop, the container should be on the truck with the given license
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container);
                // After the drop the container is on the truck whose license came from the work
                // instruction, not in the yard.
                TestCase.assertEquals("T", container.getPosition().getLocType().toString());
                TestCase.assertEquals("LIC1832", container.getPosition().getLocSlot());
            }

            private void prepareData(@NotNull IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                // The work instruction's location type 'T' sends the container to a truck, which
                // the final check on loc type "T" confirms.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
                TestCase.assertNotNull(workInstruction);
                // The gate truck license is written straight into the field; the drop message's
                // TRKL and the final slot check both use the same value LIC1832.
                Ecn4Util.setValue(workInstruction, "_gateTruckLicense", "LIC1832");
                // A delivery move kind makes the drop go to the external truck instead of a yard
                // slot.
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), inContext);
            }

            @SuppressWarnings("ConstantConditions")
            private void assertDispatchStraddle720(@NotNull IEcn4Context inContext, @NotNull String inContainer) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='" + inContainer + "'/>" +
                                "  </che>" +
                                "</message>";
                // Selecting the job is expected to send the straddle empty toward the origin row.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            }

            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='303A'/>" +
                                "  </che>" +
                                "</message>";
                // A position update to row 303A, the pickup row, should move the CHE to empty at
                // origin.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='L' SPOS='2'>" +
                                "    <position PPOS='303A01.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A'/>" +
                                "  </che>" +
                                "</message>";
                // Reaching row 331A, the destination row, while laden should give the
                // laden-at-destination form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void prepareStraddle(@NotNull IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(liftChe);
                // Turns CHE 720 into a straddle that requires a handler and has no pow, before it
                // logs in, so the login runs with this setup.
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.STRAD.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", 0L);
                loginStraddle(inContext);
                assertBecomeAvailable(inContext);
            }

            private void loginStraddle(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void placeContainerExternalTruck(@NotNull IEcn4Context inContext, @NotNull String inTkps) throws Exception {

                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='D' ><position PPOS='NO_SLOT' TRKL='LIC1832' TKPS='" + inTkps + "'  />" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }
        };
        template.initAndExecute();
    }
}
