/*
 * Checks that AttributeResolver returns the expected text values for attribute codes on several
 * domain objects, including values changed earlier in the same test. Inside a cache template built
 * from the default test configuration, a write action loads Che "53" and a work instruction by
 * numeric key. It stores a truck licence on that instruction, creates an ACCEPTED work assignment
 * for the Che and returns the assignment as its result. A read action then looks each object up
 * again, resolves attribute codes with a fresh AttributeResolver and compares the text form of
 * each result with an expected string. The write action runs to completion before the read action
 * starts, because several expectations rely on its changes.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class AttributeResolverSaTestSuite extends Ecn4TestCase {
  /**
   * Test the resolve method of AttributeResolver
   */
  @Test
  public void testResolve() {
    // The anonymous template subclass supplies the test body through execute, and the bootstrap
    // passed in provides the context that both actions use.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // The write action is typed by its result, so it can hand the new work assignment back
        // through ActionResult for the read action to look up by natural key.
        AbstractAction<WorkAssignment> writeAction = new AbstractWriteAction<WorkAssignment>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<WorkAssignment> inResult) {
            IEcn4Context context = inBootstrap.getContext();

            //get an existing Che
            Che che = DomainObjectHandlerTestUtil.
                getDomainObjectByNaturalKey(CheNaturalKey.get("53"), context);
            // Che "53" must already exist in the default test data; without this assertion a
            // missing Che would surface later as a NullPointerException on che.getNaturalKey().
            TestCase.assertNotNull(che);

            //get an existing work instruction
            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                               WorkInstructionKeyHolder.get(-1599022048L).getKey(),
                                                                                               context);
            //modify the work instruction!
            TestCase.assertNotNull(workInstruction);
            // The read action's TRKL checks expect this exact string on both the container and the
            // work instruction, so changing it means changing those expectations too.
            String truckLicense = "A123BCDE";
            // The field is addressed by the name string "_gateTruckLicense", so the compiler will
            // not catch a rename of that field on WorkInstruction.
            Ecn4Util.setValue(workInstruction, "_gateTruckLicense", truckLicense);
            
            //create new work assignment
            WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(),
                                                                                     workInstruction.getKeyHolder(),
                                                                                     context);
            // ACCEPTED is checked twice later: as WAST on the assignment itself and as CHE_WAST,
            // reached through the work instruction.
            workAssignment.setStatusEnum(WorkAssignmentStatus.ACCEPTED);

            //return the new work assignment as the result of the write action
            inResult.setResultValue(workAssignment);
          }
        };

        //get the result upstream from a write action..
        ActionResult<WorkAssignment> writeActionResult = writeAction.execute();
        // The result is checked for an exception recorded while run executed before its value is
        // used, so a failed write does not go on to a read against missing changes.
        writeActionResult.throwExceptionIfExists();
        // Declared final so the anonymous read action can capture it and look the assignment up by
        // its natural key.
        final WorkAssignment workAssignment = writeActionResult.getResultValue();


        //check some values in a read action..

        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {

            // Each check below fetches its object again by key instead of reusing objects from the
            // write action.
            CheNaturalKey cheNaturalKey = CheNaturalKey.get("53");

            //standard fields
            testResolverWith(cheNaturalKey, "NKEY", "53");
            //inspect some static fields
            testResolverWith(cheNaturalKey, "CTPE", "ASC - 13");

            //entity enum fields 
            testResolverWith(cheNaturalKey, "DISP", "WORKING - 1");
            // Each expected string must equal the exact text that String.valueOf gives for the
            // resolved value, so enum checks must match that text including the trailing number.
            testResolverWith(cheNaturalKey, "OPMD", "REQUIRE_HANDLER - 1");
            testResolverWith(cheNaturalKey, "JBSS", "IDLE - 0");

            //containers
            ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");
            // Container checks use TEST0000001 from the test data; the TRKL check on it expects
            // the licence that the write action stored on the work instruction.
            testResolverWith(containerNaturalKey, "PPOS", "M27F05.A");
            testResolverWith(containerNaturalKey, "CPOS", "M27F35.A");
            testResolverWith(containerNaturalKey, "TRKL", "A123BCDE");

            //points of work
            testResolverWith(PointOfWorkNaturalKey.get("UNASSIGNED"), "PDMD", "OPTIMIZE - 7");

            //check status of the work assignment
            testResolverWith(workAssignment.getNaturalKey(), "WAST", "ACCEPTED - 3");


            //check a work instruction for the modifed value of truck license (WI of -1599022048)
            IKeyHolder<WorkInstruction> keyHolder = WorkInstructionKeyHolder.get(-1599022048L);
            // From here on, objects are fetched by the numeric work instruction key, which is the
            // same key modified in the write action.
            testResolverWithWiKeyHolder(keyHolder, "MSTG", "PLANNED - 0");
            //check the modified truck license
            testResolverWithWiKeyHolder(keyHolder, "TRKL", "A123BCDE");            
            // Boolean results are compared as their text, "true" here, not as Boolean values.
            testResolverWithWiKeyHolder(keyHolder, "WIMK", "true");            
            testResolverWithWiKeyHolder(keyHolder, "BLUE", "true");

            //move entity
            testResolverWithWiKeyHolder(keyHolder, "MVKD", "YARD - 3");
            // PLTF expects the same position string as PPOS on the container above.
            testResolverWithWiKeyHolder(keyHolder, "PLTF", "M27F05.A");

            //work assignment blended through the modified WI
            testResolverWithWiKeyHolder(keyHolder, "CHE_WAST", "ACCEPTED - 3");


          }

          // Creates a new AttributeResolver for every check and resolves inAttribute on the object
          // found by natural key. A missing object fails with the key and its class in the
          // message, instead of with an error inside resolve.
          private void testResolverWith(@NotNull AbstractNaturalKey<? extends IDomainObject> inNaturalKey, @NotNull String inAttribute, @NotNull String inExpectedValue) {
            IEcn4Context context = inBootstrap.getContext();
            AttributeResolver attributeResolver = new AttributeResolver(context);
            IDomainObject domObj = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, context);
            TestCase.assertNotNull(
                    String.format("Could not find a valid %s with name %s",
                                  inNaturalKey.getDomainObjectClass().toString(),
                                  inNaturalKey),
                    domObj);
            //get the value
            Object value = attributeResolver.resolve(domObj, inAttribute);
            // A null result turns into the string "null" through String.valueOf, so it fails any
            // expectation other than that text.
            TestCase.assertEquals(String.format("The value of %s on object %s is not as expected", inAttribute, inNaturalKey),
                         inExpectedValue,
                         String.valueOf(value));
          }

          // Runs the same steps as testResolverWith, but fetches a work instruction by its numeric
          // key through getDomainObjectByKey, because only a key holder is given.
          private void testResolverWithWiKeyHolder(@NotNull IKeyHolder<WorkInstruction> inIKeyHolderNaturalKey, @NotNull String inAttribute, @NotNull String inExpectedValue) {
            IEcn4Context context = inBootstrap.getContext();
            AttributeResolver attributeResolver = new AttributeResolver(context);
            IDomainObject domObj = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inIKeyHolderNaturalKey.getKey(), context);
            TestCase.assertNotNull(
                    String.format("Could not find a valid %s with name %s",
                            inIKeyHolderNaturalKey.toString(),
                            inIKeyHolderNaturalKey),
                    domObj);
            //get the value
            Object value = attributeResolver.resolve(domObj, inAttribute);
            TestCase.assertEquals(String.format("The value of %s on object %s is not as expected", inAttribute, inIKeyHolderNaturalKey),
                         inExpectedValue,
                         String.valueOf(value));
          }
        };

        //perform the read action
        ActionResult<Void> readActionResult = readAction.execute();
        // Checks the read action's result for a recorded exception, just as after the write
        // action.
        readActionResult.throwExceptionIfExists();
      }
    };

    // Starts the template built above; both actions are defined inside its execute override, so
    // this call is the test's single entry point.
    template.initAndExecute();
  }
}
