/*
 * Checks AscUtil.getWorkInstructionSetForModule against work instructions arranged into gate truck
 * visits and yard positions, asserting which instructions it returns with a given one. Each test
 * builds a CacheTemplate on the DPWA_LOCAL_DBINTF configuration and does its work inside the
 * execute callback. That callback registers stack-block to transfer-zone-block pairs with
 * setTransferZoneAssociation, shapes the instructions through one prepare method, loads them back
 * by key, and then calls AscUtil once per instruction, each call in its own AbstractReadAction.
 * The container keys and key holders declared at the bottom tie each prepare method to its
 * assertions, so a prepare method and its test have to be edited together.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The SA test suite for {@link AscUtil} class.
 */
@Test(groups = "dbintf_functional_flows")
public class AscUtilSaTestSuite extends BaseAscTestCase {

    /**
     * Expects each of two unrelated single-instruction visits to be grouped only with itself. In
     * prepareSingleWISingleModuleData, instruction 1 is the only one on truck visit 100 and
     * instruction 2 the only one on visit 200. Both move between positions starting with M27 and
     * L27, the pair registered here, so both lookups must return a list of size 1 holding just the
     * queried instruction. Instructions 3 and 4 are prepared as yard moves but are never queried,
     * so their result is not checked.
     */
    @Test
    public void testGetSingleWISingleModule() {
        // The anonymous template subclass holds the whole test body; that body runs only when
        // initAndExecute is called at the end of the method.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // Final so that the anonymous AbstractReadAction subclasses below can capture it.
                final IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();
                // The association is registered before the data is prepared and before any lookup,
                // so it is in place for every AscUtil call in this test.
                setTransferZoneAssociation("M27", "L27", context);
                prepareSingleWISingleModuleData(context);

                // Instructions are loaded through the same key holders the prepare method updated.
                // The not-null check fails the test here, before AscUtil is ever handed a null
                // argument, if a key does not resolve in this context.
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);

