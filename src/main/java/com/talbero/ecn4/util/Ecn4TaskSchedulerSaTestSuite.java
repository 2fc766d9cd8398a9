/*
 * TestNG checks of Ecn4TaskScheduler's bookkeeping, which reach past the ITaskScheduler interface
 * by casting to read its id-to-future map and its executor. testScheduling drives one scheduler
 * through a fixed sequence: it adds tasks, removes one, lets tasks fail, reuses an id and splits
 * tasks by group, and asserts the map size after each step. The other two tests share
 * TaskSchedulingTester, which submits 500 tasks and leaves the expected active count and execution
 * state to subclass hooks. Every check relies on sleeps to give executor threads time to run, so
 * the assertions depend on timing.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.xpscache.util.CacheHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class Ecn4TaskSchedulerSaTestSuite extends Ecn4TestCase {

	@Test
	public void testScheduling() {

		// Each test builds its own context, so the task counts below start from that context's
		// baseline and not from earlier tests.
		final ITaskScheduler taskScheduler = createEcn4Context().getTaskScheduler();
		final ScheduledThreadPoolExecutor executor = getExecutorService(taskScheduler);

		/* initially only the background task is registered and nothing is queued */
		CacheHelper.sleepMillis(1300);
		Set<String> taskIds = getTaskKeys(taskScheduler);
		// This single entry is the baseline that every later size check adds to: 2 after task1, 3
		// after task2, back to 2 after task1 is removed.
		assertEquals(1, taskIds.size());
		assertEquals(0, executor.getQueue().size());

		MockCountTask task1 = MockCountTask.getPeriodicTask("1", 500);
		taskScheduler.addTask(task1, 10);

		/* Make sure the new task is registered and running. */
		CacheHelper.sleepMillis(1300);
		taskIds = getTaskKeys(taskScheduler);
		assertEquals(2, taskIds.size());
		assertTrue(taskIds.contains("1"));
		assertFalse(getTask(taskScheduler, "1").isDone());
		assertFalse(getTask(taskScheduler, "1").isCancelled());
		// The 1300 ms wait must let execute run at least twice for a task created with interval
		// 500.
		assertTrue(String.format("Expected >1 but was %d", task1.getCount()), task1.getCount() > 1);

		MockCountTask task2 = MockCountTask.getPeriodicTask("2", 500);
		taskScheduler.addTask(task2, 10);

		CacheHelper.sleep(2);
		taskIds = getTaskKeys(taskScheduler);
		assertEquals(3, taskIds.size());
		assertTrue(taskIds.contains("1"));
		assertTrue(taskIds.contains("2"));
		assertTrue(task2.getCount() > 1);

		// Removal must drop task1's entry from the map, leaving the baseline entry and "2".
		taskScheduler.removeTask(task1);
		CacheHelper.sleep(2);
		taskIds = getTaskKeys(taskScheduler);
		assertEquals(2, taskIds.size());
		assertTrue(taskIds.contains("2"));

		/*
		 * Test to see that if a task fails for exception, it is never got executed.
		 */
		executor.purge();
		MockExceptionTask task3 = new MockExceptionTask("3");
		/* Suppress logs for this test case. */
		LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Ecn4TaskScheduler.class) {
            @Override
            protected void execute() {
				taskScheduler.addTask(task3);
				CacheHelper.sleep(1);
            }
        };
		
		loggingSuppressor.initAndExecute();
		taskIds = getTaskKeys(taskScheduler);
		/**
		 * Still the same, now holding Task2 alone.
		 * */
		assertEquals("a task that throws exception should not be registered in ecn4 scheduler anymore", 2, taskIds.size());
		assertTrue(taskIds.contains("2"));
		assertFalse(taskIds.contains("3"));
		/**
		 * Now just resubmit a task with same key as task3 and make sure
		 * the resubmission is successful
		 * */
		executor.purge();
		
		// task4 reuses the id "3" of the failed task3, which shows that a failed task's id can be
		// registered again.
		MockCountTask task4 = MockCountTask.getPeriodicTask("3",500);
		taskScheduler.addTask(task4);
		CacheHelper.sleep(2);
		taskIds = getTaskKeys(taskScheduler);
		/* should hold both task 2 and task4 */
		assertEquals(3, taskIds.size());
		assertTrue(taskIds.contains("2"));
		assertTrue(taskIds.contains("3"));
		executor.purge();
		assertTrue(task4.getCount() > 1);
		
		/**
		 * Now resubmit a task with same key, but since the task3 ( task4 actually )
		 * is still active, it should not be submitted again
		 * */
		MockCountTask task5 = MockCountTask.getPeriodicTask("3",500);
		// task5 has the same id as task4, which is still running, so the scheduler must keep task4
		// and skip task5; the checks at 117 and 119 confirm that no extra future was stored and
		// that task5 never ran.
		taskScheduler.addTask(task5);
		CacheHelper.sleep(1);
		taskIds = getTaskKeys(taskScheduler);
		Collection<ScheduledFuture<?>> tasks = getTaskValues(taskScheduler);
		/**
		 * should hold task4 where the task has been scheduled with key 3
		 * */
		assertEquals(3, taskIds.size());
		assertTrue(taskIds.contains("2"));
		assertTrue(taskIds.contains("3"));
		assertEquals(3, tasks.size());
		executor.purge();
		assertEquals(0, task5.getCount());
		/* Now submit a task that in turn would get failed.*/
		MockExceptionTask task6 = new MockExceptionTask("6");
		/* Now suppress any logging for this test as well. */
		loggingSuppressor = new LoggingSuppressor(Ecn4TaskScheduler.class) {			
				@Override
				protected void execute() {
					/* logging of the failing task's exception is suppressed here */
					taskScheduler.addTask(task6);
					CacheHelper.sleep(1);
				}
		};
		loggingSuppressor.initAndExecute();
		taskIds = getTaskKeys(taskScheduler);
		assertEquals("a task that throws exception should not be registered in ecn4 scheduler anymore", 3, taskIds.size());
		assertTrue(taskIds.contains("2"));
		assertTrue(taskIds.contains("3"));
		assertFalse(taskIds.contains("6"));
		// Failed task "6" must be missing from the active ids as well as from the map.
		Set<String> activeTaskIds = taskScheduler.getActiveTaskIds();
		assertEquals("a task that throws exception should not be registered nor active anymore", 3, activeTaskIds.size());
		assertTrue(activeTaskIds.contains("2"));
		assertTrue(activeTaskIds.contains("3"));
		
		executor.purge();
		/**
		 * Add task but in a different group id
		 * */
		MockCountTask task7 = MockCountTask.getPeriodicTask("7","otherMockCountTaskGroup", 500);
		taskScheduler.addTask(task7);
		CacheHelper.sleep(1);
		
		taskIds = getTaskKeys(taskScheduler);
		assertEquals(4, taskIds.size());
		assertTrue(taskIds.contains("2"));
		assertTrue(taskIds.contains("3"));
		assertTrue(taskIds.contains("7"));
		assertFalse(getTask(taskScheduler, "7").isDone());
		assertFalse(getTask(taskScheduler, "7").isCancelled());
		
		/**
		 * Submit another task that fails
		 * */
		final MockExceptionTask task8 = new MockExceptionTask("8");
		/* Now suppress any logging for this test as well. */
		loggingSuppressor = new LoggingSuppressor(Ecn4TaskScheduler.class) {			
				@Override
				protected void execute() {
					/* logging of the failing task's exception is suppressed here */
					taskScheduler.addTask(task8);
					CacheHelper.sleep(1);
				}
		};
		loggingSuppressor.initAndExecute();
		taskIds = getTaskKeys(taskScheduler);
		assertEquals("a task that throws exception should not still be registered in ecn4 scheduler anymore", 4, taskIds.size());
		assertTrue(taskIds.contains("2"));
		assertTrue(taskIds.contains("3"));
		assertTrue(taskIds.contains("7"));
		assertFalse(taskIds.contains("8"));
		
		// "MockCountTaskGroup" is the default group from the two-argument constructor, so it
		// matches tasks 2 and 3 (task4) but not 7.
		Set<String> activeCountTaskIds = taskScheduler.getActiveTaskIds("MockCountTaskGroup");
		assertEquals("calling getActiveTaskIds() must respect group id", 2, activeCountTaskIds.size());
		assertTrue(activeCountTaskIds.contains("2"));
		assertTrue(activeCountTaskIds.contains("3"));
		
		Set<String> activeCountOtherTaskIds = taskScheduler.getActiveTaskIds("otherMockCountTaskGroup");
		assertEquals("calling getActiveTaskIds() must respect group id", 1, activeCountOtherTaskIds.size());
		assertTrue(activeCountOtherTaskIds.contains("7"));
		
		// Exception tasks are dropped after their first failed run, so no active id may come back
		// here.
		Set<String> activeCountExceptionTaskIds = taskScheduler.getActiveTaskIds("MockExceptionTask");
		assertTrue(activeCountExceptionTaskIds.isEmpty());
		
		executor.purge();


	}

	/**
	 * Template for the bulk tests: doTest drives the scheduler, and the three abstract hooks
	 * decide which task type is created and what is asserted afterwards.
	 */
	private abstract class TaskSchedulingTester{

		abstract MockCountTask getTask(String inTask);

		void doTest(){
			ITaskScheduler scheduler = createEcn4Context().getTaskScheduler();
			List<ITask> backGroundTasks = new ArrayList<>();
			// Snapshots the tasks present before any are added, so they can be told apart from the
			// 500 new ones below.
			for(ITask backgroundTask : scheduler.getAllTasks()){
				backGroundTasks.add(backgroundTask);
			}

			int numberOfTaskToExecute = 500;
			for(int i = 0; i < numberOfTaskToExecute; i++ ){
				String taskId = String.valueOf(i);
				MockCountTask mockCountTask = getTask(taskId);
				scheduler.addTask(mockCountTask);
			}
			// The sleep gives the executor time to run or start every submitted task before the
			// active count is read.
			CacheHelper.sleep(5);
			int numberTasksAfterNewTasks = scheduler.getActiveTasks().size();

			assertCorrectNumberOfTasks(numberOfTaskToExecute, backGroundTasks.size(), numberTasksAfterNewTasks);

			List<ITask> historicalTasks = scheduler.getAllTasks();
			// getAllTasks must grow by exactly 500 whether the tasks finished or are still
			// running; with one baseline task, 501 are expected.
			TestCase.assertEquals(numberOfTaskToExecute, scheduler.getAllTasks().size() - backGroundTasks.size());
			boolean isBackgroundTask;
			for(ITask task : historicalTasks){
				isBackgroundTask = false;
				for(ITask backgroundTask : backGroundTasks){
					// Baseline tasks are matched by equals; only the added tasks reach the state
					// check.
					if(backgroundTask.equals(task)){
						isBackgroundTask = true;
						break;
					}
				}
				if(!isBackgroundTask){
					assertExecutionState(task.getExecutionState());
				}
			}
		}

		abstract void assertExecutionState(TaskExecutionState inExecutionState);

		abstract void assertCorrectNumberOfTasks(int inNumberOfTaskToExecute, int inSize, int inNumberTasksAfterNewTasks);
	}


	@Test
	public void testOneTimeTaskScheduling() {

		TaskSchedulingTester taskSchedulingTester = new TaskSchedulingTester(){
			@Override
			MockCountTask getTask(String inTask) {
				 // The three-string factory sets no polling interval, so each task is expected to
				 // run once and then count as done.
				 return MockCountTask.getOneTimeTask(inTask,"One Time Task Group", "One Time Task");
			}

			@Override
			void assertCorrectNumberOfTasks(int inNumberOfTaskToExecute, int inSize, int inNumberTasksAfterNewTasks) {
				// Once every one-time task has finished, the active count must be back to the
				// baseline size, e.g. 1 and not 501.
				TestCase.assertEquals("all tasks should have been completed and the scheduler should not have any remaining" ,inSize,  inNumberTasksAfterNewTasks);
			}

			@Override
			void assertExecutionState(TaskExecutionState inExecutionState) {
				TestCase.assertEquals(TaskExecutionState.DONE, inExecutionState);
			}
		};

		taskSchedulingTester.doTest();
	}

	@Test
	public void testPeriodicTaskScheduling() {

		TaskSchedulingTester taskSchedulingTester = new TaskSchedulingTester(){
			@Override
			MockCountTask getTask(String inTask) {
				// Periodic tasks are created with interval -100, and the hooks below expect each
				// of them to be still alive after the wait.
				return MockCountTask.getPeriodicTask(inTask, -100);
			}

			@Override
			void assertCorrectNumberOfTasks(int inNumberOfTaskToExecute, int inSize, int inNumberTasksAfterNewTasks) {
				// Every periodic task stays active, so one baseline task plus 500 new ones gives
				// 501.
				TestCase.assertEquals("all tasks should have been completed and the scheduler should not have any remaining" ,inNumberOfTaskToExecute + inSize,  inNumberTasksAfterNewTasks);
			}

			@Override
			void assertExecutionState(TaskExecutionState inExecutionState) {
				TestCase.assertEquals(TaskExecutionState.ALIVE, inExecutionState);
			}
		};

		taskSchedulingTester.doTest();
	}

	// --- Helper Methods

	private Set<String> getTaskKeys(@NotNull ITaskScheduler inTaskScheduler) {
		// The cast fails with a ClassCastException for any other ITaskScheduler implementation;
		// the helpers below make the same cast.
		return (((Ecn4TaskScheduler) inTaskScheduler).getTasks()).keySet();
	}

	private Collection<ScheduledFuture<?>> getTaskValues(@NotNull ITaskScheduler inTaskScheduler) {
		return (((Ecn4TaskScheduler) inTaskScheduler).getTasks()).values();
	}

	private ScheduledFuture<?> getTask(@NotNull ITaskScheduler inTaskScheduler, @NotNull String inKey) {
		return ((Ecn4TaskScheduler)inTaskScheduler).getTasks().get(inKey);
	}

	private ScheduledThreadPoolExecutor getExecutorService(@NotNull ITaskScheduler inTaskScheduler) {
		// The cast to ScheduledThreadPoolExecutor exposes getQueue and purge, which
		// ScheduledExecutorService does not declare.
		return (ScheduledThreadPoolExecutor)((Ecn4TaskScheduler)inTaskScheduler).getScheduledExecutorService();
	}

	// --- Mock Task Classes

	private static class MockCountTask extends AbstractTask {

		/**
		 * Incremented once per execute call, so the tests read it as the number of runs so far.
		 */
		private int _count;
		private static MockCountTask getOneTimeTask(@NotNull String inTaskId, @NotNull String inTaskGroup, @NotNull String inTaskName){
			return new MockCountTask(inTaskId, inTaskGroup, inTaskName);
		}

		private static MockCountTask getPeriodicTask(@NotNull String inTaskId, long inPollingInterval) {
			return new MockCountTask(inTaskId, inPollingInterval);
		}

		private static MockCountTask getPeriodicTask(@NotNull String inTaskId, @NotNull String inGroupId, long inPollingInterval) {
			return new MockCountTask(inTaskId, inGroupId, inPollingInterval);
		}

		/**
		 * default to a periodic task with group id MockCountTaskGroup
		 * */
		private MockCountTask(@NotNull String inTaskId, long inPollingInterval) {
			// Tasks built this way fall into "MockCountTaskGroup", the group that the query at 179
			// filters on.
			this(inTaskId, "MockCountTaskGroup", inPollingInterval);
		}

		private MockCountTask(@NotNull String inTaskId, @NotNull String inGroupId, long inPollingInterval) {
			// All periodic mock tasks share the task name "MockCountTask", so only their id and
			// group tell them apart.
			super(inTaskId, inGroupId, "MockCountTask", inPollingInterval);
		}

		private MockCountTask(@NotNull String inTaskId, @NotNull String inGroupId, @NotNull String inTaskName) {
			// Uses the superclass constructor that takes no polling interval, which the one-time
			// factory depends on.
			super(inTaskId, inGroupId, inTaskName);
		}

		@Override
		public void execute() {
			_count++;
		}

		public int getCount() {
			return _count;
		}
	}

	private static class MockExceptionTask extends AbstractTask {

		private MockExceptionTask(@NotNull String inTaskId) {
			// A polling interval is given, but execute throws on its first run, so the scheduler
			// is expected to drop the task and never run it again.
			super(inTaskId, "MockExceptionTaskGroup", "MockExceptionTask", 500);
		}

		@Override
		public void execute() {
			throw new RuntimeException();
		}
	}
}
