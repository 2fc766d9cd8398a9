/*
 * Tests a job-list filter extension that is loaded from a sample extension directory and installed
 * as the default job-list filter. Each test builds a CacheTemplate whose createBootStrap supplies
 * a bootstrap that sets the yard and filter system properties. Its execute method then creates
 * domain objects such as work instructions, containers, a rail car and CHEs. The filter is
 * obtained from the job-list filter manager and called inside read actions, and the tests assert
 * which work instructions survive getFurtherRefinedList or pass accept. The two rail-cone tests
 * share the container keys, work-instruction key holders and natural-key fields declared at the
 * end of the class, and they call setContext and init on the filter before any accept call.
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
import com.talbero.ecn4.extensions.api.IExtensionManager;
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
import com.talbero.ecn4.model.impl.EcParameter;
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
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtRequestProcessor;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.ContainerSparcsBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import com.talbero.xpscache.constants.RailConeStatus;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.intellij.lang.annotations.Language;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 * Test case for Nominated CHE TP Range joblist filter extension
 */
public class NominatedCheTpRangeJobListFilterSaTestSuite extends Ecn4TestCase {

  /**
   * Checks PositionHandler.getColumnsDifferenceInChassisBins on WB slots against the lbct yard.
   * The sign is from-slot minus to-slot: WB010 to WB011 gives -1, WB010 to WB008 gives 2, and a
   * slot compared with itself gives 0.
   */
  @Test
  public void testSlotsFromPosition() {
    // Uses the lbct template, so the yard file and default filter properties come from its
    // bootstrap rather than from TestConfiguration.DEFAULT alone.
    CacheTemplate template = new lbctCacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // The checks run inside an AbstractReadAction. execute hands back an ActionResult instead
        // of throwing, so a failure raised in run reaches the test only through
        // throwExceptionIfExists.
        final AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            validateSlotDifference(context, "WB010", "WB011", -1);
            validateSlotDifference(context, "WB010", "WB012", -2);
            validateSlotDifference(context, "WB010", "WB009", 1);
            validateSlotDifference(context, "WB010", "WB008", 2);
            validateSlotDifference(context, "WB010", "WB010", 0);
          }
        };

        ActionResult<Void> actionResult = action.execute();
        // If this call were dropped, an assertion failure recorded in the result would not fail
        // the test.
        actionResult.throwExceptionIfExists();
      }

      // Despite its name, inTolerance is the exact expected difference, not a bound. The method
      // fails if no difference is returned at all (the Optional is empty) and also fails on any
      // other value.
      private void validateSlotDifference(IEcn4Context inContext, String inFromSlot, String inToSLot,
                                          int inTolerance) {
        PositionHandler positionHandler = new PositionHandler(inContext);
        Optional<Integer> columnDiffOption = positionHandler.getColumnsDifferenceInChassisBins(inFromSlot, inToSLot);

        TestCase.assertTrue(columnDiffOption.isPresent());
        TestCase.assertEquals(inTolerance, columnDiffOption.get().intValue());
      }
    };

    // Builds the bootstrap through createBootStrap and then runs execute with it. None of the code
    // above runs until this call.
    template.initAndExecute();
  }

  /**
   * Abstract base for the tests that use the lbct yard with the extension bootstrap. Subclasses
   * supply only execute.
   */
  private static abstract class lbctCacheTemplate extends CacheTemplate {
    lbctCacheTemplate() {
      super(TestConfiguration.DEFAULT);
    }

    @Override
    protected Ecn4Bootstrap createBootStrap() {
      // The second argument is the extension source directory, given as a path that starts with
      // "/..". The anonymous subclass adds yard and filter properties on top of the base context
      // set-up.
      return new ExtensionXmlRdtTestBootstrap(getTestConfiguration(),
          "/../ecn4-extensions/sample/nominated_che_tpRange_joblistFilter/src/com/talbero/ecn4/xmlrdt/impl/filters") {
        @Override
        protected void initContext() {
          // Both properties are set after the base initialisation. System.setProperty is JVM-wide,
          // so they stay set for any later test in the same JVM.
          super.initContext();
          System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/lbct_wb_yard.nyd");
          // This class name must match the filter class in the extension directory. The rail-cone
          // tests obtain their filter through getDefault on the manager.
          System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER", "com.talbero.ecn4.xmlrdt.impl.filters.NominatedCheTpRangeJobListFilter");
        }
      };
    }
  }

  /**
   * Creates 20 work instructions for slots WB011 to WB030, so list index i maps to WB0(11+i).
   * Expectations are given as list indices of kept and dropped moves.
   */
  @Test
  public void testBasicJobListFilter() {
    /**
     * This test case will generate 20 WI
     * TEST1000001
     * TEST1000002
     * ...
     * TEST1000020
     */
    PrepareMovesClass prepareMovesClass = new PrepareMovesClass(11, 30);

    // The CHE is at WB015. Indices 1, 2, 13 and 14 (WB012, WB013, WB024, WB025) must be kept.
    // Indices 0, 15 and 16 (WB011, WB026, WB027) must be dropped.
    validateDirection("WB015", prepareMovesClass, Arrays.asList(1, 2, 13, 14), Arrays.asList(0, 15, 16));

    // Same range in reverse, so index i maps to WB0(30-i): index 0 is WB030 and index 19 is WB011.
    PrepareMovesClass reverseMovesClass = new PrepareMovesClass(30, 11);
    // The CHE is at WB025. Indices 2, 3, 14 and 15 (WB028, WB027, WB016, WB015) must be kept.
    // Indices 0, 1, 16 and 17 (WB030, WB029, WB014, WB013) must be dropped.
    validateDirection("WB025", reverseMovesClass, Arrays.asList(2, 3, 14, 15), Arrays.asList(0, 1, 16, 17));
  }

  /**
   * Discharge variant. Containers and work instructions are first created with the placeholder
   * slot string, and the real WB slots are then written into the work instruction and the
   * container fields.
   */
  @Test
  public void testDischargeJobListFilter() {
    /**
     * This test case will generate 20 WI
     * TEST1000001
     * TEST1000002
     * ...
     * TEST1000020
     */
    PrepareMovesClass prepareMovesClass = new PrepareMovesClass(11, 30) {
      @Override
      String getSlotString(int inSlotIndex) {
        // Every slot passed to the base prepareMoves becomes this same text, so each work
        // instruction and container starts with an identical location.
        return "RAILCARPOS";
      }

      @Override
      List<WorkInstruction> prepareMoves(IEcn4Context inContext) {
        // The base method already assigns estimated move times 100 ms apart. Only the slot fields
        // are rewritten below.
        List<WorkInstruction> initialList = super.prepareMoves(inContext);
        // Recomputes the base method's step so the slots are visited in the same order the work
        // instructions were created. This keeps count aligned with the list index.
        int step = _toSlot > _fromSlot ? 1 : -1;

        int count = 0;
        // Inclusive loop from _fromSlot to _toSlot. With 11 to 30 it runs 20 times, matching the
        // 20 entries in initialList.
        for (int slotIndex = _fromSlot; slotIndex != _toSlot + step; slotIndex += step) {
          WorkInstruction workInstruction = initialList.get(count);
          // super.getSlotString gives the WB0%02d text, because the override in this subclass
          // returns only the placeholder.
          String toPosition = super.getSlotString(slotIndex);

          // _locSlot is written directly on the work instruction with Ecn4Util.setValue, bypassing
          // the metafield updates used elsewhere.
          Ecn4Util.setValue(workInstruction, "_locSlot", toPosition);
          Container container = workInstruction.getContainer();
          Ecn4Util.setValue(container, "_n4OptimalRailTZSlot", toPosition);
          count++;
        }
        return initialList;
      }
    };

    // Uses the same CHE position and kept indices as the basic test. Indices 0 and 15 (WB011,
    // WB026) must be dropped, and index 16 is left unchecked here.
    validateDirection("WB015", prepareMovesClass, Arrays.asList(1, 2, 13, 14), Arrays.asList(0, 15));

  }

  /**
   * Expects no rejections when the CHE's last yard position is not a WB slot. Indices 0, 1, 2, 17,
   * 18 and 19 (WB011 to WB013 and WB028 to WB030) must all be kept.
   */
  @Test
  public void testInvalidCheLastPositionJobListFilter() {
    /**
     * This test case will generate 20 WI
     * TEST1000001
     * TEST1000002
     * ...
     * TEST1000020
     */
    PrepareMovesClass prepareMovesClass = new PrepareMovesClass(11, 30);

    // If LastPosition of CHE is lost, no check will be made and should accept All.
    validateDirection("330A04.C", prepareMovesClass, Arrays.asList(0, 1, 2, 17, 18, 19), Collections.emptyList());
    // Same expectations with an empty last yard position. Each validateDirection call builds a
    // fresh template and moves.
    validateDirection("", prepareMovesClass, Arrays.asList(0, 1, 2, 17, 18, 19), Collections.emptyList());
  }

  /**
   * Spaces moves 2 minutes apart instead of 100 ms. After the initial 2-minute offset, index i has
   * an estimated time of now plus 2 + 2i minutes.
   */
  @Test
  public void testCustomJobListFilterEMT() {
    PrepareMovesClass prepareMovesClass = new PrepareMovesClass(11, 30) {
      @Override
      void addOffsetBetweenMoves(@NotNull Calendar inOutCalendar) {
        inOutCalendar.add(Calendar.MINUTE, +2);
      }
    };

    // The CHE is at WB011. Indices 0, 1, 5 and 6 (WB011, WB012, WB016, WB017, at +2, +4, +12 and
    // +14 minutes) must be kept. Indices 7 and 8 (WB018, WB019, at +16 and +18 minutes) must be
    // dropped.
    validateDirection("WB011", prepareMovesClass, Arrays.asList(0, 1, 5, 6), Arrays.asList(7, 8));
  }

  /**
   * Runs one filter scenario in its own lbct template, so every call gets a new bootstrap and a
   * newly created set of moves. Indices refer to the order of the list returned by prepareMoves.
   * Indices that appear in neither list are not checked.
   */
  private void validateDirection(@NotNull String inCheLastKnownPosition,
                                 @NotNull PrepareMovesClass prepareMovesClass,
                                 @NotNull List<Integer> inValidSlots, @NotNull List<Integer> inInvalidSlots) {
    CacheTemplate template = new lbctCacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

        final IEcn4Context context = inBootstrap.getContext();

        // Moves are created inside execute so they live in this template's cache, not in one from
        // an earlier call.
        final List<WorkInstruction> loadWorkInstructions = prepareMovesClass.prepareMoves(context);

        // The CHE's last yard position is what the expectations in the callers are built around.
        Che che = getCheWithLastKnownPos(inCheLastKnownPosition, context);

        IExtensionManager<IJobListFilter> jobListFilterManager = context.getExtensionManagerRegistry().getJobListFilterManager();
        // Fetches the filter by its registered name with an initializer built from "Yes". The
        // assertNotNull catches a name that does not resolve to a loaded filter.
        final IJobListFilter joblistFilter = jobListFilterManager.get("Nominated Che Tp Range Moves", JobListFilterManager.createInitializer("Yes", context), context);
        assertNotNull(joblistFilter);

        final AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            // The whole prepared list is refined in one call. Membership below is tested with
            // List.contains, so it depends on WorkInstruction equality.
            List<WorkInstruction> refinedList = joblistFilter.getFurtherRefinedList(che, loadWorkInstructions);
            for (int validSlot : inValidSlots) {
              // The failure message names the missing work instruction and lists the refined
              // result, to make a failing index easier to trace.
              assertTrue(String.format("%s not in %s", loadWorkInstructions.get(validSlot).toLogString(), Ecn4Util.concatenateLogStrings(refinedList)), refinedList.contains(loadWorkInstructions.get(validSlot)));

            }
            for (int validSlot : inInvalidSlots) {
              // Each listed index must be absent from the refined list.
              assertFalse(refinedList.contains(loadWorkInstructions.get(validSlot)));
            }
          }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }
    };

    template.initAndExecute();
  }

  /**
   * Always uses CHE "701". The last yard position is set directly on its EC state, outside any
   * action, and the same instance is returned.
   */
  private Che getCheWithLastKnownPos(String inLastKnownPosition, IEcn4Context inContext) {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
    assertNotNull(che);
    che.getECState().setLastYardPosition(inLastKnownPosition);
    return che;
  }

  /**
   * Builds one work instruction per slot over an inclusive range in either direction. Tests change
   * behaviour by overriding getSlotString, addInitialOffset, addOffsetBetweenMoves or prepareMoves
   * itself.
   */
  private class PrepareMovesClass {
    final int _fromSlot;
    final int _toSlot;

    public PrepareMovesClass(int inFromSlot, int inToSlot) {
      _fromSlot = inFromSlot;
      _toSlot = inToSlot;
    }

    List<WorkInstruction> prepareMoves(IEcn4Context inContext) {
      List<WorkInstruction> workInstructions = new ArrayList<>();
      // When _fromSlot equals _toSlot the step is -1, and the loop still runs exactly once. For
      // example, 5 to 5 visits 5, then reaches 4, which is 5 + step, and stops.
      int step = _toSlot > _fromSlot ? 1 : -1;

      long count = 0;
      // Ending at _toSlot + step makes _toSlot inclusive in both directions.
      for (int slotIndex = _fromSlot; slotIndex != _toSlot + step; slotIndex += step) {
        // count is incremented before use, so keys and numbers start at 1.
        count++;

        // Count 1 gives TEST1000001 and count 20 gives TEST1000020. The %02d pads only up to two
        // digits, so count 100 would give TEST10000100.
        ContainerNaturalKey sampleContainerKey = ContainerNaturalKey.get(String.format("TEST10000%02d", count));
        String locSlot = getSlotString(slotIndex);

        // The first work instruction receives 8001 and 1, and the twentieth receives 8020 and 20.
        WorkInstruction workInstruction = WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 8000 + count, count, 1,
            sampleContainerKey, locSlot);

        workInstructions.add(workInstruction);

        Container container = workInstruction.getContainer();
        // The container's _n4OptimalRailTZSlot is set to the same slot as the work instruction's
        // location.
        Ecn4Util.setValue(container, "_n4OptimalRailTZSlot", locSlot);
      }

      // All estimated times are based on the wall-clock time at the moment of preparation.
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(System.currentTimeMillis());

      addInitialOffset(cal);

      // Each work instruction takes the current calendar time and the calendar is then advanced.
      // By default the third one is at now plus 2 minutes plus 200 ms.
      for (WorkInstruction workInstruction : workInstructions) {
        // Set the estimated move time of each WI, spaced by the move offset
        Ecn4Util.setValue(workInstruction, "_estimatedMoveTime", cal.getTime());
        addOffsetBetweenMoves(cal);
      }
      return workInstructions;
    }

    /**
     * Hook for the offset applied once, before the first move time.
     */
    void addInitialOffset(@NotNull Calendar inOutCalendar) {
      inOutCalendar.add(Calendar.MINUTE, 2);
    }

    /**
     * Hook for the gap between consecutive moves.
     */
    void addOffsetBetweenMoves(@NotNull Calendar inOutCalendar) {
      inOutCalendar.add(Calendar.MILLISECOND, 100);
    }

    String getSlotString(int inSlotIndex) {
      // Index 11 gives WB011 and index 5 gives WB005. Indices of 100 and above give WB0 followed
      // by all their digits.
      return String.format("WB0%02d", inSlotIndex);
    }
  }

  /**
   * Rail-load case. It creates a rail car, sets up three RLOD moves nominated to CHE 720, turns
   * that CHE into an RMG and logs it in, then checks accept for each move across eight rows of
   * cone settings.
   */
  @Test
  public void testNominatedCheJobListFilterAcceptRailConesLoadCase() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return new NominatedCheTpRangeJobListFilterTestBootStrap(getTestConfiguration());
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // Car "Indigo" with gkey and pkey -5001, inbound train MYTRAIN1, no outbound train, 3
        // platforms, 2 twenties per platform and 2 tiers.
        createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "", 3L, 2L, 2L, context);
        prepareMoves(context);

        //
        // prepare the Rail mounted gantry
        //
        prepareRMGs(context);

        //
        // prepare test data
        //
        prepareTestDataAndTestJobListFilter(context);

      }

      // Returns containers 2 and 3 to their yard positions and sets all three work executions back
      // to CARRY_READY, asserting that each is not complete. It runs every iteration so a bottom
      // tier completed in an earlier row does not carry over.
      private void resetWorkExecution(IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303A16.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303A16.C", inContext);

        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
          @Override
          protected void run(ActionResult<Void> inResult) throws Throwable {
            WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(wi1);
            WorkExecution we = wi1.getWorkExecution();
            assertNotNull(we);
            // The same stage change and check are repeated for each of the three work instructions
            // fetched by key.
            we.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
            assertFalse(we.isComplete());

            WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
            assertNotNull(wi2);
            we = wi2.getWorkExecution();
            assertNotNull(we);
            we.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
            assertFalse(we.isComplete());

            WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
            assertNotNull(wi3);
            we = wi3.getWorkExecution();
            assertNotNull(we);
            we.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
            assertFalse(we.isComplete());
          }
        };

        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();
      }

      // Container 1 (40ST) is set at 303A16.A, and containers 2 and 3 (20ST) at 303A16.B and
      // 303A16.C. All three work instructions are nominated to CHE 720 and prepared as RLOD moves
      // to Indigo.1T1, Indigo.1B1 and Indigo.1B2.
      private void prepareMoves(IEcn4Context inContext) {

        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(liftChe);

        // Sets the types of blocks AE, AF and AG. The discharge test repeats the same three calls.
        WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
        WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
        WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);

        // Associates stack block AF with TZ block AG.
        setTransferZoneAssociation("AF", "AG", inContext);

        Map<MetafieldId, Object> cntrValues = new HashMap<>();

        cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
        DomainModelTestUtil.update(_containerNaturalKey1, cntrValues, inContext);

        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A16.A", inContext);

        cntrValues = new HashMap<>();

        cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
        // The location type and id are written to the container fields here, and the position is
        // updated separately just below. Both are kept the same.
        cntrValues.put(ContainerSparcsBizMetafield.LOC_TYPE, 'Y');
        cntrValues.put(ContainerSparcsBizMetafield.LOC_ID, "303A16.B");
        DomainModelTestUtil.update(_containerNaturalKey2, cntrValues, inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303A16.B", inContext);

        cntrValues = new HashMap<>();

        cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
        cntrValues.put(ContainerSparcsBizMetafield.LOC_TYPE, 'Y');
        cntrValues.put(ContainerSparcsBizMetafield.LOC_ID, "303A16.C");
        DomainModelTestUtil.update(_containerNaturalKey3, cntrValues, inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303A16.C", inContext);

        Map<MetafieldId, Object> wiValues = new HashMap<>();
        // One map is reused to nominate CHE 720 on all three work instructions.
        wiValues.put(WorkInstructionBizMetafield.NOMINATED_CHE, liftChe.getKey());

        DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues, inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues, inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, wiValues, inContext);

        // From yard position 303A16.A (location type 'Y') to rail slot Indigo.1T1 (type 'R'). The
        // next two calls fill the bottom-tier slots 1B1 and 1B2.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _workInstructionKeyHolder1, WorkInstructionMoveKind.RLOD, 'Y', "303A16.A", 'R', "Indigo.1T1", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, _workInstructionKeyHolder2, WorkInstructionMoveKind.RLOD, 'Y', "303A16.B", 'R', "Indigo.1B1", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, _workInstructionKeyHolder3, WorkInstructionMoveKind.RLOD, 'Y', "303A16.C", 'R', "Indigo.1B2", inContext);
      }

      // Builds a CHE zone, makes POW K33 a rail POW assigned to CHE 720, and then runs each row of
      // testValues against the default filter.
      private void prepareTestDataAndTestJobListFilter(IEcn4Context inContext) throws Exception {

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);

        List<PointOfWork> pointOfWorkList = new ArrayList<>();

        Map<MetafieldId, Object> values = new HashMap<>();
        // The zone uses CHE id 50, rows 301 to 304 and columns 15 to 18, with identical selection
        // and ordering ranges.
        values.put(CheZoneBizMetafield.CHE_ID, 50L);
        values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
        values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
        values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
        values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
        values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
        values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
        values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
        values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);

        DomainModelTestUtil.createNewCheZone(values, inContext);

        // The POW list passed to every accept call holds only K33.
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_K_33_KEY, inContext);
        assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, Boolean.TRUE), inContext);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
        pointOfWorkList.add(pointOfWork);

        // setContext and init are called once, before any accept call. The same filter instance is
        // reused for all rows.
        IJobListFilter filter = getNominatedCheTpRangeJobListFilter(inContext);
        filter.setContext(inContext);
        filter.init();

        // Row layout: the incompatibility field name, the cone-status field name, the RL_CONES
        // value, then cone status and incompatibility reason for the top tier, bottom tier 1 and
        // bottom tier 2. Then come three flags: whether top is accepted, whether both bottoms are
        // accepted, and whether the bottoms are completed first. Row 1 uses NO_CONES on top and
        // UNLOCKED_CONES below with RL_CONES "1", and expects top accepted and bottoms rejected
        // after the bottoms are completed.
        Object[][] testValues = {
            {"_carrierIncompatibilityReason", "_railConeStatus", "1", Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.UNLOCKED_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.UNLOCKED_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Boolean.TRUE, Boolean.FALSE, Boolean.TRUE
            },
            {"_carrierIncompatibilityReason", "_railConeStatus", "1", Long.valueOf(RailConeStatus.UNKNOWN.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.UNLOCKED_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.UNLOCKED_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Boolean.TRUE, Boolean.FALSE, Boolean.TRUE
            },
            {"_carrierIncompatibilityReason", "_railConeStatus", "1", Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Boolean.FALSE, Boolean.TRUE, Boolean.FALSE
            },
            {"_carrierIncompatibilityReason", "_railConeStatus", "1", Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Boolean.FALSE, Boolean.TRUE, Boolean.FALSE
            },
            {"_carrierIncompatibilityReason", "_railConeStatus", "1", Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Boolean.FALSE, Boolean.FALSE, Boolean.TRUE
            },
            {"_carrierIncompatibilityReason", "_railConeStatus", "1", Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue()),
                                                                       Boolean.FALSE, Boolean.FALSE, Boolean.TRUE
            },
            {"_carrierIncompatibilityReason", "_railConeStatus", "1", Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue()),
                                                                       Boolean.FALSE, Boolean.FALSE, Boolean.TRUE
            },
            {"_carrierIncompatibilityReason", "_railConeStatus", "0", Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue()),
                                                                       Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Long.valueOf(CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue()),
                                                                       Boolean.FALSE, Boolean.TRUE, Boolean.FALSE
            }

        };


        //
        // Now iterate over this
        //
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_CNTZLOD.getLiteral(), "1");

        // Containers are fetched once and the same instances are changed in every row.
        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container1);

        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        assertNotNull(container2);
        Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(container3);

        // Key holder 1 is the top-tier move, and key holders 2 and 3 are the two bottom-tier
        // moves.
        WorkInstruction wiTopTier1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wiTopTier1);
        WorkInstruction wiBottomTier1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        assertNotNull(wiBottomTier1);
        WorkInstruction wiBottomTier2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
        assertNotNull(wiBottomTier2);

        int testCount = 0;
        for (Object[] testValue : testValues) {
          String carrierIncompatibilityFieldName = (String) testValue[0];
          String railConeStatusFieldName = (String) testValue[1];
          String rlCones = (String) testValue[2];
          // The (long) cast on an Object unboxes through Long, so these array entries must be
          // Long. An Integer would throw ClassCastException.
          long conesStatusTopTier = (long) testValue[3];
          long carrierIncompatibilityReasonTopTier = (long) testValue[4];
          long conesStatusBottomTier1 = (long) testValue[5];
          long carrierIncompatibilityReasonBottomTier1 = (long) testValue[6];
          long conesStatusBottomTier2 = (long) testValue[7];
          long carrierIncompatibilityReasonBottomTier2 = (long) testValue[8];
          boolean shouldSucceedTop = (boolean) testValue[9];
          boolean shouldSucceedBottom = (boolean) testValue[10];
          boolean bottomTierCompleted = (boolean) testValue[11];

          // RL_CONES changes per row. Only the last row uses "0".
          DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_CONES.getLiteral(), rlCones);

          // Cone status and incompatibility reason are written straight onto the cached container
          // fields by name.
          Ecn4Util.setValue(container1, railConeStatusFieldName, conesStatusTopTier);
          Ecn4Util.setValue(container2, railConeStatusFieldName, conesStatusBottomTier1);
          Ecn4Util.setValue(container3, railConeStatusFieldName, conesStatusBottomTier2);

          Ecn4Util.setValue(container1, carrierIncompatibilityFieldName, carrierIncompatibilityReasonTopTier);
          Ecn4Util.setValue(container2, carrierIncompatibilityFieldName, carrierIncompatibilityReasonBottomTier1);
          Ecn4Util.setValue(container3, carrierIncompatibilityFieldName, carrierIncompatibilityReasonBottomTier2);

          String topTierMessage = shouldSucceedTop ? "Expecting to Accept Top Tier" : "Expecting to Reject Top Tier";
          String bottomTier1Message = shouldSucceedBottom ? "Expecting to Accept Bottom tier 1" : "Expecting to Reject Bottom Tier 1";
          // Both bottom-tier messages and assertions use the single shouldSucceedBottom flag.
          String bottomTier2Message = shouldSucceedBottom ? "Expecting to Accept Bottom Tier 2" : "Expecting to Reject Bottom Tier 2";

          // The reset runs before the optional completion below, so rows with bottomTierCompleted
          // false see all three moves as not complete.
          resetWorkExecution(inContext);

          // Moves containers 2 and 3 onto their rail slots and asserts that their work
          // instructions are complete. The 5-second pause runs only in these rows. An interruption
          // restores the thread's interrupt flag and the row continues.
          if (bottomTierCompleted) {
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "Indigo.1B1", inContext);
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "Indigo.1B2", inContext);

            DomainModelTestUtil.assertCompleteWorkInstruction(_workInstructionKeyHolder2, inContext);
            DomainModelTestUtil.assertCompleteWorkInstruction(_workInstructionKeyHolder3, inContext);
            try {
              Thread.sleep(5000);
            } catch (InterruptedException ex) {
              Thread.currentThread().interrupt();
            }
          }

          LOGGER.info(String.format("Test-RLOD-Cones (%d) Start", testCount));

          // The top move is evaluated first, then the two bottom moves, all with the same CHE, POW
          // list and filter.
          assertEquals(topTierMessage, shouldSucceedTop, testAccept(che, wiTopTier1, pointOfWorkList, filter, inContext));
          assertEquals(bottomTier1Message, shouldSucceedBottom, testAccept(che, wiBottomTier1, pointOfWorkList, filter, inContext));
          assertEquals(bottomTier2Message, shouldSucceedBottom, testAccept(che, wiBottomTier2, pointOfWorkList, filter, inContext));

          // The post-increment logs the current row number, so the first row logs 0.
          LOGGER.info(String.format("Test-RLOD-Cones (%d) PASS", testCount++));
        }

      }
    };
    template.initAndExecute();
  }

  /**
   * Rail-discharge case. Two RDSC moves nominated to CHE 720 take containers from MYTRAIN1 to
   * 303A16.A. Only the top move is checked while the bottom containers' cone fields vary.
   */
  @Test
  public void testNominatedCheTpRangeJobListFilterAcceptRailConesDischargeCase() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return new NominatedCheTpRangeJobListFilterTestBootStrap(getTestConfiguration());
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // The car is created with the same arguments as in the load test.
        createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "", 3L, 2L, 2L, context);
        // Sets up the rail crane, pool, rail POW and work shift links before any moves are
        // prepared.
        prepareData(context);

        WorkFlowTestUtil.setYardBlockType("AE", 3, context);
        WorkFlowTestUtil.setYardBlockType("AF", 8, context);
        WorkFlowTestUtil.setYardBlockType("AG", 3, context);


        setTransferZoneAssociation("AF", "AG", context);

        // The rail work queue is looked up by a fixed key. prepareData fetches it the same way.
        WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, context);
        assertNotNull(railQueue);


        //
        // assume this is on Che 720
        //
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
        assertNotNull(che);

        Map<MetafieldId, Object> cntrValues = new HashMap<>();

        // Container 3 is placed on Indigo.1B1 through its container fields, and its position
        // record is updated to match.
        cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
        cntrValues.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
        cntrValues.put(ContainerSparcsBizMetafield.LOC_ID, "MYTRAIN1");
        cntrValues.put(ContainerSparcsBizMetafield.LOC_SLOT, "Indigo.1B1");
        DomainModelTestUtil.update(_containerNaturalKey3, cntrValues, context);

        Map<MetafieldId, Object> cntrPosValues = new HashMap<>();
        cntrPosValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        cntrPosValues.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
        cntrPosValues.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B1");
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, cntrPosValues, context);

        cntrValues = new HashMap<>();

        // Container 2 is placed on Indigo.1B2. This map uses the position metafield ids, and the
        // position update below repeats them.
        cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
        cntrValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        cntrValues.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
        cntrValues.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
        DomainModelTestUtil.update(_containerNaturalKey2, cntrValues, context);

        cntrPosValues = new HashMap<>();
        cntrPosValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        cntrPosValues.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
        cntrPosValues.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");

        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, cntrPosValues, context);

        Map<MetafieldId, Object> wiValues = new HashMap<>();
        // Move number 2, no transaction key, yard location MAIN, RDSC move kind, a fixed chassis
        // id, the rail queue and CHE 720 as the nominated CHE. The same values are set again for
        // key holder 1.
        wiValues.put(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf("2"));
        wiValues.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
        wiValues.put(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('Y'));
        wiValues.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
        wiValues.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
        wiValues.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
        wiValues.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
        wiValues.put(WorkInstructionBizMetafield.NOMINATED_CHE, che.getKey());

        DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues, context);

        // Container 2 moves from Indigo.1B2 to 303A16.A.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "Indigo.1B2", _workInstructionKeyHolder2, "303A16.A", context);
        WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
        assertNotNull(wi2);

        cntrValues = new HashMap<>();
        cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
        cntrValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        cntrValues.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
        cntrValues.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
        DomainModelTestUtil.update(_containerNaturalKey1, cntrValues, context);

        cntrPosValues = new HashMap<>();
        cntrPosValues.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        cntrPosValues.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
        cntrPosValues.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");

        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, cntrPosValues, context);

        wiValues = new HashMap<>();
        wiValues.put(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf("2"));
        wiValues.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
        wiValues.put(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('Y'));
        wiValues.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
        wiValues.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
        wiValues.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
        wiValues.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
        wiValues.put(WorkInstructionBizMetafield.NOMINATED_CHE, che.getKey());

        DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues, context);

        // Container 1, the 40ST on the top tier, moves from Indigo.1T1 to 303A16.A.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "Indigo.1T1", _workInstructionKeyHolder1, "303A16.A", context);
        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);

        assertNotNull(wi1);

        List<PointOfWork> pointOfWorkList = new ArrayList<>();

        // The POW list holds only the rail POW K32 that prepareData configured.
        PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, context);
        pointOfWorkList.add(railPOW);
        IJobListFilter filter = getNominatedCheTpRangeJobListFilter(context);
        filter.setContext(context);
        filter.init();

        // Only the bottom containers 2 and 3 are changed in the loop. The move under test is wi1,
        // for the top container.
        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
        Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);

        // Row layout: the incompatibility field name, the cone-status field name, the
        // incompatibility reason, the cone status, and whether wi1 is accepted. For example, NONE
        // with UNLOCKED_CONES is accepted, and NONE with NO_CONES is rejected.
        Object[][] testValues = {
            {"_carrierIncompatibilityReason", "_railConeStatus", Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()), Long.valueOf(RailConeStatus.UNLOCKED_CONES.toSerialValue()),
                Boolean.TRUE},
            {"_carrierIncompatibilityReason", "_railConeStatus", Long.valueOf(CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue()), Long.valueOf(RailConeStatus.UNLOCKED_CONES.toSerialValue()),
                Boolean.TRUE},
            {"_carrierIncompatibilityReason", "_railConeStatus", Long.valueOf(CarrierIncompatibilityReason.NONE.toSerialValue()), Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()), Boolean.FALSE},
            {"_carrierIncompatibilityReason", "_railConeStatus", Long.valueOf(CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue()), Long.valueOf(RailConeStatus.LOCKED_CONES.toSerialValue()),
                Boolean.FALSE},
            {"_carrierIncompatibilityReason", "_railConeStatus", Long.valueOf(CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue()), Long.valueOf(RailConeStatus.NO_CONES.toSerialValue()),
                Boolean.FALSE},
            {"_carrierIncompatibilityReason", "_railConeStatus", Long.valueOf(CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue()), Long.valueOf(RailConeStatus.LOCKED_CONES.toSerialValue()),
                Boolean.FALSE},
        };

        int testCount = 0;
        // RL_CONES is "1" for every row.
        DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CONES.getLiteral(), "1");

        for (Object[] testValue : testValues) {
          LOGGER.info(String.format("Start RDSD-CONES-TEST:  %d", testCount));
          String carrierIncompatibilityReasonField = (String) testValue[0];
          String railConeStatusField = (String) testValue[1];
          // These are Long and Boolean casts followed by unboxing, so each entry must be of that
          // wrapper type.
          long carrierIncompatibilityReason = (Long) testValue[2];
          long railConeStatus = (Long) testValue[3];
          boolean shouldSucceed = (Boolean) testValue[4];

          Ecn4Util.setValue(container2, carrierIncompatibilityReasonField, carrierIncompatibilityReason);
          Ecn4Util.setValue(container2, railConeStatusField, railConeStatus);
          Ecn4Util.setValue(container3, carrierIncompatibilityReasonField, carrierIncompatibilityReason);
          Ecn4Util.setValue(container3, railConeStatusField, railConeStatus);
          // The same filter and CHE are used in every row, with the bottom containers' state from
          // the row just written.
          assertEquals(shouldSucceed, testAccept(che, wi1, pointOfWorkList, filter, context));
          LOGGER.info(String.format("Stop RDSD-CONES-TEST:  %d  PASS", testCount++));
        }
      }
    };
    template.initAndExecute();
  }

  /**
   * Mount a track
   *
   * @param inGkey        i.e. -5001
   * @param inPkey        i.e. -5001
   * @param inCarID       Track ID
   * @param inInTrain     Arrival Train
   * @param inOutTrain    Departure Train
   * @param inNumPlatforms       How many platforms
   * @param inNum20sPerPlatform  How many 20s loadable per platform
   * @param inTiersHigh          The number of tiers of the tracks
   */
  private void createRailCar(long inGkey, long inPkey, String inCarID, String inInTrain, String inOutTrain,
                             long inNumPlatforms, long inNum20sPerPlatform, long inTiersHigh, IEcn4Context inContext) {

    // Creates a Car through its bundle's factory from a metafield map and processes the resulting
    // task queue. The car is then added to the cache mapper inside a write action.
    final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);

    assertNotNull(carIBundle);

    final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

    Map<MetafieldId, Object> values = new HashMap<>();
    values.put(XpsObjectSharedBizMetafield.G_KEY, inGkey);
    values.put(XpsObjectSharedBizMetafield.P_KEY, inPkey);
    // Table id 6 and object version 0 are fixed for every car created here.
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarID);
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);

    values.put(CarBizMetafield.CAR_ID, inCarID);
    values.put(CarBizMetafield.IN_TRAIN, inInTrain);
    values.put(CarBizMetafield.OUT_TRAIN, inOutTrain);
    values.put(CarBizMetafield.NUM_PLATFORMS, inNumPlatforms);
    values.put(CarBizMetafield.NUM_20S_PER_PLATFORM, inNum20sPerPlatform);
    values.put(CarBizMetafield.TIERS_HIGH, inTiersHigh);
    // Slot "2" and track "4" are fixed regardless of the arguments.
    values.put(CarBizMetafield.SLOT, "2");
    values.put(CarBizMetafield.TRACK, "4");

    XpsObject xpsCar = carFactory.createXpsObject(values);

    // The task queue created alongside the domain object is processed before the car is inserted
    // into the cache.
    ITaskQueue taskQueue = new TaskQueue(inContext);
    final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
    taskQueue.process();
    // Now insert car into the cache
    AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<Void> inResult) {
        // Updater.CACHE is passed so the add goes through the cache updater.
        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
      }
    };

    ActionResult<Void> actionResult = testAction.execute();
    actionResult.throwExceptionIfExists();
    assertNotNull(xpsCar);
  }

  /**
   * Assigns rail crane 720 to pool K32. Rail POW K32 is made manual-dispatch, rail and owned by
   * that pool, and linked to the crane. The first work shift owned by that POW then gets a start
   * time and duration and becomes the first related shift of both work queues.
   */
  private void prepareData(IEcn4Context inContext) {

    Che railCrane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
    assertNotNull(railCrane);
    Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
    assertNotNull(pool);

    DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

    PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
    assertNotNull(railPOW);

    // The dispatch mode is stored as its ordinal, wrapped in a Long.
    DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
    DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, true), inContext);
    DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);
    DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);
    // The crane's POW fields are also set directly, in addition to the metafield update above.
    Ecn4Util.setValue(railCrane, "_powRef", railPOW);
    Ecn4Util.setValue(railCrane, "_pow", railPOW.getKey());

    WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
    assertNotNull(railQueue);
    WorkQueue transQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
    assertNotNull(transQueue);

    IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
    // Reads all work shifts in a read action and returns them through the ActionResult.
    AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
      @Override
      protected void run(ActionResult<List<WorkShift>> inResult) {
        inResult.setResultValue(workShiftMapper.getAll());
      }
    };

    ActionResult<List<WorkShift>> actionResult1 = action.execute();
    actionResult1.throwExceptionIfExists();

    List<WorkShift> workShifts = actionResult1.getResultValue();
    // If there are no shifts, or none belongs to the rail POW, no shift or queue is changed.
    if (workShifts != null) {
      for (WorkShift shift : workShifts) {
        if (railPOW.equalsByKey(shift.getOwnerPow())) {
          Date now = new Date();
          // The start time is the current time and the duration is 3600 in whatever unit the shift
          // field uses.
          DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
          DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
          DomainModelTestUtil.update(railQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
          DomainModelTestUtil.update(transQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
          // Only the first matching shift is used.
          return;
        }
      }
    }
  }

  /**
   * Adds a transfer zone association between the given stack block and TZ block.
   */
  private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {

    // A Java assert statement is checked only when assertions are enabled in the JVM.
    IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
    assert yardModel != null;

    IXpsTransferZoneAssociationManager tzAssocManager;
    tzAssocManager = yardModel.getTZAssociationManager();

    XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
    // The record links the stack block to the TZ block in the yard model's association manager.
    tzAssocManager.addRecord(xpsTransferZoneAssociation);
  }

  @NotNull
  private IJobListFilter getNominatedCheTpRangeJobListFilter(IEcn4Context inContext) {
    // getDefault is reached through a cast to JobListFilterManager. The bootstraps in this class
    // set the default job-list filter property.
    JobListFilterManager jobListFilterManager = (JobListFilterManager) inContext.getExtensionManagerRegistry().getJobListFilterManager();
    return jobListFilterManager.getDefault(inContext);
  }

  /**
   * Calls accept on the filter inside a read action and returns its answer. Both the result and
   * its value are asserted non-null before throwExceptionIfExists runs.
   */
  private boolean testAccept(@NotNull final Che inChe,
                             @NotNull final WorkInstruction inWorkInstruction,
                             @NotNull final List<PointOfWork> inPointOfWorkList,
                             @NotNull final IJobListFilter inTestFilter,
                             @NotNull final IEcn4Context inContext) {

    AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
      @Override
      protected void run(ActionResult<Boolean> inResult) {
        inResult.setResultValue(
            inTestFilter.accept(inChe, inWorkInstruction, inPointOfWorkList));
      }
    };
    ActionResult<Boolean> actionResult = readAction.execute();
    assertNotNull(actionResult);
    assertNotNull(actionResult.getResultValue());
    actionResult.throwExceptionIfExists();

    // Unboxes the Boolean result value.
    return (boolean) actionResult.getResultValue();
  }

  /**
   * Bootstrap for the rail-cone tests. It turns extensions on and points them at the sample
   * extension directory under the home path.
   */
  private class NominatedCheTpRangeJobListFilterTestBootStrap extends Ecn4TestBootstrap {
    NominatedCheTpRangeJobListFilterTestBootStrap(@NotNull TestConfiguration inTestConfiguration) {
      super(inTestConfiguration);
    }

    @Override
    protected void initContext() {
      String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
      String extensionDirectoryPath = ecn4HomePath + "/../ecn4-extensions/sample/nominated_che_tpRange_joblistFilter/src/com/talbero/ecn4/xmlrdt/impl/filters";
      // The two extension properties are set before the base initialisation, while the
      // default-filter property is set after it.
      System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
      System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
      super.initContext();

      System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER", "com.talbero.ecn4.xmlrdt.impl.filters.NominatedCheTpRangeJobListFilter");
    }
  }

  /**
   * Only CHE 720 is prepared. Its kind and operating mode are set as ordinals, its POW is cleared,
   * and it is logged in through XML requests.
   */
  private void prepareRMGs(IEcn4Context inContext) throws Exception {
    String[] eqids = {
        "720"
    };
    for (String eqid : eqids) {
      Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
      assertNotNull(liftChe);


      // The fields hold longs, so the enum ordinals are cast to long.
      Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
      Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
      // Clear the POW of the CHE
      Ecn4Util.setValue(liftChe, "_powRef", null);
      // The POW reference is set to null and the POW key to 0.
      Ecn4Util.setValue(liftChe, "_pow", 0L);
      // The CHE's short name is used as the CHID in the login messages.
      loginRMG(inContext, liftChe.getShortName());
    }
  }

  /**
   * Sends a login request first and then the FORM_UNAVAILABLE message with AVAL='A'. Each response
   * must be non-null.
   */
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
    assertNotNull(outputMessage);
  }

  /**
   * Returns the JDOM document held by the processed XML tree.
   */
  @Nullable
  private Document sendRequest(@NotNull String inInputMsg, @NotNull IEcn4Context inContext) {
    XmlTree xmlTree = processRequest(inInputMsg, inContext);
    Document outputMessage = xmlTree.getTreeDocument();
    return outputMessage;
  }

  @NotNull
  private XmlTree processRequest(@Language(value = "XML") @NotNull String inInputMsg, @NotNull IEcn4Context inContext) {
    // A new XmlRdtRequestProcessor is created for each request.
    XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(true, inContext);
    XmlTree outputXmlTree = xmlRdtRequestProcessor.handleMessage(inInputMsg);
    assertNotNull(outputXmlTree);
    return outputXmlTree;
  }

  /**
   * Sends a FORM_LOGIN request with AVAL='L' for the given CHE id, which is inserted into the CHID
   * attribute as given.
   */
  private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    String inputMsg =
        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='" + inEqid + "'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * The three containers and three work-instruction keys are shared by both rail-cone tests.
   * Container 1 and key holder 1 are the top-tier move.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  /**
   * Work instructions are looked up by these fixed keys, which must exist in the test cache.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
  /**
   * Used by the load-cone test as the rail POW assigned to CHE 720.
   */
  private final static PointOfWorkNaturalKey POINT_OF_WORK_K_33_KEY = PointOfWorkNaturalKey.get("K33");
  private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("K32");
  /**
   * K32 is used as both the pool and the rail POW in the discharge test.
   */
  private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
  private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
  /**
   * The same CHE id that the load test looks up by literal and that prepareRMGs configures.
   */
  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
  private static final Logger LOGGER = Logger.getLogger(NominatedCheTpRangeJobListFilterSaTestSuite.class);
}
