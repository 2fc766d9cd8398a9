/*
 * Checks that the STAF script runner turns a text command of the form Name(arg, ...) into the
 * matching command object, with its arguments parsed into typed fields, and that each such command
 * can then run against a test cache. Every command test follows one pattern. An anonymous
 * CacheTemplate supplies a bootstrap, and a Ecn4StafScriptRunnerMaker and Ecn4StafScriptRunner
 * named ECN4Test are built on it. findCommand then parses a formatted string, the result is cast
 * to the expected command class, its getters are asserted, execute is run, and terminate is called
 * in a finally block. Only testInitAndTermination calls init on a runner. Most keys are read from
 * the cache's first object of a type, so the formatted strings depend on each key's %s text.
 */
package com.talbero.ecn4.staf;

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
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.staf.command.AbstractDBStafCommand;
import com.talbero.ecn4.staf.command.AemsReportStafCommand;
import com.talbero.ecn4.staf.command.AscSynchronizeStafCommand;
import com.talbero.ecn4.staf.command.CheMessageRequestStafCommand;
import com.talbero.ecn4.staf.command.CheResetStafCommand;
import com.talbero.ecn4.staf.command.ContainerReportStafCommand;
import com.talbero.ecn4.staf.command.DispatchStafCommand;
import com.talbero.ecn4.staf.command.SetStackStatusStafCommand;
import com.talbero.ecn4.staf.command.SimulateExternalResponseStafCommand;
import com.talbero.ecn4.staf.command.XmlRdtStafCommand;
import com.talbero.ecn4.staf.command.simulated.SimulatedAscStatusResponseStafCommand;
import com.talbero.ecn4.staf.command.simulated.SimulatedModuleStatusResponseStafCommand;
import com.talbero.ecn4.staf.command.simulated.SimulatedOrderStatusResponseStafCommand;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;

import java.util.Arrays;

import junit.framework.TestCase;

import nl.obbedor.aems.types.Wstype_Area;
import nl.obbedor.aems.types.Wstype_ModuleAreaStatus;
import nl.obbedor.aems.types.Wstype_TEAreaType;
import nl.obbedor.aems.types.Wstype_TEDeviceType;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * This test touches the findCommand(String inCommand) usage of the STAF script runner
 * and the parsing of the command arguments done inside findCommand.
 */
@Test(groups = "staf")
public class Ecn4StafScriptRunnerSaTestSuite extends Ecn4TestCase {

