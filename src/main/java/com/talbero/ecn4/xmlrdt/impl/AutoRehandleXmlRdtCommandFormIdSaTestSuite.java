/*
 * Drives fork and straddle rehandle flows through the XML RDT command handling, one TestNG test
 * per scenario. Each test builds an anonymous CacheTemplate whose execute seeds the domain model
 * with DomainModelTestUtil and WorkFlowTestUtil, then sends XML messages in a fixed order: login,
 * become available, job list, dispatch, then the rehandle, lift, drop, cancel or complete steps.
 * Each reply is checked by XPath. Ping requests then read back the che's current job, and
 * assertHistoryRehandleCount reads how many rehandles were recorded against WI1 or WI2. Every
 * message changes the che's form and state in the shared context, so the steps only pass in the
 * order each execute calls them. The members at the bottom serve several tests: a static setup
 * that stacks TEST0000001, TEST0000002 and TEST0000003 at 331A04.A, .B and .C, login, availability
 * and job-list senders that take a che key, and a door-orientation check.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IAbstractContainer;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.CacheHelper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;

/**
 * @noinspection JUnitTestClassNamingConvention
 */
@Test(groups = "xmlrdt")
public class AutoRehandleXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Natural key of the primary che. Most messages in this class write CHID='720' as a literal
     * instead of reading this constant. Changing the key here would leave those messages
     * addressing che 720, while lookups such as prepareRehandleData's che fetch would move to the
     * new key. Only the helpers that take a CheNaturalKey build their CHID from it.
     */
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    /**
     * Second che, used only by the two-fork tests. There it is logged in through the key-taking
     * helpers, and its dispatch and completion messages carry CHID='721' either literally or
     * through value().
     */
    private static final CheNaturalKey CHE_NATURAL_KEY_721 = CheNaturalKey.get("721");
    /**
     * The dispatch target in the fork flows. The static prepareRehandleData gives it a move from
     * 331A04.A to 303A16.A under WI1. Those flows then expect TEST0000001 as the job target while
     * the containers above it are cleared.
     */
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * Placed at 331A04.B by the static setup and cleared second there: the ping shows it as the
     * job container once TEST0000003 is handled. In the TBD merge tests it is the planned
     * container named in the expected "Merge not allowed" display text.
     */
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    /**
     * Placed at 331A04.C by the static setup. The ping after dispatch names it first, so it is the
     * first container the auto-rehandle flows clear. Some tests move it to 330A04.A to leave a
     * single rehandle.
     */
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * Key of the work instruction whose rehandle history most tests count. The TBD preparations
     * fetch it by key and assert non-null, so the loaded test data must already hold a work
     * instruction under this key.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    /**
     * Key handed to WorkFlowTestUtil.prepareMove for TEST0000002's move in the TBD and two-fork
     * tests. test2ForksAutoRehandleSameContainer also counts rehandle history against it.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
    /**
     * Must equal the EQID in the tbdunit dispatch messages ('TBD_000051'). createTbdUnit writes
     * the line operator onto this unit, and mapWorkInstructionToTbdUnit copies its keys into WI1.
     */
    private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY = TbdUnitNaturalKey.get("TBD_000051");

    @Test
    public void testTBDMergeWithPlannedContainer() {
        // TBD tests use TestConfiguration.DEFAULT_MULE_TEST, while the fork tests use DEFAULT.
        // Nothing runs until initAndExecute is called at the end of the test method, which then
        // invokes execute with the bootstrap.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Resolves to the anonymous class's own prepareRehandleData. A method declared in
                // the inner class hides the enclosing class's static method of the same name, so
                // the stacked-container setup at the bottom of the class is not used here.
                prepareRehandleData(context);
                // Runs after the merge in prepareRehandleData, so the vessel location fields are
                // written onto WI1 while it already points at the TBD unit rather than a
                // container.
                prepareVesselLoadDischarge(context);
                // Login, availability and job list go through sendRequest with no XPath check. A
                // wrong reply here only surfaces as a failure in assertDispatchJob or later.
                doLogin(context);
                doBecomeAvailable(context);
                doJobList(context);
                // Dispatches by tbdunit rather than container and expects the che to land on
                // FORM_TBDUNIT. The following lift assumes that form is active.
                assertDispatchJob(context);
                // Expects the lift at the WI2 container's slot to be turned into a rehandle of
                // TEST0000002 rather than a merge.
                assertPDSLiftTBD(context);
            }

            // Puts three values into one map so a single update writes them all onto WI1: location
            // type 'V', move kind LOAD and location id TESTVSL. The char literal is autoboxed to
            // Character because the map's values are Object.
            private void prepareVesselLoadDischarge(IEcn4Context inContext) {
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);

                // Only confirms TEST0000002 still resolves after the WI1 change. The final display
                // text names this container, so it must exist.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                Assert.assertNotNull(container);
            }

            private void prepareRehandleData(IEcn4Context inContext) {
                // The che must exist before its pool can be set. The update stores the pool's key,
                // not the Pool object.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                Assert.assertNotNull(che);
                // The pool is looked up by the same name the login message sends in its pool
                // element. That keeps the stored pool and the logged-in pool the same.
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                Assert.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                // Dispatch mode is stored as the enum ordinal widened to long. Reordering the
                // PowDispatchMode constants would therefore change the value written here without
                // any compile error.
                DomainModelTestUtil.update(
                        PointOfWorkNaturalKey.get("UNASSIGNED"),
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                        inContext);
                // Runs before the che kind is converted, matching the order used by every
                // preparation in this class that calls both.
                DomainModelTestUtil.createNewCheZone(inContext);
                // Looks the che up by the literal "720", which is the same key as CHE_NATURAL_KEY.
                // The straddle variant below skips this conversion, and that is the only
                // difference between the two tests' setups.
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.FORK, inContext);

                // Must run before preparePlan, because mapWorkInstructionToTbdUnit reads the
                // unit's G_KEY and P_KEY and asserts the unit exists.
                createTbdUnit("MSC", inContext);
                // Runs last so the move for TEST0000002 and the TBD merge are built on the che,
                // pool, zone and kind set above.
                preparePlan(inContext);
            }

            // Package-private helper that writes a line operator onto a container.
            // Collections.singletonMap yields an immutable one-entry map, which the update only
            // needs to read.
            void setContainerLineOperator(@NotNull ContainerNaturalKey inContainerNaturalKey, @NotNull String inLineOperator, @NotNull IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                Assert.assertNotNull(container);
                Map<MetafieldId, ?> updateLineOp = Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, inLineOperator);
                DomainModelTestUtil.update(container, updateLineOp, inContext);
            }

            // Writes the line operator and an empty serial-range string onto the existing
            // TBD_000051 unit. The update is addressed by natural key, not by a fetched object.
            private void createTbdUnit(@NotNull String inLineOperator, @NotNull IEcn4Context inContext) {
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
                map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
                DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY, map, inContext);
            }

            private void preparePlan(@NotNull IEcn4Context inContext) {
                // Fetches WI1 before the move for TEST0000002 is prepared, so the same instance
                // can be re-pointed to the TBD unit afterwards.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                Assert.assertNotNull(workInstruction);

                // TEST0000002 is moved onto 331A04.A, the slot the later lift message names. Its
                // target 303A16.A is the same slot WI1 uses in the static setup.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A16.A", inContext);
                // do tbd merge
                mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY, inContext);
                // Gives TEST0000002 the same line operator string as the TBD unit from
                // createTbdUnit, so the two agree when the lift is handled.
                setContainerLineOperator(CONTAINER_NATURAL_KEY_2, "MSC", inContext);
            }

            private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction,
                                                     @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey,
                                                     @NotNull IEcn4Context inContext) {
                // The unit must exist. Its keys are read rather than hard-coded, so the test
                // follows whatever keys the loaded data assigns.
                TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
                Assert.assertNotNull(tbdUnit);
                Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                // Both container keys are cleared with null values, which HashMap accepts. The WI
                // then refers to the TBD unit alone, as the assertions below confirm.
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
                // Copies both G_KEY and P_KEY, each into the matching TBD field of the WI.
                changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
                DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);

                // These checks read the same WorkInstruction instance passed to update, so they
                // rely on the update being visible through that object.
                Assert.assertNull(inWorkInstruction.getContainer());
                Assert.assertNotNull(inWorkInstruction.getTbd());
            }

            private void doLogin(IEcn4Context inContext) throws Exception {
                // Uses FORM_LOGIN with AVAL 'L' and the pool UNASSIGNED, the pool assigned to che
                // 720 during preparation.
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
                // Sent as a FORM_UNAVAILABLE message with AVAL 'A', under the same type and login
                // as the login message.
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void doJobList(IEcn4Context inContext) throws Exception {
                // Asks for a job list starting at TEST0000001 with size 1, under FORM_IDLE and a
                // different message type from login.
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Names the TBD unit in a tbdunit element with action 'A'. The expected formId is
                // FORM_TBDUNIT, not FORM_DISPATCH.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <tbdunit EQID='TBD_000051'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);
            }

            private void assertPDSLiftTBD(IEcn4Context inContext) throws Exception {
                // Carries no formId attribute, unlike the form-bound messages above, and sends
                // action 'L' with a position of 331A04.A and JPOS CTR.
                String inputMsg = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "    <position PPOS='331A04.A' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                // The lift reply must switch to FORM_REHANDLE. The explanation only comes with the
                // next ping.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                String clientPingMsg = "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                // XPath contains() matches a substring anywhere in the displayMsg text. The reply
                // must include this exact wording and the container id twice.
                assertMessageRequestResponseXPath(clientPingMsg, "//displayMsg[contains(., 'Lifted rehandle(s) TEST0000002 because Merge not allowed for planned container TEST0000002')]", inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testStraddleTBDMergeWithPlannedContainer() {
        // Same configuration and step order as testTBDMergeWithPlannedContainer. The two tests
        // differ only in their prepareRehandleData.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Hides the enclosing class's static prepareRehandleData, like the one in the
                // previous test.
                prepareRehandleData(context);
                prepareVesselLoadDischarge(context);
                doLogin(context);
                doBecomeAvailable(context);
                doJobList(context);
                assertDispatchJob(context);
                // Expects the same FORM_REHANDLE reply and the same merge-refused display text as
                // the fork variant, although che 720 keeps its original kind here.
                assertPDSLiftTBD(context);
            }

            // Writes location type 'V', move kind LOAD and location id TESTVSL onto WI1 in one
            // update, after the TBD merge, then checks TEST0000002 still resolves.
            private void prepareVesselLoadDischarge(IEcn4Context inContext) {
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                Assert.assertNotNull(container);
            }

            // Differs from the fork test's setup only by having no convertCheKind call, so che 720
            // keeps the kind it has in the loaded data.
            private void prepareRehandleData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                Assert.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                Assert.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                DomainModelTestUtil.update(
                        PointOfWorkNaturalKey.get("UNASSIGNED"),
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                        inContext);
                // The zone is still created, so the pool, zone and dispatch mode match the fork
                // variant and only the che kind differs.
                DomainModelTestUtil.createNewCheZone(inContext);

                // Must run before preparePlan, whose merge reads this unit's G_KEY and P_KEY.
                createTbdUnit("MSC", inContext);
                preparePlan(inContext);
            }

            // Writes the line operator onto the container named by the key. The container must
            // exist or the assertion fails first.
            void setContainerLineOperator(@NotNull ContainerNaturalKey inContainerNaturalKey, @NotNull String inLineOperator, @NotNull IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                Assert.assertNotNull(container);
                Map<MetafieldId, ?> updateLineOp = Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, inLineOperator);
                DomainModelTestUtil.update(container, updateLineOp, inContext);
            }

            // Leaves the serial ranges as an empty string and sets only the line operator, on the
            // unit named by TBD_UNIT_NATURAL_KEY.
            private void createTbdUnit(@NotNull String inLineOperator, @NotNull IEcn4Context inContext) {
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
                map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
                DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY, map, inContext);
            }

            // Fetches WI1, prepares TEST0000002's move from 331A04.A to 303A16.A under WI2, merges
            // WI1 onto the TBD unit, then aligns the container's line operator with the unit.
            private void preparePlan(@NotNull IEcn4Context inContext) {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                Assert.assertNotNull(workInstruction);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A16.A", inContext);
                // do tbd merge
                mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY, inContext);
                setContainerLineOperator(CONTAINER_NATURAL_KEY_2, "MSC", inContext);
            }

            // Clears WI1's container keys and sets its TBD keys from the looked-up unit. It then
            // checks that the WI reports no container and a TBD.
            private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction,
                                                     @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey,
                                                     @NotNull IEcn4Context inContext) {
                TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
                Assert.assertNotNull(tbdUnit);
                Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
                changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
                DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);

                Assert.assertNull(inWorkInstruction.getContainer());
                Assert.assertNotNull(inWorkInstruction.getTbd());
            }

            // Sends login for che 720 without checking the reply. The steps that follow assume it
            // succeeded.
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

            // Fire-and-forget availability message. Its effect is only checked indirectly when the
            // job list and dispatch replies come back.
            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Job list from TEST0000001 with size 1. The reply is not checked here, unlike in the
            // fork tests' assertJobList.
            private void doJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Dispatching the TBD unit must yield FORM_TBDUNIT before the lift at 331A04.A is
            // sent.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <tbdunit EQID='TBD_000051'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);
            }

            // Lift at 331A04.A, then a ping whose display text must report TEST0000002 lifted as a
            // rehandle because it is planned.
            private void assertPDSLiftTBD(IEcn4Context inContext) throws Exception {
                String inputMsg = ""
                        + "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "    <position PPOS='331A04.A' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                String clientPingMsg = "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "//displayMsg[contains(., 'Lifted rehandle(s) TEST0000002 because Merge not allowed for planned container TEST0000002')]", inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void test2ForksWorkFlowAutoRehandle2ndChePicksRehandleContainer() {
        // Uses TestConfiguration.DEFAULT, like the other fork tests that do not go through a TBD
        // unit.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Calls the anonymous class's own setup, which readies both ches. The containers
                // are then laid out with two planned moves instead of the stacked three.
                prepareRehandleData(context);
                // These calls resolve to the enclosing class's key-taking helpers, because this
                // anonymous class declares no method named assertLogin, assertBecomeAvailable or
                // assertJobList. Adding one of those names here would hide all outer overloads.
                assertLogin(CHE_NATURAL_KEY, context);
                assertBecomeAvailable(CHE_NATURAL_KEY, context);
                assertJobList(CHE_NATURAL_KEY, CONTAINER_NATURAL_KEY_1, context);
                // Che 721 logs in after che 720 has already reached FORM_JOB_LIST. Its job list
                // starts from TEST0000002 rather than TEST0000001.
                assertLogin(CHE_NATURAL_KEY_721, context);
                assertBecomeAvailable(CHE_NATURAL_KEY_721, context);
                assertJobList(CHE_NATURAL_KEY_721, CONTAINER_NATURAL_KEY_2, context);
                // Che 720 takes TEST0000002 first, then che 721 takes TEST0000001. Both dispatches
                // are expected to go straight to FORM_DISPATCH with no auto-rehandle form.
                assertDispatchCoverContainerTo1stFork(context);
                assertDispatchTargetJobTo2ndFork(context);
            }

            private void prepareRehandleData(IEcn4Context inContext) {
                // Looks the pool up once and passes its key to prepareForkChe, which assigns it to
                // both ches.
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                Assert.assertNotNull(pool);

                prepareForkChe(inContext, pool.getKey(), CHE_NATURAL_KEY, CHE_NATURAL_KEY_721);

                // Manual dispatch mode is stored as the ordinal widened to long, as in the other
                // preparations.
                DomainModelTestUtil.update(
                        PointOfWorkNaturalKey.get("UNASSIGNED"),
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                        inContext);

                // TEST0000001 sits at 331A04.A bound for 303A16.A. TEST0000002 sits at 331A04.B
                // bound for 303A17.A. Both WIs get prioritization 'D'.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A17.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

                // Both containers must report a plan, unlike the static setup, where TEST0000002
                // and TEST0000003 are asserted to have none.
                assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);
            }

            // Applies the same settings to every key in the varargs array, one che at a time. An
            // empty array changes nothing, and a key with no che fails the assertion before any
            // value is written.
            private void prepareForkChe(IEcn4Context inContext, Long inPoolKey, CheNaturalKey... inCheNaturalKeys) {
                for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
                    Assert.assertNotNull(che);
                    // Writes fields named by strings, so a renamed field is not caught by the
                    // compiler. Both values are enum ordinals widened to long.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.FORK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // The pool is set after the kind and operating mode on each che.
                    DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, inPoolKey), inContext);
                }
            }

            private void assertDispatchCoverContainerTo1stFork(IEcn4Context inContext) throws Exception {
                // Che 720 takes TEST0000002, the container at 331A04.B. The container element
                // holds only whitespace.
                String inputMsg = ""
                        + "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                        + "  <che CHID='720' action='A'>"
                        + "    <container EQID='TEST0000002'>"
                        + "     </container> "
                        + "  </che>"
                        + "</message>";
                // Expects FORM_DISPATCH directly. No auto-rehandle form is expected for this
                // container.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                // The ping reply for che 720 must show TEST0000002 as the container of its current
                // job.
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);

            }

            private void assertDispatchTargetJobTo2ndFork(IEcn4Context inContext) throws Exception {
                // Che 721 takes TEST0000001 after che 720 already holds TEST0000002. The extra
                // spaces in the body add only whitespace.
                String inputMsg = ""
                        + "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                        + "  <che CHID='721' action='A'>"
                        + "    "
                        + "    <container EQID='TEST0000001'>"
                        + "     </container> "
                        + "  </che>"
                        + "</message>";
                // Che 721 must also reach FORM_DISPATCH, and its ping must show TEST0000001 as its
                // job's container.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='721'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testForkWorkFlowAutoRehandle() {
        // Runs the full stacked flow: dispatch TEST0000001, clear TEST0000003 and TEST0000002 with
        // two completions, then complete the target. The rehandle history of WI1 goes 0, 1, 2 and
        // stays 2.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // No prepareRehandleData is declared in this anonymous class, so the call reaches
                // the enclosing class's static setup with the .A, .B, .C stack.
                prepareRehandleData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertFirstAutoRehandle(context);
                assertSecondAutoRehandle(context);
                assertCompleteJob(context);

                // Checks run after the job is complete. The che's EC state is re-fetched rather
                // than kept from earlier.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, context);
                Assert.assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                Assert.assertNotNull(cheECState);
                // The last position must equal the last put, and the put must start with "Y:".
                // That prefix is checked as a literal string only.
                Assert.assertEquals(cheECState.getLastPosition(), cheECState.getLastPut());
                Assert.assertTrue(cheECState.getLastPut().startsWith("Y:"));
            }

            // Declaring assertLogin here hides the outer assertLogin(CheNaturalKey, IEcn4Context)
            // inside this anonymous class. Despite its name, it only sends and asserts nothing.
            private void assertLogin(IEcn4Context inContext) throws Exception {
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

            // Sends the availability message without checking the reply, like assertLogin above.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // After the job list reply, che 720 must be at JobStepStatus.IDLE and
            // CheStatus.WORKING. The che is fetched by the literal "720".
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                Assert.assertNotNull(che);
                CheECState ecState = che.getECState();
                Assert.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                Assert.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Container-based dispatch of TEST0000001 with action 'A' from FORM_JOB_LIST.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // The lookup only proves TEST0000001 exists before dispatch. The object is not
                // used afterwards.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                Assert.assertNotNull(container);

                // With TEST0000002 and TEST0000003 stacked at 331A04.B and .C, dispatch goes to
                // FORM_AUTO_REHANDLE instead of FORM_DISPATCH.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                // The job target stays TEST0000001 while its container element switches to
                // whichever container is being cleared.
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                // no rehandle yet
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
                // Dispatch alone records no rehandle against WI1.
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertFirstAutoRehandle(IEcn4Context inContext) throws Exception {
                // Completion (action 'C') of TEST0000003 with its new position 321B04.A, sent from
                // FORM_AUTO_REHANDLE.
                String inputMsg = ""
                        + "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
                        + "  <che CHID='720' action='C'>"
                        + "    <container EQID='TEST0000003'>"
                        + "       <position PPOS='321B04.A'/>"
                        + "    </container> "
                        + "  </che>"
                        + "</message>";
                // One container is still stacked, so the che stays on FORM_AUTO_REHANDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                // next rehandle container
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
                // container moved to rehandle spot
                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                Assert.assertNotNull(container3);
                // Example: after the completion, TEST0000003 reports slot 321B04.A and no
                // inventorying che. TEST0000002 still reports 331A04.B but is now held by a che.
                String locSlot = container3.getPosition().getLocSlot();
                Assert.assertEquals("321B04.A", locSlot);
                Assert.assertNull("no che should currently inventory container", container3.getInventoriedByChe());
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                Assert.assertNotNull(container2);
                String locSlot2 = container2.getPosition().getLocSlot();
                Assert.assertEquals("331A04.B", locSlot2);
                Assert.assertNotNull("che should currently inventory picked container", container2.getInventoriedByChe());

                // One completed rehandle raises WI1's history from 0 to 1.
                assertHistoryRehandleCount(1, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertSecondAutoRehandle(IEcn4Context inContext) throws Exception {
                // Completes TEST0000002 to 321A04.A. That was the last stacked container, so the
                // reply must move on to FORM_DISPATCH.
                String inputMsg = ""
                        + "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
                        + "  <che CHID='720' action='C'>"
                        + "    "
                        + "    <container EQID='TEST0000002'>"
                        + "       <position PPOS='321A04.A'/>"
                        + "    </container> "
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                // After both rehandles the ping shows TEST0000001 as the job's container, and
                // WI1's history reads 2.
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
                assertHistoryRehandleCount(2, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                // Completes TEST0000001 from FORM_DISPATCH. The che returns to FORM_JOB_LIST.
                String inputMsg = ""
                        + "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                        + "  <che CHID='720' action='C'>"
                        + "    <container EQID='TEST0000001'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Completing the target adds no rehandle, so the count stays at the 2 reached
                // earlier.
                assertHistoryRehandleCount(2, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void test2ForksAutoRehandleSameContainer() {
        // Two forks contend for the stack at 331A04. Che 720's dispatch of TEST0000001 opens
        // auto-rehandle, while che 721 dispatches and completes TEST0000002 itself.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The anonymous class's own setup is used, which readies both ches as forks and
                // plans TEST0000002.
                prepareRehandleData(context);
                // change the slot of the second work instruction
                Map<MetafieldId, Object> map21 = new HashMap<MetafieldId, Object>();
                // After setup, WI2's slot is rewritten from 303A16.B to 303A12.A through the key
                // holder. A one-entry HashMap is used for the update.
                map21.put(WorkInstructionBizMetafield.LOC_SLOT, "303A12.A");
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, map21, context);
                assertLogin(CHE_NATURAL_KEY, context);
                assertBecomeAvailable(CHE_NATURAL_KEY, context);
                assertJobList(CHE_NATURAL_KEY, CONTAINER_NATURAL_KEY_1, context);
                assertLogin(CHE_NATURAL_KEY_721, context);
                assertBecomeAvailable(CHE_NATURAL_KEY_721, context);
                assertJobList(CHE_NATURAL_KEY_721, CONTAINER_NATURAL_KEY_2, context);
                // Che 720 dispatches TEST0000001 and expects TEST0000003 as the first container to
                // clear.
                assertDispatchJob(CHE_NATURAL_KEY, CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_3, context);
                // Che 721 then takes TEST0000002, the middle container, and must get
                // FORM_DISPATCH.
                assertDispatchJobTo2ndFork(CHE_NATURAL_KEY_721, CONTAINER_NATURAL_KEY_2, context);
                assertCompleteJob(CHE_NATURAL_KEY_721, CONTAINER_NATURAL_KEY_2, context);
            }

            private void assertDispatchJob(CheNaturalKey inCheNaturalKey, ContainerNaturalKey inContainerNaturalKey, ContainerNaturalKey inRehandleContainerNaturalKey, IEcn4Context inContext) throws Exception {
                // Builds CHID and EQID from the keys. The follow-up pings below still hard-code
                // CHID='720', so those checks always read che 720's job.
                String inputMsg = ""
                        + "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                        + "  <che CHID='" + inCheNaturalKey.value() + "' action='A'>"
                        + "    <container EQID='" + inContainerNaturalKey.value() + "'/>"
                        + "  </che>"
                        + "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                Assert.assertNotNull(container);

                // The dispatched container must lead to FORM_AUTO_REHANDLE. The two pings then
                // check the job target and the container to clear.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>", "/message/che/work/job[@target='" + inContainerNaturalKey.value() + "']", inContext);
                // no rehandle yet
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerNaturalKey.value() + "']", inContext);
                // Always reads WI1's history, whichever container key was passed in.
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertDispatchJobTo2ndFork(CheNaturalKey inCheNaturalKey, ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) throws Exception {
                // Same message shape as assertDispatchJob, but FORM_DISPATCH is expected and the
                // ping is addressed to che 721.
                String inputMsg = ""
                        + "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                        + "  <che CHID='" + inCheNaturalKey.value() + "' action='A'>"
                        + "    <container EQID='" + inContainerNaturalKey.value() + "'/>"
                        + "  </che>"
                        + "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                Assert.assertNotNull(container);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='721'/>"
                        + "</message>", "/message/che/work/job/container[@EQID='" + inContainerNaturalKey.value() + "']", inContext);
                // Checks WI2's rehandle history, which must still be 0 for che 721's direct
                // dispatch.
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
            }

            private void prepareRehandleData(IEcn4Context inContext) {
                // Both ches must exist before either is updated. Each gets the same pool key.
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                Assert.assertNotNull(che1);
                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY_721, inContext);
                Assert.assertNotNull(che2);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                Assert.assertNotNull(pool);
                DomainModelTestUtil.update(che1, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                DomainModelTestUtil.update(che2, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                DomainModelTestUtil.update(
                        PointOfWorkNaturalKey.get("UNASSIGNED"),
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                        inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                // Converts both ches to FORK through DomainModelTestUtil, not the field writes
                // used by prepareForkChe.
                DomainModelTestUtil.convertCheKind(CHE_NATURAL_KEY, CheKind.FORK, inContext);
                DomainModelTestUtil.convertCheKind(CHE_NATURAL_KEY_721, CheKind.FORK, inContext);

                // TEST0000001 at 331A04.A bound for 303A16.A with prioritization 'D', as in the
                // static setup.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                // TEST0000002 is placed at 331A04.B before prepareMove gives it a move from that
                // same slot to 303A16.B, under WI2 with prioritization 'D'.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "331A04.B", inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A16.B", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

                // TEST0000002 must be planned here, while TEST0000003 below must not be.
                assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

                // TEST0000003 sits at 331A04.C without a plan, so it is the container che 720 is
                // asked to clear first.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "331A04.C", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, false, inContext);
            }

            private void assertCompleteJob(CheNaturalKey inCheNaturalKey, ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) throws Exception {
                // Completion from FORM_DISPATCH, with the che and container taken from the keys.
                String dispatchMsg = ""
                        + "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                        + "  <che CHID='" + inCheNaturalKey.value() + "' action='C'>"
                        + "    <container EQID='" + inContainerNaturalKey.value() + "'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(dispatchMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Checks WI1 rather than WI2. Che 721's completion must leave WI1's history at 0.
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testForkWorkFlowAutoRehandlePDSNoTier() {
        // Checks that lift and drop events are handled while the che is in FORM_AUTO_REHANDLE,
        // including a drop position written without the trailing ".A".
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Uses the enclosing class's static setup, since this anonymous class declares no
                // prepareRehandleData.
                prepareRehandleData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertLiftFirstAutoRehandle(context);
                assertFirstAutoRehandle(context);
            }

            // Sends the login without checking the reply. The name starts with assert but nothing
            // is asserted.
            private void assertLogin(IEcn4Context inContext) throws Exception {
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

            // Availability message sent without any reply check.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Besides the FORM_JOB_LIST reply, che 720's EC state must be IDLE and WORKING before
            // dispatch.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                Assert.assertNotNull(che);
                CheECState ecState = che.getECState();
                Assert.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                Assert.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Dispatches TEST0000001 by container element.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                Assert.assertNotNull(container);

                // Must enter FORM_AUTO_REHANDLE with TEST0000001 as target and TEST0000003 as the
                // first container. WI1's history must be 0.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                // no rehandle yet
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertLiftFirstAutoRehandle(IEcn4Context inContext) throws Exception {
                // AUTO_REHANDLE will not pick up the dispatched container for pds, but the rehandle container
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "      <position PPOS='331A04.C' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";
                // The che must stay on FORM_AUTO_REHANDLE with TEST0000001 still the job target.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
            }

            private void assertFirstAutoRehandle(IEcn4Context inContext) throws Exception {
                // Drop (action 'D') at PPOS '321B04', with no ".A" suffix. The PDS test drops at
                // '321B04.A' instead.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "      <position PPOS='321B04' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";
                // Only the form and job target are checked afterwards. Neither the next container
                // nor the history count is asserted.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testForkWorkFlowAutoRehandleOneCancel() {
        // Moves TEST0000003 off the stack before login, so a single cancel (action 'X') ends
        // auto-rehandle. WI1's history stays 0 to the end.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareRehandleData(context);
                // there is one rehandle available
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "330A04.A", context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertFirstAutoRehandleCancel(context);
                assertCompleteJob(context);
            }

            // Login without checking the reply, identical to the other single-che fork tests.
            private void assertLogin(IEcn4Context inContext) throws Exception {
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

            // Availability message, reply unchecked.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Confirms FORM_JOB_LIST and the IDLE, WORKING state of che 720 before dispatch.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                Assert.assertNotNull(che);
                CheECState ecState = che.getECState();
                Assert.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                Assert.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Same dispatch as the other single-che tests. The yard times are set on
                // TEST0000001 before the message is sent.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                Assert.assertNotNull(container);

                // The calendar is built at midnight in the default time zone.
                Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23); // April 23, 2008
                Date yardInTime = calendar.getTime();
                // Writes the yard-in time through a field name string, then moves the same
                // calendar forward for the yard-out time.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                // Adds two days to the calendar. add() carries into the next month or year when
                // the day overflows, and the first Date is unaffected because getTime returns a
                // new Date.
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // With TEST0000003 moved away, the container shown first is TEST0000002, as the
                // ping below checks.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                // no rehandle yet
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertFirstAutoRehandleCancel(IEcn4Context inContext) throws Exception {
                // Cancel with action 'X' from FORM_AUTO_REHANDLE, with no container element.
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
                        + "  <che CHID='720' action='X' />    "
                        + "</message>";
                // One pending rehandle and one cancel lead straight to FORM_DISPATCH. Compare the
                // two-cancel test, where the first 'X' stays on FORM_AUTO_REHANDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
                // A cancel records no rehandle, so WI1's history stays 0.
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                // Completes TEST0000001 from FORM_DISPATCH.
                String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // The che returns to FORM_JOB_LIST, and WI1 still shows no rehandles.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testForkWorkFlowAutoRehandleTwoCancel() {
        // Keeps both TEST0000002 and TEST0000003 stacked and cancels each in turn. The first
        // cancel keeps auto-rehandle open and the second ends it.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The static setup places both TEST0000002 and TEST0000003 on the stack.
                prepareRehandleData(context);
                // there are two rehandles available

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertFirstAutoRehandleCancel(context);
                assertSecondAutoRehandleCancel(context);
                assertCompleteJob(context);
            }

            // Login sent without a reply check.
            private void assertLogin(IEcn4Context inContext) throws Exception {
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

            // Availability message sent without a reply check.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // The che must be IDLE and WORKING after the job list.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                Assert.assertNotNull(che);
                CheECState ecState = che.getECState();
                Assert.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                Assert.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Dispatch of TEST0000001, preceded by the same yard-in and yard-out writes as the
                // other cancel tests.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                Assert.assertNotNull(container);

                // Yard-out is two calendar days after yard-in on the same calendar object.
                Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23); // April 23, 2008
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // Opens FORM_AUTO_REHANDLE with TEST0000003 as the first container to clear and
                // WI1's history at 0.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                // no rehandle yet
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000003']", inContext);

                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertFirstAutoRehandleCancel(IEcn4Context inContext) throws Exception {
                // First cancel, while TEST0000003 is the current container.
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
                        + "  <che CHID='720' action='X'/>"
                        + "</message>";
                // TEST0000002 is still pending, so the form stays FORM_AUTO_REHANDLE and the ping
                // now shows TEST0000002.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);

                // no rehandle yet
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);

                // Cancelling TEST0000003 leaves WI1's history at 0.
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertSecondAutoRehandleCancel(IEcn4Context inContext) throws Exception {
                // Second cancel, now on TEST0000002.
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
                        + "  <che CHID='720' action='X' />    "
                        + "</message>";
                // No container is left pending, so the reply moves to FORM_DISPATCH with
                // TEST0000001 as the job's container.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                // Completion of TEST0000001 from FORM_DISPATCH.
                String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // The che returns to FORM_JOB_LIST with WI1's history at 0 after two cancels.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testForkWorkFlowAutoRehandleStepTooFast() {
        // Checks the delay between job-step forms. A completion sent inside the delay window is
        // refused, and the same completion sent after the window is accepted.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Inner classes may hold static final fields only when they are compile-time
            // constants, which this string concatenation of literals is.
            @NonNls
            private static final String CLIENT_PING_MSG = "<message type='2609'  MSID='8'>"
                    + "  <che CHID='720'/>"
                    + "</message>";
            // Delay length written into the shared parameter by enableJobStepStateTransitionDelay.
            // The test sleeps for this value plus 1.
            private static final int WAIT_BETWEEN_TRANSITION_SECONDS = 3;

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Clears the delay flag before any message, so login, dispatch and the first
                // completion run with no delay.
                disableJobStepStateTransitionDelay();
                prepareRehandleData(context);
                doLogin(context);
                doBecomeAvailable(context);
                doJobList(context);
                assertDispatchJob(context);
                assertCompleteFirstJob(context);
                // Turns the delay on between two completions, so only the repeated completion sent
                // right after is checked against it.
                enableJobStepStateTransitionDelay(context);
                assertCompleteFirstJobAgainTooQuickly(context);
                // Example: with WAIT_BETWEEN_TRANSITION_SECONDS at 3, the sleep argument is 3 + 1
                // = 4, one more than the delay written as the parameter value.
                CacheHelper.sleep(WAIT_BETWEEN_TRANSITION_SECONDS + 1);
                assertCompleteFirstJobAgainAfterDelay(context);
                // Sets the JVM-wide property back to false. It is reached only when every earlier
                // step returns normally.
                disableJobStepStateTransitionDelay();
            }

            private void doLogin(IEcn4Context inContext) throws Exception {
                // The MSID values in this test count up from 1 to 7 across its form-bound
                // requests. The other tests send MSID 8 every time.
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='1'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Availability with MSID 2, reply unchecked.
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='2'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void doJobList(IEcn4Context inContext) throws Exception {
                // Job list with MSID 3, reply unchecked. No EC state check is made here.
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='3'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='4'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // The dispatch reply is not checked by XPath. The form is checked through the
                // broadcast for che 720 instead.
                sendRequest(inputMsg, inContext);

                // A broadcast of FORM_AUTO_REHANDLE to che 720 must have been received. The ping
                // then checks that TEST0000003 is the first container.
                assertBroadcastMessageReceived(CHE_NATURAL_KEY, StateId.get("FORM_AUTO_REHANDLE"), inContext);

                // no rehandle yet
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            /**
             * Turns off the job step form transition delay.
             */
            private void disableJobStepStateTransitionDelay() {
                // System properties are shared by the whole JVM, so the value set here is seen by
                // every test that runs in the same process.
                System.setProperty("com.talbero.ecn4.xmlrdt.JOBSTEP_FORM_TRANSITION_DELAY_ENABLED", Boolean.FALSE.toString());
            }

            /**
             * Turns on the job step form transition delay and sets its length.
             */
            private void enableJobStepStateTransitionDelay(IEcn4Context inContext) {
                // The flag only switches the delay on. Its length comes from the shared parameter
                // set next, written as the string "3".
                System.setProperty("com.talbero.ecn4.xmlrdt.JOBSTEP_FORM_TRANSITION_DELAY_ENABLED", Boolean.TRUE.toString());
                // Writes the delay into the shared parameter named by EcParameter.CHE_F1_D under
                // "ECPRM1", with Integer.toString turning 3 into "3".
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.CHE_F1_D.getLiteral(), Integer.toString(WAIT_BETWEEN_TRANSITION_SECONDS));

            }

            private void assertCompleteFirstJob(IEcn4Context inContext) throws Exception {
                // Completes TEST0000003 to 321B04.A with MSID 5, while the delay is still
                // disabled.
                String inputMsg = ""
                        + "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='5'>"
                        + "  <che CHID='720' action='C'>"
                        + "    <container EQID='TEST0000003'>"
                        + "       <position PPOS='321B04.A'/>"
                        + "    </container> "
                        + "  </che>"
                        + "</message>";
                sendRequest(inputMsg, inContext);
                // The che must still be on FORM_AUTO_REHANDLE, the ping must show TEST0000002
                // next, and WI1's history must read 1.
                assertBroadcastMessageReceived(CHE_NATURAL_KEY, StateId.get("FORM_AUTO_REHANDLE"), inContext);

                // next rehandle container
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
                assertHistoryRehandleCount(1, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertCompleteFirstJobAgainTooQuickly(IEcn4Context inContext) throws Exception {
                // Repeats the first completion, same container and position, right after the delay
                // is switched on.
                String inputMsg = ""
                        + "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='6'>"
                        + "  <che CHID='720' action='C'>"
                        + "    <container EQID='TEST0000003'>"
                        + "       <position PPOS='321B04.A'/>"
                        + "    </container> "
                        + "  </che>"
                        + "</message>";
                // The display text must contain this exact substring, including its wording. Any
                // other reply text fails the check.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Advancing to quickly. Must wait')]", inContext);
                assertBroadcastMessageReceived(CHE_NATURAL_KEY, StateId.get("FORM_AUTO_REHANDLE"), inContext);

                // still on the same rehandle container
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
                assertHistoryRehandleCount(1, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertCompleteFirstJobAgainAfterDelay(IEcn4Context inContext) throws Exception {
                // Sent after the sleep with a different position, 321B06.A, but naming TEST0000003
                // again.
                String inputMsg = ""
                        + "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='7'>"
                        + "  <che CHID='720' action='C'>"
                        + "    <container EQID='TEST0000003'>"
                        + "       <position PPOS='321B06.A'/>"
                        + "    </container> "
                        + "  </che>"
                        + "</message>";
                // After the wait, the reply's display text must contain 'No Error'.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

                // The ping still shows TEST0000002 as the current container, while WI1's history
                // now reads 2.
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
                assertBroadcastMessageReceived(CHE_NATURAL_KEY, StateId.get("FORM_AUTO_REHANDLE"), inContext);
                assertHistoryRehandleCount(2, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testForkWorkFlowAutoRehandleCancelAll() {
        // Ends auto-rehandle with a single action 'CancelAll' while two containers are pending.
        // The two-cancel test needs two separate 'X' messages for the same stack.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The static setup leaves both TEST0000002 and TEST0000003 stacked above
                // TEST0000001.
                prepareRehandleData(context);
                // there are two rehandles available

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertCancelAll(context);
                assertCompleteJob(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Login sent without a reply check.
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

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Availability message sent without a reply check.
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // Checks FORM_JOB_LIST plus IDLE and WORKING for che 720.
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                Assert.assertNotNull(che);
                CheECState ecState = che.getECState();
                Assert.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                Assert.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Dispatch of TEST0000001 after writing its yard-in and yard-out times.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                Assert.assertNotNull(container);

                // Yard-out ends up two days after yard-in on the same calendar.
                Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23); // April 23, 2008
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // Must open FORM_AUTO_REHANDLE with TEST0000003 first and no rehandle recorded.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                // no rehandle yet
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertCancelAll(IEcn4Context inContext) throws Exception {
                // 'CancelAll' is sent as the action value, with no container element.
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
                        + "  <che CHID='720' action='CancelAll' />    "
                        + "</message>";
                // One message clears both pending containers. The reply goes to FORM_DISPATCH and
                // the ping shows TEST0000001.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
                // Cancelling all records no rehandle, so WI1 stays at 0.
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                // Completion of TEST0000001 from FORM_DISPATCH.
                String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // The che returns to FORM_JOB_LIST with WI1's history at 0.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testForkWorkFlowAutoRehandleMoveTopContainerAndCancel() {
        // Moves the top container off the stack after auto-rehandle has started. A single cancel
        // then leads to FORM_DISPATCH.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareRehandleData(context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                // Runs after dispatch, when the ping has already shown TEST0000003 as the first
                // container. Moving it to 330A04.A leaves only TEST0000002 above the target.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "330A04.A", context);
                assertFirstAutoRehandleCancel(context);
                assertCompleteJob(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Login sent without a reply check.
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

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Availability message sent without a reply check.
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // Confirms FORM_JOB_LIST and che 720's IDLE, WORKING state.
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                Assert.assertNotNull(che);
                CheECState ecState = che.getECState();
                Assert.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                Assert.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Dispatch of TEST0000001 after writing its yard times.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                Assert.assertNotNull(container);

                // The calendar is moved forward by two days for the yard-out value.
                Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23); // April 23, 2008
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // TEST0000003 is still in place at this point, so the first container shown is
                // TEST0000003.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                // no rehandle yet
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertFirstAutoRehandleCancel(IEcn4Context inContext) throws Exception {
                // One 'X' after TEST0000003 was moved away.
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
                        + "  <che CHID='720' action='X' />    "
                        + "</message>";
                // Only TEST0000002 remained pending, so one cancel gives FORM_DISPATCH with
                // TEST0000001 as the job's container.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
                // WI1's history stays at 0 after the cancel.
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }

            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                // Completion of TEST0000001 from FORM_DISPATCH.
                String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // The che returns to FORM_JOB_LIST with WI1's history at 0.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertHistoryRehandleCount(0, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testForkWorkFlowAutoRehandlePDS() {
        // Runs the stacked flow with lift and drop position messages instead of form completions.
        // It clears TEST0000003 and TEST0000002, then lifts and drops TEST0000001 at its
        // destination 303A16.A.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Uses the static setup with the .A, .B, .C stack and WI1 bound for 303A16.A.
                prepareRehandleData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                // A drop sent before dispatch must leave the che on FORM_JOB_LIST.
                assertSpuriousSet(context);
                assertDispatchJob(context);
                assertLiftFirstAutoRehandle(context);
                assertDropFirstAutoRehandle(context);
                assertLiftSecondAutoRehandle(context);
                assertDropSecondAutoRehandle(context);
                assertPDSLiftContainer(context);
                assertDropContainer(context);
            }

            // Login sent without a reply check.
            private void assertLogin(IEcn4Context inContext) throws Exception {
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

            // Availability message sent without a reply check.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Checks FORM_JOB_LIST and the IDLE, WORKING state.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                Assert.assertNotNull(che);
                CheECState ecState = che.getECState();
                Assert.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                Assert.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertSpuriousSet(IEcn4Context inContext) throws Exception {
                // Drop at 321B04.A sent while no job is dispatched. The first rehandle later uses
                // the same slot.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='321B04.A' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Dispatch of TEST0000001, preceded by the yard time writes. No history count is
                // checked in this test.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                Assert.assertNotNull(container);

                // Yard-out is two days after yard-in.
                Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23); // April 23, 2008
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // Must enter FORM_AUTO_REHANDLE with TEST0000003 first.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                // no rehandle yet
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
            }

            private void assertLiftFirstAutoRehandle(IEcn4Context inContext) throws Exception {
                // Lift at 331A04.C, the slot holding TEST0000003.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "    <position PPOS='331A04.C' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                // The che stays on FORM_AUTO_REHANDLE, and TEST0000003 remains the job's container
                // while it is carried.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
            }

            private void assertDropFirstAutoRehandle(IEcn4Context inContext) throws Exception {
                // Drop at 321B04.A, the slot the completion-based test sends for TEST0000003.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='321B04.A' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                // After the drop the current container moves on to TEST0000002 while the form
                // stays FORM_AUTO_REHANDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
            }

            private void assertLiftSecondAutoRehandle(IEcn4Context inContext) throws Exception {
                // Lift at 331A04.B, where the static setup placed TEST0000002.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "    <position PPOS='331A04.B' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                // TEST0000002 stays the current container during the lift.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
            }

            private void assertDropSecondAutoRehandle(IEcn4Context inContext) throws Exception {
                // Drop at 321A04.A clears the last stacked container.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='321A04.A' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                // The reply moves to FORM_DISPATCH, and the ping's display text confirms
                // TEST0000002 was set to 321A04.A.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "//displayMsg[contains(.,'Container(s) TEST0000002 set to 321A04.A')]", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // Lift at 331A04.A, where TEST0000001 sits.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "    <position PPOS='331A04.A' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                // no rehandle is happening here, just the dispatched container getting lifted by PDS
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                // The ping must show moveStage CARRY_UNDERWAY and TEST0000001 as the job's
                // container.
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // Drop at 303A16.A, the destination given to WI1 by the static setup.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='303A16.A' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                // no rehandle is happening here, just the dispatched container getting dropped
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                // The display text must report TEST0000001 set to 303A16.A after the che returns
                // to FORM_JOB_LIST.
                assertMessageRequestResponseXPath(clientPingMsg, "//displayMsg[contains(.,'Container(s) TEST0000001 set to 303A16.A')]", inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testForkWorkFlowAutoRehandlePDSWithLocOrientation() {
        // Same flow as the plain PDS test, but each lift and drop may carry a DOOR attribute. The
        // orientation stored on the moved container is checked after each step.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Uses the static setup, with TEST0000003, TEST0000002 and TEST0000001 at
                // 331A04.C, .B and .A.
                prepareRehandleData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertSpuriousSet(context);
                assertDispatchJob(context);
                assertLiftFirstAutoRehandle(context);
                assertDropFirstAutoRehandle(context);
                assertLiftSecondAutoRehandle(context);
                assertDropSecondAutoRehandle(context);
                assertPDSLiftContainer(context);
                assertDropContainer(context);
            }

            // Login sent without a reply check.
            private void assertLogin(IEcn4Context inContext) throws Exception {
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

            // Availability message sent without a reply check.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Checks FORM_JOB_LIST and the IDLE, WORKING state.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                Assert.assertNotNull(che);
                CheECState ecState = che.getECState();
                Assert.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                Assert.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertSpuriousSet(IEcn4Context inContext) throws Exception {
                // Pre-dispatch drop at 321B04.A. The che must stay on FORM_JOB_LIST.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='321B04.A' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Dispatch of TEST0000001 after the yard time writes.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                Assert.assertNotNull(container);

                // Yard-out is two days after yard-in.
                Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23); // April 23, 2008
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // Must enter FORM_AUTO_REHANDLE with TEST0000003 first.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                // no rehandle yet
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
            }

            private void assertLiftFirstAutoRehandle(IEcn4Context inContext) throws Exception {
                // Lift of TEST0000003 at 331A04.C with DOOR 'Fwd'.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "    <position PPOS='331A04.C' JPOS='CTR' DOOR='Fwd'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                Assert.assertNotNull(container);
                // Example: the lift with DOOR 'Fwd' leaves TEST0000003 with LocOrientation.FWD.
                assertContainerDoorDirection(container, LocOrientation.FWD);
            }

            private void assertDropFirstAutoRehandle(IEcn4Context inContext) throws Exception {
                // Drop of TEST0000003 at 321B04.A with DOOR 'Aft'.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='321B04.A' JPOS='CTR' DOOR='Aft'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                Assert.assertNotNull(container);
                // The drop's DOOR replaces the one from the lift: TEST0000003 now reads AFT, not
                // FWD.
                assertContainerDoorDirection(container, LocOrientation.AFT);
            }

            private void assertLiftSecondAutoRehandle(IEcn4Context inContext) throws Exception {
                // Lift of TEST0000002 at 331A04.B with DOOR 'West'.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "    <position PPOS='331A04.B' JPOS='CTR' DOOR='West'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job[@target='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                Assert.assertNotNull(container);
                // TEST0000002 reports WEST after its lift.
                assertContainerDoorDirection(container, LocOrientation.WEST);
            }

            private void assertDropSecondAutoRehandle(IEcn4Context inContext) throws Exception {
                // Drop of TEST0000002 at 321A04.A with no DOOR attribute.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='321A04.A' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                Assert.assertNotNull(container);
                // Example: with no DOOR on the drop, TEST0000002 still reads WEST, the value from
                // its lift.
                assertContainerDoorDirection(container, LocOrientation.WEST);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // Lift of TEST0000001 at 331A04.A with DOOR 'South'.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='L'>"
                        + "    <position PPOS='331A04.A' JPOS='CTR' DOOR='South'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                String clientPingMsg = ""
                        + "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>";
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath(clientPingMsg, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                Assert.assertNotNull(container);
                // The reply is FORM_DISPATCH_LIFTED with moveStage CARRY_UNDERWAY, and TEST0000001
                // reads SOUTH.
                assertContainerDoorDirection(container, LocOrientation.SOUTH);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // Drop at 303A16.A with DOOR 'Unknown'.
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='D'>"
                        + "    <position PPOS='303A16.A' JPOS='CTR' DOOR='Unknown'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                Assert.assertNotNull(container);
                // DOOR 'Unknown' is stored as LocOrientation.UNKNOWN rather than leaving SOUTH in
                // place.
                assertContainerDoorDirection(container, LocOrientation.UNKNOWN);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testForkTBDWorkFlowAutoRehandle() {
        // Merges WI1 onto TBD_000051, then enters TEST0000001 as the merge container.
        // Auto-rehandle clears TEST0000002 above it, and the merged job completes.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Calls the anonymous class's own setup, which hides the static one. TEST0000003
                // is not placed by it.
                prepareRehandleData(context);
                // These steps send without checking replies. The first checked reply is the TBD
                // dispatch.
                doLogin(context);
                doBecomeAvailable(context);
                doJobList(context);
                assertDispatchJob(context);
                // Entering the container for the TBD unit must bring up FORM_AUTO_REHANDLE before
                // the rehandle is completed.
                assertEnterMergeContainer(context);
                assertFirstAutoRehandle(context);
                assertCompleteJob(context);
            }

            private void prepareRehandleData(IEcn4Context inContext) {
                // Pool, manual dispatch mode, zone and fork kind are set as in the TBD merge test.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                Assert.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                Assert.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                DomainModelTestUtil.update(
                        PointOfWorkNaturalKey.get("UNASSIGNED"),
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                        inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                // Uses CHE_NATURAL_KEY here, where the TBD merge test writes the literal "720".
                DomainModelTestUtil.convertCheKind(CHE_NATURAL_KEY, CheKind.FORK, inContext);

                // Must run before preparePlan, whose merge copies this unit's G_KEY and P_KEY.
                createTbdUnit("MSC", inContext);
                // TEST0000002 at 331A04.B and TEST0000001 at 331A04.A both get the same line
                // operator string as the TBD unit, so all three agree. TEST0000002 is placed
                // before TEST0000001.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "331A04.B", inContext);
                setContainerLineOperator(CONTAINER_NATURAL_KEY_2, "MSC", inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "331A04.A", inContext);
                setContainerLineOperator(CONTAINER_NATURAL_KEY_1, "MSC", inContext);
                // Runs last, once both containers are placed and tagged.
                preparePlan(inContext);
            }

            // Sets the line operator on the container named by the key. The container must exist.
            void setContainerLineOperator(@NotNull ContainerNaturalKey inContainerNaturalKey, @NotNull String inLineOperator, @NotNull IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                Assert.assertNotNull(container);
                Map<MetafieldId, ?> updateLineOp = Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, inLineOperator);
                DomainModelTestUtil.update(container, updateLineOp, inContext);
            }

            // Writes the line operator and an empty serial-range string onto TBD_000051.
            private void createTbdUnit(@NotNull String inLineOperator, @NotNull IEcn4Context inContext) {
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
                map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
                DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY, map, inContext);
            }

            private void preparePlan(@NotNull IEcn4Context inContext) {
                // WI1 is not given a move by prepareMove in this test. Its stage, twin fields and
                // slot are set directly below.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                Assert.assertNotNull(workInstruction);

                // pretend this is a non-transient move
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
                // TWIN_WITH is stored as the char 'X' and TWIN_INTENDED_CARRY as false. Both are
                // autoboxed into the Object-valued map and written with the slot in one update.
                Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                changedValues.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
                changedValues.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
                // the wi should have a non-rehandle location
                changedValues.put(WorkInstructionBizMetafield.LOC_SLOT, "301A01.A");
                DomainModelTestUtil.update(workInstruction, changedValues, inContext);
                // do tbd merge
                mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY, inContext);
            }

            // Clears WI1's container keys with null values and copies the unit's G_KEY and P_KEY
            // into the TBD fields. It then checks both accessors on the same WI instance.
            private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction,
                                                     @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey,
                                                     @NotNull IEcn4Context inContext) {
                TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
                Assert.assertNotNull(tbdUnit);
                Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
                changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
                DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);

                Assert.assertNull(inWorkInstruction.getContainer());
                Assert.assertNotNull(inWorkInstruction.getTbd());
            }

            // Login for che 720, reply unchecked.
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

            // Availability for che 720, reply unchecked.
            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Job list from TEST0000001 with size 1, reply unchecked.
            private void doJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Dispatch by tbdunit element. FORM_TBDUNIT is expected.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <tbdunit EQID='TBD_000051'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);
            }

            private void assertEnterMergeContainer(IEcn4Context inContext) throws Exception {
                // Action 'G' from FORM_TBDUNIT names TEST0000001, the container at 331A04.A below
                // TEST0000002.
                String inputMsg = "<message type='2630' formId='FORM_TBDUNIT' MSID='8'>"
                        + "  <che CHID='720' action='G'>"
                        + "    <container EQID='TEST0000001'/> "
                        + "  </che>"
                        + "</message>";
                // TEST0000002 sits at 331A04.B, so entering TEST0000001 leads to
                // FORM_AUTO_REHANDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
            }

            private void assertFirstAutoRehandle(IEcn4Context inContext) throws Exception {
                // Completes TEST0000002 to 321B04.A.
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>"
                        + "  <che CHID='720' action='C'>"
                        + "    <container EQID='TEST0000002'>"
                        + "       <position PPOS='321B04.A'/>"
                        + "    </container> "
                        + "  </che>"
                        + "</message>";
                // A single completion is enough to reach FORM_DISPATCH, since this setup stacks
                // only TEST0000002 above the target.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }

            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                // Completes TEST0000001 from FORM_DISPATCH. The che returns to FORM_JOB_LIST.
                String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    /**
     * Shared login for any che: CHID comes from value() on the key, and the pool is always
     * UNASSIGNED. The reply is not checked.
     */
    private void assertLogin(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        sendRequest(inputMsg, inContext);
    }

    /**
     * Shared availability message with CHID from the key, reply unchecked.
     */
    private void assertBecomeAvailable(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";

        sendRequest(inputMsg, inContext);
    }

    /**
     * Asks for a one-entry job list starting at the given container. It then checks FORM_JOB_LIST
     * and that the che's EC state is IDLE and WORKING.
     */
    private void assertJobList(CheNaturalKey inCheNaturalKey, ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                "    <joblist fromEQID='" + inContainerNaturalKey.value() + "' size='1'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        // The che is fetched by the same key used for CHID, so the state check matches the che
        // that sent the request.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        Assert.assertNotNull(che);
        CheECState ecState = che.getECState();
        Assert.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        Assert.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }

    /**
     * Static setup for che 720 as a fork in pool UNASSIGNED with manual dispatch. It stacks
     * TEST0000001, TEST0000002 and TEST0000003 at 331A04.A, .B and .C, and only TEST0000001 gets a
     * move, to 303A16.A under WI1. Anonymous classes that declare their own prepareRehandleData
     * hide this one.
     */
    private static void prepareRehandleData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        Assert.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        Assert.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        DomainModelTestUtil.update(
                PointOfWorkNaturalKey.get("UNASSIGNED"),
                Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                inContext);
        DomainModelTestUtil.createNewCheZone(inContext);
        DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.FORK, inContext);

        // WI1 gets prioritization 'D' right after its move is prepared. The other two containers
        // get no work instruction here.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        // Each container is placed, then asserted to have no plan. assertContainerPlan is called
        // from a static method, so it must be a static member.
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "331A04.B", inContext);
        assertContainerPlan(CONTAINER_NATURAL_KEY_2, false, inContext);
        // TEST0000003 at 331A04.C is what the dispatch pings show as the first container to clear.
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "331A04.C", inContext);
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, false, inContext);
    }

    /**
     * Compares the container's stored orientation, a long from its ContainerPosition, with the
     * expected enum's toSerialValue(). The expected value is passed first to assertEquals.
     */
    void assertContainerDoorDirection(@NotNull IAbstractContainer inContainer, @NotNull LocOrientation inLocOrientation) {
        final ContainerPosition containerPosition = inContainer.getContainerPosition();
        final long containerLocOrientationSerial = containerPosition.getLocOrientation();
        Assert.assertEquals(inLocOrientation.toSerialValue(), containerLocOrientationSerial);
    }
}
