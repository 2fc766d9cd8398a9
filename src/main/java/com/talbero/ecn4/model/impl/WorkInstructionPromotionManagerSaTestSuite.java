/*
 * Tests the default work instruction promoter against a bootstrapped cache. Each test runs its
 * body inside a CacheTemplate whose execute method receives the context. Helper methods read or
 * write the model through AbstractReadAction or AbstractWriteAction, call throwExceptionIfExists
 * before using any result, and hand the value back to the test. The first test checks that
 * promotions are tracked per Che and that a later promotion replaces a Che's earlier set. The
 * second checks that removing a promoted instruction from the model eventually drops it from the
 * promoter.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.collect.Iterables;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test
public final class WorkInstructionPromotionManagerSaTestSuite extends Ecn4TestCase {

  /**
   * Ensures that the WorkInstructionPromotionManager keeps track of promoted work instructions.
   */
  @Test
  public void testWorkInstructionPromotionManager() {
    CacheTemplate template;
    template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        IExtensionManager<IWorkInstructionPromoter> 
          workInstructionPromoterManager = context.getExtensionManagerRegistry().getWorkInstructionPromoterManager();
        // The test fails here unless a default promoter is registered for this context.
        IWorkInstructionPromoter promoter = workInstructionPromoterManager.getDefault(context);
        TestCase.assertNotNull("did not find the work instruction promotion manager", promoter);
        // The three Che keys must already exist in the model, because createChe only looks them up
        // and asserts that each one is found.
        Che che1 = createChe(CheNaturalKey.get("720"), context);
        Che che2 = createChe(CheNaturalKey.get("714"), context);
        Che che3 = createChe(CheNaturalKey.get("701"), context);
        
        // The ranges 1 to 10, 11 to 20 and 21 to 30 do not overlap, so each Che starts with its
        // own ten keys and no key is shared.
        WorkInstruction[] workInstructionList1 = createWorkInstructionList(1, 10);
        WorkInstruction[] workInstructionList2 = createWorkInstructionList(11, 20);
        WorkInstruction[] workInstructionList3 = createWorkInstructionList(21, 30);
        
        promoter.promoteWorkInstructions(che1, context, workInstructionList1);
        promoter.promoteWorkInstructions(che2, context, workInstructionList2);
        promoter.promoteWorkInstructions(che3, context, workInstructionList3);
        
        // Only a non-null result is checked here; the count is not.
        Collection<Long> workInstructionKey1 = promoter.getPromotedWorkInstructions(che1);
        TestCase.assertNotNull("che should contain promoted work instructions", workInstructionKey1);

        WorkInstruction[] emptyList = new WorkInstruction[0];
        // The test expects promoting an empty array to clear che1's earlier ten keys, so a
        // promotion must replace the Che's set rather than add to it.
        promoter.promoteWorkInstructions(che1, context, emptyList);
        
        Collection<Long> clearedWorkInstructionKeyList = promoter.getPromotedWorkInstructions(che1);
        TestCase.assertTrue("work instruction list should be empty", clearedWorkInstructionKeyList.isEmpty());
        
        // Keys 11 to 30 give 20 instructions, covering every key that che2 and che3 hold at this
        // point.
        WorkInstruction[] promotedWorkInstructionsByOtherChes = createWorkInstructionList(11, 30);
        TestCase.assertNotNull(promotedWorkInstructionsByOtherChes);
        promoter.promoteWorkInstructions(che1, context, promotedWorkInstructionsByOtherChes);
        
        Collection<Long> newlyPromotedWorkInstructions = promoter.getPromotedWorkInstructions(che1);
        // The test expects all 20 keys on che1 and none left on che2 or che3, so promoting keys to
        // one Che must take them away from any other Che.
        TestCase.assertEquals(promotedWorkInstructionsByOtherChes.length, newlyPromotedWorkInstructions.size());
        
        Collection<Long> promotedWorkInstructionChe2 = promoter.getPromotedWorkInstructions(che2);
        TestCase.assertTrue("che should not contain promoted work instructions", promotedWorkInstructionChe2.isEmpty());

        Collection<Long> promotedWorkInstructionChe3 = promoter.getPromotedWorkInstructions(che3);
        TestCase.assertTrue("che should not contain promoted work instructions", promotedWorkInstructionChe3.isEmpty());
      }
    };
    template.initAndExecute();
  }
  /**
   * Looks up and returns the Che with the given natural key.
   */
  @NotNull
  private static Che createChe
  (
    @NotNull final CheNaturalKey inCheNaturalKey,
    @NotNull final IEcn4Context inContext
  )
  {
    AbstractAction<Che> action = new AbstractReadAction<Che>(inContext) {
      @Override
      protected void run(final ActionResult<Che> inResult) {
        // The Che is fetched by its natural key inside a read action, and the test fails at once
        // if it is not found.
        CheHandler cheHandler = new CheHandler(inContext);
        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        TestCase.assertNotNull(che);
        inResult.setResultValue(che);
      }
    };
    // throwExceptionIfExists rethrows any failure recorded while run executed, so a failed read
    // never reaches the null check below.
    ActionResult<Che> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    Che che = actionResult.getResultValue();
    assertNotNull(che);
    return che;
  }
  
  /**
   * Checks to make sure that a promoted work instruction is removed from the promotion manager when it 
   * is removed from the domain model.
   */
  @Test
  public void testWorkInstructionPromotionListener() {
    CacheTemplate template;
    template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        IExtensionManager<IWorkInstructionPromoter> 
          workInstructionPromoterManager = context.getExtensionManagerRegistry().getWorkInstructionPromoterManager();
        final IWorkInstructionPromoter promoter = workInstructionPromoterManager.getDefault(context);
        TestCase.assertNotNull("did not find the work instruction promotion manager", promoter);
        Che che = createChe(CheNaturalKey.get("720"), context);
        
        // This instruction comes from the model, unlike the generated arrays, so that it can later
        // be removed through the mapper.
        final WorkInstruction workInstruction = getWorkInstructionFromDomainModel(context);
        
        promoter.promoteWorkInstructions(che, context, workInstruction);
        
        Collection<Long> workInstructionKey = promoter.getPromotedWorkInstructions(che);
        TestCase.assertTrue("work instruction did not get promoted", !workInstructionKey.isEmpty());

        // The removal runs in its own write action, and that action has completed before polling
        // starts.
        removeWorkInstruction(workInstruction, context);
        
        // The test does not assert right after removal; it polls this check until the promoter no
        // longer reports the instruction as promoted.
        Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
            boolean workInstructionPromoted = !promoter.isWorkInstructionPromoted(workInstruction);
            return workInstructionPromoted;
          }
        }, 1000L, 10000L);
        
        // After polling, the Che's whole promoted collection is expected to be empty, not just
        // free of this one key.
        Collection<Long> workInstructions = promoter.getPromotedWorkInstructions(che);
        TestCase.assertTrue("promotion manager should not have work instructions", workInstructions.isEmpty());
      }
    };
    
    template.initAndExecute();
  }
  
 
  /**
   * Creates work instructions with keys in the given inclusive range.
   */
  @NotNull
  private static WorkInstruction[] createWorkInstructionList
  (
    final int inKeyRangeMinValue,
    final int inKeyRangeMaxValue
  )
  {
    List<WorkInstruction> workInstructionList = new LinkedList<WorkInstruction>();
    // Both bounds are inclusive: (1, 10) yields 10 instructions and (11, 30) yields 20, while a
    // minimum above the maximum yields an empty array.
    for (int i = inKeyRangeMinValue; i <= inKeyRangeMaxValue; i++) {
      WorkInstruction workInstruction = new WorkInstruction();
      // The key is stored as a long, matching the Long values that getPromotedWorkInstructions
      // returns.
      Ecn4Util.setValue(workInstruction, "_key", (long)i);
      workInstructionList.add(workInstruction);
    }
    return workInstructionList.toArray(new WorkInstruction[workInstructionList.size()]);
  }
  
  private WorkInstruction getWorkInstructionFromDomainModel(@NotNull final IEcn4Context inContext) {

    AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(inContext) {

      @Override
      protected void run(final ActionResult<WorkInstruction> inResult) {
        List<WorkInstruction> workInstructions = inContext.getWorkInstructionMapper().getAll();
        // Iterables.get throws IndexOutOfBoundsException when the mapper returns no instructions,
        // so the model must hold at least one work instruction.
        WorkInstruction workInstruction = Iterables.get(workInstructions, 0);
        inResult.setResultValue(workInstruction);
      }

    };
    
    ActionResult<WorkInstruction> actionResult = action.execute();
    actionResult.throwExceptionIfExists();  
    WorkInstruction workInstruction = actionResult.getResultValue();
    return workInstruction;
  }
  private void removeWorkInstruction(@NotNull final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) {

    AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {

      @Override
      protected void run(final ActionResult<Void> inResult) {
        IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
        // Removal goes through the mapper with Updater.CACHE, inside a write action, because this
        // helper changes the model.
        workInstructionMapper.remove(inWorkInstruction, Updater.CACHE);
      }

    };
    
    ActionResult<Void> actionResult = action.execute();
    actionResult.throwExceptionIfExists();  
  }
}
