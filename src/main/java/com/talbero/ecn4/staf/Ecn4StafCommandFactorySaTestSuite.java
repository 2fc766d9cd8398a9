/*
 * Checks that the command factory maps each operation name to the expected command class. The
 * checks run inside a CacheTemplate built on a local test configuration. The template supplies an
 * initialised bootstrap to execute, and only initAndExecute at the end triggers the run. The last
 * check sends two double-quoted SQL statements, joined by a comma and a newline, to confirm the
 * quote-aware TMGE path.
 */
package com.talbero.ecn4.staf;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.staf.command.AbstractDBStafCommand;
import com.talbero.ecn4.staf.command.AemsReportStafCommand;
import com.talbero.ecn4.staf.command.AscSynchronizeStafCommand;
import com.talbero.ecn4.staf.command.CheResetStafCommand;
import com.talbero.ecn4.staf.command.ContainerNewStafCommand;
import com.talbero.ecn4.staf.command.ContainerReportStafCommand;
import com.talbero.ecn4.staf.command.DBReportAwaitStafCommand;
import com.talbero.ecn4.staf.command.DBUpdateStafCommand;
import com.talbero.ecn4.staf.command.DispatchStafCommand;
import com.talbero.ecn4.staf.command.SetStackStatusStafCommand;
import com.talbero.ecn4.staf.command.XmlRdtStafCommand;
import com.talbero.ecn4.staf.command.simulated.SimulatedAscStatusResponseStafCommand;
import com.talbero.ecn4.staf.command.simulated.SimulatedOrderStatusResponseStafCommand;
import com.talbero.ecn4.staf.command.simulated.TmgeProgressCommand;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "staf")
public class Ecn4StafCommandFactorySaTestSuite extends Ecn4TestCase {

  @Test
  public void testCreateCommand() {
    //Prepare
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
      // Runs with the bootstrap that the template has already initialised, so the factory gets a
      // live context.
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        //Execute
        final Ecn4StafCommandFactory stafCommandFactory = new Ecn4StafCommandFactory(inBootstrap);
        // Each check only tests the runtime type of the returned command. Parameter values are
        // placeholders, apart from the operation-specific keywords such as SetAscStatus.
        TestCase.assertTrue(stafCommandFactory.createCommand("AscReport(AscId, CPOS, ObjectId, CPOS)")
                instanceof AemsReportStafCommand);
        TestCase.assertTrue(stafCommandFactory.createCommand("AscSynchronize()")
                instanceof AscSynchronizeStafCommand);
        TestCase.assertTrue(stafCommandFactory.createCommand("ContainerNew(newContainerId, locationQualifier, locationCode, locationSlot, oldContainerId)")
                instanceof ContainerNewStafCommand);
        TestCase.assertTrue(stafCommandFactory.createCommand("ContainerReport(ContainerId, CPOS)")
                instanceof ContainerReportStafCommand);
        TestCase.assertTrue(stafCommandFactory.createCommand("DBReportAwait(25, TableName, EntityKey, {Attribute:name, Attribute:value } )")
                instanceof DBReportAwaitStafCommand);
        // DBReport is checked against the abstract DB base class, matching the type the factory
        // declares for that branch.
        TestCase.assertTrue(stafCommandFactory.createCommand("DBReport(TableName, EntityKey, { Attribute })")
                instanceof AbstractDBStafCommand);
        TestCase.assertTrue(stafCommandFactory.createCommand("DBUpdate(TableName, EntityKey, Attribute, Value)")
                instanceof DBUpdateStafCommand);
        TestCase.assertTrue(stafCommandFactory.createCommand("Dispatch(ContainerId, CheId)")
                instanceof DispatchStafCommand);
        // The same operation, SimulateExternalResponse, is expected to yield different simulated
        // response classes, chosen by the second parameter: SetAscStatus here and SetOrderStatus
        // next.
        TestCase.assertTrue(stafCommandFactory.createCommand("SimulateExternalResponse(AscId, SetAscStatus, true, Undefined, Undefined, Undefined)")
                instanceof SimulatedAscStatusResponseStafCommand);
        TestCase.assertTrue(stafCommandFactory.createCommand("SimulateExternalResponse(AscId, SetOrderStatus, Picking, Rejected)")
                instanceof SimulatedOrderStatusResponseStafCommand);
        // XMLRDT goes through the factory branch that passes false to extractParameters.
        TestCase.assertTrue(stafCommandFactory.createCommand("XMLRDT(Message)")
                instanceof XmlRdtStafCommand);
        TestCase.assertTrue(stafCommandFactory.createCommand("SetStackStatus(Block, From, To)")
                instanceof SetStackStatusStafCommand);
        // The operation name is matched exactly, while keywords such as ABORT are passed on as
        // plain parameters.
        TestCase.assertTrue(stafCommandFactory.createCommand("CheReset(AscId, ABORT)")
                instanceof CheResetStafCommand);
        // TMGE - multiple sql queries within double quotes separated by comma, & white space.
        TestCase.assertTrue(stafCommandFactory.createCommand("TmgeProgress(\"update asc_command_queue set cq_status='WORKING', " +
                "UPDATED=CURRENT_TIMESTAMP where CHE_ID = '04L'\",\n" +
                "\"update status set work_status='WORKING', sequence_status='HOISTING_CONTAINER', " +
                "UPDATED=CURRENT_TIMESTAMP where CHE_ID = '04L'\")")
                instanceof TmgeProgressCommand);
      }
    };

    //Execute
    //Assert
    template.initAndExecute();
  }
}