                // Each lookup runs inside its own read action and the assertions execute inside
                // run. throwExceptionIfExists, called right after execute, raises whatever the
                // action recorded, which is how a failed assertion inside run reaches the test.
                ActionResult<Void> actionResult = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        // Expected result is just instruction 1, because no other prepared
                        // instruction shares its truck visit 100.
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction, context);
                        TestCase.assertEquals(1, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction));
                    }
                }.execute();
                actionResult.throwExceptionIfExists();

                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                TestCase.assertNotNull(workInstruction2);

                // A separate action for the second lookup means a failure in the first one is
                // raised before this one starts.
                ActionResult<Void> actionResult2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        // Instruction 2 is alone on visit 200, so the expected list again holds
                        // only the queried instruction.
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction2, context);
                        TestCase.assertEquals(1, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction2));
                    }
                }.execute();
                actionResult2.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    /**
     * Expects three instructions on the same truck visit to be grouped, and a fourth on another
     * visit to stand alone. In prepareMultiWISingleModuleData, instructions 1, 2 and 3 all have
     * visit 100, license JLRWLS2 and gate sequences 1, 2, 3, and each moves between positions
     * beginning with L27 and M27. Instruction 4 has visit 300 and license JLRW999. Querying
     * instruction 1 must give exactly {1, 2, 3}, and querying instruction 4 only {4}, even though
     * instruction 4 reuses TRAN_GKEY 1 from instruction 1.
     */
    @Test
    public void testGetMultiWISingleModule() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();
                setTransferZoneAssociation("M27", "L27", context);
                prepareMultiWISingleModuleData(context);

                // All four are loaded and checked up front even though only instructions 1 and 4
                // are passed to AscUtil; 2 and 3 are needed for the contains checks.
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                TestCase.assertNotNull(workInstruction2);
                final WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction3);
                final WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder4.getKey(), context);
                TestCase.assertNotNull(workInstruction4);

                ActionResult<Void> actionResult = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        // A size of 3 together with three contains checks pins the result to
                        // exactly instructions 1, 2 and 3; the order of the list is not checked.
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction, context);
                        TestCase.assertEquals(3, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction));
                        TestCase.assertTrue(wiList.contains(workInstruction2));
                        TestCase.assertTrue(wiList.contains(workInstruction3));
                    }
                }.execute();
                actionResult.throwExceptionIfExists();

                // Instruction 4 is queried last and alone, so a result that wrongly included the
                // visit-100 group would fail the size check at 1.
                ActionResult<Void> actionResult2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction4, context);
                        TestCase.assertEquals(1, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction4));
                    }
                }.execute();
                actionResult2.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    /**
     * Expects no grouping when the instructions of one truck visit sit in different blocks. Three
     * pairs are registered, and prepareSingleWIMultiModuleData gives instructions 1, 2 and 3 visit
     * 100 with gate sequences 1, 2, 3, but with block-prefixed positions in M25, M26 and M27
     * respectively; the last two use TIP as their other end. Instruction 4 is again on visit 300.
     * Every one of the four lookups must return a one-element list holding the queried
     * instruction.
     */
    @Test
    public void testGetSingleWIMultiModule() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();
                // Registering all three pairs means each of instructions 1 to 3 has a position
                // under a registered block name; contrast testGetNoModuleWI, where none does and
                // the lists come back empty.
                setTransferZoneAssociation("M25", "L25", context);
                setTransferZoneAssociation("M26", "L26", context);
                setTransferZoneAssociation("M27", "L27", context);
                prepareSingleWIMultiModuleData(context);

                // Instructions 1 to 3 share visit 100, so a result grouped by visit alone would
                // have size 3 and fail the size-1 checks below.
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                TestCase.assertNotNull(workInstruction2);
                final WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction3);
                final WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder4.getKey(), context);
                TestCase.assertNotNull(workInstruction4);

                // The four actions below differ only in which instruction is queried; each one is
                // executed and checked before the next starts.
                ActionResult<Void> actionResult = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction, context);
                        TestCase.assertEquals(1, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction));
                    }
                }.execute();
                actionResult.throwExceptionIfExists();

                ActionResult<Void> actionResult2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction2, context);
                        TestCase.assertEquals(1, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction2));
                    }
                }.execute();
                actionResult2.throwExceptionIfExists();

                ActionResult<Void> actionResult3 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction3, context);
                        TestCase.assertEquals(1, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction3));
                    }
                }.execute();
                actionResult3.throwExceptionIfExists();

                ActionResult<Void> actionResult4 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction4, context);
                        TestCase.assertEquals(1, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction4));
                    }
                }.execute();
                actionResult4.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    /**
     * Expects a block that the same truck visit returns to after another block to form a new
     * group, rather than join the earlier instruction in that block.
     * prepareSingleWIRevisitMultiModuleData puts all four instructions on visit 100 with gate
     * sequences 1 to 4, touching blocks M25, M26, M25, M26 in that order. Instructions 1 and 3
     * share M25 and instructions 2 and 4 share M26, yet every lookup must return only the queried
     * instruction. Only the M25/L25 and M26/L26 pairs are registered for this test.
     */
    @Test
    public void testGetSingleWIRevisitMultiModule() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();
                setTransferZoneAssociation("M25", "L25", context);
                setTransferZoneAssociation("M26", "L26", context);
                prepareSingleWIRevisitMultiModuleData(context);

                // Instructions 1 and 3 share block M25 and visit 100, so a result grouped by block
                // and visit without regard to sequence would have size 2 and fail below.
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                TestCase.assertNotNull(workInstruction2);
                final WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction3);
                final WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder4.getKey(), context);
                TestCase.assertNotNull(workInstruction4);

                ActionResult<Void> actionResult = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction, context);
                        TestCase.assertEquals(1, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction));
                    }
                }.execute();
                actionResult.throwExceptionIfExists();

                ActionResult<Void> actionResult2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction2, context);
                        TestCase.assertEquals(1, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction2));
                    }
                }.execute();
                actionResult2.throwExceptionIfExists();

                ActionResult<Void> actionResult3 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction3, context);
                        TestCase.assertEquals(1, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction3));
                    }
                }.execute();
                actionResult3.throwExceptionIfExists();

                ActionResult<Void> actionResult4 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction4, context);
                        TestCase.assertEquals(1, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction4));
                    }
                }.execute();
                actionResult4.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    /**
     * Expects consecutive instructions of one truck visit in the same block to be grouped, with a
     * split where the block changes. prepareMultiWIMultiModuleData gives all four instructions
     * visit 100 and gate sequences 1 to 4: instructions 1 and 2 are at M26, then instructions 3
     * and 4 are at M27. Querying 1 or 2 must give exactly {1, 2}, and querying 3 or 4 must give
     * exactly {3, 4}. Compare the revisit test, where the same kind of blocks alternate and
     * nothing is grouped.
     */
    @Test
    public void testGetMultiWIMultiModule() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();
                setTransferZoneAssociation("M26", "L26", context);
                setTransferZoneAssociation("M27", "L27", context);
                prepareMultiWIMultiModuleData(context);

                // All four are loaded first because each pair member appears in the contains
                // checks of its partner's lookup.
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                TestCase.assertNotNull(workInstruction2);
                final WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction3);
                final WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder4.getKey(), context);
                TestCase.assertNotNull(workInstruction4);

                ActionResult<Void> actionResult = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        // Instruction 2 is checked below to give the same pair, so the expected
                        // group does not depend on which member is queried.
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction, context);
                        TestCase.assertEquals(2, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction));
                        TestCase.assertTrue(wiList.contains(workInstruction2));
                    }
                }.execute();
                actionResult.throwExceptionIfExists();

                ActionResult<Void> actionResult2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction2, context);
                        TestCase.assertEquals(2, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction));
                        TestCase.assertTrue(wiList.contains(workInstruction2));
                    }
                }.execute();
                actionResult2.throwExceptionIfExists();

                ActionResult<Void> actionResult3 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        // Instruction 3 directly follows instruction 2 in gate sequence. Apart
                        // from its own TRAN_GKEY, it differs from instruction 2 in this data only
                        // by block (M27 rather than M26) and move kind (DLVR rather than RECV).
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction3, context);
                        TestCase.assertEquals(2, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction3));
                        TestCase.assertTrue(wiList.contains(workInstruction4));
                    }
                }.execute();
                actionResult3.throwExceptionIfExists();

                ActionResult<Void> actionResult4 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction4, context);
                        TestCase.assertEquals(2, wiList.size());
                        TestCase.assertTrue(wiList.contains(workInstruction3));
                        TestCase.assertTrue(wiList.contains(workInstruction4));
                    }
                }.execute();
                actionResult4.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    /**
     * Expects empty lists for instructions whose positions, in this data, start with none of the
     * registered block names. prepareNoModuleWIData runs with M26/L26 and M27/L27 registered, but
     * places instructions only at TIP and at positions beginning 301, 303 and 305; it also never
     * sets GATE_TRAN_SEQ. Instructions 1 and 2 share visit 100 and instruction 3 is on visit 200,
     * and all three lookups must return size 0. Contrast testGetSingleWISingleModule, where a lone
     * instruction in a registered block yields a list of one.
     */
    @Test
    public void testGetNoModuleWI() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();
                setTransferZoneAssociation("M26", "L26", context);
                setTransferZoneAssociation("M27", "L27", context);
                prepareNoModuleWIData(context);

                // Only three instructions are prepared for this test, so holder 4 is never read
                // here.
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                TestCase.assertNotNull(workInstruction2);
                final WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction3);

                ActionResult<Void> actionResult = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction, context);
                        // Only the size is checked. The result is expected to be an empty list
                        // rather than null, since calling size on null would throw inside run and
                        // be raised by throwExceptionIfExists.
                        TestCase.assertEquals(0, wiList.size());
                    }
                }.execute();
                actionResult.throwExceptionIfExists();

                ActionResult<Void> actionResult2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction2, context);
                        TestCase.assertEquals(0, wiList.size());
                    }
                }.execute();
                actionResult2.throwExceptionIfExists();

                ActionResult<Void> actionResult3 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        List<WorkInstruction> wiList = AscUtil.getWorkInstructionSetForModule(workInstruction3, context);
                        TestCase.assertEquals(0, wiList.size());
                    }
                }.execute();
                actionResult3.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    /**
     * Registers one stack-block to transfer-zone-block pair, for example ("M27", "L27"), with the
     * yard model's association manager. Each test calls it once per pair, after obtaining the
     * context and before preparing any work instruction data.
     */
    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        // The assert trips only when assertions are enabled on the JVM; without them, a null yard
        // model makes the next line throw NullPointerException instead.
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    /**
     * Sets up two gate instructions on separate truck visits and two yard moves. Instruction 1 is
     * a DLVR on transaction 1, visit 100, sequence 1, license JLRWLS1, from M27F35.A to L27A01.A.
     * Instruction 2 is a RECV on transaction 2, visit 200, sequence 1, license JLRWLS2, from
     * L27B01.A to M27F37.A. Instructions 3 and 4 are YARD moves with move numbers 1.0 and 2.0 and
     * null transaction and visit keys. Every field is written by its own update call with a
     * singleton map, one field per call.
     */
    private void prepareSingleWISingleModuleData(IEcn4Context inContext) {
        /////////////////////// prepare WorkInstruction1 ////////////////////////////

        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 1L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        // Sequence 1 is used for both instructions 1 and 2 here, because each is the first and
        // only transaction on its own visit.
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 1L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS1"), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "L27A01.A", inContext);

        ///////////////////////////////// prepare WorkInstruction2 //////////////////////////////////////

        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 2L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 200L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 1L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        // prepareMove takes the container, a from-position, the instruction's key holder and a
        // to-position, in that order; every prepare method uses the same argument order.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "L27B01.A", _workInstructionKeyHolder2, "M27F37.A", inContext);

        //////////////// prepare WorkInstruction3 - yard move ///////////////
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0d), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.toString()), inContext);
        // Collections.singletonMap accepts a null value, so this call and the next pass an
        // explicit null for TRAN_GKEY and GATE_TRUCK_VISIT_GKEY rather than leaving those fields
        // unwritten.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, null), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, null), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "M27F33.A", _workInstructionKeyHolder3, "303A01.A", inContext);

        // Creates container 4 at 303B01.A together with a work instruction. The first argument,
        // 9997, is the key that _workInstructionKeyHolder4 uses. In every prepare method that
        // calls it, this call comes before any update on holder 4.
        WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 2L, _containerNaturalKey4, "303B01.A");

        //// prepare WorkInstruction4 - yard move ////
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0d), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, null), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, null), inContext);
        // The yard move starts at 303B01.A, the position container 4 was created at just above.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "303B01.A", _workInstructionKeyHolder4, "303B03.A", inContext);
    }

    /**
     * Sets up three instructions on one truck visit and one on another visit. Instructions 1 to 3
     * all use visit 100 and license JLRWLS2, with gate sequences 1, 2, 3 and transactions 1, 2, 3.
     * They are two RECV moves from L27A01.A into M27F35.A and M27F37.A, then a DLVR from M27F33.A
     * to L27A01.A. Instruction 4 is a RECV on visit 300 with license JLRW999, transaction 1 and
     * sequence 1, from L27C01.A to 303B03.A.
     */
    private void prepareMultiWISingleModuleData(IEcn4Context inContext) {
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 1L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 1L), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "L27A01.A", _workInstructionKeyHolder1, "M27F35.A", inContext);

        //// prepare WorkInstruction2 - a different container from the same truck visit ////
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 2L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 2L), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "L27A01.A", _workInstructionKeyHolder2, "M27F37.A", inContext);

        //// prepare WorkInstruction3 - delivery from the same truck visit ////
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 3L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 3L), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "M27F33.A", _workInstructionKeyHolder3, "L27A01.A", inContext);

        //// prepare WorkInstruction4 - different truck license plate ////
        WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 2L, _containerNaturalKey4, "303B01.A");
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        // Instruction 4 reuses TRAN_GKEY 1 and, below, GATE_TRAN_SEQ 1 from instruction 1; only
        // its visit key, license and positions set it apart.
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 1L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 300L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRW999"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 1L), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "L27C01.A", _workInstructionKeyHolder4, "303B03.A", inContext);
    }

    /**
     * Sets up one truck visit whose instructions land in three different blocks, plus an
     * instruction on another visit. Instructions 1 to 3 have visit 100, license JLRWLS2 and
     * sequences 1 to 3: a RECV from L25A01.A to M25F35.A, a RECV from TIP to M26F37.A, and a DLVR
     * from M27F33.A to TIP. Instruction 4 has the same fields and positions as in
     * prepareMultiWISingleModuleData: visit 300, license JLRW999, from L27C01.A to 303B03.A.
     */
    private void prepareSingleWIMultiModuleData(IEcn4Context inContext) {
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 1L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 1L), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "L25A01.A", _workInstructionKeyHolder1, "M25F35.A", inContext);

        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 2L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 2L), inContext);
        // Instruction 2 starts at TIP, so its only position carrying a block name is the M26
        // destination.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "TIP", _workInstructionKeyHolder2, "M26F37.A", inContext);

        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 3L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 3L), inContext);
        // Instruction 3 also ends at TIP, which leaves M27 as its only named block.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "M27F33.A", _workInstructionKeyHolder3, "TIP", inContext);

        WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 2L, _containerNaturalKey4, "303B01.A");
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 1L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 300L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRW999"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 1L), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "L27C01.A", _workInstructionKeyHolder4, "303B03.A", inContext);
    }

    /**
     * Sets up four instructions on visit 100 with sequences 1 to 4 that alternate between two
     * blocks. They are a RECV into M25F35.A, a RECV from TIP into M26F37.A, a DLVR from M25F33.A
     * to TIP, and a DLVR from M26F35.A to TIP. Only the M25 and M26 pairs are registered by its
     * test. Unlike the data of the two tests before it, instruction 4 here has the same visit and
     * license as the others.
     */
    private void prepareSingleWIRevisitMultiModuleData(IEcn4Context inContext) {
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 1L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 1L), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "L25A01.A", _workInstructionKeyHolder1, "M25F35.A", inContext);

        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 2L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 2L), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "TIP", _workInstructionKeyHolder2, "M26F37.A", inContext);

        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 3L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 3L), inContext);
        // Instruction 3 returns to block M25, which instruction 1 used, after instruction 2 has
        // been in M26.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "M25F33.A", _workInstructionKeyHolder3, "TIP", inContext);

        WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 2L, _containerNaturalKey4, "303B01.A");
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 4L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 4L), inContext);
        // Instruction 4 likewise returns to M26 after instruction 3 has been in M25, completing
        // the M25, M26, M25, M26 pattern.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "M26F35.A", _workInstructionKeyHolder4, "TIP", inContext);
    }

    /**
     * Sets up four instructions on visit 100 with sequences 1 to 4, in two consecutive runs. The
     * first run is a RECV from L26A01.A to M26F35.A and a RECV from TIP to M26F37.A. The second is
     * a DLVR from M27F33.A to L27A01.A and a DLVR from M27F35.A to L27A01.A. Its test expects
     * exactly these two runs back as groups.
     */
    private void prepareMultiWIMultiModuleData(IEcn4Context inContext) {
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 1L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 1L), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "L26A01.A", _workInstructionKeyHolder1, "M26F35.A", inContext);

        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 2L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 2L), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "TIP", _workInstructionKeyHolder2, "M26F37.A", inContext);

        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 3L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 3L), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "M27F33.A", _workInstructionKeyHolder3, "L27A01.A", inContext);

        // Unlike the other prepare methods, container 4 is created at M27F35.A, which is also
        // where its move below starts.
        WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 2L, _containerNaturalKey4, "M27F35.A");
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 4L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRAN_SEQ, 4L), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "M27F35.A", _workInstructionKeyHolder4, "L27A01.A", inContext);
    }

    /**
     * Sets up three instructions, none with a position starting with M26, M27, L26 or L27. There
     * are two RECV moves on visit 100, from TIP to 303A01.A and to 305A01.A, and a DLVR on visit
     * 200 with license JLRW999 from 301A01.A to TIP. Unlike the other prepare methods it sets no
     * GATE_TRAN_SEQ, and it prepares no fourth instruction, so holder 4 and container 4 go unused
     * in its test.
     */
    private void prepareNoModuleWIData(IEcn4Context inContext) {
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 1L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "TIP", _workInstructionKeyHolder1, "303A01.A", inContext);

        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 2L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2"), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "TIP", _workInstructionKeyHolder2, "305A01.A", inContext);

        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), inContext);
        // Instruction 3 shares TRAN_GKEY 1 with instruction 1 but has a different visit and
        // license.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 1L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 200L), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRW999"), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "301A01.A", _workInstructionKeyHolder3, "TIP", inContext);
    }

    /**
     * Container keys passed to prepareMove and, for container 4, to
     * createContainerAndWorkInstruction; every prepare method pairs container n with instruction
     * n.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    /**
     * Fixed keys for the instructions each test reads back. Holders 1 to 3 are updated and moved
     * by the prepare methods but never passed to createContainerAndWorkInstruction. Holder 4's
     * key, 9997, is the value the prepare methods pass first to that call. All test methods read
     * the same keys.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);
    private static final Logger LOGGER = Logger.getLogger(AscUtilSaTestSuite.class);
}
