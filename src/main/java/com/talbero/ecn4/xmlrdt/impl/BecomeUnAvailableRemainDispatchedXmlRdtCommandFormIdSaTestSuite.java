/*
 * Runs CHE 720 through a truck job with a custom state model that is loaded from a sample
 * extension directory. The truck must stay dispatched to its work instruction after it goes
 * unavailable, logs out and back in, and goes unavailable again at its origin row. The nested
 * bootstrap supplies the extension directory and the state model resource list. The anonymous
 * CacheTemplate drives a fixed sequence of XML requests through the shared helpers. Each step
 * asserts the form id that the reply names, and isDispatched is checked on the same WorkExecution
 * and Che objects throughout.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.configuration.setting.AppSettings;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class BecomeUnAvailableRemainDispatchedXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // --------------------------------------------------------------------------
  /**
   * Override of XML Bootstrap that points at the sample extension directory and provides a stateModel xml override.
   */
  private static class ExtensionXmlrdtTestBootstrap extends XmlRdtTestBootstrap
  {
    private ExtensionXmlrdtTestBootstrap(@NotNull final TestConfiguration inTestConfiguration)
    {
      super(inTestConfiguration);
    }

    /**
     * Builds the state model list from pairs of a tag and a location: an "ADD" entry for the
     * extension's truck state model file and a "DEFAULT" entry for the classpath stateModel.xml.
     * getResources receives these pairs with the "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES" setting
     * name and returns the resulting URL list.
     */
    @NotNull
    @Override
    protected List<URL> getStateModelResources(final AppSettings inAppSettings) {
      super.getStateModelResources(inAppSettings);

      final String[][] stateModelResources = {
          {"ADD", "/../../../ecn4-extensions/sample/unavailableRemainDispatched/conf/runtime/xmlrdt/unavailableTruckRemainDispatchedStatemodel.xml"},
          {"DEFAULT", "classpath:/xmlrdt/stateModel.xml"},
      };

      return getResources(inAppSettings, "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES", stateModelResources);
    }

    /**
     * Points the extensions directory system property at the sample folder by appending
     * _extensionPath to the test home path. For example, a home of /h gives
     * /h/../ecn4-extensions/sample/unavailableRemainDispatched/.
     */
    @Override
    protected void setExtensionDirectory() {
      String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
      String extensionDirectoryPath= ecn4HomePath + _extensionPath;
      System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
    }
    private final String _extensionPath = "/../ecn4-extensions/sample/unavailableRemainDispatched/";
  }

  // --------------------------------------------------------------------------
  /**
   * Tests that a truck remain dispatched when unavailable and  equip with a drive to collect container is handled by the custom override of the StateModel configuration.
   */
  @Test
  public void testTruckRemainDispatchedWhenItBecomeUnavailable() {
    // The template is built with a bootstrap override, so the test runs against the extension
    // state model and not the stock one.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return new ExtensionXmlrdtTestBootstrap(getTestConfiguration());
      }
      
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Sets up CHE 720 as a truck, then logs it in and makes it available. It must be ready
        // before a job is dispatched to it.
        prepareTrucks(context, "720");
        assertReceiveJobOn720(context);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
            _workInstructionKeyHolder1.getKey(),
            context);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        assertNotNull(che);
        // These objects are fetched once. The later isDispatched checks reuse them after each
        // unavailable and logout step.
        assertTrue(workExecution.isDispatched(che));

        // Going unavailable while the empty-to-origin form is shown must leave the work execution
        // dispatched to the same CHE.
        assertBecomeUnAvailable(context);
        assertTrue(workExecution.isDispatched(che));

        // Logging out and preparing the truck again should bring back the empty-to-origin form for
        // the kept job, which the following request asserts.
        assertLogOut(context);
        prepareTrucks(context, "720");

        // Drive Empty to Origin(331A06.C)
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", context);

        // Reports arrival at row 331A06.C, moving the truck to the empty-at-origin form. The next
        // step then goes unavailable from that form.
        assertDriveEmptyToRow(context);
        assertBecomeUnAvailableFromEmptyAtOrigin(context);

        assertTrue(workExecution.isDispatched(che));
      }

      // Sends the unavailable request from the empty-to-origin form and expects the truck
      // unavailable form. A follow-up request for CHE 720 must then report 'No Error'.
      private void assertBecomeUnAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='U' PGRM='CHE'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//displayMsg[contains(.,'No Error')]", inContext);
      }

      // Same as assertBecomeUnAvailable, but sent from the empty-at-origin form, so the
      // unavailable path is checked at a second job step.
      private void assertBecomeUnAvailableFromEmptyAtOrigin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='U' PGRM='CHE'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//displayMsg[contains(.,'No Error')]", inContext);
      }


      // The AVAL='X' request from the truck unavailable form must return the login form. The
      // follow-up request must again show 'No Error'.
      private void assertLogOut(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='X'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//displayMsg[contains(.,'No Error')]", inContext);
      }
      

    };
    template.initAndExecute();

  }
  
  /**
   * Accepts any number of equipment ids. For each one, the CHE is looked up by natural key, forced
   * to the truck kind and operating mode, logged in, and made available, in that order.
   */
  private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
    for (String eqid : inTruckIDs) {
      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
      assertNotNull(che);

      // The field is addressed by its name string, and the value is the enum ordinal widened to
      // long.
      Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
      Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

      loginEquipment(eqid, inContext);
      becomeAvailableTruckEquipment(eqid, inContext);
    }
  }

  private void loginEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
        "  <che CHID='" + inEqid + "'>" +
        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    // Only checks that a reply came back; the form id in it is not asserted.
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);

  }

  /**
   * Sent from the truck unavailable form with AVAL='A' and TRAL='Y'. As with login, only a
   * non-null reply is required.
   */
  private void becomeAvailableTruckEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
        "  <che CHID='" + inEqid + "' TRAL='Y'>" +
        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";

    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Dispatches the work instruction to CHE 720 through DispatcherDelegate as a one-element list
   * with a null third argument. It then expects the empty-to-origin form and 'No Error'. It
   * finally checks that the CHE's job step state is TO_ROW_TO_COLLECT_CNTR.
   */
  private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
        _workInstructionKeyHolder1.getKey(),
        inContext);
    assertNotNull(workInstruction);
    DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
    dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);


    // Drive Empty to Origin(331A06.C)
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
        "//displayMsg[contains(.,'No Error')]", inContext);
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  /**
   * The type 2630 request carries action='B' and the position 331A06.C. The reply must name the
   * empty-at-origin form.
   */
  private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
        "  <che CHID='720' action='B'>" +
        "    <position PPOS='331A06.C'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
        "//displayMsg[contains(.,'No Error')]", inContext);
  }

  /**
   * Fixed key for the work instruction used by the test. The assertNotNull checks after each
   * lookup fail if the loaded data holds no work instruction with this key.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

}
