/*
 * Runs the job list sorter extension registered as "SortByCurrentYardLocation" against two freshly
 * created work instructions. A CacheTemplate is given a bootstrap subclass that sets the extension
 * directory system property to the sample extension's source folder. Its execute step then creates
 * the containers and work instructions, reloads them through their key holders, and sorts them
 * with Collections.sort inside a read action. The test passes when both instructions load and the
 * action result holds no exception; the order the sort produces is not asserted.
 */
package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.extensions.impl.JobListSortManager;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtTestBootstrap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests sorting work instructions with the "SortByCurrentYardLocation" job list sorter extension.
 */
@Test(groups = "core")
public class JobListSorterByCurrentLocationSaTestSuite extends Ecn4TestCase {

    @Test
    public void testSort() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                // Swapping in ExtensionXmlrdtTestBootstrap is what lets the sample sorter be
                // found, since its setExtensionDirectory override sets the
                // com.talbero.ecn4.extensions.DIRECTORY property to the sample extension path.
                return new ExtensionXmlrdtTestBootstrap(getTestConfiguration());
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                // The ids 9904 and 9905 must match the ids held by WORK_INSTRUCTION_KEY_HOLDER_4
                // and WORK_INSTRUCTION_KEY_HOLDER_5 below, or the lookups that follow return
                // nothing and the assertNotNull checks fail; the two instructions also differ in
                // their last argument, 338C15.A versus 338C14.A.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L,
                    4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L,
                    5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");

                WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
                TestCase.assertNotNull(workInstruction4);

                WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
                TestCase.assertNotNull(workInstruction5);

                // Declared final so the anonymous read action below can reach it; Collections.sort
                // reorders this list in place.
                final List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();
                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction5);

                IExtensionManager<IJobListSorter> joblistSortManager = context.getExtensionManagerRegistry().getJobListSortManager();
                // The sorter is fetched by its registered name, with an initializer built by
                // JobListSortManager.createInitializer from the string "Yes" and the context.
                final IJobListSorter joblistSorter = joblistSortManager.get("SortByCurrentYardLocation", JobListSortManager.createInitializer("Yes", context), context);

                // The sort runs inside an AbstractReadAction whose run receives an ActionResult;
                // after execute returns that result, throwExceptionIfExists is called so an
                // exception held by the result surfaces in the test instead of staying inside the
                // result.
                AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();

            }
        }.initAndExecute();
    }

    /**
     * Keys used to reload the work instructions created in execute; each wraps the same id passed
     * as the first number to createContainerAndWorkInstruction.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904L);

    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9905L);

    /**
     * Container ids for the two test containers, turned into natural keys with
     * ContainerNaturalKey.get.
     */
    private static final String WI_4_CONTAINER_ID = "TEST0000004";
    private static final String WI_5_CONTAINER_ID = "TEST0000005";

    /**
     * Test bootstrap that differs from XmlRdtTestBootstrap only in the extension directory it
     * sets.
     */
    private static class ExtensionXmlrdtTestBootstrap extends XmlRdtTestBootstrap {

        private ExtensionXmlrdtTestBootstrap(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        @Override
        protected void setExtensionDirectory() {
            String ecn4HomePath = ecn4HomePath();
            // For development time, not to copy the extension to ecn4-home, using IDE path to set the extension directory.
            String extensionDirectoryPath = ecn4HomePath + _extensionPath + "src/com/talbero/ouchy/ecn4/xmlrdt/sorters";
            // The value is ecn4 home, then _extensionPath, then the sample sorter's source folder;
            // as a system property it is visible to all code in the same JVM.
            System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
        }

        private final String _extensionPath = "/../ecn4-extensions/sample/sort_joblist_by_location/";
    }
}
