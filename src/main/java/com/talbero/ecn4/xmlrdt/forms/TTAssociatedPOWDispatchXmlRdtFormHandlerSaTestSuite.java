/*
 * Runs one TestNG scenario through the XML RDT request path: an RMG crane gets a job list and is
 * dispatched to lift a container, and the test checks which trucks its replies list as transport.
 * The test method builds a CacheTemplate whose bootstrap loads an extra form model file and sets
 * the extensions directory property. Its execute method then runs a fixed order of steps: moves
 * and work instructions, the crane, the trucks, one work instruction dispatched to each truck, and
 * finally the dispatch and lifted forms. Every step shares the container keys and work instruction
 * key holders, which are outer instance fields. Requests are XML strings, and most checks are
 * XPath matches on the returned document.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtTestBootstrap;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The class-level annotation puts the test into the xmlrdt group, so running that group picks it
 * up.
 */
@Test(groups = "xmlrdt")
public class TTAssociatedPOWDispatchXmlRdtFormHandlerSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    /**
     * Everything runs inside one CacheTemplate, so all steps share a single bootstrap and context,
     * and state from each step carries into the next.
     */
    @Test
    public void testPOWAssociatedTTOnDispatch() {
        // Only createBootStrap differs from a plain template, which swaps in the bootstrap that
        // adds the extension form model.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new ExtensionXmlrdtTestBootstrap(getTestConfiguration());
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Order matters: work instructions must exist before trucks can receive them, and
                // the crane must have its job list before the dispatch request names a container.
                prepareMoves(context);
                prepareRMG(context, CHE_721_NK);
                joblistRMG(CHE_721_NK, context);
                // Truck 722 is prepared but, unlike the others, receives no work instruction
                // below; the dispatch checks later expect it not to be offered.
                prepareTrucks(context, "723", "714", "724", "150", "151", "711", "722", "720"
                        , "701");
                // Each truck receives exactly one work instruction. For example, 723 gets the
                // first one, whose container TEST0000001 is the container the dispatch request
                // later names.
                assertReceiveJob("723", _workInstructionKeyHolder1, context);
                assertReceiveJob("714", _workInstructionKeyHolder2, context);
                assertReceiveJob("724", _workInstructionKeyHolder3, context);
                assertReceiveJob("150", _workInstructionKeyHolder4, context);
                assertReceiveJob("151", _workInstructionKeyHolder5, context);
                assertReceiveJob("711", _workInstructionKeyHolder6, context);
                assertReceiveJob("720", _workInstructionKeyHolder7, context);
                assertReceiveJob("701", _workInstructionKeyHolder8, context);
                // Runs the dispatch checks first, then the lifted checks, because the lifted
                // request continues the job that the dispatch started.
                assertTransportOnRMGFormDispatch(context);
                assertTransportOnRMGFormDispatchLifted(context);
            }

            private void prepareMoves(IEcn4Context inContext) {
                // Container 1 sits at 331A04.C, the same position the lifted request later reports
                // as PPOS.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.A", _workInstructionKeyHolder2, "303A16.A", inContext);
                // The third move is set up here, between the second and fourth, because it also
                // needs its queue and work shift changed.
                prepareAndMoveJobToAnotherPOW(inContext);
                // Work instructions 4 to 8 all get containers at 331A06.A, the same position used
                // for container 2.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
                        _workInstructionKeyHolder4.getKey(), 4L, 1L, _containerNaturalKey4, "331A06.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
                        _workInstructionKeyHolder5.getKey(), 5L, 1L, _containerNaturalKey5, "331A06.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
                        _workInstructionKeyHolder6.getKey(), 6L, 1L, _containerNaturalKey6, "331A06.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
                        _workInstructionKeyHolder7.getKey(), 7L, 1L, _containerNaturalKey7, "331A06.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
                        _workInstructionKeyHolder8.getKey(), 8L, 1L, _containerNaturalKey8, "331A06.A");
            }

            // Prepares the third move, then points its work instruction at the Rail Queue and
            // gives POW K33 a current shift on that queue. This places that job under a different
            // point of work from the rest.
            private void prepareAndMoveJobToAnotherPOW(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A12.A", _workInstructionKeyHolder3, "331A04.A", inContext);
                final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueue, inContext);
                assertNotNull(workQueue);
                // Only QUEUE_REFERENCE is changed, via a one-entry map. Everything else
                // prepareMove set stays as it was.
                DomainModelTestUtil.update(_workInstructionKeyHolder3,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),
                        inContext);
                final PointOfWork pointOfWork =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key, inContext);
                assertNotNull(pointOfWork);
                // If the queue lookup above failed, assertNotNull stops the test before a shift is
                // created with a null queue.
                DomainModelTestUtil.createCurrentWorkShift(pointOfWork, workQueue, inContext);
            }

            // Accepts any number of crane keys, though the test passes only CHE 721. Each one is
            // retyped, logged in and made available, in that order.
            private void prepareRMG(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) {
                for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
                    assertNotNull(che);
                    // Enum values are stored as long ordinals, so reordering the CheKind or
                    // CheOperatingMode constants would change what gets written.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Twin lift and twin carry are turned off so the crane handles a single
                    // container per job.
                    Ecn4Util.setValue(che, "_twinLiftCapable", false);
                    Ecn4Util.setValue(che, "_twinCarryCapable", false);
                    // Login must come before the availability request, because that request
                    // carries the same LOGN user.
                    loginEquipment(cheNaturalKey, inContext);
                    becomeAvailableEquipment(cheNaturalKey, inContext);
                }
            }

            private void becomeAvailableEquipment(@NotNull CheNaturalKey inCheNaturalKey, IEcn4Context inContext) {
                // Sends AVAL='A' from the FORM_UNAVAILABLE form for the crane; prepareTrucks uses
                // a separate truck form for the same purpose.
                final String makeRMGUnavailableRequest = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "   <che CHID='" + inCheNaturalKey.value() + "'>" +
                        "       <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "           <pool name='UNASSIGNED'/>" +
                        "       </user>" +
                        "     </che>" +
                        "</message>";

                // Only checks that some response came back; its content is not inspected.
                final Document unavailableResponse = sendRequest(makeRMGUnavailableRequest, inContext);
                assertNotNull(unavailableResponse);
            }

            private void joblistRMG(CheNaturalKey inCheNaturalKey,
                                    @NotNull final IEcn4Context inContext) throws Exception {

                // Asks the crane for its job list from the idle form and expects the reply to
                // switch to FORM_JOB_LIST.
                final String joblistRequest =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(joblistRequest,
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
            }


            private void assertTransportOnRMGFormDispatch(IEcn4Context inContext)
                    throws Exception {

                // Action A picks container TEST0000001 from the job list. Truck 723, which holds
                // that container's work instruction, is not checked either way below.
                final String dispatchRequest =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='721' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                // The reply must move the crane to FORM_DISPATCH before the follow-up requests are
                // read for transport trucks.
                assertMessageRequestResponseXPath(dispatchRequest,
                        "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                // The expected transport trucks are offered; 724, 722 and 701 must not be
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message/che/work/job/transport/che[@CHID = '150']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message/che/work/job/transport/che[@CHID = '151']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message/che/work/job/transport/che[@CHID = '711']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message/che/work/job/transport/che[@CHID = '714']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message/che/work/job/transport/che[@CHID = '720']", inContext);

                // A not(...) expression matches when the message has no transport che with that
                // CHID, so an absent truck passes here.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message[not(che/work/job/transport/che[@CHID = '724'])]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message[not(che/work/job/transport/che[@CHID = '722'])]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message[not(che/work/job/transport/che[@CHID = '701'])]", inContext);
            }

            private void assertTransportOnRMGFormDispatchLifted(IEcn4Context inContext)
                    throws Exception {

                // Action L reports the lift at 331A04.C with JPOS CTR, which matches the position
                // given for container 1 in prepareMoves.
                final String dispatchRequest = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                // The lifted form must be returned before the remaining transport list is checked.
                assertMessageRequestResponseXPath(dispatchRequest,
                        "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message/che/work/job/transport/che[@CHID = '714']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message[not(che/work/job/transport/che[@CHID = '724'])]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message[not(che/work/job/transport/che[@CHID = '722'])]", inContext);
                // Truck 151 was offered after dispatch but must be gone after the lift, while 714
                // stays offered.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message[not(che/work/job/transport/che[@CHID = '151'])]", inContext);
            }

            // Hands one work instruction straight to one truck, then checks the truck's form, its
            // message and its job step state.
            private void assertReceiveJob(String inChe, IKeyHolder<WorkInstruction> inKeyHolder,
                                          IEcn4Context inContext) throws Exception {
                // The work instruction is fetched only to assert it exists before dispatching it.
                final WorkInstruction workInstruction =
                        DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                inKeyHolder.getKey(), inContext);
                assertNotNull(workInstruction);
                final CheNaturalKey cheNaturalKey = CheNaturalKey.get(inChe);

                final String CLIENT_PING_MSG = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='" + inChe + "'/>" +
                        "</message>";
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatches a one-element list built from the key holder, with null as the third
                // argument.
                dispatcherDelegate.dispatchWorkInstructions(cheNaturalKey, Arrays.asList(inKeyHolder), null);
                // The truck's form must now be FORM_TRUCK_EMPTY_TO_ORIGIN.
                assertMessageRequestResponseXPath(CLIENT_PING_MSG,
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG,
                        "//displayMsg[contains(.,'No Error')]", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
                assertNotNull(che);
                // The truck's job step must be TO_ROW_TO_COLLECT_CNTR, which a truck with a fresh
                // job and no container is expected to show.
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }



    /**
     * Same sequence as prepareRMG but for trucks: set kind and operating mode to TRUCK, log in,
     * then make available. The twin flags are left unchanged.
     */
    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            loginEquipment(CheNaturalKey.get(eqid), inContext);
            // The string ID is passed as is, while login above rebuilds the natural key from it.
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }


    /**
     * Shared by cranes and trucks. It sends AVAL='L' from FORM_LOGIN with user 1234 in the
     * UNASSIGNED pool, and requires only a non-null response.
     */
    private void loginEquipment(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) {
        final String requestLoginRMG1 =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        final Document rmgLoginResponse = sendRequest(requestLoginRMG1, inContext);
        assertNotNull(rmgLoginResponse);
    }

    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        // Unlike the crane request, this one uses FORM_TRUCK_UNAVAILABLE and adds TRAL='Y' on the
        // che element.
        final String makeRMGUnavailableRequest = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        final Document unavailableResponse = sendRequest(makeRMGUnavailableRequest, inContext);
        assertNotNull(unavailableResponse);
    }



    /**
     * K33 is the point of work that prepareAndMoveJobToAnotherPOW gives a shift on the Rail Queue.
     */
    private final PointOfWorkNaturalKey _pointOfWorkK33Key = PointOfWorkNaturalKey.get("K33");
    private final WorkQueueNaturalKey _workQueue = WorkQueueNaturalKey.get("Rail Queue");

    /**
     * Containers 1 to 8 pair by index with work instruction key holders 1 to 8.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
    private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");
    private final ContainerNaturalKey _containerNaturalKey7 = ContainerNaturalKey.get("TEST0000007");
    private final ContainerNaturalKey _containerNaturalKey8 = ContainerNaturalKey.get("TEST0000008");

    /**
     * Key holders 1 to 3 go to prepareMove, and 4 to 8 go to createContainerAndWorkInstruction.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9904L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get(9905L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder6 = WorkInstructionKeyHolder.get(9906L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder7 = WorkInstructionKeyHolder.get(9907L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder8 = WorkInstructionKeyHolder.get(9908L);

    /**
     * Bootstrap that adds the sample extension's form model file and points the extensions
     * directory at the sample's sources.
     */
    private static class ExtensionXmlrdtTestBootstrap extends XmlRdtTestBootstrap {
        private ExtensionXmlrdtTestBootstrap(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        @Override
        @NotNull
        protected List<URL> getFormModelResources(AppSettings inAppSettings) {
            // The parent method is still called here, but its returned list is not used.
            super.getFormModelResources(inAppSettings);
            // Each row holds a mode and a location: the extension file is listed as ADD, and the
            // classpath formModel.xml as DEFAULT.
            String[][] formModelResources = {
                    {"ADD", "/../.." + _extensionPath + "conf/runtime/xmlrdt/tt_associated_pow_form_handler.xml"},
                    {"DEFAULT", "classpath:/xmlrdt/formModel.xml"}
            };
            // The setting name and the table are handed to getResources, which builds the URL list
            // returned to the bootstrap.
            return getResources(inAppSettings, "COM_NAVIS_ECN4_XMLRDT_FORM_MODEL_FILES", formModelResources);
        }

        @Override
        protected void setExtensionDirectory() {
            // The path is built from the test ECN4 home, the extension folder and the package path
            // of the forms source.
            String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
            String extensionDirectoryPath = ecn4HomePath + _extensionPath + "src/com/talbero/ecn4/xmlrdt/forms";
            // This is a JVM-wide system property, so it remains set for any later test in the same
            // JVM.
            System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
        }

        /**
         * Being a final String set from a constant, this is a compile-time constant. Its uses
         * above are therefore inlined and available even before field initialization runs.
         */
        private final String _extensionPath = "/../ecn4-extensions/sample/tt_associated_pow_form_handler/";
    }
}
