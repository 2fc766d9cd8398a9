/*
 * Exercises CheHandler against a cache-backed context built by CacheTemplate. Each test wraps its
 * checks in a read or write action, runs it with execute and then calls throwExceptionIfExists, so
 * an exception recorded in the result fails the test. The tests cover looking up CHEs by kind, how
 * a CHE's point of work assignment changes its job list, and how location updates set the last
 * yard position. Before it sends location updates, the last test dispatches a work assignment to
 * CHE 701 and renames point of work K31 and its crane, using the two private helpers.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.mapper.api.IWorkShiftFilter;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.Test;

@Test(groups = {"core"})
public class CheHandlerSaTestSuite extends Ecn4TestCase {

   // Natural key of the CHE used in the job list coverage test; it is also passed as the user
   // parameter to the default job list filter and sorter.
   private static final String CHE_NATURAL_KEY = "54";
   // CHE 701 receives the dispatched work assignment; K31 is the point of work whose shift is
   // linked to the queue and which is renamed to CG1.
   private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
   private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

   @Test
   public void testGetCheByKind() {
      CacheTemplate template = new CacheTemplate() {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

            final IEcn4Context context = inBootstrap.getContext();

            AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
               @Override
               protected void run(ActionResult<Void> inResult) {
                  // Counts the checked CHEs so the test fails when getChesByKind returns an empty
                  // list, which would otherwise pass the loop without checking anything.
                  int assertionCount = 0;
                  CheHandler cheHandler = new CheHandler(context);
                  List<Che> cranes = cheHandler.getChesByKind(CheKind.CRANE);
                  for (Che straddle : cranes) {
                     TestCase.assertSame(CheKind.CRANE, straddle.getCheKindEnum());
                     assertionCount++;
                  }

                  TestCase.assertTrue(assertionCount > 0);
               }
            };
            ActionResult<Void> actionResult = action.execute();
            actionResult.throwExceptionIfExists();
         }
      };
      template.initAndExecute();
   }


   /**
    * Validates that the direct and indirect job list coverage logic works.
    */
   @Test
   public void testDirectAndIndirectJobListCoverage() {

      CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

            // A write action is used because the direct coverage check changes the CHE's point of
            // work fields.
            AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
               @Override
               protected void run(ActionResult<Void> inResult) {

                  IEcn4Context context = inBootstrap.getContext();
                  CheHandler cheHandler = new CheHandler(context);
                  Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_NATURAL_KEY),context);
                  TestCase.assertNotNull(che);
                  assertJoblistByIndirectCoverage(che, cheHandler);
                  assertJoblistByDirectCoverage(che, cheHandler, context);
               }

               private void assertJoblistByIndirectCoverage(Che inChe, CheHandler inCheHandler) {
                  //given that the CHE has null POW relation (indirect POW rule)
                  PointOfWork pointOfWork = inChe.getPow();
                  TestCase.assertNull(pointOfWork);
                  IEcn4Context context = inBootstrap.getContext();

                  IExtensionManager<IJobListFilter> jobListFilterManager = context.getExtensionManagerRegistry().getJobListFilterManager();
                  IJobListFilter jobListFilter = jobListFilterManager.getDefault(context);
                  IExtensionManager<IJobListSorter> jobListSortManager = context.getExtensionManagerRegistry().getJobListSortManager();
                  IJobListSorter jobListSorter = jobListSortManager.getDefault(context);

                  //when getting the entire job list
                  List<WorkInstruction> workInstructions = inCheHandler.getJobList(inChe, new DoubleValue<>(jobListFilter, jobListSorter));
                  //then it should have three jobs
                  TestCase.assertEquals("job list should have three jobs for indirect coverage", 3, workInstructions.size());
               }

               private void assertJoblistByDirectCoverage(Che inChe, CheHandler inCheHandler,IEcn4Context inContext) {
                  //given  that the CHE is now assigned to a single POW. i.e.K36 (direct assignment rule)
                  PointOfWork newPointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("K36"), inContext);
                  TestCase.assertNotNull(newPointOfWork);

                  // Sets the object reference and its stored key together, so both fields point at
                  // K36.
                  Ecn4Util.setValue(inChe, "_powRef", newPointOfWork);
                  Ecn4Util.setValue(inChe, "_pow", newPointOfWork.getKey());

                  IExtensionManager<IJobListFilter> jobListFilterManager = inContext.getExtensionManagerRegistry().getJobListFilterManager();
                  IJobListFilter jobListFilter = jobListFilterManager.getDefault(inContext);
                  // Unlike the indirect check, the default filter and sorter get the CHE's key as
                  // user parameter; the same instances are reused for the final call.
                  jobListFilter.setUserParameter(CHE_NATURAL_KEY);
                  IExtensionManager<IJobListSorter> jobListSortManager = inContext.getExtensionManagerRegistry().getJobListSortManager();
                  IJobListSorter jobListSorter = jobListSortManager.getDefault(inContext);
                  jobListSorter.setUserParameter(CHE_NATURAL_KEY);

                  // when getting the entire job list
                  List<WorkInstruction> workInstructions2 = inCheHandler.getJobList(inChe, new DoubleValue<>(jobListFilter, jobListSorter));

                  //then it should have zero jobs (direct assignment rule)
                  TestCase.assertEquals("job list should be empty since the CHE is directly assigned to pow K36",0, workInstructions2.size());

                  // Only checked to exist; the CHE is then detached by clearing the reference and
                  // setting the key to 0, after which the test expects the three jobs of indirect
                  // coverage again.
                  PointOfWork unassignedPointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                  TestCase.assertNotNull(unassignedPointOfWork);
                  Ecn4Util.setValue(inChe, "_powRef", null);
                  Ecn4Util.setValue(inChe, "_pow", 0L);

                  List<WorkInstruction> workInstructions4 = inCheHandler.getJobList(inChe, new DoubleValue<>(jobListFilter, jobListSorter));
                  TestCase.assertEquals("job list should have three jobs for original indirect coverage", 3, workInstructions4.size());
               }
            };
            ActionResult<Void> actionResult = action.execute();
            actionResult.throwExceptionIfExists();
         }
      };
      template.initAndExecute();
   }

   /**
    * Tests that location updates set the expected last yard position.
    */
   @Test
   public void testSettingLastKnownPosition() {
      CacheTemplate template = new CacheTemplate() {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

            final IEcn4Context context = inBootstrap.getContext();

            AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
               @Override
               protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
                  // The same CHE object is used for the setup, for reading its current work
                  // assignment and for every location update.
                  Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, context);
                  TestCase.assertNotNull(che);

                  // Setup runs before the current work assignment is read, so the assignment
                  // passed to applyLocationUpdate is the one just dispatched.
                  dispatchWorkAssignment(context, CHE_701_NK);
                  changePowAndCraneNames(context, POW_K31_NK, "CG1");

                  WorkAssignment currentWA = che.getCurrentWorkAssignment(context);
                  CheHandler cheHandler = new CheHandler(context);

                  // Each row starts with the expected last yard position, followed by one or more
                  // location update strings; for example, an update of Q3043 should give Q3, while
                  // rows expecting MAIN are updates that must leave the position unchanged.
                  final Object[][] testValues = {

                        {"303A",
                              "303A01.A"},
                        {"301A",
                              "301A"},
                        {"303A",
                              "303A01.Z"},

                        //levels not ranges should be accepted
                        {"301A",
                              "301A01."},
                        {"Q3",
                              "Q3043"},

                        {"MAIN",
                              "Q304"},

                        //throw out non-addresses
                        {"Q3",
                              "Q3"},
                        {"CG1",
                              "CG1"},
                        {"CG1-0",
                              "CG1-0"},
                        {"MAIN",
                              "TIP"},
                        //not flawless but should pass
                        {"MAIN",
                              "K31"}
                  };

                  for (Object[] outer : testValues) {
                     String requiredPositionUpdateString = (String)outer[0];
                     // Starts at 1 because index 0 holds the expected value.
                     for (int index = 1; index < outer.length; index++) {
                        // Resets the position before every update, so getLastYardPosition reads
                        // MAIN unless the update replaces it; setLastYardPosition adds the Y:
                        // qualifier when needed and getLastYardPosition strips it.
                        che.getCheECState().setLastYardPosition("MAIN");
                        String updateString = (String)outer[index];
                        cheHandler.applyLocationUpdate(che, currentWA, updateString);
                        String actualPositionUpdateString = che.getCheECState().getLastYardPosition();

                        // TestNG takes the actual value first and the expected value second, and
                        // the message names the update string that failed.
                        Assert.assertEquals(actualPositionUpdateString, requiredPositionUpdateString, String.format("Attempted location update with %s ->", updateString));
                     }

                  }
               }
            };
            ActionResult<Void> actionResult = action.execute();
            actionResult.throwExceptionIfExists();
         }
      };
      template.initAndExecute();
   }

   // Gives a point of work and its crane the same new name; the crane is the CHE whose natural key
   // has the same value as the point of work's, K31 here.
   private void changePowAndCraneNames(IEcn4Context inIEcn4Context, PointOfWorkNaturalKey inPointOfWorkNaturalKey, String inNewName) {
      PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inIEcn4Context);
      assertNotNull(pointOfWork);
      DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.NAME,
            inNewName), inIEcn4Context);
      Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()),
            inIEcn4Context);
      assertNotNull(crane);
      // The crane gets the point of work's key as its POW value.
      DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.POW,
            pointOfWork.getKey()), inIEcn4Context);
      // The short name gets the same value, so in the test CG1 names both the point of work and
      // its crane.
      DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.SHORT_NAME,
            inNewName), inIEcn4Context);
   }

   // Creates a work assignment for the CHE holding one fixed work instruction, links that
   // instruction's queue to a work shift owned by K31, then dispatches the assignment.
   private void dispatchWorkAssignment(IEcn4Context inIEcn4Context, CheNaturalKey inCheNaturalKey)
         throws Ecn4Exception {

      // The same key holder is passed to the dispatch call, so the dispatched instruction is the
      // one the assignment was created with.
      final IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
      WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(inCheNaturalKey,
            wiKeyHolder,
            inIEcn4Context);

      WorkInstruction wi = workAssignment.getFirstWorkInstruction(inIEcn4Context);
      assertNotNull(wi);
      WorkQueue wq = wi.getQueue();
      assertNotNull(wq);
      PointOfWorkHandler pointOfWorkHandler = new PointOfWorkHandler(inIEcn4Context);
      assertNotNull(pointOfWorkHandler);
      PointOfWork pointOfWork = pointOfWorkHandler.getByNaturalKey(POW_K31_NK, PointOfWork.class);
      assertNotNull(pointOfWork);

      IWorkShiftMapper workShiftMapper = inIEcn4Context.getWorkShiftMapper();
      // Takes the first shift whose owner point of work matches K31, compared by key rather than
      // by object identity.
      WorkShift workShift = workShiftMapper.getFirstByFilter(new IWorkShiftFilter() {
         @Override
         public boolean accept(WorkShift inCandidate) {
            return pointOfWork.equalsByKey(inCandidate.getOwnerPow());
         }
      });
      assertNotNull(workShift);
      // The queue's first related shift is set before the dispatch, so the dispatch works with the
      // queue already tied to K31's shift.
      DomainModelTestUtil.update(wq,
            Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT,
                  workShift.getKey()), inIEcn4Context);

      EcOperations operations = new EcOperations(inIEcn4Context);
      // Dispatches the assignment with a list holding only this one instruction key.
      operations.dispatchWorkAssignment(workAssignment, Arrays.asList(wiKeyHolder), false);

      // Reads the assignment back by natural key and checks that it still resolves after the
      // dispatch.
      WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(),
            inIEcn4Context);
      assertNotNull(updatedWorkAssignment);
   }

}
