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
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Scenario: truck 150 pulls a laden chassis from a yard spot to row 329A01, then RMG 151 lifts the
 * container off it into the yard, after which the truck must be idle with the chassis still on it.
 */
@Test(groups = "xmlrdt2")
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite
        extends AbstractXmlRdtCommandFormIdTest {
    /**
     * Container TEST0000001 is the one moved through the whole flow; every container XPath below
     * checks for this id.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * Key of the work instruction that prepareMove attaches to the container; the same key is then
     * given a prioritization value, so both calls must use this holder.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 =
            WorkInstructionKeyHolder.get(-1599022048L);


    /**
     * The steps run in a fixed order because each form request only succeeds in the state left by
     * the previous one; reordering or skipping one makes the next XPath check fail.
     */
    @Test
    public void testWheeledGround() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // The chassis must exist before the container is mounted on it; the CHASSIS update
                // below refers to this same id.
                prepareChassis("TEST0000002", ecn4Context);

                WorkFlowTestUtil.setYardBlockType("AF", 3, ecn4Context);

                // Sets the container's equipment type before linking it to its chassis, so the
                // container is described fully when the move is prepared.
                DomainModelTestUtil.update(
                        _containerNaturalKey1,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"),
                        ecn4Context);

                // Mounting the container on chassis TEST0000002 is what makes the truck job a
                // wheeled pull rather than a grounded pick.
                DomainModelTestUtil.update(
                        _containerNaturalKey1,
                        Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000002"),
                        ecn4Context);

                // Creates the move from spot AF211 to 329A01.A; the later position checks expect
                // exactly these two values.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211",
                        _workInstructionKeyHolder1, "329A01.A", ecn4Context);
                WorkFlowTestUtil.setPrioritizationValue(
                        _workInstructionKeyHolder1, 'D', ecn4Context);

                prepareTrucks(ecn4Context);
                assertReceiveWheeledJobOn150(ecn4Context);
                assertDrive150EmptyToRow(ecn4Context);
                assert150PullLadenChassisFromSpot(ecn4Context);
                assertDriveLadenToYardRow(ecn4Context);

                // The RMG is only logged in after the truck reaches the row, so its job list
                // already shows the container on the truck (position 150, area ITV).
                prepareRMGs(ecn4Context);
                pickLiftJobOnRmgChe151(ecn4Context);
                placeContainerInYardOnRmgChe151(ecn4Context);
            }

            // Forces che 150 to act as a truck through its raw kind and operating-mode fields,
            // which hold enum ordinals stored as long, then logs it in and makes it available with
            // no chassis attached.
            private void prepareTrucks(IEcn4Context inContext) {
                for (String eqid : new String[]{"150"}) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                            CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);
                }
            }

            // Sends a login form for the given che and only checks that some reply comes back; the
            // later tests depend on the che being logged in.
            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Drives the empty truck to the pickup spot. Each type 2609 request re-reads che 150's
            // current form so one XPath can be checked at a time; the source still shows AF211 in
            // a YardBlock and the target 329A01.A in a YardRow.
            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='AF211'/>" +
                        "  </che>" +
                        "</message>";
                // A successful drive must switch the truck's form from empty-to-origin to
                // empty-at-origin.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='AF211']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@AREA_TYPE='YardBlock']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='329A01.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@AREA_TYPE='YardRow']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                // Besides the form reply, the che's own job step state must show it has reached
                // the row to collect.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Pulls the laden chassis off spot AF211. After this the container's position becomes
            // the truck itself (PPOS 150, area ITV) and the chassis id must appear on the che.
            private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='AF211'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//che[@CHASSIS='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='150']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@AREA_TYPE='ITV']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='329A01.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@AREA_TYPE='YardRow']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                // The pulled load is now being carried, so the job step moves on to driving to the
                // row to drop.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Drives the laden truck to row 329A01. The container stays on the truck (position
            // 150, ITV) until the RMG lifts it, so only the form and job step change here.
            private void assertDriveLadenToYardRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='329A01'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='150']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@AREA_TYPE='ITV']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='329A01.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@AREA_TYPE='YardRow']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Turns che 151 into an RMG that requires a handler, clears its pow fields so it is
            // tied to no pool, then logs it in, makes it available and opens its job list.
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                for (String eqid : new String[]{"151"}) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                            CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    loginEquipment(liftChe.getShortName(), inContext);
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                    joblistRMG(inContext, liftChe.getShortName());
                }
            }

            // Opens the job list for the given RMG. The job-list checks read che 151 directly
            // whatever id is passed, so this only holds for that che.
            private void joblistRMG(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Three jobs are expected in the list, one of them the container still on truck
                // 150.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//joblist[@totalCnt='3']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@PPOS='150']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@AREA_TYPE='ITV']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@PPOS='329A01.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@AREA_TYPE='YardRow']", inContext);
            }

            // Accepting the container from the job list dispatches the lift; the move stage must
            // be CARRY_UNDERWAY while the source is still the truck.
            private void pickLiftJobOnRmgChe151(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='151' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@PPOS='150']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@AREA_TYPE='ITV']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@PPOS='329A01.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//position[@AREA_TYPE='YardRow']", inContext);
            }

            // Places the container at 329A01.A. The message has no formId, so the reply form alone
            // shows where the RMG ends up: back on its job list.
            private void placeContainerInYardOnRmgChe151(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='151' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='329A01.A' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // The completed lift leaves two of the original three jobs in the list.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//joblist[@totalCnt='2']", inContext);

                CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
                StateId formTruckIdleId = StateId.find("FORM_TRUCK_IDLE");
                // Finishing the RMG move must push a FORM_TRUCK_IDLE broadcast to truck 150
                // without any request from it; the following reads then confirm the truck kept its
                // chassis.
                assertBroadcastMessageReceived(cheNaturalKey, formTruckIdleId, inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//che[@CHASSIS='TEST0000002']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                // The truck is idle in its job step state as well, not only in the form it shows.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        }.initAndExecute();
    }

}
