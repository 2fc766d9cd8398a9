package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test scenarios for rail discharge workflows, driven through XML RDT messages.
 */
@Test(groups = {"xmlrdt"})
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite
        extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRailDischargeValidateRefIDLogicalBlockSpecialCharacters() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRailDiscMoves(context);
                prepareRMGs(context);
                // The job list can only be requested once the car, both moves and the logged-in,
                // available RMG exist. That is why the steps run in this order.
                rmgJoblist(context, "720");
            }

            private void createRailCar(IEcn4Context inContext) {
                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                TestCase.assertNotNull(carIBundle);

                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                // The car is created with a flipped direction, on track 4 at slot 3. The rail
                // positions MYCAR1.AB1 and MYCAR1.AB2 in prepareRailDiscMoves resolve against this
                // car.
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);

                XpsObject xpsCar = carFactory.createXpsObject(values);
                ITaskQueue taskQueue = new TaskQueue(inContext);
                // Creating the domain object queues work on taskQueue. It must be processed before
                // the car is added to the cache.
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);

                taskQueue.process();

                // The car is added to the cache inside a write action. Any failure surfaces
                // through throwExceptionIfExists rather than at add.
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };

                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
                TestCase.assertNotNull(xpsCar);
            }

            private void prepareRMGs(IEcn4Context inContext)
                    throws Exception {
                String[] eqids = new String[]{"720"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // The CHE fields are set by name from enum ordinals, so reordering CheKind or
                    // CheOperatingMode changes what is stored. Clearing _powRef and setting _pow
                    // to 0 detaches the CHE from any pool.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    // Logs in, then sends the availability message. Here loginRMG also sends the
                    // same availability message, so it is sent twice.
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void prepareRailDiscMoves(IEcn4Context inContext) {
                // prepare rail discharge moves 1 and 2
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "RL1-01", inContext);
                // Each move is marked as a rail discharge (RDSC) after it is prepared. The job
                // list checks below expect rail discharge jobs.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "MYCAR1.AB2", _workInstructionKeyHolder2, "R0173", inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                // Asking for the job list from the idle form must move the CHE to the job list
                // form. The 2609 requests below depend on that.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//job//container[@EQID='TEST0000001']/../position[@type='to'][@refID='Y.MAIN:RL1-01...01']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//job//container[@EQID='TEST0000002']/../position[@type='to'][@refID='Y.MAIN:R01.001.73.']", inContext);
            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);

                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='" + inCheId + "'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='" + inCheId + "'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRailDischargeToSpecifiedUnattachedChassisDrop() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(context);
                prepareRMGs(context);
                rmgJoblist(context, "720");
                // A container is picked from the job list, then lifted from its PPOS, then
                // dropped. The lift position must match the from-position set in prepareMoves.
                pickLiftJobOnRmgChe720("TEST0000001", context);
                assertPDSLiftContainer("331A04.A", context);
                // The first drop goes onto an empty chassis at carriage position 1. The second
                // drop puts container 2 on the same chassis at position 3, so the chassis is no
                // longer empty.
                assertPDSDropContainerOnUnattachedChassis(true, _containerNaturalKey1.toString(), "1", context);

                pickLiftJobOnRmgChe720("TEST0000002", context);
                assertPDSLiftContainer("331A07.A", context);
                assertPDSDropContainerOnUnattachedChassis(false, _containerNaturalKey2.toString(), "3", context);

            }

            private void assertPDSLiftContainer(String inPPos, IEcn4Context inContext) throws Exception {
                // action='L' lifts the container from the given PPOS, taking it at the centre job
                // position.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='L'>" +
                                "    <position PPOS='" + inPPos + "' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String eqid = "720";
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", 0L);
                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());
            }

            // Unlike the first test, logging in here sends only the login, and availability is
            // sent on its own afterwards.
            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='" + inCheId + "'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                // action='A' takes the job for the given container from the job list of CHE 720.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);


            }

            private void prepareMoves(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A07.A", _workInstructionKeyHolder2, "303A14.A", inContext);

                // Only checks that the yard-Admin work queue exists. It is not linked to the moves
                // here.
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
                TestCase.assertNotNull(workQueue);


                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                // Location type 'Y' and move kind RDSC are set one field per update, in this
                // order, on both work instructions.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

                // prepare unattached chassis: a container used as chassis.
                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(chassis);

                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2, _containerNaturalKey3)) {
                    // All three containers get the same line operator, MSK, so the container and
                    // the chassis share an operator.
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);

                // Equipment type 40CZ together with qualifier 'C' must make isChassis() true. The
                // assertion below fails the test otherwise.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

                TestCase.assertTrue(container.isChassis());
            }

            // Checks the drop of a picked container onto the unattached chassis TEST0000003 at
            // PPOS 331A15.A, then checks that the container records that chassis, that slot and
            // the given TKPS as its slot on the carriage. inIsChassisEmpty only gates the
            // pre-check, and that pre-check always reads container 1, whatever inContainer is.
            private void assertPDSDropContainerOnUnattachedChassis(boolean inIsChassisEmpty, String inContainer, String inContainerPosition, IEcn4Context inContext) throws Exception {
                // Always looks up container 1, so the empty-chassis pre-check runs only on the
                // first drop. The second call passes false, because by then container 1 already
                // sits on the chassis.
                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerBefore);
                if (inIsChassisEmpty) {
                    TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
                }

                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='331A15.A' CHASSIS='TEST0000003' TKPS='" + inContainerPosition + "' />" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainer), inContext);
                TestCase.assertNotNull(container);
                // The CHASSIS field must now name the chassis given in the drop message.
                TestCase.assertEquals(_containerNaturalKey3.toString(), container.getValue(ContainerArgoBizMetafield.CHASSIS));
                TestCase.assertEquals("331A15.A", container.getContainerPosition().getLocSlot());
                // The slot on the carriage comes back as a number, so it is turned into a string
                // before comparing with TKPS. For example, "1" for the first container and "3" for
                // the second.
                TestCase.assertEquals(inContainerPosition, String.valueOf(container.getContainerPosition().getLocSlotOnCarriage()));
            }
        };
        template.initAndExecute();
    }
}