  /**
   * Verifies the runner's lifecycle. A second init throws IllegalStateException, and shutdown runs
   * terminate, then waitForTerminationCompleted, then bootstrap.destroy, so the runner has stopped
   * before the bootstrap it was made from is torn down.
   */
  @Test
  public void testInitAndTermination() {
    Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap();
    Ecn4StafScriptRunner scriptRunner = null;
    try {
      bootstrap.init();
      Ecn4StafScriptRunnerMaker scriptRunnerMaker =
              new Ecn4StafScriptRunnerMaker("ECN4Test", bootstrap);
      scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);
      scriptRunner.init();

      try {
        // The runner was already initialised on the line above, so this call must throw; reaching
        // fail means a repeated init was accepted.
        scriptRunner.init();
        fail("Init must not be called twice");
      } catch (IllegalStateException e) {
        // expected
      }
    } finally {
      scriptRunner.terminate();
      // Blocks until the termination begun by terminate has finished, so destroy below does not
      // run while the runner is still shutting down.
      scriptRunner.waitForTerminationCompleted();
      bootstrap.destroy();
    }
  }

  /**
   * ContainerReport takes a unit id followed by attribute names; here the id comes from the first
   * container in the cache and the attributes are CPOS and PPOS.
   */
  @Test
  public void testContainerReportCommand() {
    new CacheTemplate() {
      @Override protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Given
        final IEcn4Context context = inBootstrap.getContext();
        // The runner is built on the bootstrap handed to execute by the template but is never
        // initialised: only findCommand, the command's execute and terminate are used.
        final Ecn4StafScriptRunnerMaker scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test", inBootstrap);
        final Ecn4StafScriptRunner scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);
        // When
        try {
          // Build the STAF command with parameters
          final ContainerNaturalKey naturalKey = (ContainerNaturalKey) DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(Container.class, context);
          // The key is inserted with %s and the assertion below compares the parsed id with
          // naturalKey.value(), so this passes only while the key's text form equals its value.
          final String commandString = String.format("ContainerReport(%s, CPOS, PPOS)", naturalKey);
          // Find the command from the STAF script by means of parameters
          final ContainerReportStafCommand command =
                  (ContainerReportStafCommand) scriptRunner.findCommand(commandString);
          // Then
          TestCase.assertNotNull(command);
          TestCase.assertEquals(naturalKey.value(), command.getUnitId());
          // Attributes must come back in the order they were written in the command string.
          TestCase.assertEquals(Arrays.asList("CPOS", "PPOS"), command.getUnitAttributes());
          // execute is called last, after the parsed fields are checked; the test only requires
          // that it completes without throwing.
          command.execute();
        } finally {
          // terminate sits in finally so the runner is shut down even when the cast or an
          // assertion fails.
          scriptRunner.terminate();
        }
      }
    }.initAndExecute();
  }

  /**
   * DBReport takes a table name, an entity key and attribute names, in that order; the key is the
   * key holder of the first WorkInstruction in the cache.
   */
  @Test
  public void testDBReportCommand() {
    new CacheTemplate() {
      @Override protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Given
        final IEcn4Context context = inBootstrap.getContext();
        final Ecn4StafScriptRunnerMaker scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test", inBootstrap);
        final Ecn4StafScriptRunner scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);
        // When
        try {
          // Build the STAF command with parameters
          final IKeyHolder<WorkInstruction> naturalKey = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context).getKeyHolder();
          // For a key text K this yields DBReport(work.instructions, K, ARG1, ARG2), and the
          // assertions expect table work.instructions, entity key K and attributes ARG1 then ARG2.
          final String commandString = String.format("DBReport(work.instructions, %s, ARG1, ARG2)", naturalKey);
          // Find the command from the STAF script by means of parameters
          final AbstractDBStafCommand command = (AbstractDBStafCommand) scriptRunner.findCommand(commandString);
          // Then
          TestCase.assertNotNull(command);
          TestCase.assertEquals("work.instructions", command.getTableName());
          TestCase.assertEquals(naturalKey.toString(), command.getEntityKey());
          // The emptiness check comes first so an empty list fails as an assertion rather than as
          // an index exception from get(0).
          TestCase.assertFalse(command.getEntityAttributes().isEmpty());
          TestCase.assertEquals("ARG1", command.getEntityAttributes().get(0));
          TestCase.assertEquals("ARG2", command.getEntityAttributes().get(1));
          command.execute();
        } finally {
          scriptRunner.terminate();
        }
      }
    }.initAndExecute();
  }

  /**
   * XMLRDT wraps a whole XML message as its single argument; the message spans several lines and
   * carries single quotes, spaces and equals signs that the parser must not split or trim.
   */
  @Test
  public void testXmlRdtCommand() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Given
        final Ecn4StafScriptRunnerMaker scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test", inBootstrap);
        final Ecn4StafScriptRunner scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);
        // When
        try {
          final String message = "<message type='2632' formId='FORM_LOGIN' MSID='8'>\n" +
                  "  <che CHID='150' SPOS='T'>\n" +
                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n" +
                  "      <pool name='UNASSIGNED'/>\n" +
                  "    </user>\n" +
                  "  </che>\n" +
                  "</message>";
          // Build the STAF command with parameters
          final String commandString = "XMLRDT(" + message + ")";
          // Find the command from the STAF script by means of parameters
          final XmlRdtStafCommand command =
                  (XmlRdtStafCommand) scriptRunner.findCommand("XMLRDT(" + message + ")");
          // Then
          TestCase.assertNotNull(command);
          // Exact equality covers the embedded newlines and indentation, not only the XML content.
          TestCase.assertEquals(message, command.getMessage());
          command.execute();
        } finally {
          scriptRunner.terminate();
        }
      }
    }.initAndExecute();
  }

  /**
   * Dispatch takes container ids followed by a CHE id. The test places the three test containers
   * at yard positions, asserts that the first has a next work instruction, sets CHE 53 to WORKING,
   * and then checks the parsed ids and runs the dispatch.
   */
  @Test
  public void testDispatchCommand() {
    new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
      @Override protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Given
        final IEcn4Context context = inBootstrap.getContext();

        // Container positions are changed inside an AbstractWriteAction; throwExceptionIfExists on
        // its result stops the test before the runner is built if the update recorded an
        // exception.
        final AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
          @Override protected void run(@NotNull final ActionResult<Void> inResult) {
            // Position the containers in the yard
            DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "331A01.A", context);
            DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "332A01.A", context);
            DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "333A01.A", context);
          }
        };
        final ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        final Ecn4StafScriptRunnerMaker scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test", inBootstrap);
        final Ecn4StafScriptRunner scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);
        // When
        try {
          // Check preconditions
          final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, context);
          // TestCase.assertNotNull requires the cache of this configuration to hold TEST0000001; a
          // missing container fails here rather than later inside the dispatch.
          TestCase.assertNotNull(container);
          // The next-work-instruction check runs inside an AbstractReadAction, and its result goes
          // through throwExceptionIfExists, so an exception recorded there is rethrown in the
          // test.
          final AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
            @Override protected void run(@NotNull final ActionResult<Void> inResult) {
              // Then
              TestCase.assertNotNull(container.getNextWorkInstruction(context));
            }
          };
          final ActionResult<Void> readActionResult = readAction.execute();
          readActionResult.throwExceptionIfExists();
          // CHE 53 is looked up by a fixed key, so the configuration's data must contain it.
          final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("53"), context);
          TestCase.assertNotNull(che);
          // When
          // Put the Che in Working state
          che.getCheECState().setCheStatusEnum(CheStatus.WORKING);
          // Build the STAF command with parameters
          final CheNaturalKey cheKey = che.getNaturalKey();
          // With the constants above this yields Dispatch(TEST0000001, 53) when both keys print as
          // their plain values; one container is given, so exactly one container key is expected
          // back.
          final String commandString =
                  String.format("Dispatch(%s, %s)", CONTAINER_1_NATURAL_KEY, cheKey);
          // Find the command from the STAF script by means of parameters
          final DispatchStafCommand command =
                  (DispatchStafCommand) scriptRunner.findCommand(commandString);
          // Then
          TestCase.assertNotNull(command);
          final ContainerNaturalKey[] containerKeys = command.getContainerIds();
          TestCase.assertEquals(1, containerKeys.length);
          TestCase.assertEquals(CONTAINER_1_NATURAL_KEY, containerKeys[0]);
          TestCase.assertEquals(cheKey, command.getCheId());
          command.execute();
        } finally {
          scriptRunner.terminate();
        }
      }
    }.initAndExecute();
  }

  /**
   * AscReport takes an ASC id, an object type, an object id and then attribute types; the first
   * CHE key in the cache is used as the ASC id and the first container's slot as the object id.
   */
  @Test
  public void testAscReportCommand() {
    new CacheTemplate() {
      @Override protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Given
        final IEcn4Context context = inBootstrap.getContext();
        final Ecn4StafScriptRunnerMaker scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test", inBootstrap);
        final Ecn4StafScriptRunner scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);
        // When
        try {
          // Build the STAF command with parameters
          final CheNaturalKey cheKey = (CheNaturalKey) DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(Che.class, context);
          final Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);
          final String containerPosition = container.getLocSlot();
          // For a slot S and key K this yields AscReport(K, CPOS, S, EQID). CPOS is parsed into
          // the ObjectType enum as the object type, and EQID into a one-element list of ObjectType
          // attributes.
          final String commandString =
                  String.format("AscReport(%s, CPOS, %s, EQID)", cheKey, containerPosition);
          // Find the command from the STAF script by means of parameters
          final AemsReportStafCommand command =
                  (AemsReportStafCommand) scriptRunner.findCommand(commandString);
          // Then
          TestCase.assertNotNull(command);
          TestCase.assertEquals(cheKey, command.getAscId());
          TestCase.assertEquals(AemsReportStafCommand.ObjectType.CPOS, command.getObjectType());
          TestCase.assertEquals(containerPosition, command.getObjectId());
          TestCase.assertEquals(Arrays.asList(AemsReportStafCommand.ObjectType.EQID), command.getAttributes());
          command.execute();
        } finally {
          scriptRunner.terminate();
        }
      }
    }.initAndExecute();
  }

  /**
   * CheMessage takes a CHE id and a message text; executing it stores the text as the CHE_MESSAGE
   * state attribute of that CHE and returns a confirmation string.
   */
  @Test
  public void testCheMessageRequestCommand() {
    new CacheTemplate() {
      @Override protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Given
        final Ecn4StafScriptRunnerMaker scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test", inBootstrap);
        final Ecn4StafScriptRunner scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);
        // When
        try {
          // Build the STAF command with parameters
          final CheNaturalKey cheKey = CheNaturalKey.get("720");
          final String inputMessage = "testMessage";
          final String commandString =
                  String.format("CheMessage(%s, %s)", cheKey, inputMessage);
          // Find the command from the STAF script by means of parameters
          final CheMessageRequestStafCommand command =
                  (CheMessageRequestStafCommand) scriptRunner.findCommand(commandString);
          // Then
          TestCase.assertNotNull(command);
          TestCase.assertEquals(cheKey, command.getCheId());
          TestCase.assertEquals("testMessage", command.getMessage());
          // execute the command
          final String message = command.execute();
          // verify the Che message has been stored as a state attribute of the Che
          final String contextResult =
                  (String) (XmlRdtHelper.getStateAttribute(cheKey, StateAttributeKey.CHE_MESSAGE, inBootstrap.getContext()));
          // The state attribute is read back through XmlRdtHelper with the same key, showing that
          // execute wrote the text into the context as well as reporting it.
          TestCase.assertEquals("testMessage", contextResult);
          // For key 720 the expected text is Message testMessage successfully sent to Che 720; the
          // string is fully built by concatenation and passed to String.format with no arguments.
          final String expectedOutput =
                  String.format("Message " + inputMessage + " successfully sent to Che " + cheKey);
          TestCase.assertEquals(message, expectedOutput);

        } finally {
          scriptRunner.terminate();
        }
      }
    }.initAndExecute();
  }

  /**
   * CheReset takes a CHE id and a CheResetStyle; REDISPATCH is written with %s and must parse back
   * to the same enum constant.
   */
  @Test
  public void testCheResetCommand() {
    new CacheTemplate() {
      @Override protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Given
        final IEcn4Context context = inBootstrap.getContext();
        final Ecn4StafScriptRunnerMaker scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test", inBootstrap);
        final Ecn4StafScriptRunner scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);
        // When
        try {
          // Build the STAF command with parameters
          final CheNaturalKey cheKey = (CheNaturalKey) DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(Che.class, context);
          final CheResetStyle resetStyle = CheResetStyle.REDISPATCH;
          final String commandString = String.format("CheReset(%s, %s)", cheKey, resetStyle);
          // Find the command from the STAF script by means of parameters
          final CheResetStafCommand command =
                  (CheResetStafCommand) scriptRunner.findCommand(commandString);
          // Then
          TestCase.assertNotNull(command);
          TestCase.assertEquals(cheKey, command.getCheId());
          TestCase.assertEquals(resetStyle, command.getResetStyle());
          command.execute();
        } finally {
          scriptRunner.terminate();
        }
      }
    }.initAndExecute();
  }

  /**
   * AscSynchronize has no argument list, so findCommand must accept a bare command name without
   * parentheses; only the command's type and a completed execute are checked.
   */
  @Test
  public void testAscSynchronizeCommand() {
    new CacheTemplate() {
      @Override protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        final Ecn4StafScriptRunnerMaker scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test", inBootstrap);
        final Ecn4StafScriptRunner scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);
        try {
          // Build the STAF command with parameters
          final String commandString = String.format("AscSynchronize");
          // Find the command from the STAF script by means of parameters
          AscSynchronizeStafCommand command =
                  (AscSynchronizeStafCommand) scriptRunner.findCommand(commandString);
          // Then
          TestCase.assertNotNull(command);
          command.execute();
        } finally {
          scriptRunner.terminate();
        }
      }
    }.initAndExecute();
  }

  /**
   * SetAscStatus is parsed as an ASC id and the operation, then the assignable flag, operational
   * status, crane status and technical status, in that order.
   */
  @Test
  public void testSimulateExternalResponseCommandSetAscStatus() {
    new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
      @Override protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Given
        final IEcn4Context context = inBootstrap.getContext();
        final Ecn4StafScriptRunnerMaker scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test", inBootstrap);
        final Ecn4StafScriptRunner scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);
        // When
        try {
          // Build the STAF command with parameters
          final CheNaturalKey cheKey = (CheNaturalKey) DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(Che.class, context);
          // Here true becomes isAssignable, Offline the operational status, Idle the crane status
          // and Green the technical status; the assertions check them in a different order, so the
          // positions in this string, not the assertions, decide which value lands where.
          final String commandString = String.format("SimulateExternalResponse(%s, SetAscStatus, true, Offline, Idle, Green)", cheKey);
          // Find the command from the STAF script by means of parameters
          final SimulatedAscStatusResponseStafCommand command =
                  (SimulatedAscStatusResponseStafCommand) scriptRunner.findCommand(commandString);
          // Then
          TestCase.assertNotNull(command);
          // The command must hold the very context that the bootstrap returned.
          TestCase.assertEquals(context, command.getContext());
          TestCase.assertEquals(cheKey, command.getAscId());
          TestCase.assertEquals(SimulateExternalResponseStafCommand.Operation.SetAscStatus, command.getOperation());
          // Statuses are compared through toString, so their printed form must match the words
          // used in the command string.
          TestCase.assertEquals("Offline", command.getAscOperationalStatus().toString());
          TestCase.assertEquals("Green", command.getTechnicalStatus().toString());
          TestCase.assertEquals("Idle", command.getCraneStatus().toString());
          TestCase.assertTrue(command.isAssignable());
          command.execute();
        } finally {
          scriptRunner.terminate();
        }
      }
    }.initAndExecute();
  }

  /**
   * SetModuleStatus takes an ASC id and a module id, optionally followed by module areas; the test
   * covers both the bare form and a form with three areas, parsed by the same runner in sequence.
   */
  @Test
  public void testSimulateExternalResponseCommandSetModuleStatus() {
    new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
      @Override protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Given
        final IEcn4Context context = inBootstrap.getContext();
        final Ecn4StafScriptRunnerMaker scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test", inBootstrap);
        final Ecn4StafScriptRunner scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);
        // When
        try {
          // Build the STAF command with parameters
          final CheNaturalKey cheKey = (CheNaturalKey) DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(Che.class, context);
          final String commandString = String.format("SimulateExternalResponse(%s, SetModuleStatus, M27)", cheKey);
          // Find the command from the STAF script by means of parameters
          final SimulatedModuleStatusResponseStafCommand command =
                  (SimulatedModuleStatusResponseStafCommand) scriptRunner.findCommand(commandString);
          // Then
          TestCase.assertNotNull(command);
          TestCase.assertEquals(context, command.getContext());
          TestCase.assertEquals(cheKey, command.getAscId());
          TestCase.assertEquals(SimulateExternalResponseStafCommand.Operation.SetModuleStatus, command.getOperation());
          TestCase.assertEquals("M27", command.getModuleId());
          // With no area arguments the status array is empty rather than null.
          TestCase.assertEquals(0, command.getModuleAreaStatus().length);
          command.execute();

          final CheNaturalKey cheKey1 = (CheNaturalKey) DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(Che.class, context);
          // The concatenated string reads ...M27, Module, 1, 2,, Module, 30, 40, Che Agv, IZls, A,
          // E, Person). Each area is four comma-separated fields: area type, min position, max
          // position and space-separated blocked device types. The doubled comma gives the first
          // area an empty device field, and Che Agv gives the second two device types.
          final String commandString1 = String.format("SimulateExternalResponse(%s, SetModuleStatus, M27, " +
                  "Module, 1, 2," +
                  ", Module, 30, 40, Che Agv," +
                  " IZls, A, E, Person)", cheKey1);
          // Find the command from the STAF script by means of parameters
          final SimulatedModuleStatusResponseStafCommand command1 =
                  (SimulatedModuleStatusResponseStafCommand) scriptRunner.findCommand(commandString1);
          // Then
          TestCase.assertNotNull(command1);
          TestCase.assertEquals(context, command1.getContext());
          TestCase.assertEquals(cheKey1, command1.getAscId());
          TestCase.assertEquals(SimulateExternalResponseStafCommand.Operation.SetModuleStatus, command1.getOperation());
          TestCase.assertEquals("M27", command1.getModuleId());
          final Wstype_ModuleAreaStatus[] moduleAreaStatuses = command1.getModuleAreaStatus();
          // Three groups of four fields after M27 give exactly three area statuses, kept in
          // written order.
          TestCase.assertEquals(3, moduleAreaStatuses.length);
          final Wstype_ModuleAreaStatus moduleAreaStatus = moduleAreaStatuses[0];
          final Wstype_Area wstypeArea = moduleAreaStatus.getArea();
          TestCase.assertEquals(Wstype_TEAreaType.Module, wstypeArea.getAreaType());
          TestCase.assertEquals("1", wstypeArea.getMinPosition());
          TestCase.assertEquals("2", wstypeArea.getMaxPosition());
          // The empty fourth field of the first group yields a zero-length device array, not null.
          TestCase.assertEquals(0, moduleAreaStatus.getBlockedDeviceTypes().length);

          final Wstype_ModuleAreaStatus moduleAreaStatus1 = moduleAreaStatuses[1];
          final Wstype_Area wstypeArea1 = moduleAreaStatus1.getArea();
          TestCase.assertEquals(Wstype_TEAreaType.Module, wstypeArea1.getAreaType());
          TestCase.assertEquals("30", wstypeArea1.getMinPosition());
          TestCase.assertEquals("40", wstypeArea1.getMaxPosition());
          final Wstype_TEDeviceType[] deviceTypes = moduleAreaStatus1.getBlockedDeviceTypes();
          TestCase.assertEquals(2, deviceTypes.length);
          // Device types keep the order they had within the space-separated field.
          TestCase.assertEquals(Wstype_TEDeviceType.Che, deviceTypes[0]);
          TestCase.assertEquals(Wstype_TEDeviceType.Agv, deviceTypes[1]);

          final Wstype_ModuleAreaStatus moduleAreaStatus2 = moduleAreaStatuses[2];
          final Wstype_Area wstypeArea2 = moduleAreaStatus2.getArea();
          TestCase.assertEquals(Wstype_TEAreaType.IZls, wstypeArea2.getAreaType());
          TestCase.assertEquals("A", wstypeArea2.getMinPosition());
          TestCase.assertEquals("E", wstypeArea2.getMaxPosition());
          final Wstype_TEDeviceType[] deviceTypes1 = moduleAreaStatus2.getBlockedDeviceTypes();
          TestCase.assertEquals(1, deviceTypes1.length);
          TestCase.assertEquals(Wstype_TEDeviceType.Person, deviceTypes1[0]);
          command1.execute();
        } finally {
          scriptRunner.terminate();
        }
      }
    }.initAndExecute();
  }

  /**
   * SetOrderStatus takes an ASC id, the current order status, the next order status and an
   * optional container position.
   */
  @Test
  public void testSimulateExternalResponseCommandSetOrderStatus() {
    new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
      @Override protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Given
        final IEcn4Context context = inBootstrap.getContext();
        final Ecn4StafScriptRunnerMaker scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test", inBootstrap);
        final Ecn4StafScriptRunner scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);

        try {
          // Build the STAF command with parameters
          final CheNaturalKey cheKey = (CheNaturalKey) DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(Che.class, context);
          // Picking is read as the on-order status, Error as the next status and M27F34.A as the
          // container position.
          final String commandString = String.format("SimulateExternalResponse(%s, SetOrderStatus, Picking, Error, M27F34.A)", cheKey);
          // Find the command from the STAF script by means of parameters
          final SimulatedOrderStatusResponseStafCommand command =
                  (SimulatedOrderStatusResponseStafCommand) scriptRunner.findCommand(commandString);
          // Then
          TestCase.assertNotNull(command);
          TestCase.assertEquals(context, command.getContext());
          TestCase.assertEquals(cheKey, command.getAscId());
          TestCase.assertEquals(SimulateExternalResponseStafCommand.Operation.SetOrderStatus, command.getOperation());
          TestCase.assertEquals("Picking", command.getOnOrderStatus().toString());
          TestCase.assertEquals("Error", command.getNextOrderStatus().toString());
          TestCase.assertEquals("M27F34.A", command.getContainerPosition());
          command.execute();

          final CheNaturalKey cheKey1 = (CheNaturalKey) DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(Che.class, context);
          final String commandString1 = String.format("SimulateExternalResponse(%s, SetOrderStatus, Picking, Error)", cheKey1);
          // Find the command from the STAF script by means of parameters
          final SimulatedOrderStatusResponseStafCommand command1 =
                  (SimulatedOrderStatusResponseStafCommand) scriptRunner.findCommand(commandString1);
          // Then
          TestCase.assertNotNull(command1);
          TestCase.assertEquals(context, command1.getContext());
          TestCase.assertEquals(cheKey1, command1.getAscId());
          TestCase.assertEquals(SimulateExternalResponseStafCommand.Operation.SetOrderStatus, command1.getOperation());
          TestCase.assertEquals("Picking", command1.getOnOrderStatus().toString());
          TestCase.assertEquals("Error", command1.getNextOrderStatus().toString());
          // Leaving out the trailing position gives null rather than an empty string, and the
          // command still executes.
          TestCase.assertNull(command1.getContainerPosition());
          command1.execute();
        } finally {
          scriptRunner.terminate();
        }
      }
    }.initAndExecute();
  }

  /**
   * SetStackStatus takes a block name followed by positions; with only the block given, the
   * positions collection is empty.
   */
  @Test
  public void testSetStackStatusCommand() {
    new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
      @Override protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Given
        final Ecn4StafScriptRunnerMaker scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test", inBootstrap);
        final Ecn4StafScriptRunner scriptRunner = new Ecn4StafScriptRunner("ECN4Test", 0, scriptRunnerMaker);
        try {
          // Build the STAF command with parameters
          final String commandString = "SetStackStatus(block)";
          final SetStackStatusStafCommand command =
                  (SetStackStatusStafCommand) scriptRunner.findCommand("SetStackStatus(block)");
          TestCase.assertNotNull(command);
          TestCase.assertEquals("block", command.getBlock());
          TestCase.assertTrue(command.getPositions().isEmpty());
          command.execute();
        } finally {
          scriptRunner.terminate();
        }
      }
    }.initAndExecute();
  }

  /**
   * The three container keys are used only by testDispatchCommand, which places them in the yard
   * and dispatches the first; the configuration's data must contain containers with these ids.
   */
  private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
  private static final ContainerNaturalKey CONTAINER_3_NATURAL_KEY = ContainerNaturalKey.get("TEST0000003");
}
