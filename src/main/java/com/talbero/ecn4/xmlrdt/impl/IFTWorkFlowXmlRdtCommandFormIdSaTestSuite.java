/*
 * Exercises the IFT work flow of the XML RDT command handling end to end, with three TestNG tests
 * that each build an anonymous CacheTemplate over the DPWA_IFT configuration. Each execute method
 * first edits domain state, such as the CHE kind, the dispatch mode, work-instruction slots or
 * container positions, and then runs a fixed chain of private steps. Each step sends one XML
 * request for a CHE through sendRequest or assertMessageRequestResponseXPath. It then re-sends a
 * bare type 2609 request for the same CHE once per XPath expression it wants to check. Apart from
 * the two final fields of the second test, the steps share no fields; they act on the state
 * reached through the IEcn4Context from the bootstrap. Each step therefore depends on the form and
 * job that the step before it left behind, so the calls must keep the order listed in execute.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class IFTWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Uses CHE 151 as a fork with manual dispatch. The CHE asks for a job list and picks
    // TEST0000002, is refused completion twice (once without a truck license, once with an unknown
    // one), and then completes with a valid license. It then picks TEST0000003 and drops it at a
    // yard position.
    @Test
    public void testIFTWorkFlowForEmptyHandler() {
        // The anonymous subclass holds the whole scenario in execute plus private helper steps, so
        // each test keeps its own helpers under the same names without clashing with the others.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_IFT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The context is final so the Callable below can pass it to isPlannedToIFT. It is
                // also handed to every step, so all requests act on the same state.
                final IEcn4Context context = inBootstrap.getContext();
                // set che
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("151"), CheKind.FORK, context);
                // set dispatcher mode to manual
                PointOfWork pow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                // Failing fast here keeps the update below from running against a missing point of
                // work.
                TestCase.assertNotNull(pow);
                // The dispatch mode is written as the ordinal of MANUAL cast to long, so the
                // stored number follows the declaration order of PowDispatchMode.
                DomainModelTestUtil.update(pow, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), context);
                // assign the first IFT work instruction
                final WorkInstruction ift1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WorkInstructionKeyHolder.get(-203975136L).getKey(), context);
                // A missing instruction for this key stops the test before the slot update
                // dereferences it.
                TestCase.assertNotNull(ift1);
                // Setting the slot to GCS is what the later responses show as position PPOS='GCS'
                // and refID 'Y.AGW:GCS...' for the dispatched jobs.
                DomainModelTestUtil.update(ift1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "GCS"), context);
                // The check runs inside runReadAction and unwraps the returned Boolean. It asserts
                // that, after the slot update, the first instruction counts as planned to IFT.
                TestCase.assertTrue("work instruction is for an IFT", context.runReadAction(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return ift1.isPlannedToIFT(context);
                    }
                }).booleanValue());
                // assign the second IFT work instruction
                final WorkInstruction ift2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WorkInstructionKeyHolder.get(-1126586080L).getKey(), context);
                // The second instruction is only checked for presence; unlike the first, no IFT
                // check follows its update.
                TestCase.assertNotNull(ift2);
                // This gives the second instruction the same GCS slot, so the second dispatched
                // job expects the same position and refID as the first.
                DomainModelTestUtil.update(ift2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "GCS"), context);

                // Order matters here. Each step sends a message for the form that the previous
                // step left CHE 151 in, so moving or dropping a step makes the later form and job
                // assertions fail.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchIFTJob(context);
                assertCompleteIFTJobWithoutTruckLicense(context);
                assertCompleteIFTJobWithInvalidTruckLicense(context);
                assertCompleteIFTJobWithValidTruckLicense(context);
                assertDispatchIFTJob2(context);
                assertCompleteIFTJobToyardLocation(context);
            }

            // Logs CHE 151 in with AVAL='L' and the pool UNASSIGNED, the same name as the point of
            // work switched to manual above. The only requirement is that a response document
            // comes back.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(msg, inContext);

                TestCase.assertNotNull(outputMessage);
            }

            // Sends AVAL='A' on form FORM_UNAVAILABLE, with the same user and pool as the login.
            // As with the login, only a non-null response is required before the job list request.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(msg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // From FORM_IDLE, requests a job list starting at TEST0000001 with size 1, and expects
            // the reply form to be FORM_JOB_LIST.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Each follow-up re-sends the same bare type 2609 request for CHE 151 and checks
                // one XPath. The five round trips verify container TEST0000002, slot GCS, a YARD
                // move kind, the GCS reference ID and a No Error message.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//job[@MVKD='YARD']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@refID='Y.AGW:GCS...']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Action 'A' on TEST0000002 from the job list should open FORM_DISPATCH. The
            // follow-ups now require ift='Y' on the job, where the list step checked MVKD='YARD'.
            private void assertDispatchIFTJob(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='151' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                // The form check is made on the direct reply, and the job details are read on the
                // follow-up requests.
                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//job[@ift='Y']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@refID='Y.AGW:GCS...']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Mirrors assertDispatchIFTJob for TEST0000003. It runs only after the valid
            // completion has put the CHE back on FORM_JOB_LIST with that container listed.
            private void assertDispatchIFTJob2(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='151' action='A'>" +
                        "    <container EQID='TEST0000003'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//job[@ift='Y']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@refID='Y.AGW:GCS...']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Completion with action 'C' but without a TRKL attribute must be rejected, with the
            // reply text No truck license specified.
            private void assertCompleteIFTJobWithoutTruckLicense(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='151' action='C'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(msg, "//displayMsg[text()=\"No truck license specified\"]", inContext);

                // After the rejection the CHE must still be on FORM_DISPATCH, with TEST0000002,
                // slot GCS and the IFT job unchanged, and a fresh request shows No Error again.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//job[@ift='Y']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@refID='Y.AGW:GCS...']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // A TRKL value that is not a known truck license must fail with a message that names
            // it. For example, ERROR-TRUCK-LICENSE yields Unable to complete IFT job: Unknown
            // truck license ERROR-TRUCK-LICENSE.
            private void assertCompleteIFTJobWithInvalidTruckLicense(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='151' action='C'>" +
                        "    <container EQID='TEST0000002' TRKL='ERROR-TRUCK-LICENSE'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(msg, "//displayMsg[text()=\"Unable to complete IFT job: Unknown truck license ERROR-TRUCK-LICENSE\"]", inContext);

                // As with the missing license, the failed attempt must leave TEST0000002 assigned
                // on FORM_DISPATCH. That is what lets the next step retry the same job.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//job[@ift='Y']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@refID='Y.AGW:GCS...']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Truck license 4XAN815 is accepted. The direct reply must read No Error, and the
            // follow-ups check where the CHE goes next.
            private void assertCompleteIFTJobWithValidTruckLicense(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='151' action='C'>" +
                        "    <container EQID='TEST0000002' TRKL='4XAN815'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(msg, "//displayMsg[text()=\"No Error\"]", inContext);

                // The CHE is back on FORM_JOB_LIST, and the next listed job is TEST0000003 at GCS.
                // That is the state assertDispatchIFTJob2 relies on.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "//position[@refID='Y.AGW:GCS...']", inContext);
            }

            // Sends action 'D' with yard slot 331A04.A and JPOS CTR while on FORM_DISPATCH with
            // TEST0000003.
            private void assertCompleteIFTJobToyardLocation(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='151' action='D'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(msg, "//displayMsg[text()=\"No Error\"]", inContext);

                // After the drop the CHE must be back on FORM_JOB_LIST, which ends the scenario.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", "/message[@formId='FORM_JOB_LIST']", inContext);
            }
        };
        // Runs the template built above; the test method has no other steps.
        cacheTemplate.initAndExecute();
    }

    // Uses CHE 720 without changing its kind or the dispatch mode, and pushes the job with
    // DispatcherDelegate instead of having it picked from a list. The CHE then walks the forms
    // FORM_EMPTY_TO_ORIGIN, FORM_EMPTY_AT_ORIGIN, FORM_LADEN_TO_DEST and FORM_LADEN_AT_DEST before
    // ending on FORM_IDLE.
    @Test
    public void testIFTWorkFlowForStraddleJobStep() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_IFT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // update container location to a yard position with Straddle Carrier
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                // Asserts the plan state of TEST0000001 with the flag true, right after moving it
                // to 331A04.A. That slot is the position the later row, lift and drop messages
                // refer to.
                assertContainerPlan(_containerNaturalKey1, true, context);

                // assign the first IFT work instruction
                final WorkInstruction ift1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder.getKey(), context);
                // Only the instruction held in the field is loaded, updated and checked here,
                // unlike the two instructions set up in the other tests.
                TestCase.assertNotNull(ift1);
                // The GCS slot set here is what the step forms later report as PPOS='GCS' for this
                // job.
                DomainModelTestUtil.update(ift1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "GCS"), context);
                // Same read-action check as in the first test: the instruction must count as
                // planned to IFT once its slot is GCS.
                TestCase.assertTrue("work instruction is for an IFT", context.runReadAction(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return ift1.isPlannedToIFT(context);
                    }
                }).booleanValue());

                // The steps after login rely on the dispatch in assertReceiveJob, because this
                // test never requests a job list.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            // Same login as the first test, but for CHE 720.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(msg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Unlike the other tests, this availability request carries no pool element inside
            // user.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(msg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Instead of a job list, the work instruction is dispatched straight to CHE_720_NK
            // through a DispatcherDelegate built on the same context.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Arrays.asList wraps the single key-holder field, so exactly one instruction is
                // dispatched in this call.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder), null);

                // After the dispatch, a plain type 2609 request already shows FORM_EMPTY_TO_ORIGIN
                // with TEST0000001, slot GCS, an IFT job and No Error. The CHE sends no action
                // before this check.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//job[@ift='Y']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Action 'B' with row 331A, the row part of the slot 331A04.A set in execute, moves
            // the CHE from FORM_EMPTY_TO_ORIGIN on to the next form.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                // the mount for container 1 work instruction should be picked in FORM_EMPTY_AT_ORIGIN
                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                // The container, GCS slot and IFT flag must be unchanged by reaching the row.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//job[@ift='Y']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Action 'L' at the exact slot 331A04.A with JPOS CTR, sent from FORM_EMPTY_AT_ORIGIN,
            // must move the CHE to FORM_LADEN_TO_DEST.
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//job[@ift='Y']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Row 331A is sent again with action 'B', this time from FORM_LADEN_TO_DEST; the
            // expected next form is FORM_LADEN_AT_DEST.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//job[@ift='Y']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // The drop with action 'D' names both the container, with truck license 4XAN815, and
            // the slot 331A04.A.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <container EQID='TEST0000001' TRKL='4XAN815'/>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // A successful drop leaves the CHE on FORM_IDLE, and a fresh request then shows No
                // Error.
                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_IDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Field initializers run when the anonymous template is constructed, so both keys are
            // set before execute reads them, even though they are declared after the methods.
            private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
            private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder = WorkInstructionKeyHolder.get(-1599022048L); //container1 IFT mount
        };
        // Runs the straddle step scenario built above.
        cacheTemplate.initAndExecute();
    }

    // Repeats the first test's setup, with CHE 151 converted to a fork and manual dispatch on
    // UNASSIGNED. It adds prepareMove for both containers and then runs the job-list flow, whose
    // requests address CHE 720.
    @Test
    public void testIFTWorkFlowForStraddleJobList() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_IFT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // set che
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("151"), CheKind.FORK, context);
                // set dispatcher mode to manual
                PointOfWork pow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                // Stops the test if the UNASSIGNED point of work cannot be found, before its
                // dispatch mode is updated.
                TestCase.assertNotNull(pow);
                // As in the first test, MANUAL is stored as its ordinal widened to long.
                DomainModelTestUtil.update(pow, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), context);

                // assign the first IFT work instruction
                final WorkInstruction ift1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WorkInstructionKeyHolder.get(-203975136L).getKey(), context);
                // prepareMove is given TEST0000002, slot 331A04.B, the first instruction's key
                // holder and 303A14.A. After that call the instruction's slot is overwritten to
                // GCS.
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000002"), "331A04.B", ift1.getKeyHolder(), "303A14.A", context);
                TestCase.assertNotNull(ift1);
                // GCS is the slot that the dispatch and rejection steps below expect in PPOS and
                // refID.
                DomainModelTestUtil.update(ift1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "GCS"), context);
                TestCase.assertTrue("work instruction is for an IFT", context.runReadAction(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return ift1.isPlannedToIFT(context);
                    }
                }).booleanValue());

                // assign the second IFT work instruction
                final WorkInstruction ift2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WorkInstructionKeyHolder.get(-1126586080L).getKey(), context);
                // TEST0000003 is placed at 331A04.A together with the second instruction and
                // 303A04.A. 331A04.A is the slot the final drop step sends.
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000003"), "331A04.A", ift2.getKeyHolder(), "303A04.A", context);
                TestCase.assertNotNull(ift2);
                DomainModelTestUtil.update(ift2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "GCS"), context);

                // Same step order as the first test, and it has the same dependency of each step
                // on the form left by the one before.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchIFTJob(context);
                assertCompleteIFTJobWithoutTruckLicense(context);
                assertCompleteIFTJobWithInvalidTruckLicense(context);
                assertCompleteIFTJobWithValidTruckLicense(context);
                assertDispatchIFTJob2(context);
                assertCompleteIFTJobToYardLocation(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(msg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(msg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // From FORM_IDLE, requests a job list starting at TEST0000001 with size 1 for CHE 720.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // Here the job list is only checked for the FORM_JOB_LIST form and, on the
                // follow-up, No Error, not for the containers it lists.
                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Action 'A' on TEST0000002 must open FORM_DISPATCH with the IFT job at GCS.
            private void assertDispatchIFTJob(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//job[@ift='Y']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='Y.AGW:GCS...']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Picks TEST0000003, which is available only after the valid completion below has
            // returned the CHE to the job list.
            private void assertDispatchIFTJob2(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000003'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//job[@ift='Y']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='Y.AGW:GCS...']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Same missing-license rejection as in the first test, for CHE 720.
            private void assertCompleteIFTJobWithoutTruckLicense(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                // The rejection text comes in the direct reply, and the follow-ups confirm the CHE
                // stayed on FORM_DISPATCH with TEST0000002.
                assertMessageRequestResponseXPath(msg, "//displayMsg[text()=\"No truck license specified\"]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//job[@ift='Y']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='Y.AGW:GCS...']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // An unknown truck license must be named in the failure text and must leave the job in
            // place for the retry that follows.
            private void assertCompleteIFTJobWithInvalidTruckLicense(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000002' TRKL='ERROR-TRUCK-LICENSE'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(msg, "//displayMsg[text()=\"Unable to complete IFT job: Unknown truck license ERROR-TRUCK-LICENSE\"]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='GCS']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//job[@ift='Y']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@refID='Y.AGW:GCS...']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Completion with truck license 4XAN815 for CHE 720.
            private void assertCompleteIFTJobWithValidTruckLicense(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000002' TRKL='4XAN815'/>" +
                        "  </che>" +
                        "</message>";

                // Unlike the first test, the direct reply to a valid completion must already carry
                // FORM_JOB_LIST, rather than this being checked on a later request.
                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Drops TEST0000003, dispatched by assertDispatchIFTJob2, at 331A04.A with JPOS CTR.
            private void assertCompleteIFTJobToYardLocation(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // The direct reply must already show FORM_JOB_LIST, whereas the first test checks
                // the reply's No Error and reads the form on a follow-up request.
                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }
        };
        // Runs the straddle job-list scenario built above.
        cacheTemplate.initAndExecute();
    }
}
