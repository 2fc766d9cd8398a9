/*
 * Tests the yard shift calculator against a cache loaded by CacheTemplate. Each test picks a
 * configuration, may set che 720's kind and move containers with DomainModelTestUtil, then runs a
 * read action. That action gets the default IYardShiftCalculator for a che and yard section and
 * checks createShiftList, getNextRehandle or buildIngressString. Writes happen outside the read
 * actions and before each one executes, so every check sees the layout set just before it. Slots
 * set in one case stay for the next, so later cases park containers in ER-01-04.1;
 * createStackStatus adds one stack status record for the ingress tests.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IExtensionManagerRegistry;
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
import com.talbero.ecn4.model.api.IYardShiftCalculator;
import com.talbero.ecn4.model.api.IYardShiftCalculatorManager;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.StackStatusBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The group attribute lets a run select these tests together with other core tests. Every public
 * method is a separate test that builds its own CacheTemplate. All reads and writes in a test go
 * through the context of that template's bootstrap.
 */
@Test(groups = "core")
public class YardShiftCalculatorSaTestSuite extends Ecn4TestCase {

  /**
   * Uses the template's data as loaded, with no writes. The crane's calculator is expected to list
   * TEST0000002 as the only shift for TEST0000003, and nothing for TEST0000002.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testCreateShift() {
    // No configuration argument is passed, so the template's default setup supplies the yard and
    // containers. The anonymous subclass only defines the execute hook, which receives the
    // bootstrap. The test body runs when initAndExecute is called at the end of the method.
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        // The action is only built here; run holds every lookup and assertion and is reached
        // through execute further down. A read action fits because this test makes no changes to
        // the data.
        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            // The yard model comes from the same context that is later handed to getDefault, so
            // the bins and sections found here belong to the model the calculator works on.
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            // getBinFromSlot turns a slot string into a bin. The instanceof check guards the cast
            // to XpsYardStack, which is needed to reach getParentSection. Only the section, not
            // the bin, is passed on to the calculator manager.
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("M27D35.A");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            CheHandler cheHandler = new CheHandler(context);
            // Only the first crane in the list is used. The assertFalse must come before get(0):
            // on an empty list get(0) would throw before any meaningful message. The test
            // therefore needs at least one CRANE che in the loaded data.
            List<Che> ches = cheHandler.getChesByKind(CheKind.CRANE);
            TestCase.assertFalse(ches.isEmpty());
            Che theChe = ches.get(0);
            TestCase.assertNotNull(theChe);
            //Get the Container
            ContainerHandler containerHandler = new ContainerHandler(context);
            // The partial-key lookup returns a list and only its first entry is taken. The data
            // must contain a match, because get(0) on an empty list throws before assertNotNull
            // can run.
            List<Container> containers = containerHandler.getContainersByPartialNaturalKey(ContainerNaturalKey.get("TEST0000003"));
            Container cntr1 = containers.get(0);
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged.
            List<Container> containers2 = containerHandler.getContainersByPartialNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            Container cntr2 = containers2.get(0);
            TestCase.assertNotNull(cntr2);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            // getDefault picks the calculator from the che, the section and the context together.
            // A different che kind or section can therefore yield a different calculator. Every
            // test here resolves it inside its read action rather than keeping one across actions.
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            // createShiftList returns three parts; only the first, the set of containers that must
            // move before the target can be taken, is read in this class.
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            // The Java assert is checked only when the JVM runs with assertions enabled. Without
            // that, a null set would fail at the size() call on the next line instead.
            assert rehandleList != null;
            TestCase.assertEquals(1, rehandleList.size());
            Container shift1 = rehandleList.iterator().next();
            // Equipment ids are compared rather than object references, so the check holds even if
            // the set contains a different instance for the same container.
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());

            // The same calculator is asked about TEST0000002. The set for TEST0000003 holds
            // TEST0000002 while the set for TEST0000002 is empty, so the result depends on which
            // container is the target and is not symmetric.
            shifts = yardShiftCalculator.createShiftList(theChe, cntr2);
            rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertTrue(rehandleList.isEmpty());
          }
        };

        // execute hands back an ActionResult instead of throwing. throwExceptionIfExists then
        // raises whatever the result holds, which is how a failed assertion inside run reaches
        // TestNG.
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    // Starts the template: it builds the cache for the chosen configuration and then invokes the
    // execute hook defined above.
    template.initAndExecute();
  }

  /**
   * Turns che 720 into a fork lift working in REQUIRE_HANDLER mode and creates containers 4 to 6.
   * It then runs eleven cases, 0 to 10, in one template, and each case moves containers before
   * querying. Cases build on one another, because slots set in one case remain until a later case
   * changes them.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testCreateShiftListForForkLift() {
    // The ZF and ER slots below are resolved in the yard built for the HPC configuration. The
    // reach stacker test that replays these cases uses the same configuration.
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // The context is final so that every anonymous action below can capture it. All writes and
        // queries in this test therefore share one context.
        final IEcn4Context context = inBootstrap.getContext();
        //Update domain object.
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        // Che kind and operating mode are stored as the enum constant's ordinal widened to long.
        // The stored number depends on declaration order, so reordering the constants of CheKind
        // or CheOperatingMode changes what these writes mean.
        map.put(CheBizMetafield.CHE_KIND, (long) CheKind.FORK.ordinal());
        map.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        // The che is updated before it is fetched on the next line, so the fetched object already
        // has the fork kind when getDefault chooses a calculator. It is final so that every case's
        // action uses this one instance.
        DomainModelTestUtil.update(CheNaturalKey.get("720"), map, context);
        final Che theChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
        TestCase.assertNotNull(theChe);

        //Create 3 containers for ER-01-04.1
        /*
          * Create a ContainerPosition domain object.
          */
        DomainModelTestUtil.createNewContainerPosition(context, 9998L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "ER-01-04.1"));
        /*
          * Create a Container domain object.
          */
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // The equipment id matches _containerNaturalKey4, which is how the later
        // updateContainerPosition calls find this container. The position gkey links the container
        // to the position record created just before, so that record must exist first.
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
        // The same number, 9998, serves as the container's own gkey and as its position's gkey.
        // Containers 5 and 6 follow the same pattern with 9999 and 9997.
        DomainModelTestUtil.createNewContainer(context, 9998L, values);
        /* Update the position for container domain object. */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ER-01-04.1", context);

        // Second created container, TEST0000005, with 9999 as both gkeys. A fresh values map is
        // built below for it, so the two createNewContainer calls never share one map instance.
        DomainModelTestUtil.createNewContainerPosition(context, 9999L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "ER-01-04.1"));
        /*
          * Create a Container domain object.
          */
        values = new HashMap<MetafieldId, Object>();
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000005");
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9999L);
        DomainModelTestUtil.createNewContainer(context, 9999L, values);
        /* Update the position for container domain object. */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "ER-01-04.1", context);

        // Third created container, TEST0000006, with 9997 as both gkeys. All three new containers
        // start in ER-01-04.1, outside the ZF slots under test, so each affects a case only once
        // that case moves it into ZF.
        DomainModelTestUtil.createNewContainerPosition(context, 9997L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "ER-01-04.1"));
        /*
        * Create a Container domain object.
        */
        values = new HashMap<MetafieldId, Object>();
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000006");
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9997L);
        DomainModelTestUtil.createNewContainer(context, 9997L, values);
        /* Update the position for container domain object. */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "ER-01-04.1", context);

        // Each Rehandle_case_N message marks in the log where that case's moves begin, so log
        // output can be matched to the assertions that follow it.
        LOGGER.warn("Rehandle_case_0:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 0: container 1 sits at ZF-09-01.1 and container 2 at ZF-09-01.2. These slots match
        // up to the dot and differ only in the suffix, 1 and 2. Container 2 is expected as the
        // single shift for container 1, and container 2 gets none.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-01.2", context);
        // The action is built after this case's moves and executed right away. The writes are made
        // outside any read action and complete before execute, so the calculator reads the slots
        // set just above.
        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            // The slot looked up here serves only to find the section passed to getDefault. The
            // target container is passed separately to createShiftList.
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.1");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            // getContainerByNaturalKey yields a single container rather than a list, so a missing
            // container shows up as a failed assertNotNull instead of an index error.
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            // Trace for case 0: the target is container 1 at ZF-09-01.1. The one entry expected is
            // container 2, which sits at ZF-09-01.2 with the higher suffix.
            TestCase.assertEquals(1, rehandleList.size());
            Container shift1 = rehandleList.iterator().next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());

            // Asking for container 2 at ZF-09-01.2 gives an empty set. Container 1, with the lower
            // suffix, is never listed as a shift for it.
            shifts = yardShiftCalculator.createShiftList(theChe, cntr2);
            rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertTrue(rehandleList.isEmpty());
          }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        LOGGER.warn("Rehandle_case_1:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 1: container 2 moves to ZF-09-02.1, whose text before the dot differs from
        // container 1's ZF-09-01.1. The fork lift still lists container 2 as the one shift. The
        // reach stacker test with this same layout expects an empty set.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-02.1", context);
        AbstractAction<Void> action2 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.1");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(1, rehandleList.size());
            Container shift1 = rehandleList.iterator().next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult2 = action2.execute();
        actionResult2.throwExceptionIfExists();

        LOGGER.warn("Rehandle_case_2:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 2: container 2 goes to ZF-09-03.2 and container 3 is parked in ER-01-04.1. This
        // leaves only containers 1 and 2 in the ZF slots this case checks, and container 2 is
        // again the single expected shift.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-03.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ER-01-04.1", context);

        AbstractAction<Void> action4 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.1");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(1, rehandleList.size());
            Container shift1 = rehandleList.iterator().next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult4 = action4.execute();
        actionResult4.throwExceptionIfExists();

        LOGGER.warn("Rehandle_case_3:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 3: container 2 at ZF-09-03.1 and container 3 at ZF-09-02.1, while container 1 stays
        // at ZF-09-01.1. Two shifts are expected, container 2 first and then container 3.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-03.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.1", context);
        AbstractAction<Void> action5 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.1");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            Container cntr3 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000003"));
            TestCase.assertNotNull(cntr3);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(2, rehandleList.size());
            // The set is read in iteration order. The assertions therefore pass only if the
            // calculator returns a set that iterates in this order: container 2 first, container 3
            // second.
            Iterator<Container> iterator = rehandleList.iterator();
            Container shift1 = iterator.next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
            Container shift2 = iterator.next();
            TestCase.assertEquals(cntr3.getEquipmentId(), shift2.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult5 = action5.execute();
        actionResult5.throwExceptionIfExists();

        LOGGER.warn("Rehandle_case_4:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 4: container 2 returns to ZF-09-01.2 above container 1, and container 3 stays at
        // ZF-09-02.1. Two shifts are expected, with container 3 listed before container 2.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-01.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.1", context);
        AbstractAction<Void> action6 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.1");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000003"));
            TestCase.assertNotNull(cntr2);
            Container cntr3 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr3);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(2, rehandleList.size());
            Iterator<Container> iterator = rehandleList.iterator();
            Container shift1 = iterator.next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
            Container shift2 = iterator.next();
            TestCase.assertEquals(cntr3.getEquipmentId(), shift2.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult6 = action6.execute();
        actionResult6.throwExceptionIfExists();

        LOGGER.warn("Rehandle_case_5:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 5: containers 2, 3 and 4 fill ZF-09-02.3, ZF-09-02.2 and ZF-09-02.1. All three are
        // expected in that order, from the highest suffix to the lowest.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-02.3", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ZF-09-02.1", context);
        AbstractAction<Void> action7 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.1");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            Container cntr3 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000003"));
            TestCase.assertNotNull(cntr3);
            Container cntr4 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000004"));
            TestCase.assertNotNull(cntr4);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(3, rehandleList.size());
            Iterator<Container> iterator = rehandleList.iterator();
            Container shift1 = iterator.next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
            Container shift2 = iterator.next();
            TestCase.assertEquals(cntr3.getEquipmentId(), shift2.getEquipmentId());
            Container shift3 = iterator.next();
            TestCase.assertEquals(cntr4.getEquipmentId(), shift3.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult7 = action7.execute();
        actionResult7.throwExceptionIfExists();

        LOGGER.warn("Rehandle_case_6:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.2", context);
        // Case 6: container 1 moves to ZF-09-01.2 and container 4 goes to ZF-09-01.1, the lower
        // suffix in the same slot prefix. Containers 2 and 3 sit at ZF-09-02.2 and ZF-09-02.1. The
        // expected shifts are 2 then 3, and container 4 is not listed.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-02.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ZF-09-01.1", context);
        AbstractAction<Void> action8 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            // The section now comes from ZF-09-01.2 because container 1 was moved there in this
            // case.
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.2");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            Container cntr3 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000003"));
            TestCase.assertNotNull(cntr3);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(2, rehandleList.size());
            Iterator<Container> iterator = rehandleList.iterator();
            Container shift1 = iterator.next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
            Container shift2 = iterator.next();
            TestCase.assertEquals(cntr3.getEquipmentId(), shift2.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult8 = action8.execute();
        actionResult8.throwExceptionIfExists();

        LOGGER.warn("Rehandle_case_7:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.3", context);
        // Case 7 uses all six containers. Container 1 is at ZF-09-01.3 with 5 and 6 below it at .2
        // and .1, and containers 2, 3 and 4 fill ZF-09-02.3 down to .1. The fork lift expects 2, 3
        // and 4 in that order; 5 and 6, with lower suffixes in container 1's prefix, are not
        // listed.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-02.3", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ZF-09-02.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "ZF-09-01.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "ZF-09-01.1", context);

        AbstractAction<Void> action9 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.3");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            Container cntr3 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000003"));
            TestCase.assertNotNull(cntr3);
            Container cntr4 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000004"));
            TestCase.assertNotNull(cntr4);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(3, rehandleList.size());
            Iterator<Container> iterator = rehandleList.iterator();
            Container shift1 = iterator.next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
            Container shift2 = iterator.next();
            TestCase.assertEquals(cntr3.getEquipmentId(), shift2.getEquipmentId());
            Container shift3 = iterator.next();
            TestCase.assertEquals(cntr4.getEquipmentId(), shift3.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult9 = action9.execute();
        actionResult9.throwExceptionIfExists();

        LOGGER.warn("Rehandle_case_8:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.3", context);
        // Case 8: containers 1, 2 and 3 fill ZF-09-01.3 down to .1, container 4 is parked in
        // ER-01-04.1, and 5 and 6 take ZF-09-02.2 and .1. The expected shifts are 5 then 6.
        // Containers 2 and 3, below container 1 in its own prefix, are not included.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-01.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-01.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ER-01-04.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "ZF-09-02.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "ZF-09-02.1", context);
        AbstractAction<Void> action3 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.3");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000005"));
            TestCase.assertNotNull(cntr2);
            Container cntr3 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000006"));
            TestCase.assertNotNull(cntr3);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(2, rehandleList.size());
            Iterator<Container> iterator = rehandleList.iterator();
            Container shift1 = iterator.next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
            Container shift2 = iterator.next();
            TestCase.assertEquals(cntr3.getEquipmentId(), shift2.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult3 = action3.execute();
        actionResult3.throwExceptionIfExists();

        // Containers 5 and 6 are parked back in ER-01-04.1 so that case 9 sees only containers 1
        // to 3 in ZF. Container 4 was already moved there in case 8.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "ER-01-04.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "ER-01-04.1", context);

        LOGGER.warn("Rehandle_case_9:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 9: container 1 at ZF-09-01.1, with containers 2 and 3 at ZF-09-02.2 and .1. The
        // expected shifts are 2 then 3.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-02.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.1", context);
        AbstractAction<Void> action10 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            // The slot looked up is ZF-09-01.3 although container 1 now sits at ZF-09-01.1. Both
            // slots lead to the section passed to getDefault.
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.3");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            Container cntr3 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000003"));
            TestCase.assertNotNull(cntr3);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(2, rehandleList.size());
            Iterator<Container> iterator = rehandleList.iterator();
            Container shift1 = iterator.next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
            Container shift2 = iterator.next();
            TestCase.assertEquals(cntr3.getEquipmentId(), shift2.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult10 = action10.execute();
        actionResult10.throwExceptionIfExists();

        LOGGER.warn("Rehandle_case_10:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.2", context);
        // Case 10 repeats the slots of case 6, this time reached from the layout case 9 left
        // behind. The expected result is the same: container 2 then container 3.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-02.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ZF-09-01.1", context);
        AbstractAction<Void> action11 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.2");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            Container cntr3 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000003"));
            TestCase.assertNotNull(cntr3);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(2, rehandleList.size());
            Iterator<Container> iterator = rehandleList.iterator();
            Container shift1 = iterator.next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
            Container shift2 = iterator.next();
            TestCase.assertEquals(cntr3.getEquipmentId(), shift2.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult11 = action11.execute();
        actionResult11.throwExceptionIfExists();
      }
    };
    // Runs all eleven fork lift cases in one template, so each case's moves build on the slots
    // left by the cases before it.
    template.initAndExecute();
  }

  /**
   * Che 720 becomes a reach stacker in the DEFAULT configuration. Containers 1 and 2 are placed in
   * 331A03.A and 331A04.A, and an empty shift set is expected for container 1.
   */
  @Test
  public void testCreateShiftListForReachStackerInStradBlock() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Final for the same reason as in the other tests: the anonymous action below reads this
        // context.
        final IEcn4Context context = inBootstrap.getContext();
        //Update domain object.
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        // As in the fork lift test, the kind and mode are written as ordinals widened to long,
        // here with REACHSTACKER as the kind.
        map.put(CheBizMetafield.CHE_KIND, (long) CheKind.REACHSTACKER.ordinal());
        map.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        DomainModelTestUtil.update(CheNaturalKey.get("720"), map, context);
        final Che theChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
        TestCase.assertNotNull(theChe);

        LOGGER.debug("Rehandle_case_0:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A03.A", context);
        // Containers 1 and 2 differ in the text before the dot, 331A03 against 331A04. Nothing is
        // expected to move before container 1 can be taken.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.A", context);
        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            // The section comes from container 2's slot, 331A04.A, not from the slot holding the
            // target, container 1.
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("331A04.A");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged and no rehandle expected
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(0, rehandleList.size());
          }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Repeats the fork lift test's HPC data, created containers and moves with che 720 as a reach
   * stacker. Several cases expect fewer shifts: case 1 expects none where the fork lift lists
   * container 2. Case 3 expects container 2 alone where the fork lift also lists container 3.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testCreateShiftListForReachStacker() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        //Update domain object.
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(CheBizMetafield.CHE_KIND, (long) CheKind.REACHSTACKER.ordinal());
        map.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        // The che is updated before being fetched, so the calculator chosen later sees the
        // REACHSTACKER kind.
        DomainModelTestUtil.update(CheNaturalKey.get("720"), map, context);
        final Che theChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
        TestCase.assertNotNull(theChe);

        //Create 3 containers for ER-01-04.1
        /*
          * Create a ContainerPosition domain object.
          */
        DomainModelTestUtil.createNewContainerPosition(context, 9998L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "ER-01-04.1"));
        /*
          * Create a Container domain object.
          */
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // Container TEST0000004 is created with gkey 9998 for both itself and its position,
        // exactly as in the fork lift test.
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
        DomainModelTestUtil.createNewContainer(context, 9998L, values);
        /* Update the position for container domain object. */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ER-01-04.1", context);

        // TEST0000005 with gkey 9999, starting in ER-01-04.1 like the other created containers.
        DomainModelTestUtil.createNewContainerPosition(context, 9999L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "ER-01-04.1"));
        /*
          * Create a Container domain object.
          */
        values = new HashMap<MetafieldId, Object>();
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000005");
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9999L);
        DomainModelTestUtil.createNewContainer(context, 9999L, values);
        /* Update the position for container domain object. */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "ER-01-04.1", context);

        // TEST0000006 with gkey 9997. After this, containers 4 to 6 all sit in ER-01-04.1 until a
        // case moves them.
        DomainModelTestUtil.createNewContainerPosition(context, 9997L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "ER-01-04.1"));
        /*
        * Create a Container domain object.
        */
        values = new HashMap<MetafieldId, Object>();
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000006");
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9997L);
        DomainModelTestUtil.createNewContainer(context, 9997L, values);
        /* Update the position for container domain object. */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "ER-01-04.1", context);

        LOGGER.debug("Rehandle_case_0:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 0 uses the same slots as the fork lift's case 0: container 2 at ZF-09-01.2 is the
        // single shift for container 1, and container 2 gets none.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-01.2", context);
        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            // The block fetched by name is cast to AbstractXpsYardBlock to reach getSections. A
            // block of another class would make the cast throw.
            AbstractXpsYardBlock block = (AbstractXpsYardBlock)xpsYardModel.getYardBlock("ZF");
            List<AbstractXpsYardSection> sections = block.getSections();
            for (AbstractXpsYardSection section : sections) {
              // Each section's bin name, row name and full position are logged for the 20-foot
              // basic length. These lines only write to the log, and no assertion depends on them.
              LOGGER.warn(section.getBinName(EquipBasicLengthEnum.BASIC20));
              LOGGER.warn(section.getRowName(EquipBasicLengthEnum.BASIC20));
              LOGGER.warn(section.getUiFullPosition(EquipBasicLengthEnum.BASIC20));
              int firstCol = section.getFirstColumn();
              int lastCol = section.getLastColumn();
              // The loop bound is exclusive, so it logs the stacks from getFirstColumn() up to one
              // less than getLastColumn(). Each stack's position is logged with tier "1" passed as
              // a string.
              for (int col = firstCol; col < lastCol; col++) {
                IXpsYardStack stack = section.getStack(col);
                LOGGER.warn(stack.getUiFullPositionWithTier(EquipBasicLengthEnum.BASIC20, "1"));
              }
            }
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.1");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(1, rehandleList.size());
            Container shift1 = rehandleList.iterator().next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());

            shifts = yardShiftCalculator.createShiftList(theChe, cntr2);
            rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertTrue(rehandleList.isEmpty());
          }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        LOGGER.debug("Rehandle_case_1:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 1: container 2 at ZF-09-02.1 beside container 1's ZF-09-01.1. The reach stacker
        // expects an empty set here, while the fork lift listed container 2.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-02.1", context);
        AbstractAction<Void> action2 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.1");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // No rehandle expected
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(0, rehandleList.size());
          }
        };

        ActionResult<Void> actionResult2 = action2.execute();
        actionResult2.throwExceptionIfExists();

        LOGGER.debug("Rehandle_case_2:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 2: containers 3 to 6 are all placed in ER-01-04.1, which leaves only containers 1
        // and 2 in ZF. Container 2 at ZF-09-03.2 is the single expected shift.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-03.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ER-01-04.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ER-01-04.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "ER-01-04.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "ER-01-04.1", context);


        AbstractAction<Void> action4 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.1");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(1, rehandleList.size());
            Container shift1 = rehandleList.iterator().next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult4 = action4.execute();
        actionResult4.throwExceptionIfExists();

        LOGGER.debug("Rehandle_case_3:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 3: the layout matches the fork lift's case 3, but only container 2 is expected.
        // Container 3 at ZF-09-02.1 is not listed.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-03.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.1", context);
        AbstractAction<Void> action5 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.1");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(1, rehandleList.size());
            Container shift1 = rehandleList.iterator().next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult5 = action5.execute();
        actionResult5.throwExceptionIfExists();

        LOGGER.debug("Rehandle_case_4:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 4: container 2 sits at ZF-09-01.2 above container 1 and is the only expected shift.
        // Container 3 at ZF-09-02.1, which the fork lift listed first, is absent.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-01.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.1", context);
        AbstractAction<Void> action6 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.1");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(1, rehandleList.size());
            Container shift1 = rehandleList.iterator().next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult6 = action6.execute();
        actionResult6.throwExceptionIfExists();

        LOGGER.debug("Rehandle_case_5:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 5 places containers 2, 3 and 4 in ZF-09-02.3 down to .1, as in the fork lift's case
        // 5.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-02.3", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ZF-09-02.1", context);
        AbstractAction<Void> action7 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.1");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            Container cntr3 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000003"));
            TestCase.assertNotNull(cntr3);
            // For this case the test only checks that a shift set is returned; neither its size
            // nor its contents are compared.
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
          }
        };

        ActionResult<Void> actionResult7 = action7.execute();
        actionResult7.throwExceptionIfExists();

        LOGGER.debug("Rehandle_case_6:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.2", context);
        // Case 6: container 1 at ZF-09-01.2 with container 4 at ZF-09-01.1. Only container 2 is
        // expected, where the fork lift listed 2 and 3.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-02.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ZF-09-01.1", context);
        AbstractAction<Void> action8 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.2");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(1, rehandleList.size());
            Container shift1 = rehandleList.iterator().next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult8 = action8.execute();
        actionResult8.throwExceptionIfExists();

        LOGGER.debug("Rehandle_case_7:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.3", context);
        // Case 7 uses the six-container layout of the fork lift's case 7. The reach stacker
        // expects 2 then 3, one fewer than the fork lift's 2, 3, 4.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-02.3", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ZF-09-02.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "ZF-09-01.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "ZF-09-01.1", context);

        AbstractAction<Void> action9 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.3");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            Container cntr3 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000003"));
            TestCase.assertNotNull(cntr3);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            // As in the fork lift cases, the order checks rely on the set's iteration order:
            // container 2 first, container 3 second.
            TestCase.assertEquals(2, rehandleList.size());
            Iterator<Container> iterator = rehandleList.iterator();
            Container shift1 = iterator.next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
            Container shift2 = iterator.next();
            TestCase.assertEquals(cntr3.getEquipmentId(), shift2.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult9 = action9.execute();
        actionResult9.throwExceptionIfExists();

        // Containers 4 to 6 are parked in ER-01-04.1 so that case 8 starts with the ZF-09-02 slots
        // of case 7 cleared.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ER-01-04.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "ER-01-04.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "ER-01-04.1", context);

        LOGGER.warn("Rehandle_case_8:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.3", context);
        // Case 8: containers 1 to 3 fill ZF-09-01.3 down to .1, and 5 and 6 take ZF-09-02.2 and
        // .1. The reach stacker expects only container 5, where the fork lift also listed
        // container 6.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-01.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-01.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ER-01-04.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "ZF-09-02.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "ZF-09-02.1", context);
        AbstractAction<Void> action3 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.3");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000005"));
            TestCase.assertNotNull(cntr2);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(1, rehandleList.size());
            Container shift1 = rehandleList.iterator().next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult3 = action3.execute();
        actionResult3.throwExceptionIfExists();

        // Containers 4 to 6 are parked again, so containers 5 and 6 leave ZF-09-02 before case 9
        // places 2 and 3 there.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ER-01-04.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "ER-01-04.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey6, "ER-01-04.1", context);

        LOGGER.debug("Rehandle_case_9:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.1", context);
        // Case 9: containers 2 and 3 at ZF-09-02.2 and .1 with container 1 at ZF-09-01.1. Only
        // container 2 is expected.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-02.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.1", context);
        AbstractAction<Void> action10 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.3");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(1, rehandleList.size());
            Container shift1 = rehandleList.iterator().next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult10 = action10.execute();
        actionResult10.throwExceptionIfExists();

        LOGGER.debug("Rehandle_case_10:");
        /*
         * Update the position for container domain object.
         */
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "ZF-09-01.2", context);
        // Case 10 repeats case 6's slots, and the same single shift, container 2, is expected.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "ZF-09-02.2", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "ZF-09-02.1", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "ZF-09-01.1", context);
        AbstractAction<Void> action11 = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("ZF-09-01.2");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            ContainerHandler containerHandler = new ContainerHandler(context);
            Container cntr1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged
            Container cntr2 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            TestCase.assertNotNull(cntr2);
            TripleValue<Set<Container>, Long, Long> shifts = yardShiftCalculator.createShiftList(theChe, cntr1);
            Set<Container> rehandleList = shifts.getFirst();
            assert rehandleList != null;
            TestCase.assertEquals(1, rehandleList.size());
            Container shift1 = rehandleList.iterator().next();
            TestCase.assertEquals(cntr2.getEquipmentId(), shift1.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult11 = action11.execute();
        actionResult11.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Uses the same untouched default data and crane as testCreateShift. getNextRehandle returns a
   * single container rather than a set. For TEST0000003 it is expected to be TEST0000002, the one
   * entry createShiftList lists for that target.
   */
  @Test
  public void testGetNextRehandle() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("M27D35.A");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            CheHandler cheHandler = new CheHandler(context);
            List<Che> ches = cheHandler.getChesByKind(CheKind.CRANE);
            TestCase.assertFalse(ches.isEmpty());
            Che theChe = ches.get(0);
            TestCase.assertNotNull(theChe);
            //Get the Container
            ContainerHandler containerHandler = new ContainerHandler(context);
            List<Container> containers = containerHandler.getContainersByPartialNaturalKey(ContainerNaturalKey.get("TEST0000003"));
            Container cntr1 = containers.get(0);
            TestCase.assertNotNull(cntr1);
            // Get the container from the bin, it should not be discharged.
            List<Container> containers2 = containerHandler.getContainersByPartialNaturalKey(ContainerNaturalKey.get("TEST0000002"));
            Container cntr2 = containers2.get(0);
            TestCase.assertNotNull(cntr2);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theChe, section, context);
            // A null here would mean no container was found to move for TEST0000003; assertNotNull
            // rejects that before the ids are compared.
            Container shift = yardShiftCalculator.getNextRehandle(theChe, cntr1);
            TestCase.assertNotNull(shift);
            TestCase.assertEquals(cntr2.getEquipmentId(), shift.getEquipmentId());
          }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Tests the determination of Ingress from the impediment of the stack for a stack with a single impediment.
   */
  @Test
  public void testBlockedByImpedimentLOW() {
    // DEFAULT configuration. The helper adds a stack status to bin 303B05 with grid lane 0,
    // passing the bin name and status characters exactly as written, trailing spaces included.
    // Container 1 is then placed at 303B04.A, the stack numbered 04, on the lower-numbered side of
    // 05.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @SuppressWarnings("unchecked")
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        // Create a new StackStatus
        createStackStatus(context, "303B05 ", 0L, "X     ");
        //Update the position of container for domain object.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303B04.A", context);
        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            // The stack under test is the one now holding container 1. Its column index, not a
            // literal, is passed to buildIngressString.
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("303B04.A");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardStack stack = (XpsYardStack) theBin;
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            // Get the Che by its short name
            CheHandler cheHandler = new CheHandler(context);
            Che che = cheHandler.getCheByShortName("720");
            TestCase.assertNotNull(che);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(che, section, context);
          
            // buildIngressString takes a column index as long plus a second value, which is 2590
            // in every call in this class. The first part of the result is the ingress word. For
            // the stack at 303B04 it is expected to be "LOW"; moving the container to 303B10 with
            // the same stack status gives "HIGH" in the next test.
            DoubleValue<String, String> result = 
              yardShiftCalculator.buildIngressString((long) stack.getStackColumnIndex(), 2590L);
            String ingress = result.getFirst();
            TestCase.assertEquals("Expecting ingress 'LOW'", "LOW",  ingress);
          }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
       }
    };
    template.initAndExecute();
  }

  /**
   * Tests the determination of Ingress from the impediment of the stack for a stack with a single impediment.
   */
  @Test
  public void testBlockedByImpedimentHIGH() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @SuppressWarnings("unchecked")
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Same stack status on 303B05 as the LOW test; the only change is the container's slot,
        // 303B10.A, on the higher-numbered side of 05.
        final IEcn4Context context = inBootstrap.getContext();
        // Create a new StackStatus
        createStackStatus(context, "303B05 ", 0L, "X     ");
        //Update the position of container for domain object.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303B10.A", context);
        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("303B10.A");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardStack stack = (XpsYardStack) theBin;
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            // Get the Che by its short name
            CheHandler cheHandler = new CheHandler(context);
            Che che = cheHandler.getCheByShortName("720");
            TestCase.assertNotNull(che);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(che, section, context);
          
            DoubleValue<String, String> result = 
              yardShiftCalculator.buildIngressString((long) stack.getStackColumnIndex(), 2590L);
            String ingress = result.getFirst();
            // The expected word flips to "HIGH" purely because the stack under test moved from 04
            // to 10 relative to the status on 05.
            TestCase.assertEquals("Expecting ingress 'HIGH'", "HIGH",  ingress);
          }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
       }
    };
    template.initAndExecute();
  }

  /**
   * Tests the determination of Elective Ingress. Two positions (one for each ingress direction of the stack)
   * are calculated and returned by tier as part of the ingress string.
   */
  @Test
  public void testIngressTierwise() {
    // Container 1 is placed in 303B04.A while stack 303B10 is filled at A to D by containers 2 to
    // 5, two of them created here. The second part of the ingress result is checked for several
    // column indexes.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @SuppressWarnings("unchecked")
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        //Update the position of the containers
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303B04.A", context);
        // Containers 2 and 3 take 303B10.A and 303B10.B; the two containers created below take C
        // and D.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303B10.A", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303B10.B", context);

        //Create a new container and updated is position
        DomainModelTestUtil.createNewContainerPosition(context, 9998L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "303B10.C"));
        // The position with gkey 9998 already names 303B10.C. This container uses the same gkey
        // for itself, and its position key points at that record.
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
        DomainModelTestUtil.createNewContainer(context, 9998L, values);

        //Create a new container and updated is position
        DomainModelTestUtil.createNewContainerPosition(context, 9999L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "303B10.D"));
        // A separate map holds TEST0000005's values, linked to the position with gkey 9999 at
        // 303B10.D.
        Map<MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
        values2.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000005");
        values2.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9999L);
        DomainModelTestUtil.createNewContainer(context, 9999L, values2);

        // The created containers are placed through the same helper used for the existing ones, at
        // the slots their position records already name.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "303B10.C", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "303B10.D", context);

        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("303B04.A");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardStack stack = (XpsYardStack) theBin;
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            // Get the Che by its short name
            CheHandler cheHandler = new CheHandler(context);
            Che che = cheHandler.getCheByShortName("720");
            TestCase.assertNotNull(che);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(che, section, context);

            // Expected Tier position value is 0,3
            DoubleValue<String, String> result =
                    yardShiftCalculator.buildIngressString((long) stack.getStackColumnIndex(), 2590L);
            String ingress = result.getSecond();
            TestCase.assertEquals("Expecting ingress ", "L0H3", ingress);

            // Expected Tier position value is 0,3
            DoubleValue<String, String> result1 =
                    yardShiftCalculator.buildIngressString(1L, 2590L);
            String ingress1 = result1.getSecond();
            TestCase.assertEquals("Expecting ingress ", "L0H3", ingress1);

            // Column 16 is expected to give "L3H0", the two numbers swapped compared with the
            // "L0H3" returned for the stack's own column and for column 1.
            DoubleValue<String, String> result2 =
                    yardShiftCalculator.buildIngressString(16L, 2590L);
            String ingress2 = result2.getSecond();
            TestCase.assertEquals("Expecting ingress ", "L3H0", ingress2);

              // Column 5 gives "L1H3": the H number stays at 3 while the L number rises from 0 to
              // 1.
              DoubleValue<String, String> result3 =
                      yardShiftCalculator.buildIngressString(5L, 2590L);
              String ingress3 = result3.getSecond();
              TestCase.assertEquals("Expecting ingress ", "L1H3", ingress3);
          }
        };

         ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Tests the determination of Elective Ingress for a stack blocked by height; the 'LOW' ingress is expected.
   */
  @Test
  public void testBlockedByHeightIngressLOW() {
    // Builds the same layout as testIngressTierwise, with container 1 in 303B04.A and 303B10
    // filled at A to D. It reads the first part of the result, expected to be "LOW".
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @SuppressWarnings("unchecked")
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        //Update the position of the containers
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303B04.A", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303B10.A", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303B10.B", context);

        //Create a new container and updated is position
        DomainModelTestUtil.createNewContainerPosition(context, 9998L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "303B10.C"));
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
        DomainModelTestUtil.createNewContainer(context, 9998L, values);

        //Create a new container and updated is position
        DomainModelTestUtil.createNewContainerPosition(context, 9999L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "303B10.D"));
        Map<MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
        values2.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000005");
        values2.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9999L);
        DomainModelTestUtil.createNewContainer(context, 9999L, values2);

        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "303B10.C", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "303B10.D", context);

        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("303B04.A");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardStack stack = (XpsYardStack) theBin;
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            // Get the Che by its short name
            CheHandler cheHandler = new CheHandler(context);
            Che che = cheHandler.getCheByShortName("720");
            TestCase.assertNotNull(che);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(che, section, context);

            DoubleValue<String, String> result =
                    yardShiftCalculator.buildIngressString((long) stack.getStackColumnIndex(), 2590L);
            // Only the first part is read here; the tier string in the second part is covered by
            // testIngressTierwise.
            String ingress = result.getFirst();
            TestCase.assertEquals("Expecting ingress 'LOW'", "LOW",  ingress);
          }
        };

         ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Tests the determination of Elective Ingress for a stack blocked by height; the 'HIGH' ingress is expected.
   */
  @Test
  public void testBlockedByHeightIngressHIGH() {
    // Mirrors the LOW height test: the target stack is 303B12 and the filled stack is 303B08,
    // which now has the lower number of the two. The expected first part becomes "HIGH".
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @SuppressWarnings("unchecked")
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        //Update the position of the containers
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303B12.A", context);
        // Containers 2 and 3 take 303B08.A and B; containers 4 and 5, created below, take C and D.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303B08.A", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303B08.B", context);

        //Create a new container and updated is position
        DomainModelTestUtil.createNewContainerPosition(context, 9998L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "303B08.C"));
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
        DomainModelTestUtil.createNewContainer(context, 9998L, values);

        //Create a new container and updated is position
        DomainModelTestUtil.createNewContainerPosition(context, 9999L,
                Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "303B08.D"));
        Map<MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
        values2.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000005");
        values2.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9999L);
        DomainModelTestUtil.createNewContainer(context, 9999L, values2);

        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "303B08.C", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "303B08.D", context);

        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("303B12.A");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardStack stack = (XpsYardStack) theBin;
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            // Get the Che by its short name
            CheHandler cheHandler = new CheHandler(context);
            Che che = cheHandler.getCheByShortName("720");
            TestCase.assertNotNull(che);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(che, section, context);

            DoubleValue<String, String> result =
                    yardShiftCalculator.buildIngressString((long) stack.getStackColumnIndex(), 2590L);
            String ingress = result.getFirst();
            // With the filled stack at 08 on the lower-numbered side of 12, the expected ingress
            // word is "HIGH", the reverse of the LOW test's layout.
            TestCase.assertEquals("Expecting ingress 'HIGH'", "HIGH",  ingress);
          }
        };

         ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @SuppressWarnings("unchecked")
  @Test
  public void testBidirectional() {
    // Places only container 1, at 303B04.A. No stack status or filled stack is created in this
    // test, and the first part of the ingress result is expected to be null.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @SuppressWarnings("unchecked")
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        //Update the position of the container
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303B04.A", context);

        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {

          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
            TestCase.assertNotNull(xpsYardModel);
            IXpsYardBin theBin = xpsYardModel.getBinFromSlot("303B04.A");
            TestCase.assertNotNull(theBin);
            TestCase.assertTrue(theBin instanceof XpsYardStack);
            XpsYardStack stack = (XpsYardStack) theBin;
            XpsYardSection section = ((XpsYardStack) theBin).getParentSection();
            TestCase.assertNotNull(section);
            // Get the Che by its short name
            CheHandler cheHandler = new CheHandler(context);
            Che che = cheHandler.getCheByShortName("720");
            TestCase.assertNotNull(che);
            IExtensionManagerRegistry managerRegistry = context.getExtensionManagerRegistry();
            IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
            IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(che, section, context);

            DoubleValue<String, String> result =
                    yardShiftCalculator.buildIngressString((long) stack.getStackColumnIndex(), 2590L);
            String ingress = result.getFirst();
            // A null first part is the expected answer when the test adds neither a stack status
            // nor a filled stack near the stack under test.
            TestCase.assertNull("Expecting ingress 'null'", ingress);
          }
        };

         ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Adds one StackStatus record for a bin to the cache. The record's values are built first, then
   * an XpsObject and a domain object are created through the bundle's factory. After the task
   * queue is processed, the object is added through the bundle's mapper inside a write action.
   */
  static private void createStackStatus(@NotNull final IEcn4Context inContext,
                                 String inBinName,
                                 Long inGridLane,
                                 String inStatusChars) {
    // The bundle is found by domain object class and supplies both the factory used here and the
    // mapper used in the write action below.
    IBundle<StackStatus> stackStatusBundle = inContext.getBundleManager().getBundleByDomainObjectClass(
            StackStatus.class);
    assertNotNull(stackStatusBundle);
    IDomainObjectFactory<StackStatus> stackStatusFactory = stackStatusBundle.getFactory();
    assertNotNull(stackStatusFactory);
    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    // The shared fields take fixed values, with G_KEY 1 on every call. Each test in this class
    // calls the helper at most once.
    values.put(XpsObjectSharedBizMetafield.G_KEY, 1L);
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, 33L);
    values.put(XpsObjectSharedBizMetafield.P_KEY, -1L);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "Test stack status");
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
    // The bin name, grid lane and status characters are stored exactly as passed, with no trimming
    // of the padded strings the tests supply.
    values.put(StackStatusBizMetafield.BIN_NAME, inBinName);
    values.put(StackStatusBizMetafield.GRID_LANE, inGridLane);
    values.put(StackStatusBizMetafield.STATUS_CHARS, inStatusChars);
    // The XpsObject is built from the value map first. The domain object is then created from it
    // together with the task queue.
    final XpsObject xpsObject = stackStatusFactory.createXpsObject(values);
    ITaskQueue taskQueue = new TaskQueue(inContext);
    final StackStatus domainObject = stackStatusFactory.createDomainObject(xpsObject, taskQueue);
    // The queue is processed before the add, so any work the domain object creation queued is done
    // before the object is written to the cache.
    taskQueue.process();

    // Adding to the cache needs a write action, unlike the read actions the tests use for their
    // queries. Updater.CACHE is passed to the mapper's add.
    AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {

      @Override
      protected void run(@NotNull ActionResult<Void> inResult) {
        stackStatusBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
      }
    };
    // As with the read actions, a failure during the add is raised here through the returned
    // result.
    ActionResult<Void> actionResult = testAction.execute();
    actionResult.throwExceptionIfExists();
  }

  /**
   * Shared by all tests; the Rehandle_case markers are written through it.
   */
  private static final Logger LOGGER = Logger.getLogger(YardShiftCalculatorSaTestSuite.class);
  /**
   * Natural keys for the containers the tests move. Keys 1 to 3 refer to containers in the loaded
   * data.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  /**
   * Keys 4 to 6 refer to containers TEST0000004 to TEST0000006, which the tests create themselves
   * before moving them with these keys.
   */
  private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
  private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
  private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");

  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 =
          WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 =
          WorkInstructionKeyHolder.get(-203975136L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 =
          WorkInstructionKeyHolder.get(-1126586080L);

}
