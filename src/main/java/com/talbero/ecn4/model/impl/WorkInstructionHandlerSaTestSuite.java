/*
 * Exercises WorkInstructionHandler against a populated cache: each test defines an anonymous
 * CacheTemplate whose execute method gets an IEcn4Context from the bootstrap, prepares work
 * instructions, queues, containers or a rail car, and then checks what the handler returns.
 * Preparation is done in two ways: DomainModelTestUtil.update writes one metafield at a time
 * through a singleton map, while Ecn4Util.setValue writes a named field such as _queueRef or
 * _isTandemWithNext straight onto the object. Calls that must run inside an action are wrapped in
 * an AbstractWriteAction or AbstractReadAction, whose execute returns an ActionResult that is then
 * checked with throwExceptionIfExists. The tests share the static key holders of the seeded
 * instructions and the helpers setSequenceNumberValue and createRailCar, and each test ends by
 * calling initAndExecute on its template.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

import static com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType.FROM_POSITION;
import static com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType.TO_POSITION;
import static com.talbero.xpscache.business.atoms.EquipBasicLengthEnum.BASIC20;

@Test(groups = "core")
public final class WorkInstructionHandlerSaTestSuite extends Ecn4TestCase {

  /**
   * Container ids for the three extra work instructions that some tests create with keys 9904,
   * 9905 and 9906; each id is paired with its own yard slot in those calls.
   */
  private static final String WI_4_CONTAINER_ID = "TEST0000004";
  private static final String WI_5_CONTAINER_ID = "TEST0000005";
  private static final String WI_6_CONTAINER_ID = "TEST0000006";
  /**
   * Both queue names carry leading and trailing spaces, and every lookup trims them first, so the
   * natural keys actually used are yard-Admin and Rail Queue.
   */
  private static final String QUEUE = " yard-Admin ";
  private static final String RAIL_QUEUE = " Rail Queue ";

  /**
   * Checks that getContainersOnQuay with UNASSIGNED depends on queue membership: the expected
   * count is 3 while the three new instructions sit on the rail queue and 6 once they point at the
   * yard-Admin queue, with nothing else changed in between.
   */
  @Test
  public void testGetContainersOnQuayFilter() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        // The first number is the work instruction key that later lookups use (9904, 9905, 9906);
        // each new instruction gets its own container and yard slot.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");

        // The rail queue must exist in the DEFAULT configuration data; its key is written into the
        // QUEUE_REFERENCE of the three new instructions below.
        final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(RAIL_QUEUE.trim()), context);
        assertNotNull(workQueue);

        // For each of the six instructions the same three writes follow: CONF_MOVE_STAGE on the
        // instruction, then CONF_MOVE_STAGE and MOVE_STAGE on its work execution, all set to 1, so
        // all six enter the query with the same stage values and only the queue differs between
        // them.
        final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(wi1);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.CONF_MOVE_STAGE, (Long) 1L), context);
        // The execution is reached through the instruction, and assertNotNull requires it to exist
        // before its stage fields are written.
        final WorkExecution we1 = wi1.getWorkExecution();
        assertNotNull(we1);
        DomainModelTestUtil.update(we1, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, (Long) 1L), context);
        DomainModelTestUtil.update(we1, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (Long) 1L), context);

        final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_NATURAL_KEY.getKey(), context);
        assertNotNull(wi2);
        DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.CONF_MOVE_STAGE, (Long) 1L), context);
        final WorkExecution we2 = wi2.getWorkExecution();
        assertNotNull(we2);
        DomainModelTestUtil.update(we2, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, (Long) 1L), context);
        DomainModelTestUtil.update(we2, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (Long) 1L), context);

        final WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_3_NATURAL_KEY.getKey(), context);
        assertNotNull(wi3);
        DomainModelTestUtil.update(wi3, Collections.singletonMap(WorkInstructionBizMetafield.CONF_MOVE_STAGE, (Long) 1L), context);
        final WorkExecution we3 = wi3.getWorkExecution();
        assertNotNull(we3);
        DomainModelTestUtil.update(we3, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, (Long) 1L), context);
        DomainModelTestUtil.update(we3, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (Long) 1L), context);

        // 9904L matches the first argument of the matching createContainerAndWorkInstruction call,
        // which is how the newly created instruction is found again.
        final WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9904L, context);
        assertNotNull(wi4);
        // Unlike wi1 to wi3, the new instructions also get QUEUE_REFERENCE set to the rail queue's
        // key before their stage fields are written.
        DomainModelTestUtil.update(wi4, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), context);
        DomainModelTestUtil.update(wi4, Collections.singletonMap(WorkInstructionBizMetafield.CONF_MOVE_STAGE, (Long) 1L), context);
        final WorkExecution we4 = wi4.getWorkExecution();
        assertNotNull(we4);
        DomainModelTestUtil.update(we4, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, (Long) 1L), context);
        DomainModelTestUtil.update(we4, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (Long) 1L), context);

        final WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9905L, context);
        assertNotNull(wi5);
        DomainModelTestUtil.update(wi5, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), context);
        DomainModelTestUtil.update(wi5, Collections.singletonMap(WorkInstructionBizMetafield.CONF_MOVE_STAGE, (Long) 1L), context);
        final WorkExecution we5 = wi5.getWorkExecution();
        assertNotNull(we5);
        DomainModelTestUtil.update(we5, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, (Long) 1L), context);
        DomainModelTestUtil.update(we5, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (Long) 1L), context);

        final WorkInstruction wi6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9906L, context);
        assertNotNull(wi6);
        DomainModelTestUtil.update(wi6, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), context);
        DomainModelTestUtil.update(wi6, Collections.singletonMap(WorkInstructionBizMetafield.CONF_MOVE_STAGE, (Long) 1L), context);
        final WorkExecution we6 = wi6.getWorkExecution();
        assertNotNull(we6);
        DomainModelTestUtil.update(we6, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, (Long) 1L), context);
        DomainModelTestUtil.update(we6, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (Long) 1L), context);

        // The handler is built once outside the write action and captured by the anonymous action
        // class, which is why it and the wi variables are declared final.
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        final AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
          @Override
          protected void run(@NotNull final ActionResult<Void> inResult) {

            // With wi4 to wi6 on the rail queue the UNASSIGNED filter is expected to return
            // exactly 3 instructions.
            final List<WorkInstruction> carryReadyUnassigned = workInstructionHandler.getContainersOnQuay("UNASSIGNED");
            assertEquals(3, carryReadyUnassigned.size());

            // The yard-Admin queue is looked up with the trimmed QUEUE name; it must exist, or the
            // assertNotNull fails before any field is changed.
            final WorkQueue yardAdmin = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(QUEUE.trim()), context);
            assertNotNull(yardAdmin);
            // The queue is switched by writing the _queueRef field with the queue object itself,
            // not by another QUEUE_REFERENCE update with a key as was done earlier.
            Ecn4Util.setValue(wi4, "_queueRef", yardAdmin);
            Ecn4Util.setValue(wi5, "_queueRef", yardAdmin);
            Ecn4Util.setValue(wi6, "_queueRef", yardAdmin);

            // Same filter again; only the three queue references changed, and the expected count
            // rises from 3 to 6.
            final List<WorkInstruction> carryReadyAll = workInstructionHandler.getContainersOnQuay("UNASSIGNED");
            assertEquals(6, carryReadyAll.size());
          }
        };
        // throwExceptionIfExists is called on the returned result so that an exception it holds
        // reaches the test runner instead of staying inside the result object.
        final ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };
    // The test body sits in the execute override, and this call on the template is the only thing
    // in the test that starts it.
    template.initAndExecute();
  }

  /**
   * Checks that every instruction getUncompletedWorkInstructionsForQueue returns for a queue
   * belongs to that queue, using whichever work instruction the cache yields first and that
   * instruction's own queue.
   */
  @Test
  public void testGetUncompletedWorkInstructionsForQueue() {

    // This is the only template in the suite built with the no-argument constructor; every other
    // test passes TestConfiguration.DEFAULT.
    final CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();
        final AbstractAction<Void> action = new AbstractReadAction<Void>(context) {

          @Override
          protected void run(final ActionResult<Void> inResult) {

            final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

            // No specific instruction is chosen; the first one the cache hands back is used, and
            // it must have a queue for the test to go on.
            final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);
            assertNotNull("work instruction should not be 'null'", workInstruction);

            final WorkQueue workQueue = workInstruction.getQueue();
            assertNotNull(String.format("work queue not found for >%s<", workInstruction.toLogString()), workQueue);

            // The context is passed to the handler method as an argument as well as to the
            // handler's constructor.
            final List<WorkInstruction> workInstructions = workInstructionHandler.getUncompletedWorkInstructionsForQueue(workQueue, context);
            // An empty result passes this check, since the helper only loops over what was
            // returned and asserts nothing about the count.
            assertUncompletedWorkInstructionsForQueue(workInstructions, workQueue);
          }
        };
        final ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  // Check that all work instructions returned are in the work queue.
  private void assertUncompletedWorkInstructionsForQueue(@NotNull final List<WorkInstruction> inWorkInstructions, @NotNull final WorkQueue inWorkQueue) {

    // Queues are compared by key, so two different queue objects with the same key count as a
    // match; a null queue fails first, with the instruction's log string in the message.
    for (final WorkInstruction workInstruction : inWorkInstructions) {
      final WorkQueue workQueue = workInstruction.getQueue();
      assertNotNull(String.format("work queue not found for >%s<", workInstruction.toLogString()), workQueue);
      assertEquals(String.format(">%s< is not associated to >%s<", workInstruction.toLogString(), inWorkQueue.toLogString()), inWorkQueue.getKey(), workQueue.getKey());
    }
  }

  /**
   * Checks isAfter ordering: with sequence numbers 1, 2 and 3 on the three seeded instructions a
   * higher sequence is expected to be after a lower one, and once wi2 and wi3 get their _queueRef
   * set to the first WorkQueue in the cache the expectations change.
   */
  @Test
  public void testIsAfter() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        final AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
          @Override
          protected void run(@NotNull final com.talbero.ecn4.core.impl.ActionResult<Void> inResult) {
            // Setting values
            setSequenceNumberValue(WI_1_NATURAL_KEY, 1L, context);
            // The sequence numbers are written inside a write action, and the instructions are
            // only fetched and compared after that action has finished.
            setSequenceNumberValue(WI_2_NATURAL_KEY, 2L, context);
            setSequenceNumberValue(WI_3_NATURAL_KEY, 3L, context);
          }
        };
        final com.talbero.ecn4.core.impl.ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();

        // The instructions are fetched after the action, outside any action, and the isAfter calls
        // below also run outside an action.
        final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(wi1);
        final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_NATURAL_KEY.getKey(), context);
        assertNotNull(wi2);
        final WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_3_NATURAL_KEY.getKey(), context);
        assertNotNull(wi3);

        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

        // Each pair is checked in one direction only, later sequence first and earlier second: 2
        // after 1, 3 after 2 and 3 after 1.
        assertTrue(workInstructionHandler.isAfter(wi2, wi1));
        assertTrue(workInstructionHandler.isAfter(wi3, wi2));
        assertTrue(workInstructionHandler.isAfter(wi3, wi1));

        // Whichever WorkQueue the cache returns first is used; which queue that is depends on the
        // test data.
        final WorkQueue workQueue = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkQueue.class, context);
        assertNotNull(workQueue);
        Ecn4Util.setValue(wi2, "_queueRef", workQueue);
        Ecn4Util.setValue(wi3, "_queueRef", workQueue);

        // After the queue change wi1, with sequence 1, is expected to be after both wi2 and wi3,
        // while wi3 is still expected after wi2, so isAfter does not go by sequence number alone.
        assertTrue(workInstructionHandler.isAfter(wi1, wi2));
        assertTrue(workInstructionHandler.isAfter(wi3, wi2));
        assertTrue(workInstructionHandler.isAfter(wi1, wi3));
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks getPartnerWorkInstructions on six instructions in the yard-Admin queue with sequences 1
   * to 6, changing the tandem flags between three cases: a chain of four, a single pair, and flags
   * that are set on one side of a link only.
   */
  @Test
  public void testGetPartnerWorkInstruction() {
    // given
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        // Same three extra instructions as in the quay test, created before any of them is looked
        // up.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");

        // Here wi4 to wi6 are put on the yard-Admin queue, unlike the quay test where they went on
        // the rail queue.
        final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(QUEUE.trim()), context);
        assertNotNull(workQueue);

        final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(wi1);
        final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_NATURAL_KEY.getKey(), context);
        assertNotNull(wi2);
        final WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_3_NATURAL_KEY.getKey(), context);
        assertNotNull(wi3);

        final WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9904L, context);
        assertNotNull(wi4);
        Ecn4Util.setValue(wi4, "_queueRef", workQueue);
        final WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9905L, context);
        assertNotNull(wi5);
        Ecn4Util.setValue(wi5, "_queueRef", workQueue);
        final WorkInstruction wi6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9906L, context);
        assertNotNull(wi6);
        Ecn4Util.setValue(wi6, "_queueRef", workQueue);

        // First flag set: wi2 is tandem with next, wi3 and wi4 with both neighbours, wi5 with
        // previous, so wi2 to wi5 form one chain of four while wi1 and wi6 stand alone.
        Ecn4Util.setValue(wi1, "_isTandemWithPrevious", false);
        Ecn4Util.setValue(wi1, "_isTandemWithNext", false);
        Ecn4Util.setValue(wi2, "_isTandemWithPrevious", false);
        Ecn4Util.setValue(wi2, "_isTandemWithNext", true);
        Ecn4Util.setValue(wi3, "_isTandemWithPrevious", true);
        Ecn4Util.setValue(wi3, "_isTandemWithNext", true);
        Ecn4Util.setValue(wi4, "_isTandemWithPrevious", true);
        Ecn4Util.setValue(wi4, "_isTandemWithNext", true);
        Ecn4Util.setValue(wi5, "_isTandemWithPrevious", true);
        Ecn4Util.setValue(wi5, "_isTandemWithNext", false);
        Ecn4Util.setValue(wi6, "_isTandemWithPrevious", false);
        Ecn4Util.setValue(wi6, "_isTandemWithNext", false);

        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

        // when then
        final AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {

          @Override
          protected void run(@NotNull final ActionResult<Void> inResult) {

            // Sequence numbers 1 to 6 give the order the tandem flags refer to; for the created
            // instructions the key holder is taken from the object itself.
            setSequenceNumberValue(WI_1_NATURAL_KEY, 1L, context);
            setSequenceNumberValue(WI_2_NATURAL_KEY, 2L, context);
            setSequenceNumberValue(WI_3_NATURAL_KEY, 3L, context);
            setSequenceNumberValue(wi4.getKeyHolder(), 4L, context);
            setSequenceNumberValue(wi5.getKeyHolder(), 5L, context);
            setSequenceNumberValue(wi6.getKeyHolder(), 6L, context);

            // extreme tandem!!
            final List<WorkInstruction> partners1 = workInstructionHandler.getPartnerWorkInstructions(Arrays.asList(wi4, wi5));
            // Asking for the partners of wi4 and wi5 is expected to give the other half of the
            // chain, wi2 then wi3, in sequence order.
            assertEquals(2, partners1.size());
            assertEquals(WI_2_NATURAL_KEY, partners1.get(0).getKeyHolder());
            assertEquals(WI_3_NATURAL_KEY, partners1.get(1).getKeyHolder());

            final List<WorkInstruction> partners2 = workInstructionHandler.getPartnerWorkInstructions(Arrays.asList(wi2, wi3));
            // The reverse query is expected to give wi4 then wi5, compared against the key holders
            // built from 9904 and 9905.
            assertEquals(2, partners2.size());
            assertEquals(WI_4_NATURAL_KEY, partners2.get(0).getKeyHolder());
            assertEquals(WI_5_NATURAL_KEY, partners2.get(1).getKeyHolder());

            // Second flag set: only wi2 (tandem with next) and wi3 (tandem with previous) are
            // linked, making a single pair.
            Ecn4Util.setValue(wi1, "_isTandemWithPrevious", false);
            Ecn4Util.setValue(wi1, "_isTandemWithNext", false);
            Ecn4Util.setValue(wi2, "_isTandemWithPrevious", false);
            Ecn4Util.setValue(wi2, "_isTandemWithNext", true);
            Ecn4Util.setValue(wi3, "_isTandemWithPrevious", true);
            Ecn4Util.setValue(wi3, "_isTandemWithNext", false);
            Ecn4Util.setValue(wi4, "_isTandemWithPrevious", false);
            Ecn4Util.setValue(wi4, "_isTandemWithNext", false);
            Ecn4Util.setValue(wi5, "_isTandemWithPrevious", false);
            Ecn4Util.setValue(wi5, "_isTandemWithNext", false);
            Ecn4Util.setValue(wi6, "_isTandemWithPrevious", false);
            Ecn4Util.setValue(wi6, "_isTandemWithNext", false);

            // single tandem
            final List<WorkInstruction> partners3 = workInstructionHandler.getPartnerWorkInstructions(Arrays.asList(wi2));
            // Each member of the single pair is expected to return the other one and nothing else.
            assertEquals(1, partners3.size());
            assertEquals(WI_3_NATURAL_KEY, partners3.get(0).getKeyHolder());

            final List<WorkInstruction> partners4 = workInstructionHandler.getPartnerWorkInstructions(Arrays.asList(wi3));
            assertEquals(1, partners4.size());
            assertEquals(WI_2_NATURAL_KEY, partners4.get(0).getKeyHolder());

            // Third flag set: wi2 still says tandem with next but wi3 no longer says tandem with
            // previous, and wi5 says tandem with previous while wi4 says nothing, so neither link
            // is claimed by both sides.
            Ecn4Util.setValue(wi1, "_isTandemWithPrevious", false);
            Ecn4Util.setValue(wi1, "_isTandemWithNext", false);
            Ecn4Util.setValue(wi2, "_isTandemWithPrevious", false);
            Ecn4Util.setValue(wi2, "_isTandemWithNext", true);
            Ecn4Util.setValue(wi3, "_isTandemWithPrevious", false);
            Ecn4Util.setValue(wi3, "_isTandemWithNext", false);
            Ecn4Util.setValue(wi4, "_isTandemWithPrevious", false);
            Ecn4Util.setValue(wi4, "_isTandemWithNext", false);
            Ecn4Util.setValue(wi5, "_isTandemWithPrevious", true);
            Ecn4Util.setValue(wi5, "_isTandemWithNext", false);
            Ecn4Util.setValue(wi6, "_isTandemWithPrevious", false);
            Ecn4Util.setValue(wi6, "_isTandemWithNext", false);

            // invalid tandem flags
            final List<WorkInstruction> partners5 = workInstructionHandler.getPartnerWorkInstructions(Arrays.asList(wi2));
            // Flags set on one side only are expected to yield no partners at all, whether the
            // query starts from the front or the back of the would-be pair.
            assertEquals(0, partners5.size());

            final List<WorkInstruction> partners6 = workInstructionHandler.getPartnerWorkInstructions(Arrays.asList(wi5));
            assertEquals(0, partners6.size());
          }
        };
        final com.talbero.ecn4.core.impl.ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks getPlanningIntentKind for four LOAD instructions with sequences 1 to 4 of which only
   * wi4 has _isWaterSide set, first on single instructions under pair flags and then on
   * two-instruction lists under quad flags.
   */
  @Test
  public void testTandemWatersideFlag() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

        final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(QUEUE.trim()), context);
        assertNotNull(workQueue);

        final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(wi1);
        final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_NATURAL_KEY.getKey(), context);
        assertNotNull(wi2);
        final WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_3_NATURAL_KEY.getKey(), context);
        assertNotNull(wi3);
        // Only the 9904 instruction is created in this test; it joins the yard-Admin queue through
        // its _queueRef field.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
        final WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9904L, context);
        assertNotNull(wi4);
        Ecn4Util.setValue(wi4, "_queueRef", workQueue);

        // Unlike the partner test, the sequence numbers, move kinds and waterside flags are
        // written before and outside the write action.
        setSequenceNumberValue(WI_1_NATURAL_KEY, 1L, context);
        setSequenceNumberValue(WI_2_NATURAL_KEY, 2L, context);
        setSequenceNumberValue(WI_3_NATURAL_KEY, 3L, context);
        setSequenceNumberValue(wi4.getKeyHolder(), 4L, context);
        // The move kind is stored as the enum's name string, LOAD for all four instructions.
        Ecn4Util.setValue(wi1, "_moveKind", WorkInstructionMoveKind.LOAD.name());
        Ecn4Util.setValue(wi2, "_moveKind", WorkInstructionMoveKind.LOAD.name());
        Ecn4Util.setValue(wi3, "_moveKind", WorkInstructionMoveKind.LOAD.name());
        Ecn4Util.setValue(wi4, "_moveKind", WorkInstructionMoveKind.LOAD.name());
        // Only wi4 carries the waterside flag; the expected kinds below show which instructions
        // still come out as waterside.
        Ecn4Util.setValue(wi1, "_isWaterSide", false);
        Ecn4Util.setValue(wi2, "_isWaterSide", false);
        Ecn4Util.setValue(wi3, "_isWaterSide", false);
        Ecn4Util.setValue(wi4, "_isWaterSide", true);

        // when then
        final AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
          @Override
          protected void run(final ActionResult<Void> inResult) {

            // tandem pairs
            Ecn4Util.setValue(wi1, "_isTandemWithPrevious", false);
            // Pair flags: wi1 is tandem with next, wi2 and wi3 with previous, and wi4 with next.
            Ecn4Util.setValue(wi1, "_isTandemWithNext", true);
            Ecn4Util.setValue(wi2, "_isTandemWithPrevious", true);
            Ecn4Util.setValue(wi2, "_isTandemWithNext", false);
            Ecn4Util.setValue(wi3, "_isTandemWithPrevious", true);
            Ecn4Util.setValue(wi3, "_isTandemWithNext", false);
            Ecn4Util.setValue(wi4, "_isTandemWithPrevious", false);
            Ecn4Util.setValue(wi4, "_isTandemWithNext", true);

            // wi1 and wi3 are expected as landside and wi2 and wi4 as waterside, although wi2 and
            // wi3 carry the same tandem flags and neither has _isWaterSide set, so those flags
            // alone do not decide the kind.
            WorkElementPlanningIntentKind intentKind1 = workInstructionHandler.getPlanningIntentKind(Arrays.asList(wi1));
            assertEquals(WorkElementPlanningIntentKind.TANDEM_LANDSIDE, intentKind1);

            WorkElementPlanningIntentKind intentKind2 = workInstructionHandler.getPlanningIntentKind(Arrays.asList(wi2));
            assertEquals(WorkElementPlanningIntentKind.TANDEM_WATERSIDE, intentKind2);

            WorkElementPlanningIntentKind intentKind3 = workInstructionHandler.getPlanningIntentKind(Arrays.asList(wi3));
            assertEquals(WorkElementPlanningIntentKind.TANDEM_LANDSIDE, intentKind3);

            WorkElementPlanningIntentKind intentKind4 = workInstructionHandler.getPlanningIntentKind(Arrays.asList(wi4));
            assertEquals(WorkElementPlanningIntentKind.TANDEM_WATERSIDE, intentKind4);

            // quads
            Ecn4Util.setValue(wi1, "_isTandemWithPrevious", false);
            // Quad flags: wi1 starts a chain, wi2 and wi3 link both ways and wi4 ends it, making
            // one chain of four.
            Ecn4Util.setValue(wi1, "_isTandemWithNext", true);
            Ecn4Util.setValue(wi2, "_isTandemWithPrevious", true);
            Ecn4Util.setValue(wi2, "_isTandemWithNext", true);
            Ecn4Util.setValue(wi3, "_isTandemWithPrevious", true);
            Ecn4Util.setValue(wi3, "_isTandemWithNext", true);
            Ecn4Util.setValue(wi4, "_isTandemWithPrevious", true);
            Ecn4Util.setValue(wi4, "_isTandemWithNext", false);

            // The first two of the chain are expected as QUAD_LANDSIDE and the last two, which
            // include the waterside wi4, as QUAD_WATERSIDE.
            WorkElementPlanningIntentKind intentKind12 = workInstructionHandler.getPlanningIntentKind(Arrays.asList(wi1, wi2));
            assertEquals(WorkElementPlanningIntentKind.QUAD_LANDSIDE, intentKind12);

            WorkElementPlanningIntentKind intentKind34 = workInstructionHandler.getPlanningIntentKind(Arrays.asList(wi3, wi4));
            assertEquals(WorkElementPlanningIntentKind.QUAD_WATERSIDE, intentKind34);
          }
        };
        final ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks getPositionableRefId for yard, vessel, rail and truck positions by rewriting the
   * location fields of one instruction between calls, then for an instruction that refers to a
   * TbdUnit instead of a container.
   */
  @Test
  public void testGetPositionRefId() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

        final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(workInstruction);

        // The seeded wi1 has different from and to positions, both in the MAIN yard; every ref id
        // below has the form type letter, dot, location id, colon, then a dotted position.
        String fromRefId = workInstructionHandler.getPositionableRefId(workInstruction, XmlRdtPositionFormatType.FROM_POSITION);
        assertEquals("Y.MAIN:M27.35.F.A", fromRefId);
        String toRefId = workInstructionHandler.getPositionableRefId(workInstruction, XmlRdtPositionFormatType.TO_POSITION);
        assertEquals("Y.MAIN:M27.05.F.A", toRefId);

        // Writing _locSlot changes the to position; the yard slot 301A01.A is expected back as
        // AG.301.01.A.
        Ecn4Util.setValue(workInstruction, "_locSlot", "301A01.A");

        toRefId = workInstructionHandler.getPositionableRefId(workInstruction, XmlRdtPositionFormatType.TO_POSITION);
        assertEquals("Y.MAIN:AG.301.01.A", toRefId);

        // A second call with nothing changed in between is expected to return the same ref id.
        toRefId = workInstructionHandler.getPositionableRefId(workInstruction, XmlRdtPositionFormatType.TO_POSITION);
        assertEquals("Y.MAIN:AG.301.01.A", toRefId);

        // Vessel positions: the type letter becomes V and the location id is the vessel id; each
        // slot below is given once with dots and once without.
        Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
        Ecn4Util.setValue(workInstruction, "_locId", "VSSL01");
        Ecn4Util.setValue(workInstruction, "_locSlot", "01.03.82");

        // 01.03.82 is expected as A.01.03.82, the position prefixed by A.
        toRefId = workInstructionHandler.getPositionableRefId(workInstruction, XmlRdtPositionFormatType.TO_POSITION);
        assertEquals("V.VSSL01:A.01.03.82", toRefId);

        Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
        Ecn4Util.setValue(workInstruction, "_locId", "VSSL01");
        Ecn4Util.setValue(workInstruction, "_locSlot", "010382");

        // The undotted 010382 is expected to give exactly the same ref id as 01.03.82, that is, to
        // be split as 01.03.82.
        toRefId = workInstructionHandler.getPositionableRefId(workInstruction, XmlRdtPositionFormatType.TO_POSITION);
        assertEquals("V.VSSL01:A.01.03.82", toRefId);

        Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
        Ecn4Util.setValue(workInstruction, "_locId", "VSSL01");
        Ecn4Util.setValue(workInstruction, "_locSlot", "101.13.01");

        // With a three-digit first group, 101.13.01, the expected letter after the colon is B
        // instead of A.
        toRefId = workInstructionHandler.getPositionableRefId(workInstruction, XmlRdtPositionFormatType.TO_POSITION);
        assertEquals("V.VSSL01:B.101.13.01", toRefId);

        Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
        Ecn4Util.setValue(workInstruction, "_locId", "VSSL01");
        Ecn4Util.setValue(workInstruction, "_locSlot", "1011301");

        // The undotted 1011301 has seven digits and is expected to be read as 101.13.01, giving
        // the same ref id as the dotted form.
        toRefId = workInstructionHandler.getPositionableRefId(workInstruction, XmlRdtPositionFormatType.TO_POSITION);
        assertEquals("V.VSSL01:B.101.13.01", toRefId);

        // Rail: the slot CAR001.1B1 keeps the car id, and its remainder 1B1 is expected as 1.1.B,
        // with the letter moved to the end.
        Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);
        Ecn4Util.setValue(workInstruction, "_locId", "CAR001");
        Ecn4Util.setValue(workInstruction, "_locSlot", "CAR001.1B1");

        toRefId = workInstructionHandler.getPositionableRefId(workInstruction, XmlRdtPositionFormatType.TO_POSITION);
        assertEquals("R.CAR001:CAR001.1.1.B", toRefId);

        // Truck: the slot TIP is expected followed by three empty dotted parts.
        Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_TRUCK);
        Ecn4Util.setValue(workInstruction, "_locId", "LIC01234");
        Ecn4Util.setValue(workInstruction, "_locSlot", "TIP");

        toRefId = workInstructionHandler.getPositionableRefId(workInstruction, XmlRdtPositionFormatType.TO_POSITION);
        assertEquals("T.LIC01234:TIP...", toRefId);

        // TBD check instead of container
        final TbdUnit tdbUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000051"), context);
        assertNotNull(tdbUnit);

        // The container reference is cleared and the TbdUnit set, so the instruction no longer
        // points at a container at all.
        Ecn4Util.setValue(workInstruction, "_containerRef", null);
        Ecn4Util.setValue(workInstruction, "_tbdRef", tdbUnit);

        // Unlike the earlier calls in this test, this one runs inside a read action.
        final AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {

            // With a TbdUnit instead of a container the from ref id keeps the yard prefix Y.MAIN
            // but has only empty dotted parts after the colon.
            String fromRefId2 = workInstructionHandler.getPositionableRefId(workInstruction, XmlRdtPositionFormatType.FROM_POSITION);
            assertEquals("Y.MAIN:...", fromRefId2);
          }
        };
        final ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();

  }

  /**
   * Checks the static getPPOSbyContainerLength on yard slot 303A01.A: with AGW and BASIC20, and
   * with AGE and BASIC40, the slot is expected back unchanged.
   */
  @Test
  public void testPPOSByContainerLength() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        final AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {

            String containerPosition = WorkInstructionHandler.getPPOSbyContainerLength(AbstractXpsYardBin.LOC_TYPE_YARD, "AGW", "303A01.A", EquipBasicLengthEnum.BASIC20, context);
            assertEquals("303A01.A", containerPosition);

            String containerPosition1 = WorkInstructionHandler.getPPOSbyContainerLength(AbstractXpsYardBin.LOC_TYPE_YARD, "AGE", "303A01.A", EquipBasicLengthEnum.BASIC40, context);
            assertEquals("303A01.A", containerPosition1);
          }
        };
        final ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks getPPOsSupplyingAreaType on yard slots for several area types, driven by a table of
   * inputs and expected outputs.
   */
  @Test
  public void testPPOSbyAreaType() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        final AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {

            testPPOSbyAreaTypes();
          }

          private void testPPOSbyAreaTypes() {

            final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
            assertNotNull(workInstruction);
            // Each row is area type, input slot, expected slot: YardLSTZ and YardRowWheeled drop
            // the trailing .A part, YardWSTZ and YardRow keep it, and the undotted slots come back
            // as given; for example L21A01.A with YardLSTZ is expected as L21A01.
            final Object[][] testValues = new Object[][]{
                    {AreaType.YardWSTZ, "W21A01.A", "W21A01.A"},
                    {AreaType.YardWSTZ, "W21A01", "W21A01"},
                    {AreaType.YardLSTZ, "L21A01.A", "L21A01"},
                    {AreaType.YardLSTZ, "L21A01", "L21A01"},
                    {AreaType.YardRowWheeled, "269A01.A", "269A01"},
                    {AreaType.YardRowWheeled, "269A01", "269A01"},
                    {AreaType.YardRow, "303A01.A", "303A01.A"},
            };

            for (final Object[] testValue : testValues) {

              // The casts follow the row layout, so a row in another order would fail with a
              // ClassCastException rather than a failed assertion.
              final AreaType areaType = (AreaType) testValue[0];
              final String slot = (String) testValue[1];
              final String expectedTrimmedSlot = (String) testValue[2];
              // Every row uses the same wi1 and LOC_TYPE_YARD, so only the area type and the slot
              // vary between calls.
              final String actualTrimmedSlot = WorkInstructionHandler.getPPOsSupplyingAreaType(workInstruction, slot, AbstractXpsYardBin.LOC_TYPE_YARD, areaType, context);
              assertEquals(expectedTrimmedSlot, actualTrimmedSlot);
            }
          }
        };

        final ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks getPPOsSupplyingAreaType for the Vessel area type: the result is built from UNASSIGNED
   * and the crane lane and tier of the instruction's work execution, and it grows as each field is
   * set.
   */
  @Test
  public void testgetPPOSSupplyingAreaTypeForVessel() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        final AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {

            testVesselPPOS();
          }

          private void testVesselPPOS() {

            final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
            assertNotNull(workInstruction);
            // LOC_TYPE is set to vessel through a metafield update inside this write action,
            // before any call to the handler.
            DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_VESSEL), context);
            // With neither crane lane nor tier set the result is expected as UNASSIGNED-0; the
            // slot 331A04 does not appear in any expected value.
            String crane = WorkInstructionHandler.getPPOsSupplyingAreaType(workInstruction, "331A04", AbstractXpsYardBin.LOC_TYPE_VESSEL, AreaType.Vessel, context);
            assertEquals("POW name with 0 lane should be returned since no lane specified", "UNASSIGNED-0", crane);
            final WorkExecution workExecution = workInstruction.getWorkExecution();
            assertNotNull(workExecution);
            // Setting CRANE_LANE to 3 on the execution changes the suffix to -3.
            DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, (Long) 3L), context);
            String craneWithLane = WorkInstructionHandler.getPPOsSupplyingAreaType(workInstruction, "331A04",
                    AbstractXpsYardBin.LOC_TYPE_VESSEL, AreaType.Vessel, context);
            assertEquals("POW name with crane Lane should be returned", "UNASSIGNED-3", craneWithLane);
            // CRANE_LANE_TIER 2 is added while lane 3 stays set, giving -3.2; the updates must
            // come in this order because each assertion expects exactly the fields written so far.
            DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, (Long) 2L), context);
            String craneLaneTier = WorkInstructionHandler.getPPOsSupplyingAreaType(workInstruction, "331A04",
                    AbstractXpsYardBin.LOC_TYPE_VESSEL, AreaType.Vessel, context);
            assertEquals("POW name with crane Lane and Tier should be returned", "UNASSIGNED-3.2", craneLaneTier);
          }
        };

        final ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks getRailRefId for the to position of an RLOD instruction when the rail car has both an
   * inbound and an outbound train; the outbound train MYTRAIN2 is expected.
   */
  @Test
  public void testGetRailRefIdToRLOD01() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        // Car MYCAR1 gets MYTRAIN1 as inbound and MYTRAIN2 as outbound train; it must exist before
        // the instruction is set up.
        createRailCar("MYTRAIN1", "MYTRAIN2", context);

        // Create a container on YARD position
        Map<MetafieldId, Object> map1 = new HashMap<>();
        // The container starts in the yard at 331A04; LOC_TYPE is given as the char 'Y', boxed to
        // Character in the map.
        map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'Y');
        map1.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04");

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        assertNotNull(container);
        // The position is updated through the natural key, and the container object fetched
        // beforehand is expected to show the new slot afterwards.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, context);

        ContainerPosition cntrPos1 = container.getPosition();
        assertNotNull(cntrPos1);
        String cntrSlot1 = cntrPos1.getLocSlot();
        assertEquals("331A04", cntrSlot1);

        // Prepare a work instruction moving the container into rail.
        WorkFlowTestUtil.prepareSingleWorkInstruction(WI_1_NATURAL_KEY, "MYCAR1.1B1", context);
        final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(wi);
        // The instruction is then marked with rail LOC_TYPE and move kind RLOD, stored as the enum
        // name.
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), context);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), context);

        // The instruction's own slot is the rail slot MYCAR1.1B1, which the ref id below reshapes
        // as MYCAR1.1.1.B.
        String locSlot1 = wi.getLocSlot();
        assertEquals("MYCAR1.1B1", locSlot1);
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        // BASIC20 is passed as the container length; the expected ref id names the outbound train
        // and the reshaped slot.
        String refID = workInstructionHandler.getRailRefId(TO_POSITION, wi, BASIC20);
        assertEquals(refID, "R.MYTRAIN2:MYCAR1.1.1.B");
      }
    };

    template.initAndExecute();
  }

  /**
   * Same as the first RLOD test, but the car has only an inbound train; with no outbound train,
   * the inbound MYTRAIN1 is expected.
   */
  @Test
  public void testGetRailRefIdToRLOD02() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();
        createRailCar("MYTRAIN1", null, context);

        // Create a container on YARD position
        Map<MetafieldId, Object> map1 = new HashMap<>();
        map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'Y');
        map1.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04");

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        assertNotNull(container);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, context);

        ContainerPosition cntrPos1 = container.getPosition();
        assertNotNull(cntrPos1);
        String cntrSlot1 = cntrPos1.getLocSlot();
        assertEquals("331A04", cntrSlot1);

        // Prepare a work instruction moving the container into rail.
        WorkFlowTestUtil.prepareSingleWorkInstruction(WI_1_NATURAL_KEY, "MYCAR1.1B1", context);
        final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(wi);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), context);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), context);

        String locSlot1 = wi.getLocSlot();
        assertEquals("MYCAR1.1B1", locSlot1);
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        String refID = workInstructionHandler.getRailRefId(TO_POSITION, wi, BASIC20);
        assertEquals(refID, "R.MYTRAIN1:MYCAR1.1.1.B");
      }
    };

    template.initAndExecute();
  }

  /**
   * Same setup with only an outbound train, which is expected as MYTRAIN2, as in the case where
   * both trains are set.
   */
  @Test
  public void testGetRailRefIdToRLOD03() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();
        createRailCar(null, "MYTRAIN2", context);


        // Create a container on YARD position
        Map<MetafieldId, Object> map1 = new HashMap<>();
        map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'Y');
        map1.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04");

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        assertNotNull(container);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, context);

        ContainerPosition cntrPos1 = container.getPosition();
        assertNotNull(cntrPos1);
        String cntrSlot1 = cntrPos1.getLocSlot();
        assertEquals("331A04", cntrSlot1);

        // Prepare a work instruction moving the container into rail.
        WorkFlowTestUtil.prepareSingleWorkInstruction(WI_1_NATURAL_KEY, "MYCAR1.1B1", context);
        final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(wi);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), context);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), context);

        String locSlot1 = wi.getLocSlot();
        assertEquals("MYCAR1.1B1", locSlot1);
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        String refID = workInstructionHandler.getRailRefId(TO_POSITION, wi, BASIC20);
        assertEquals(refID, "R.MYTRAIN2:MYCAR1.1.1.B");
      }
    };
    template.initAndExecute();
  }

  /**
   * With neither train set the ref id is expected to have an empty location id, R.: followed by
   * the reshaped slot.
   */
  @Test
  public void testGetRailRefIdToRLOD04() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        createRailCar(null, null, context);

        // Create a container on YARD position
        Map<MetafieldId, Object> map1 = new HashMap<>();
        map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'Y');
        map1.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04");

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        assertNotNull(container);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, context);

        ContainerPosition cntrPos1 = container.getPosition();
        assertNotNull(cntrPos1);
        String cntrSlot1 = cntrPos1.getLocSlot();
        assertEquals("331A04", cntrSlot1);

        // Prepare a work instruction moving the container into rail.
        WorkFlowTestUtil.prepareSingleWorkInstruction(WI_1_NATURAL_KEY, "MYCAR1.1B1", context);
        final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(wi);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), context);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), context);

        String locSlot1 = wi.getLocSlot();
        assertEquals("MYCAR1.1B1", locSlot1);
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        String refID = workInstructionHandler.getRailRefId(TO_POSITION, wi, BASIC20);
        assertEquals(refID, "R.:MYCAR1.1.1.B");
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks getRailRefId for the from position of an RDSC instruction: the container itself sits on
   * rail at MYCAR1.1B1 with LOC_ID MYTRAIN1, while the instruction's slot is the yard slot 331A04.
   */
  @Test
  public void testGetRailRefIdFromRDSC01() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        createRailCar("MYTRAIN1", "MYTRAIN2", context);

        // Create a container on RAIL postion
        Map<MetafieldId, Object> map1 = new HashMap<>();
        // The container is placed on rail with both a LOC_ID and a slot, unlike the yard placement
        // in the RLOD tests.
        map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        map1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
        map1.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.1B1");

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        assertNotNull(container);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, context);

        ContainerPosition cntrPos1 = container.getPosition();
        assertNotNull(cntrPos1);
        String cntrSlot1 = cntrPos1.getLocSlot();
        assertEquals("MYCAR1.1B1", cntrSlot1);

        // Prepare a work instruction moving the container from rail onto the yard
        WorkFlowTestUtil.prepareSingleWorkInstruction(WI_1_NATURAL_KEY, "331A04", context);
        final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(wi);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), context);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), context);

        String locSlot1 = wi.getLocSlot();
        // The instruction's slot is the yard target, yet the expected ref id carries the
        // container's rail slot, so the from position comes from the container's position, not
        // from the instruction's slot.
        assertEquals("331A04", locSlot1);
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        String refID = workInstructionHandler.getRailRefId(FROM_POSITION, wi, BASIC20);
        // MYTRAIN1 is both the car's inbound train and the container's LOC_ID here, so this case
        // alone does not show which of the two the handler reads.
        assertEquals(refID, "R.MYTRAIN1:MYCAR1.1.1.B");
      }
    };
    template.initAndExecute();
  }

  /**
   * Only the inbound train is set; the container's LOC_ID is again MYTRAIN1, and so is the
   * expected train.
   */
  @Test
  public void testGetRailRefIdFromRDSC02() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        createRailCar("MYTRAIN1", null, context);

        // Create a container on RAIL postion
        Map<MetafieldId, Object> map1 = new HashMap<>();
        map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        map1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
        map1.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.1B1");

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        assertNotNull(container);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, context);

        ContainerPosition cntrPos1 = container.getPosition();
        assertNotNull(cntrPos1);
        String cntrSlot1 = cntrPos1.getLocSlot();
        assertEquals("MYCAR1.1B1", cntrSlot1);

        // Prepare a work instruction moving the container from rail onto the yard
        WorkFlowTestUtil.prepareSingleWorkInstruction(WI_1_NATURAL_KEY, "331A04", context);
        final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(wi);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), context);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), context);

        String locSlot1 = wi.getLocSlot();
        assertEquals("331A04", locSlot1);
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        String refID = workInstructionHandler.getRailRefId(FROM_POSITION, wi, BASIC20);
        assertEquals(refID, "R.MYTRAIN1:MYCAR1.1.1.B");
      }
    };
    template.initAndExecute();
  }

  /**
   * Only the outbound train is set and the container's LOC_ID is MYTRAIN2, which is the train
   * expected.
   */
  @Test
  public void testGetRailRefIdFromRDSC03() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        createRailCar(null, "MYTRAIN2", context);

        // Create a container on RAIL postion
        Map<MetafieldId, Object> map1 = new HashMap<>();
        map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        map1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN2");
        map1.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.1B1");

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        assertNotNull(container);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, context);

        ContainerPosition cntrPos1 = container.getPosition();
        assertNotNull(cntrPos1);
        String cntrSlot1 = cntrPos1.getLocSlot();
        assertEquals("MYCAR1.1B1", cntrSlot1);

        // Prepare a work instruction moving the container from rail onto the yard
        WorkFlowTestUtil.prepareSingleWorkInstruction(WI_1_NATURAL_KEY, "331A04", context);
        final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(wi);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), context);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), context);

        String locSlot1 = wi.getLocSlot();
        assertEquals("331A04", locSlot1);
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        String refID = workInstructionHandler.getRailRefId(FROM_POSITION, wi, BASIC20);
        assertEquals(refID, "R.MYTRAIN2:MYCAR1.1.1.B");
      }
    };
    template.initAndExecute();
  }

  /**
   * No train on the car and no LOC_ID on the container, so the expected location id is empty.
   */
  @Test
  public void testGetRailRefIdFromRDSC04() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        createRailCar(null, null, context);

        // Create a container on RAIL postion
        Map<MetafieldId, Object> map1 = new HashMap<>();
        // LOC_ID is left out here, so the position has a rail type and a slot but no location id.
        map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
        map1.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.1B1");

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        assertNotNull(container);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, context);

        ContainerPosition cntrPos1 = container.getPosition();
        assertNotNull(cntrPos1);
        String cntrSlot1 = cntrPos1.getLocSlot();
        assertEquals("MYCAR1.1B1", cntrSlot1);

        // Prepare a work instruction moving the container from rail onto the yard
        WorkFlowTestUtil.prepareSingleWorkInstruction(WI_1_NATURAL_KEY, "331A04", context);
        final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_NATURAL_KEY.getKey(), context);
        assertNotNull(wi);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), context);
        DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), context);

        String locSlot1 = wi.getLocSlot();
        assertEquals("331A04", locSlot1);
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        String refID = workInstructionHandler.getRailRefId(FROM_POSITION, wi, BASIC20);
        assertEquals(refID, "R.:MYCAR1.1.1.B");
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks IXpsYardModel.isValidYardSlot directly on a table of slot names, without going through
   * the handler.
   */
  @Test
  public void testIsValidYardSlot() {

    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        final IEcn4Context context = inBootstrap.getContext();

        // The yard model is fetched inside a read action and handed out through setResultValue,
        // then used after the action has finished.
        final AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(context) {
          @Override
          protected void run(ActionResult<IXpsYardModel> inResult) {

            final IXpsYardModel theYard = context.getStorageIndexManager().getYardModel();
            inResult.setResultValue(theYard);
          }
        };
        final ActionResult<IXpsYardModel> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        final IXpsYardModel yardModel = actionResult.getResultValue();
        assertNotNull(yardModel);

        // Each row is a slot name and whether it is expected to be valid; W21A01.A and W21A01.Z
        // differ only in the last part, and only the first is expected valid.
        final Object[][] testValues = new Object[][]{
            {"EC", true},
            {"FLD", true},
            {"Ramp", true},
            {"CMOUNT", true},
            {"BR", true},
            {"GRND", true},
            {"COM", false},
            {"FLIP", false},
            {"TIP", false},
            {"TQ", false},
            {"OUT", false},
            {"W21A01.A", true},
            {"W21A01.Z", false},

        };

        for (final Object[] testValue : testValues) {

          final String ppos = (String) testValue[0];
          final boolean expectedResult = (Boolean) testValue[1];
          final boolean result = yardModel.isValidYardSlot(ppos);
          // The slot is logged before the assertion, so the last logged slot names the row that
          // failed.
          LOGGER.info(String.format("Test valid yard slot: %s", ppos));
          assertEquals(expectedResult, result);
        }
      }
    };
    template.initAndExecute();

  }

  /**
   * Writes the SEQUENCE metafield of the instruction named by the key holder; the long is boxed
   * into the singleton map, and the update goes by key, so the caller needs no instance.
   */
  private static void setSequenceNumberValue(final IKeyHolder<WorkInstruction> inWiNaturalKey, final long inSequenceNumber, final IEcn4Context inContext) {
    final Map<MetafieldId, ?> updateValue = Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, inSequenceNumber);
    DomainModelTestUtil.update(inWiNaturalKey, updateValue, inContext);
  }

  /**
   * Creates rail car MYCAR1 with the given inbound and outbound trains, either of which may be
   * null, and adds it to the cache; the rail ref tests call it first so the car exists before the
   * container and instruction are set up.
   */
  private void createRailCar(@Nullable String inInboundVisit, @Nullable String inOutboundVisit, @NotNull IEcn4Context inContext) {
    // Create a RAIL car
    final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
    // The Car bundle must be registered in the context; it supplies both the factory used here
    // and, later, the mapper.
    assertNotNull(carIBundle);

    final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

    // HashMap accepts null values, so a null train is stored as an explicit null entry rather than
    // left out of the map.
    Map<MetafieldId, Object> values = new HashMap<>();
    // G_KEY and P_KEY share one value; ENTITY_NAME and CAR_ID are both MYCAR1, the prefix of the
    // rail slot MYCAR1.1B1 used by the rail tests.
    values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
    values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
    values.put(CarBizMetafield.OUT_TRAIN, inOutboundVisit);
    values.put(CarBizMetafield.IN_TRAIN, inInboundVisit);
    values.put(CarBizMetafield.CAR_ID, "MYCAR1");
    values.put(CarBizMetafield.SLOT, "2");
    values.put(CarBizMetafield.TRACK, "4");
    values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
    // The factory first turns the raw values into an XpsObject; the domain Car is built from that
    // object in a second step.
    XpsObject xpsCar = carFactory.createXpsObject(values);

    // A fresh TaskQueue receives work from createDomainObject, and process is called on it before
    // the car is added through the mapper.
    final ITaskQueue taskQueue = new TaskQueue(inContext);
    final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
    taskQueue.process();

    // Assert if load car action succeeds
    final AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(@NotNull final ActionResult<Void> inResult) {

        // The car is added through the bundle's mapper with Updater.CACHE inside a write action,
        // and the result is checked the same way as in the tests.
        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
      }
    };
    final ActionResult<Void> actionResult = testAction.execute();
    actionResult.throwExceptionIfExists();
    assertNotNull(xpsCar);
  }

  /**
   * Natural key of the container that the rail ref tests move; it must exist in the DEFAULT data.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

  /**
   * Key holders of the three seeded instructions; getKey on them gives the numeric key for
   * lookups, and getKeyHolder results are compared against them.
   */
  private static final IKeyHolder<WorkInstruction> WI_1_NATURAL_KEY = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WI_2_NATURAL_KEY = WorkInstructionKeyHolder.get(-203975136L);
  private static final IKeyHolder<WorkInstruction> WI_3_NATURAL_KEY = WorkInstructionKeyHolder.get(-1126586080L);
  /**
   * These two use the keys 9904 and 9905 passed when the tests create extra instructions, so they
   * equal the key holders of those created objects.
   */
  private static final IKeyHolder<WorkInstruction> WI_4_NATURAL_KEY = WorkInstructionKeyHolder.get(9904L);
  private static final IKeyHolder<WorkInstruction> WI_5_NATURAL_KEY = WorkInstructionKeyHolder.get(9905L);
  private static final String CHE_NATURAL_KEY = "TEST_REF_ID";

  /**
   * Logger used by the yard-slot test to record each slot before it is checked.
   */
  private static final Logger LOGGER = Logger.getLogger(WorkInstructionHandlerSaTestSuite.class);
}
