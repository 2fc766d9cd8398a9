/*
 * Tests the default job-list filter, configured as NonNominatedRailCheJobListFilter, against Ches
 * 720 and 722 in five scenarios. The scenarios are nominated work instructions, PointOfWork
 * ownership, Che zones for rail moves, the move stage of an earlier work instruction on the same
 * container, and yard moves that cross zones. Each test builds a CacheTemplate whose bootstrap
 * enables extensions and sets the default filter property, then calls prepareData. prepareData
 * creates a rail car, positions three containers, logs both Ches in and links PointOfWork shifts
 * to work queues. Test-specific helpers then set up work instructions, Che zones and PointOfWork
 * links, and testAccept asks the filter, inside a read action, whether a Che should see a given
 * work instruction.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.impl.JobListFilterManager;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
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
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtRequestProcessor;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerSparcsBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.intellij.lang.annotations.Language;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 * Holds the shared fixtures as fields: three container keys, three work instruction key holders,
 * and static natural keys for two rail PointOfWorks, one yard PointOfWork, three work queues, one
 * pool and two Ches. Every test reads the data through these fields, so changing one key changes
 * every scenario at once.
 */
public class NonNominatedRailCheJobListFilterSaTestSuite extends Ecn4TestCase
{
    /**
     * Checks that Che 720 does not accept a work instruction that carries a nominated Che, even
     * when the nomination names 720 itself. WI1 is nominated to 720 and WI2 to 722, and both must
     * be rejected for 720. This test calls no prepareMove and sets no queue, so the nomination is
     * the only thing it adds to the prepareData fixture.
     */
    @Test(enabled=true)
    public void testShouldNotAcceptWorkInstructionWithNominatedChe() {
        // Each test builds its own anonymous CacheTemplate on the default test configuration. The
        // call to initAndExecute at the end runs it, and the overridden createBootStrap and
        // execute supply the bootstrap and the test body.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                // Subclasses the test bootstrap only to wrap initContext with system property
                // settings. The same block is repeated in all five tests, so a change to the setup
                // has to be made in each copy.
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void initContext() {
                        // Points the extension loader at build/extensions under the path returned
                        // by Ecn4TestCase.ecn4HomePath() and turns extensions on. Both properties
                        // are set before super.initContext(), so they are already present while
                        // the context initialises. System properties are JVM-wide and nothing here
                        // clears them, so they stay set for later tests in the same JVM.
                        final String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
                        final String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
                        System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
                        System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);

                        super.initContext();

                        // Names NonNominatedRailCheJobListFilter as the default job-list filter.
                        // getNonNominatedRailCheJobListFilter later asks the JobListFilterManager
                        // for its default, and the assertions only exercise this filter if that
                        // default follows the property. The property is set after
                        // super.initContext() returns, so initialisation itself sees it only if an
                        // earlier test in the same JVM already set it.
                        System.setProperty(
                                "com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER",
                                "com.talbero.ecn4.xmlrdt.impl.filters.NonNominatedRailCheJobListFilter"
                        );
                    }
                };
            }

            // prepareData has to run first because it clears NOMINATED_CHE on all three work
            // instructions. If it ran after prepareMovesWithNominatedChe, the nominations under
            // test would be wiped. The filter is obtained, given the context and initialised only
            // after all data is in place, the same order every test here uses.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                final List<WorkInstruction> workInstructions = prepareMovesWithNominatedChe(context);
                final List<Che> railChes = getRailChes(context);
                final List<PointOfWork> pointOfWorks = prepareRMGForPow(railChes, context);
                final IJobListFilter filter = getNonNominatedRailCheJobListFilter(context);
                filter.setContext(context);
                filter.init();
                // The message combines the work instruction's log string, the Che's short name and
                // the nominated Che key, so a failure shows which pair got the wrong answer and
                // which nomination was in force.
                String message = String.format(
                        "%s should not be on %s's job list as it has nominated Che %s",
                        workInstructions.get(0).toLogString(),
                        railChes.get(0).getShortName(),
                        workInstructions.get(0).getNominatedChe()
                );
                // Both checks use Che 720. Because WI1 is nominated to 720 itself, this assertion
                // expects a nomination to take the work instruction off the list whichever Che it
                // names, not only when it names a different one.
                TestCase.assertFalse(message, testAccept(railChes.get(0), workInstructions.get(0), pointOfWorks, filter, context));
                message = String.format(
                        "%s should not be on %s's job list as it has nominated Che %s",
                        workInstructions.get(1).toLogString(),
                        railChes.get(0).getShortName(),
                        workInstructions.get(1).getNominatedChe()
                );
                // WI2 is nominated to Che 722, so this is the case where the nomination names some
                // other Che than the one asking. The expected answer is also false.
                TestCase.assertFalse(message, testAccept(railChes.get(0), workInstructions.get(1), pointOfWorks, filter, context));
            }

            // Loads WI1 and WI2 by key, writes Che 720's key into WI1's NOMINATED_CHE and Che
            // 722's key into WI2's, and returns them in that order. Each update goes through the
            // key holder, but the assertEquals after it reads the nomination from the object
            // fetched before the update. That assertion therefore also checks that the update is
            // visible on the already-loaded instance.
            private List<WorkInstruction> prepareMovesWithNominatedChe(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) {
                final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
                // WI1 is nominated to Che 720
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(),
                        inContext
                );
                TestCase.assertNotNull(wi1);
                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheRMGKey1, inContext);
                TestCase.assertNotNull(che1);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.NOMINATED_CHE, che1.getKey()),
                        inContext
                );
                TestCase.assertEquals(che1.getKey(), wi1.getNominatedChe());
                workInstructions.add(wi1);
                // WI2 is nominated to Che 722
                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class,
                        _workInstructionKeyHolder2.getKey(),
                        inContext
                );
                TestCase.assertNotNull(wi2);
                final Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheRMGKey2, inContext);
                TestCase.assertNotNull(che2);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.NOMINATED_CHE, che2.getKey()),
                        inContext
                );
                TestCase.assertEquals(che2.getKey(), wi2.getNominatedChe());
                workInstructions.add(wi2);
                return workInstructions;
            }

            // Returns a one-element list holding Che 720. execute and prepareRMGForPow read only
            // index 0, so Che 722 takes no part in this test beyond being nominated.
            @NotNull
            private List<Che> getRailChes(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) throws Exception {
                final List<Che> railChes = new ArrayList<Che>();
                // Rail Che 720
                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._cheRMGKey1, inContext);
                TestCase.assertNotNull(che1);
                railChes.add(che1);
                return railChes;
            }

            // Links Che 720 and PointOfWork K31 in both directions: the Che's POW field gets K31's
            // key, and K31's CHE_ID and YARD_CRANE_1 both get the Che's key. The returned list
            // holds only K31 and is what testAccept hands to the filter as the PointOfWork list.
            // An empty inChes makes get(0) throw IndexOutOfBoundsException.
            @NotNull
            private List<PointOfWork> prepareRMGForPow(@NotNull final List<Che> inChes, @SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) throws Exception {
                final List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

                final Che che1 = inChes.get(0);
                TestCase.assertNotNull(che1);
                // POW K31 is rail POW for Pool UNASSIGNED and dispatch mode MANUAL
                final PointOfWork pointOfWork1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        NonNominatedRailCheJobListFilterSaTestSuite._pointOfWorkRailKey1,
                        inContext
                );
                TestCase.assertNotNull(pointOfWork1);
                DomainModelTestUtil.update(
                        che1,
                        Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork1.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.CHE_ID, che1.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.YARD_CRANE_1, che1.getKey()),
                        inContext
                );
                pointOfWorkList.add(pointOfWork1);

                return pointOfWorkList;
            }
        };
        template.initAndExecute();
    }

    /**
     * Checks PointOfWork-based assignment with no Che zones. WI1 (an RLOD from R01-01) sits in the
     * queue that prepareData links to K31's shift, and WI2 (an RDSC to R01-41) in the queue linked
     * to K32's shift. Che 720 is placed on K31 and Che 722 on K32. Each Che must accept only its
     * own PointOfWork's work instruction, and the same four expectations must still hold after
     * allocateCheRange adds zones.
     */
    @Test(enabled=true)
    public void testRailJobListByPow() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void initContext() {
                        final String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
                        final String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
                        System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
                        System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);

                        super.initContext();

                        System.setProperty(
                                "com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER",
                                "com.talbero.ecn4.xmlrdt.impl.filters.NonNominatedRailCheJobListFilter"
                        );
                    }
                };
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // Work instructions are prepared before the Ches are placed, so moves and queue
                // references already exist when the PointOfWork links are written. The PointOfWork
                // list returned here holds K31 and K32 and is passed unchanged to every testAccept
                // call.
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                final List<WorkInstruction> workInstructions = prepareMovesInTowRailPows(context);
                final List<Che> railChes = getTwoRailChes(context);
                final List<PointOfWork> pointOfWorks = prepareRailChesForPowBasedJobListWithoutRanges(railChes, context);
                final IJobListFilter filter = getNonNominatedRailCheJobListFilter(context);
                filter.setContext(context);
                filter.init();
                final String message1 = String.format(
                        "%s should be on %s's job list - dedicated pow",
                        workInstructions.get(0).toLogString(),
                        railChes.get(0).getShortName()
                );
                // The four assertions form a two-by-two grid of Che against work instruction. The
                // matching pairs, 720 with WI1 and 722 with WI2, are accepted, and the crossed
                // pairs are rejected.
                TestCase.assertTrue(message1, testAccept(railChes.get(0), workInstructions.get(0), pointOfWorks, filter, context));
                final String message2 = String.format(
                        "%s should not be on %s's job list - other pow",
                        workInstructions.get(1).toLogString(),
                        railChes.get(0).getShortName()
                );
                // WI2 is filed in the queue linked to K32's shift while Che 720 sits on K31, so
                // 720 must not see it.
                TestCase.assertFalse(message2, testAccept(railChes.get(0), workInstructions.get(1), pointOfWorks, filter, context));
                final String message3 = String.format(
                        "%s should not be on %s's job list - other pow",
                        workInstructions.get(0).toLogString(),
                        railChes.get(1).getShortName()
                );
                TestCase.assertFalse(message3, testAccept(railChes.get(1), workInstructions.get(0), pointOfWorks, filter, context));
                final String message4 = String.format(
                        "%s should be on %s's job list - dedicated pow",
                        workInstructions.get(1).toLogString(),
                        railChes.get(1).getShortName()
                );
                TestCase.assertTrue(message4, testAccept(railChes.get(1), workInstructions.get(1), pointOfWorks, filter, context));
                // Adds zones that agree with the PointOfWork split: row 1 of block R01, columns 1
                // to 40 for 720 and 41 to 80 for 722. The four messages and expected outcomes are
                // reused unchanged, so adding ranges must not alter any answer the PointOfWork
                // link already gave.
                allocateCheRange(railChes, context);
                TestCase.assertTrue(message1, testAccept(railChes.get(0), workInstructions.get(0), pointOfWorks, filter, context));
                TestCase.assertFalse(message2, testAccept(railChes.get(0), workInstructions.get(1), pointOfWorks, filter, context));
                TestCase.assertFalse(message3, testAccept(railChes.get(1), workInstructions.get(0), pointOfWorks, filter, context));
                TestCase.assertTrue(message4, testAccept(railChes.get(1), workInstructions.get(1), pointOfWorks, filter, context));
            }

            // Prepares two rail moves and files each into a different rail queue. WI1 is an RLOD
            // for container 1 from yard position R01-01 to rail, placed in the _workQueueRailKey1
            // queue. WI2 is an RDSC for container 2 from rail to yard position R01-41, placed in
            // the _workQueueRailKey2 queue. The queue-name comparisons after each update stop the
            // test early if the QUEUE_REFERENCE change is not seen through the loaded work
            // instruction.
            private List<WorkInstruction> prepareMovesInTowRailPows(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) {
                final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey1,
                        _workInstructionKeyHolder1,
                        WorkInstructionMoveKind.RLOD,   // LOAD is rail move
                        'Y',                           // Container is in yard
                        "R01-01",    // On bay row col
                        'R',                           // and awaiting transfer to rail
                        "Indigo.1T1", // At destination
                        inContext
                );
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                // WI1 is rail move and should be in Rail Queue1
                final WorkQueue railQueue1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._workQueueRailKey1, inContext);
                TestCase.assertNotNull(railQueue1);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue1.getKey()),
                        inContext
                );
                TestCase.assertNotNull(wi1.getQueue());
                TestCase.assertEquals("WorkInstrution1 should be in rail queue1", railQueue1.getName(), wi1.getQueue().getName());
                workInstructions.add(wi1);
                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey2,
                        _workInstructionKeyHolder2,
                        WorkInstructionMoveKind.RDSC,   // DSCH is rail move
                        'R',                           // Container is awaiting transfer to yard
                        "Indigo.1B1",                 // At source
                        'Y',                           // At destination
                        "R01-41",    // On bay row col
                        inContext
                );
                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                // WI2 is rail move and should be in Rail Queue2
                final WorkQueue railQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._workQueueRailKey2, inContext);
                TestCase.assertNotNull(railQueue2);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue2.getKey()),
                        inContext
                );
                TestCase.assertNotNull(wi2.getQueue());
                TestCase.assertEquals("WorkInstrution2 should be in rail queue2", railQueue2.getName(), wi2.getQueue().getName());
                workInstructions.add(wi2);
                return workInstructions;
            }

            // Returns Che 720 then Che 722. The order matters because every assertion and the zone
            // and PointOfWork helpers address the Ches by index 0 and 1.
            @NotNull
            private List<Che> getTwoRailChes(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) throws Exception {
                final List<Che> railChes = new ArrayList<Che>();
                // Rail Che 720
                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._cheRMGKey1, inContext);
                TestCase.assertNotNull(che1);
                railChes.add(che1);
                // Rail Che 722
                final Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._cheRMGKey2, inContext);
                TestCase.assertNotNull(che2);
                railChes.add(che2);
                return railChes;
            }

            // Applies the same three two-way updates as prepareRMGForPow to two pairs, 720 with
            // K31 and 722 with K32, and returns them as K31 then K32. No CheZone is created here,
            // which is why the first four assertions of the test depend on the PointOfWork links
            // alone.
            @NotNull
            private List<PointOfWork> prepareRailChesForPowBasedJobListWithoutRanges(@NotNull final List<Che> inChes, @SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) throws Exception {
                final List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();
                // No ranges, 2 rail CHEs and 2 rail POWs

                // Che 720 is assigned to POW K31
                final Che che1 = inChes.get(0);
                TestCase.assertNotNull(che1);
                // POW K31 is rail POW for Pool UNASSIGNED and dispatch mode MANUAL
                final PointOfWork pointOfWork1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        NonNominatedRailCheJobListFilterSaTestSuite._pointOfWorkRailKey1,
                        inContext
                );
                TestCase.assertNotNull(pointOfWork1);
                DomainModelTestUtil.update(
                        che1,
                        Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork1.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.CHE_ID, che1.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.YARD_CRANE_1, che1.getKey()),
                        inContext
                );
                pointOfWorkList.add(pointOfWork1);

                // Che 722 is assigned to POW K32
                final Che che2 = inChes.get(1);
                TestCase.assertNotNull(che2);
                // POW K32 is rail POW for Pool UNASSIGNED and dispatch mode MANUAL
                final PointOfWork pointOfWork2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        NonNominatedRailCheJobListFilterSaTestSuite._pointOfWorkRailKey2,
                        inContext
                );
                TestCase.assertNotNull(pointOfWork2);
                DomainModelTestUtil.update(
                        che2,
                        Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork2.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork2,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.CHE_ID, che2.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork2,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.YARD_CRANE_1, che2.getKey()),
                        inContext
                );
                pointOfWorkList.add(pointOfWork2);

                return pointOfWorkList;
            }

            // Creates two CheZone records through createNewCheZone. Each covers only row 1 of
            // block R01 and uses the same SEL_ and ORD_ bounds. The first Che in the list gets
            // columns 1 to 40 and the second gets 41 to 80, so the two spans sit side by side and
            // do not share a column number. Only index 0 and 1 of inChes are read.
            private void allocateCheRange(@NotNull final List<Che> inChes, final IEcn4Context inContext) {
                final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, inChes.get(0).getCheId());
                values.put(CheZoneBizMetafield.SEL_BLOCK, "R01");
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 1L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN,1L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 40L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 1L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN,1L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 40L);
                DomainModelTestUtil.createNewCheZone(values, inContext);

                final Map<MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
                values2.put(XpsObjectSharedBizMetafield.G_KEY, 2L);
                values2.put(XpsObjectSharedBizMetafield.P_KEY, -2L);
                values2.put(CheZoneBizMetafield.CHE_ID, inChes.get(1).getCheId());
                values2.put(CheZoneBizMetafield.SEL_BLOCK, "R01");
                values2.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
                values2.put(CheZoneBizMetafield.SEL_LAST_ROW, 1L);
                values2.put(CheZoneBizMetafield.SEL_FIRST_COLUMN,41L);
                values2.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 80L);
                values2.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
                values2.put(CheZoneBizMetafield.ORD_LAST_ROW, 1L);
                values2.put(CheZoneBizMetafield.ORD_FIRST_COLUMN,41L);
                values2.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 80L);
                DomainModelTestUtil.createNewCheZone(values2, inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * Checks that Che zones decide rail work when both Ches share one PointOfWork. 720 and 722 are
     * both placed on K31, as YARD_CRANE_1 and YARD_CRANE_2, and given zones over columns 1 to 40
     * and 41 to 80 of R01. WI1 (an RLOD from R01-01) and WI2 (an RDSC to R01-21) must go only to
     * 720, and WI3 (an RDSC to R01-50) only to 722.
     */
    @Test(enabled=true)
    public void testRailJobListByCheRange() {
        final CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void initContext() {
                        final String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
                        final String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
                        System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
                        System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);

                        super.initContext();

                        System.setProperty(
                                "com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER",
                                "com.talbero.ecn4.xmlrdt.impl.filters.NonNominatedRailCheJobListFilter"
                        );
                    }
                };
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                final List<WorkInstruction> workInstructions = prepareOneLoadAndTwoDischargeMoves(context);
                // Zones are created before prepareRailPows places the Ches, the reverse of
                // testRailJobListByPow, where zones are added only after the first round of
                // assertions.
                final List<Che> railChes = preareTwoRailChesAndCheRanges(context);
                final List<PointOfWork> pointOfWorks = prepareRailPows(railChes, context);
                final IJobListFilter filter = getNonNominatedRailCheJobListFilter(context);
                filter.setContext(context);
                filter.init();

                // For a load the yard end of the move is its from position, and for a discharge it
                // is its to position. Each message names the end that the assertion expects to
                // fall inside or outside the Che's zone.
                String message = String.format(
                        "%s should be on %s's job list - from position is in range",
                        workInstructions.get(0).toLogString(),
                        railChes.get(0).getShortName()
                );
                TestCase.assertTrue(message, testAccept(railChes.get(0), workInstructions.get(0), pointOfWorks, filter, context));

                message = String.format(
                        "%s should be on %s's job list - to position is in range",
                        workInstructions.get(1).toLogString(),
                        railChes.get(0).getShortName()
                );
                TestCase.assertTrue(message, testAccept(railChes.get(0), workInstructions.get(1), pointOfWorks, filter, context));

                message = String.format(
                        "%s should not be on %s's job list - discharge to position is out of range",
                        workInstructions.get(2).toLogString(),
                        railChes.get(0).getShortName()
                );
                // WI2 and WI3 are both discharges and differ in yard slot and queue. The
                // assertions treat R01-21 as inside 720's columns 1 to 40 and R01-50 as outside
                // them, so 720 takes WI2 and rejects WI3.
                TestCase.assertFalse(message, testAccept(railChes.get(0), workInstructions.get(2), pointOfWorks, filter, context));

                message = String.format(
                        "%s should not be on %s's job list - load from position is out of range",
                        workInstructions.get(0).toLogString(),
                        railChes.get(1).getShortName()
                );
                // WI1's yard end R01-01 lies in 720's span, so 722 must reject it even though both
                // Ches share K31.
                TestCase.assertFalse(message, testAccept(railChes.get(1), workInstructions.get(0), pointOfWorks, filter, context));

                message = String.format(
                        "%s should not be on %s's job list - discharge to position is out of range",
                        workInstructions.get(1).toLogString(),
                        railChes.get(1).getShortName()
                );
                TestCase.assertFalse(message, testAccept(railChes.get(1), workInstructions.get(1), pointOfWorks, filter, context));

                message = String.format(
                        "%s should be on %s's job list - discharge to position is in range",
                        workInstructions.get(2).toLogString(),
                        railChes.get(1).getShortName()
                );
                // Che 722 must accept WI3 because of its R01-50 yard end, although WI3 is in the
                // queue linked to K32's shift and 722 was placed on K31. Zones therefore outweigh
                // the queue's PointOfWork in this expectation.
                TestCase.assertTrue(message, testAccept(railChes.get(1), workInstructions.get(2), pointOfWorks, filter, context));
            }

            // Builds three rail moves. WI1 is an RLOD of container 1 from R01-01 and WI2 an RDSC
            // of container 2 to R01-21, both in the _workQueueRailKey1 queue. WI3 is an RDSC of
            // container 3 to R01-50 in the _workQueueRailKey2 queue. railQueue1 is fetched once
            // and reused for WI2, so WI1 and WI2 share a queue and only their yard positions
            // separate them in the range checks.
            private List<WorkInstruction> prepareOneLoadAndTwoDischargeMoves(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) {
                final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey1,
                        _workInstructionKeyHolder1,
                        WorkInstructionMoveKind.RLOD,   // LOAD is rail move
                        'Y',                           // Container is in yard
                        "R01-01",    // On bay row col
                        'R',                      // and awaiting transfer to rail
                        "Indigo.1T1", // At destination
                        inContext
                );
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(),
                        inContext
                );
                TestCase.assertNotNull(wi1);
                // WI1 is rail move and should be in Rail Queue1
                final WorkQueue railQueue1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._workQueueRailKey1, inContext);
                TestCase.assertNotNull(railQueue1);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue1.getKey()),
                        inContext
                );
                TestCase.assertNotNull(wi1.getQueue());
                TestCase.assertEquals("WorkInstrution1 should be in rail queue1", railQueue1.getName(), wi1.getQueue().getName());
                workInstructions.add(wi1);

                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey2,
                        _workInstructionKeyHolder2,
                        WorkInstructionMoveKind.RDSC,  // DSCH is rail move
                        'R',                          // Container is awaiting transfer to yard
                        "Indigo.1B1",                // At source
                        'Y',                          // At destination
                        "R01-21",    // On bay row col
                        inContext
                );
                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class,
                        _workInstructionKeyHolder2.getKey(),
                        inContext
                );
                TestCase.assertNotNull(wi2);
                // WI2 is rail move and should be in Rail Queue1
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue1.getKey()),
                        inContext
                );
                TestCase.assertNotNull(wi2.getQueue());
                TestCase.assertEquals("WorkInstrution2 should be in rail queue1", railQueue1.getName(), wi2.getQueue().getName());
                workInstructions.add(wi2);

                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey3,
                        _workInstructionKeyHolder3,
                        WorkInstructionMoveKind.RDSC,  // DSCH is rail move
                        'R',                          // Container is on rail
                        "Indigo.1B1",                // At source
                        'Y',                          // and awaiting transfer to yard
                        "R01-50",    // On bay row col
                        inContext
                );
                final WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class,
                        _workInstructionKeyHolder3.getKey(),
                        inContext
                );
                TestCase.assertNotNull(wi3);
                // WI3 is rail move and should be in Rail Queue2
                final WorkQueue railQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._workQueueRailKey2, inContext);
                TestCase.assertNotNull(railQueue2);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder3,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue2.getKey()),
                        inContext
                );
                TestCase.assertNotNull(wi3.getQueue());
                TestCase.assertEquals("WorkInstrution3 should be in rail queue2", railQueue2.getName(), wi3.getQueue().getName());
                workInstructions.add(wi3);

                return workInstructions;
            }

            // Fetches Ches 720 and 722 in that order and creates their zones in the same call,
            // with the same bounds allocateCheRange uses: row 1 of R01, columns 1 to 40 for 720
            // and 41 to 80 for 722. Zone creation reads getCheId() from the list entries, so the
            // Ches must be added before the maps are built.
            @NotNull
            private List<Che> preareTwoRailChesAndCheRanges(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) throws Exception {
                final List<Che> railChes = new ArrayList<Che>();
                // Rail Ches are Che 720 and 722
                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._cheRMGKey1, inContext);
                TestCase.assertNotNull(che1);
                railChes.add(che1);

                final Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._cheRMGKey2, inContext);
                TestCase.assertNotNull(che2);
                railChes.add(che2);

                // Create CheZone for Che 720
                final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, railChes.get(0).getCheId());
                values.put(CheZoneBizMetafield.SEL_BLOCK, "R01");
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 1L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN,1L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 40L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 1L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN,1L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 40L);
                DomainModelTestUtil.createNewCheZone(values, inContext);

                // Create CheZone for Che 722
                final Map<MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
                values2.put(XpsObjectSharedBizMetafield.G_KEY, 2L);
                values2.put(XpsObjectSharedBizMetafield.P_KEY, -2L);
                values2.put(CheZoneBizMetafield.CHE_ID, railChes.get(1).getCheId());
                values2.put(CheZoneBizMetafield.SEL_BLOCK, "R01");
                values2.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
                values2.put(CheZoneBizMetafield.SEL_LAST_ROW, 1L);
                values2.put(CheZoneBizMetafield.SEL_FIRST_COLUMN,41L);
                values2.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 80L);
                values2.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
                values2.put(CheZoneBizMetafield.ORD_LAST_ROW, 1L);
                values2.put(CheZoneBizMetafield.ORD_FIRST_COLUMN,41L);
                values2.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 80L);
                DomainModelTestUtil.createNewCheZone(values2, inContext);
                return railChes;
            }

            // Places both Ches on K31. Che 720 gets K31 as its POW and is written into K31's
            // CHE_ID and YARD_CRANE_1. Che 722 then also gets K31 as its POW, its key overwrites
            // K31's CHE_ID and it is written into YARD_CRANE_2. After this call CHE_ID names 722,
            // YARD_CRANE_1 names 720 and YARD_CRANE_2 names 722. The returned list holds K31 once.
            @NotNull
            private List<PointOfWork> prepareRailPows(@NotNull final List<Che> inChes, @SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) throws Exception {
                final List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

                // Che 720 is assigned to POW K31
                final Che che1 = inChes.get(0);
                TestCase.assertNotNull(che1);
                // POW K31 is rail POW for Pool UNASSIGNED and dispatch mode MANUAL
                final PointOfWork pointOfWork1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        NonNominatedRailCheJobListFilterSaTestSuite._pointOfWorkRailKey1,
                        inContext
                );
                TestCase.assertNotNull(pointOfWork1);
                DomainModelTestUtil.update(
                        che1,
                        Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork1.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.CHE_ID, che1.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.YARD_CRANE_1, che1.getKey()),
                        inContext
                );
                pointOfWorkList.add(pointOfWork1);

                // Che 722 also works POW K31 as its second yard crane
                final Che che2 = inChes.get(1);
                TestCase.assertNotNull(che2);
                DomainModelTestUtil.update(
                        che2,
                        Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork1.getKey()),
                        inContext
                );

                // This CHE_ID update replaces the value written for Che 720 a few lines earlier.
                // YARD_CRANE_1 still holds 720's key.
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.CHE_ID, che2.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.YARD_CRANE_2, che2.getKey()),
                        inContext
                );
                return pointOfWorkList;
            }
        };
        template.initAndExecute();
    }

    /**
     * Checks that a rail load waits for the earlier move of the same container. WI1 (move number
     * 1) takes container 1 from slot 303A16.A to R01-01, and WI2 (move number 2) loads it from
     * R01-01 to rail. Che 720 must reject WI2 while WI1's work execution is PLANNED or
     * CARRY_UNDERWAY, and accept it at CARRY_COMPLETE and COMPLETE.
     */
    @Test(enabled=true)
    public void testRLODJobListByMoveStageOfItsPreviousWorkInstruction() {
        final CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void initContext() {
                        final String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
                        final String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
                        System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
                        System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);

                        super.initContext();

                        System.setProperty(
                                "com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER",
                                "com.talbero.ecn4.xmlrdt.impl.filters.NonNominatedRailCheJobListFilter"
                        );
                    }
                };
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                final List<WorkInstruction> workInstructions = prepareRailLoadMove(context);
                final List<Che> railChes = preareTwoRailChesAndCheRanges(context);
                final List<PointOfWork> pointOfWorks = prepareRailPow(railChes, context);
                final IJobListFilter filter = getNonNominatedRailCheJobListFilter(context);
                filter.setContext(context);
                filter.init();

                // The stages are written in increasing order to the same work execution, and each
                // assertion sees the state left by every earlier call. Only the COMPLETE step also
                // relocates container 1, so reordering the calls would change where the container
                // is for the checks that follow.
                setMoveStageOfPreviousWorkInstruction(workInstructions.get(0), WorkExecutionMoveStage.PLANNED, context);
                String message = String.format(
                        "%s should not be on %s's job list - the move stage of its previous workinstruction is PLANNED",
                        workInstructions.get(1).toLogString(),
                        railChes.get(0).getShortName()
                );
                TestCase.assertFalse(message, testAccept(railChes.get(0), workInstructions.get(1), pointOfWorks, filter, context));

                setMoveStageOfPreviousWorkInstruction(workInstructions.get(0), WorkExecutionMoveStage.CARRY_UNDERWAY, context);
                message = String.format(
                        "%s should not be on %s's job list - the move stage of its previous workinstruction is CARRY_UNDERWAY",
                        workInstructions.get(1).toLogString(),
                        railChes.get(0).getShortName()
                );
                TestCase.assertFalse(message, testAccept(railChes.get(0), workInstructions.get(1), pointOfWorks, filter, context));

                setMoveStageOfPreviousWorkInstruction(workInstructions.get(0), WorkExecutionMoveStage.CARRY_COMPLETE, context);
                message = String.format(
                        "%s should be on %s's job list - the move stage of its previous workinstruction is CARRY_COMPLETE",
                        workInstructions.get(1).toLogString(),
                        railChes.get(0).getShortName()
                );
                // CARRY_COMPLETE is the first stage in this sequence at which WI2 must appear on
                // 720's list.
                TestCase.assertTrue(message, testAccept(railChes.get(0), workInstructions.get(1), pointOfWorks, filter, context));

                setMoveStageOfPreviousWorkInstruction(workInstructions.get(0), WorkExecutionMoveStage.COMPLETE, context);
                message = String.format(
                        "%s should be on %s's job list - the move stage of its previous workinstruction is COMPLETE",
                        workInstructions.get(1).toLogString(),
                        railChes.get(0).getShortName()
                );
                // At COMPLETE the helper has also moved container 1 to the slot reported by WI1's
                // getLocSlot(), so this last check runs with the container relocated.
                TestCase.assertTrue(message, testAccept(railChes.get(0), workInstructions.get(1), pointOfWorks, filter, context));
            }

            // Prepares WI2 before WI1, both for container 1. WI2 gets move number 2.0 and the
            // second rail queue, and WI1 gets move number 1.0 and the first rail queue. Both get
            // CONTAINER_GKEY set to the container's key. The list is returned as WI1 then WI2, so
            // index 0 is the earlier move whose stage execute changes and index 1 is the load
            // under test.
            private List<WorkInstruction> prepareRailLoadMove(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) {
                final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
                // Both work instructions move the same container; the container gkey links them

                // WI2 for MoveNumber 2 is in Rail Queue 2
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite.this._containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The container key is read once, before either prepareMove call, so both
                // CONTAINER_GKEY updates write the same value whatever prepareMove does to the
                // container.
                final Long containerKey = Ecn4Util.getKey(container);
                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey1,
                        _workInstructionKeyHolder2,
                        WorkInstructionMoveKind.RLOD,   // LOAD is rail move
                        'Y',                           // Container is in yard
                        "R01-01",    // On bay row col
                        'R',                         // and awaiting transfer to rail
                        "Indigo.1B1", // At destination
                        inContext
                );
                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(wi2);

                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerKey),
                        inContext
                );

                // MOVE_NUMBER is written as a Double. Together with the 1.0 given to WI1 below, it
                // marks WI2 as the later of the two moves on the shared container.
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0),
                        inContext
                );
                final WorkQueue railQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._workQueueRailKey2, inContext);
                TestCase.assertNotNull(railQueue2);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue2.getKey()),
                        inContext
                );
                TestCase.assertNotNull(wi2.getQueue());
                TestCase.assertEquals("WorkInstrution2 should be in rail queue2", railQueue2.getName(), wi2.getQueue().getName());

                // WI1 for MoveNumber 1 is in Rail Queue 1
                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey1,
                        _workInstructionKeyHolder1,
                        WorkInstructionMoveKind.RLOD,   // LOAD is rail move
                        'Y',                           // Container is in yard
                        "303A16.A",        // Current yard slot of the container
                        'R',                           // and awaiting transfer to rail
                        "R01-01",           // To position
                        inContext
                );
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);

                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerKey),
                        inContext
                );
                final WorkQueue railQueue1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._workQueueRailKey1, inContext);
                TestCase.assertNotNull(railQueue1);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0),
                        inContext
                );

                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue1.getKey()),
                        inContext
                );
                TestCase.assertNotNull(wi1.getQueue());
                TestCase.assertEquals("WorkInstrution1 should be in rail queue1", railQueue1.getName(), wi1.getQueue().getName());

                // Both work instructions should refer to the same container
                final Container ctr1 = wi1.getContainer();
                TestCase.assertNotNull(ctr1);
                final Container ctr2 = wi2.getContainer();
                TestCase.assertNotNull(ctr2);
                TestCase.assertEquals(ctr1.getEquipmentId(), ctr2.getEquipmentId());
                TestCase.assertEquals("303A16.A", ctr1.getLocSlot());

                workInstructions.add(wi1);
                workInstructions.add(wi2);
                return workInstructions;
            }

            @NotNull
            private List<Che> preareTwoRailChesAndCheRanges(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) throws Exception {
                final List<Che> railChes = new ArrayList<Che>();
                // Rail Che 720
                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._cheRMGKey1, inContext);
                TestCase.assertNotNull(che1);
                railChes.add(che1);

                // Rail Che 722
                final Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._cheRMGKey2, inContext);
                TestCase.assertNotNull(che2);
                railChes.add(che2);

                // Create CheZone for Che 720
                final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, railChes.get(0).getCheId());
                values.put(CheZoneBizMetafield.SEL_BLOCK, "R01");
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 1L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN,1L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 40L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 1L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN,1L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 40L);
                DomainModelTestUtil.createNewCheZone(values, inContext);

                // Create CheZone for Che 722
                final Map<MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
                values2.put(XpsObjectSharedBizMetafield.G_KEY, 2L);
                values2.put(XpsObjectSharedBizMetafield.P_KEY, -2L);
                values2.put(CheZoneBizMetafield.CHE_ID, railChes.get(1).getCheId());
                values2.put(CheZoneBizMetafield.SEL_BLOCK, "R01");
                values2.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
                values2.put(CheZoneBizMetafield.SEL_LAST_ROW, 1L);
                values2.put(CheZoneBizMetafield.SEL_FIRST_COLUMN,41L);
                values2.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 80L);
                values2.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
                values2.put(CheZoneBizMetafield.ORD_LAST_ROW, 1L);
                values2.put(CheZoneBizMetafield.ORD_FIRST_COLUMN,41L);
                values2.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 80L);
                DomainModelTestUtil.createNewCheZone(values2, inContext);
                return railChes;
            }

            // Same placement as prepareRailPows in testRailJobListByCheRange: both Ches on K31,
            // 720 as YARD_CRANE_1 and 722 as YARD_CRANE_2, with K31's CHE_ID ending on 722. This
            // test's assertions use only Che 720.
            @NotNull
            private List<PointOfWork> prepareRailPow(@NotNull final List<Che> inChes, @SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) throws Exception {
                final List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

                // Che 720 is assigned to POW K31
                final Che che1 = inChes.get(0);
                TestCase.assertNotNull(che1);
                // POW K31 is rail POW for Pool UNASSIGNED and dispatch mode MANUAL
                final PointOfWork pointOfWork1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        NonNominatedRailCheJobListFilterSaTestSuite._pointOfWorkRailKey1,
                        inContext
                );
                TestCase.assertNotNull(pointOfWork1);
                DomainModelTestUtil.update(
                        che1,
                        Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork1.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.CHE_ID, che1.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.YARD_CRANE_1, che1.getKey()),
                        inContext
                );
                pointOfWorkList.add(pointOfWork1);

                // Che 722 also works POW K31 as its second yard crane
                final Che che2 = inChes.get(1);
                TestCase.assertNotNull(che2);
                DomainModelTestUtil.update(
                        che2,
                        Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork1.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.CHE_ID, che2.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.YARD_CRANE_2, che2.getKey()),
                        inContext
                );

                return pointOfWorkList;
            }

            // Writes the stage into MOVE_STAGE of the given work instruction's WorkExecution, as a
            // long made from getXpsOrdinal() rather than the enum's Java ordinal. For COMPLETE it
            // also moves container 1 to the work instruction's slot. That update always targets
            // _containerNaturalKey1, not the work instruction's own container, so the helper fits
            // only work instructions on container 1.
            private void setMoveStageOfPreviousWorkInstruction(
                    @NotNull  final WorkInstruction inWorkInstruction,
                    @NotNull  final WorkExecutionMoveStage inMoveStage,
                    @NotNull  final IEcn4Context inContext) {
                final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
                DomainModelTestUtil.update(workExecution,
                        Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) inMoveStage.getXpsOrdinal()),
                        inContext
                );
                // A completed move puts the container at the work instruction's slot
                if (WorkExecutionMoveStage.COMPLETE.equals(inMoveStage)) {
                    DomainModelTestUtil.updateContainerPosition(NonNominatedRailCheJobListFilterSaTestSuite.this._containerNaturalKey1,
                            inWorkInstruction.getLocSlot(), inContext);
                }
            }
        };
        template.initAndExecute();
    }

    /**
     * Checks Che zones for plain yard moves in the yard queue, with Che 720 on K31 and 722 on K32
     * as separate PointOfWorks. WI1 (R01-01 to R01-20) stays in 720's span and WI2 (R01-41 to
     * R01-50) in 722's, so each goes to one Che only. WI3 (R01-30 to R01-60) starts in 720's span
     * and ends in 722's, and both Ches must accept it.
     */
    @Test(enabled=true)
    public void testCrossTrackJobListByCheRange() {
        final CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void initContext() {
                        final String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
                        final String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
                        System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
                        System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);

                        super.initContext();

                        System.setProperty(
                                "com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER",
                                "com.talbero.ecn4.xmlrdt.impl.filters.NonNominatedRailCheJobListFilter"
                        );
                    }
                };
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                final List<WorkInstruction> workInstructions = prepareThreeCrossTrackMovesInYardPow(context);
                final List<Che> railChes = preareTwoRailChesAndCheRanges(context);
                final List<PointOfWork> pointOfWorks = prepareRailPows(railChes, context);
                final IJobListFilter filter = getNonNominatedRailCheJobListFilter(context);
                filter.setContext(context);
                filter.init();

                String message = String.format(
                        "%s should be on %s's job list - both from and to positions are in range",
                        workInstructions.get(0).toLogString(),
                        railChes.get(0).getShortName()
                );
                TestCase.assertTrue(message, testAccept(railChes.get(0), workInstructions.get(0), pointOfWorks, filter, context));

                message = String.format(
                        "%s should not be on %s's job list - both from and to positions are out of range",
                        workInstructions.get(1).toLogString(),
                        railChes.get(0).getShortName()
                );
                // Neither R01-41 nor R01-50 falls in columns 1 to 40, so Che 720 must reject WI2.
                TestCase.assertFalse(message, testAccept(railChes.get(0), workInstructions.get(1), pointOfWorks, filter, context));

                message = String.format(
                        "%s should be on %s's job list - from position is in range",
                        workInstructions.get(2).toLogString(),
                        railChes.get(0).getShortName()
                );
                // WI3 crosses from 720's span to 722's, so it must appear on both lists. The
                // matching check for 722 is the last assertion.
                TestCase.assertTrue(message, testAccept(railChes.get(0), workInstructions.get(2), pointOfWorks, filter, context));

                message = String.format(
                        "%s should not be on %s's job list - both from and to positions are out of range",
                        workInstructions.get(0).toLogString(),
                        railChes.get(1).getShortName()
                );
                TestCase.assertFalse(message, testAccept(railChes.get(1), workInstructions.get(0), pointOfWorks, filter, context));

                message = String.format(
                        "%s should be on %s's job list - both from and to positions are in range",
                        workInstructions.get(1).toLogString(),
                        railChes.get(1).getShortName()
                );
                TestCase.assertTrue(message, testAccept(railChes.get(1), workInstructions.get(1), pointOfWorks, filter, context));

                message = String.format(
                        "%s should be on %s's job list - to position is in range",
                        workInstructions.get(2).toLogString(),
                        railChes.get(1).getShortName()
                );
                TestCase.assertTrue(message, testAccept(railChes.get(1), workInstructions.get(2), pointOfWorks, filter, context));
            }

            // Prepares three YARD moves with 'Y' at both ends, one per container, and files all of
            // them in the _workQueueYardKey queue. prepareData links that queue to the shift of
            // the UNASSIGNED PointOfWork. Only the from and to positions differ between the three,
            // so the zones alone decide each result.
            private List<WorkInstruction> prepareThreeCrossTrackMovesInYardPow(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) {
                final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey1,
                        _workInstructionKeyHolder1,
                        WorkInstructionMoveKind.YARD,   // Yard shift
                        'Y',                           // From yard
                        "R01-01",    // From position
                        'Y',                           // To yard
                        "R01-20",    // To position
                        inContext
                );
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(),
                        inContext
                );
                TestCase.assertNotNull(wi1);
                // All three yard moves are in the yard queue
                final WorkQueue yardQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._workQueueYardKey, inContext);
                TestCase.assertNotNull(yardQueue);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, yardQueue.getKey()),
                        inContext
                );
                TestCase.assertNotNull(wi1.getQueue());
                TestCase.assertEquals("WorkInstrution1 should be in the yard queue", yardQueue.getName(), wi1.getQueue().getName());
                workInstructions.add(wi1);

                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey2,
                        _workInstructionKeyHolder2,
                        WorkInstructionMoveKind.YARD,   // Yard shift
                        'Y',                           // From yard
                        "R01-41",    // From position
                        'Y',                           // To yard
                        "R01-50",    // To position
                        inContext
                );
                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class,
                        _workInstructionKeyHolder2.getKey(),
                        inContext
                );
                TestCase.assertNotNull(wi2);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, yardQueue.getKey()),
                        inContext
                );
                TestCase.assertNotNull(wi2.getQueue());
                TestCase.assertEquals("WorkInstrution2 should be in the yard queue", yardQueue.getName(), wi2.getQueue().getName());
                workInstructions.add(wi2);

                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey3,
                        _workInstructionKeyHolder3,
                        WorkInstructionMoveKind.YARD,   // Yard shift
                        'Y',                           // From yard
                        "R01-30",    // From position
                        'Y',                           // To yard
                        "R01-60",    // To position
                        inContext
                );
                final WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class,
                        _workInstructionKeyHolder3.getKey(),
                        inContext
                );
                TestCase.assertNotNull(wi3);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder3,
                        Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, yardQueue.getKey()),
                        inContext
                );
                TestCase.assertNotNull(wi3.getQueue());
                TestCase.assertEquals("WorkInstrution3 should be in the yard queue", yardQueue.getName(), wi3.getQueue().getName());
                workInstructions.add(wi3);

                return workInstructions;
            }

            // Identical to the helpers of the same name in testRailJobListByCheRange and
            // testRLODJobListByMoveStageOfItsPreviousWorkInstruction. It returns Ches 720 and 722
            // in that order, with zones over columns 1 to 40 and 41 to 80 of R01 row 1.
            @NotNull
            private List<Che> preareTwoRailChesAndCheRanges(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) throws Exception {
                final List<Che> railChes = new ArrayList<Che>();
                // Rail Ches are Che 720 and 722
                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._cheRMGKey1, inContext);
                TestCase.assertNotNull(che1);
                railChes.add(che1);

                final Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NonNominatedRailCheJobListFilterSaTestSuite._cheRMGKey2, inContext);
                TestCase.assertNotNull(che2);
                railChes.add(che2);

                // Create CheZone for Che 720
                final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, railChes.get(0).getCheId());
                values.put(CheZoneBizMetafield.SEL_BLOCK, "R01");
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 1L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN,1L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 40L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 1L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN,1L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 40L);
                DomainModelTestUtil.createNewCheZone(values, inContext);

                // Create CheZone for Che 722
                final Map<MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
                values2.put(XpsObjectSharedBizMetafield.G_KEY, 2L);
                values2.put(XpsObjectSharedBizMetafield.P_KEY, -2L);
                values2.put(CheZoneBizMetafield.CHE_ID, railChes.get(1).getCheId());
                values2.put(CheZoneBizMetafield.SEL_BLOCK, "R01");
                values2.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
                values2.put(CheZoneBizMetafield.SEL_LAST_ROW, 1L);
                values2.put(CheZoneBizMetafield.SEL_FIRST_COLUMN,41L);
                values2.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 80L);
                values2.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
                values2.put(CheZoneBizMetafield.ORD_LAST_ROW, 1L);
                values2.put(CheZoneBizMetafield.ORD_FIRST_COLUMN,41L);
                values2.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 80L);
                DomainModelTestUtil.createNewCheZone(values2, inContext);
                return railChes;
            }

            // Unlike the helper of the same name in testRailJobListByCheRange, this one gives each
            // Che its own PointOfWork: 720 on K31 and 722 on K32, each as YARD_CRANE_1. It returns
            // both PointOfWorks. Neither is UNASSIGNED, whose shift prepareData links to the yard
            // queue holding the moves.
            @NotNull
            private List<PointOfWork> prepareRailPows(@NotNull final List<Che> inChes, @SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) throws Exception {
                final List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

                // Che 720 is assigned to POW K31
                final Che che1 = inChes.get(0);
                TestCase.assertNotNull(che1);
                final PointOfWork pointOfWork1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        NonNominatedRailCheJobListFilterSaTestSuite._pointOfWorkRailKey1,
                        inContext
                );
                TestCase.assertNotNull(pointOfWork1);
                DomainModelTestUtil.update(
                        che1,
                        Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork1.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.CHE_ID, che1.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork1,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.YARD_CRANE_1, che1.getKey()),
                        inContext
                );
                pointOfWorkList.add(pointOfWork1);

                // Che 722 is assigned to POW K32
                final Che che2 = inChes.get(1);
                TestCase.assertNotNull(che2);
                final PointOfWork pointOfWork2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        NonNominatedRailCheJobListFilterSaTestSuite._pointOfWorkRailKey2,
                        inContext
                );
                TestCase.assertNotNull(pointOfWork2);
                DomainModelTestUtil.update(
                        che2,
                        Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork2.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork2,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.CHE_ID, che2.getKey()),
                        inContext
                );
                DomainModelTestUtil.update(
                        pointOfWork2,
                        Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.YARD_CRANE_1, che2.getKey()),
                        inContext
                );
                pointOfWorkList.add(pointOfWork2);

                return pointOfWorkList;
            }
        };
        template.initAndExecute();
    }

    /**
     * Common fixture, called first in every execute. It creates the rail car, sets container
     * positions and clears nominations, then makes both Ches logged-in RMG-kind Ches in the pool.
     * It marks K31 and K32 as MANUAL rail PointOfWorks and UNASSIGNED as a MANUAL non-rail one,
     * all owned by the _poolRailKey pool. Finally it starts the shifts owned by those three
     * PointOfWorks and links each shift to its queue.
     */
    private void prepareData(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) throws Exception {
        // Arguments in order: gkey and pkey -5001, car id Indigo, in-train MYTRAIN1, out-train
        // MYTRAIN2, NUM_PLATFORMS 3, NUM_20S_PER_PLATFORM 2 and TIERS_HIGH 2. The car id is the
        // same string that starts the rail positions used for containers and moves, such as
        // Indigo.1B1.
        createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "MYTRAIN2", 3L, 2L, 2L, inContext);

        prepareContainers(inContext);

        prepareRailChes(inContext);

        // The pool and the yard PointOfWork both use the name UNASSIGNED but are looked up through
        // different natural-key classes, so they are separate objects.
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_poolRailKey, inContext);
        assertNotNull(pool);

        final PointOfWork railPOW1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkRailKey1, inContext);
        assertNotNull(railPOW1);
        // DISPATCH_MODE is stored as PowDispatchMode.MANUAL's Java ordinal cast to long, so
        // reordering that enum's constants would change the value written here.
        DomainModelTestUtil.update(
                railPOW1,
                Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                inContext
        );
        DomainModelTestUtil.update(
                railPOW1,
                Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, true),
                inContext
        );
        DomainModelTestUtil.update(
                railPOW1,
                Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()),
                inContext
        );

        final PointOfWork railPOW2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkRailKey2, inContext);
        assertNotNull(railPOW2);
        DomainModelTestUtil.update(
                railPOW2,
                Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                inContext
        );
        DomainModelTestUtil.update(
                railPOW2,
                Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, true),
                inContext
        );
        DomainModelTestUtil.update(
                railPOW2,
                Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()),
                inContext
        );
        final PointOfWork yardPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkYardKey, inContext);
        assertNotNull(yardPOW);
        DomainModelTestUtil.update(
                yardPOW,
                Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                inContext
        );
        // UNASSIGNED is the only one of the three PointOfWorks flagged IS_RAIL_POW false. Its
        // shift is the one linked to the yard queue used by testCrossTrackJobListByCheRange.
        DomainModelTestUtil.update(
                yardPOW,
                Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, false),
                inContext
        );
        DomainModelTestUtil.update(
                yardPOW,
                Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()),
                inContext
        );

        // All three queues are fetched before the shift loop so it can link them. A missing queue
        // fails the fixture before any shift is touched.
        final WorkQueue railQueue1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueRailKey1, inContext);
        assertNotNull(railQueue1);
        final WorkQueue railQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueRailKey2, inContext);
        assertNotNull(railQueue2);
        final WorkQueue yardQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueYardKey, inContext);
        assertNotNull(yardQueue);

        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        // Reads every WorkShift through the mapper inside a read action. The mapper is held in a
        // final local so the anonymous action can use it.
        final AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
            @Override
            protected void run(final ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }
        };

        final ActionResult<List<WorkShift>> actionResult1 = action.execute();
        // Rethrows any exception the read action captured, so a failed read fails the fixture here
        // rather than surfacing later in the loop.
        actionResult1.throwExceptionIfExists();

        // Start the shifts of the rail and yard POWs now and link them to their queues
        final List<WorkShift> workShifts = actionResult1.getResultValue();
        // A null result skips the shift setup entirely, and the queues get no FIRST_RELATED_SHIFT
        // from this method. Shifts owned by any other PointOfWork are left as they are.
        if (workShifts != null) {
            // One Date is taken before the loop, so every matching shift gets the same START_TIME.
            final Date now = new Date();
            for (final WorkShift shift : workShifts) {
                if (railPOW1.equalsByKey(shift.getOwnerPow()) ||
                        railPOW2.equalsByKey(shift.getOwnerPow()) ||
                        yardPOW.equalsByKey(shift.getOwnerPow())) {
                    DomainModelTestUtil.update(
                            shift,
                            Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.START_TIME, now),
                            inContext
                    );
                    // DURATION is 1L * 60 * 60, which evaluates to 3600 as a long.
                    DomainModelTestUtil.update(
                            shift,
                            Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.DURATION, 1L * 60 * 60),
                            inContext
                    );
                    // Inside the outer check the owner is one of the three PointOfWorks, so the
                    // final else runs only for UNASSIGNED and links the yard queue. If several
                    // shifts share an owner, each overwrites the queue's FIRST_RELATED_SHIFT, and
                    // the last one in getAll() order wins.
                    if (railPOW1.equalsByKey(shift.getOwnerPow())) {
                        DomainModelTestUtil.update(
                                railQueue1,
                                Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()),
                                inContext
                        );
                    } else if (railPOW2.equalsByKey(shift.getOwnerPow())) {
                        DomainModelTestUtil.update(
                                railQueue2,
                                Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()),
                                inContext
                        );
                    } else {
                        DomainModelTestUtil.update(
                                yardQueue,
                                Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()),
                                inContext
                        );
                    }
                }
            }
        }
    }

    /**
     * Builds a Car directly, without sending a request. The field map goes to the bundle's factory
     * to make the XpsObject. The domain object is then created against a new TaskQueue that is
     * processed straight away, and a write action adds it to the Car mapper with Updater.CACHE.
     * gkey and pkey come from the caller, ENTITY_NAME repeats the car id, and TABLE_ID,
     * OBJECT_VERSION 0, SLOT "2" and TRACK "4" are fixed.
     */
    private void createRailCar(final long inGkey, final long inPkey, final String inCarID, final String inInTrain, final String inOutTrain, final long inNumPlatforms, final long inNum20sPerPlatform, final long inTiersHigh, @SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) {
        final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
        final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, inGkey);
        values.put(XpsObjectSharedBizMetafield.P_KEY, inPkey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarID);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.CAR_ID, inCarID);
        values.put(CarBizMetafield.IN_TRAIN, inInTrain);
        values.put(CarBizMetafield.OUT_TRAIN, inOutTrain);
        values.put(CarBizMetafield.NUM_PLATFORMS, inNumPlatforms);
        values.put(CarBizMetafield.NUM_20S_PER_PLATFORM, inNum20sPerPlatform);
        values.put(CarBizMetafield.TIERS_HIGH, inTiersHigh);
        values.put(CarBizMetafield.SLOT, "2");
        values.put(CarBizMetafield.TRACK, "4");
        final XpsObject xpsCar = carFactory.createXpsObject(values);
        // The TaskQueue is processed before the write action runs, so any work queued while the
        // domain object is created is done before the car is added to the mapper.
        final ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        final AbstractAction<Void> testAction = new AbstractWriteAction<Void>( inContext ) {
            @Override
            protected void run( @NotNull final ActionResult<Void> inResult ) {
                carIBundle.getMapper( inContext ).add( domainObject, Updater.CACHE );
            }
        };

        final ActionResult<Void> actionResult = testAction.execute();
        // Surfaces any exception from the write action. The assertNotNull that follows only
        // rechecks the XpsObject built before it.
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsCar);
    }

    /**
     * Gives container 1 type 40ST at yard slot 303A16.A, and containers 2 and 3 type 20ST on rail
     * at Indigo.1B1 and Indigo.1B2. For each container the same location string goes both into
     * LOC_ID through update and into updateContainerPosition. A changed position has to be written
     * in both calls.
     */
    private void prepareContainers(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) {
        final Map<MetafieldId, Object> cntrValues1 = new HashMap<MetafieldId, Object>();
        cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
        cntrValues1.put(ContainerSparcsBizMetafield.LOC_TYPE, 'Y');
        cntrValues1.put(ContainerSparcsBizMetafield.LOC_ID, "303A16.A");
        DomainModelTestUtil.update(_containerNaturalKey1, cntrValues1, inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A16.A", inContext);

        final Map<MetafieldId, Object> cntrValues2 = new HashMap<MetafieldId, Object>();
        cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
        cntrValues2.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
        cntrValues2.put(ContainerSparcsBizMetafield.LOC_ID, "Indigo.1B1");
        DomainModelTestUtil.update(_containerNaturalKey2, cntrValues2, inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "Indigo.1B1", inContext);

        final Map<MetafieldId, Object> cntrValues3 = new HashMap<MetafieldId, Object>();
        cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
        cntrValues3.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
        cntrValues3.put(ContainerSparcsBizMetafield.LOC_ID, "Indigo.1B2");
        DomainModelTestUtil.update(_containerNaturalKey3, cntrValues3, inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "Indigo.1B2", inContext);

        // Clear any nominated Che on the work instructions
        final Map<MetafieldId, Object> wiValues = new HashMap<MetafieldId, Object>();
        wiValues.put(WorkInstructionBizMetafield.NOMINATED_CHE, null);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues, inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues, inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, wiValues, inContext);
    }

    /**
     * Handles Ches 720 and 722 in turn. For each it sets kind RMG and operating mode
     * REQUIRE_HANDLER as Java ordinals cast to long, clears _powRef to null and _pow to 0, assigns
     * the pool and logs the Che in. The first four values are set through Ecn4Util.setValue by
     * field-name strings, so those strings must match Che's field names. Clearing the PointOfWork
     * link here leaves each test's own helper as the only place a Che gets its PointOfWork.
     */
    private void prepareRailChes(@SuppressWarnings({"TypeMayBeWeakened"}) final IEcn4Context inContext) throws Exception {
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_poolRailKey, inContext);
        assertNotNull(pool);
        final CheNaturalKey[] eqKeys = new CheNaturalKey[]{
                _cheRMGKey1,
                _cheRMGKey2
        };
        for (final CheNaturalKey eqKey : eqKeys) {
            final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqKey, inContext);
            assertNotNull(liftChe);
            Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
            Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
            Ecn4Util.setValue(liftChe, "_powRef", null);
            Ecn4Util.setValue(liftChe, "_pow", 0L);
            DomainModelTestUtil.update(liftChe, Collections.<MetafieldId, Object>singletonMap(
                            CheBizMetafield.POOL,
                            pool.getKey()
                    ),
                    inContext
            );
            // The pool update comes before the login, so the Che already belongs to the pool when
            // the login messages naming pool UNASSIGNED are processed.
            loginRailChe(inContext, liftChe.getShortName());
        }
    }

    /**
     * Sends two messages for the Che. The first is loginEquipment's FORM_LOGIN with AVAL='L', and
     * the second is FORM_UNAVAILABLE with AVAL='A'. Both carry PGRM CHE, LOGN 1234 and pool
     * UNASSIGNED. Only a non-null reply is checked; its content is not inspected.
     */
    private void loginRailChe(final IEcn4Context inContext, final String inCheId) {
        loginEquipment(inCheId, inContext);
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='" + inCheId + "'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
        final Document outputMsg = sendRequest(inputMsg, inContext);
        assertNotNull(outputMsg);
    }

    @Nullable
    private Document sendRequest(@NotNull final String inInputMsg, @NotNull final IEcn4Context inContext) {
        final XmlTree xmlTree = processRequest(inInputMsg, inContext);
        final Document outputMsg = xmlTree.getTreeDocument();
        return outputMsg;
    }

    /**
     * Creates a new XmlRdtRequestProcessor, with true as its boolean argument, for every message,
     * so no processor instance is shared between requests. It fails the test if handleMessage
     * returns null.
     */
    @NotNull
    private XmlTree processRequest(@Language("XML") @NotNull final String inInputMsg, @NotNull final IEcn4Context inContext) {
        final XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(true, inContext);
        final XmlTree outputXmlTree = xmlRdtRequestProcessor.handleMessage(inInputMsg);
        assertNotNull(outputXmlTree);
        return outputXmlTree;
    }

    /**
     * Builds a FORM_LOGIN message in two concatenations. Together they give the same element
     * structure as the FORM_UNAVAILABLE message in loginRailChe, with AVAL='L' in place of 'A'.
     */
    private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
        String inputMsg = "<message type='2632' "
                + "formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='" + inEqid + "'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>";
        inputMsg += "    </user>"
                + "  </che>"
                + "</message>";
        final Document xmlDocument = sendRequest( inputMsg, inContext );
        assertNotNull( xmlDocument );
    }

    /**
     * Returns whatever JobListFilterManager.getDefault gives for the context. It reaches the
     * filter under test only if the DEFAULT_JOBLIST_FILTER property set in initContext took
     * effect. The cast throws ClassCastException if the registry's manager is not a
     * JobListFilterManager.
     */
    private IJobListFilter getNonNominatedRailCheJobListFilter(final IEcn4Context inContext) {
        final JobListFilterManager jobListFilterManager = (JobListFilterManager) inContext.getExtensionManagerRegistry().getJobListFilterManager();
        return jobListFilterManager.getDefault(inContext);
    }

    /**
     * Calls accept with the Che, the work instruction and the PointOfWork list inside a read
     * action, then unboxes the Boolean. It first asserts that the result and its value are
     * non-null, so a null answer from the filter fails the test instead of counting as false. The
     * PointOfWork list is the one the current test's helper returned, not a lookup of the Che's
     * own PointOfWork.
     */
    private boolean testAccept(@NotNull final Che inChe, @NotNull final WorkInstruction inWorkInstruction,
                               @NotNull final List<PointOfWork> inPointOfWorkList, @NotNull final IJobListFilter inTestFilter,
                               @NotNull final IEcn4Context inContext) {
        final AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(final ActionResult<Boolean> inResult) {
                inResult.setResultValue(inTestFilter.accept(inChe, inWorkInstruction, inPointOfWorkList));
            }
        };
        final ActionResult<Boolean> actionResult = readAction.execute();
        assertNotNull(actionResult);
        assertNotNull(actionResult.getResultValue());
        return actionResult.getResultValue().booleanValue();
    }

    /**
     * Natural keys of the three test containers. prepareContainers places container 1 in the yard
     * and containers 2 and 3 on rail.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * Key holders for the three work instructions. getDomainObjectByKey followed by assertNotNull
     * requires records with these keys to exist in the test data, and prepareMove and update reach
     * the work instructions only through these holders.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    /**
     * K31 and K32 are the two rail PointOfWorks and UNASSIGNED is the yard one. prepareData sets
     * their dispatch mode, rail flag and owning pool.
     */
    private static final PointOfWorkNaturalKey _pointOfWorkRailKey1 = PointOfWorkNaturalKey.get("K31");
    private static final PointOfWorkNaturalKey _pointOfWorkRailKey2 = PointOfWorkNaturalKey.get("K32");
    private static final PointOfWorkNaturalKey _pointOfWorkYardKey = PointOfWorkNaturalKey.get("UNASSIGNED");
    /**
     * Queue natural keys as named in the data. prepareData links the first to K31's shift, the
     * second to K32's shift and the third to UNASSIGNED's shift.
     */
    private static final WorkQueueNaturalKey _workQueueRailKey1 = WorkQueueNaturalKey.get("Rail Queue");
    private static final WorkQueueNaturalKey _workQueueRailKey2 = WorkQueueNaturalKey.get("Road Queue");
    private static final WorkQueueNaturalKey _workQueueYardKey = WorkQueueNaturalKey.get("yard-Admin");
    private static final PoolNaturalKey _poolRailKey = PoolNaturalKey.get("UNASSIGNED");
    /**
     * Ches 720 and 722, which prepareRailChes makes RMG-kind and logs in. Every Che list in the
     * tests holds them in this order.
     */
    private static final CheNaturalKey _cheRMGKey1 = CheNaturalKey.get("720");
    private static final CheNaturalKey _cheRMGKey2 = CheNaturalKey.get("722");
}
