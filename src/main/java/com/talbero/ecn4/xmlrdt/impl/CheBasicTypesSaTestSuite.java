/*
 * Checks how the login flow reacts to each CHE kind by rewriting the _cheKind field of CHE 720
 * between login and logout rounds. Each helper sends the same login request and asserts the form
 * id in the reply, then logs out with AVAL='X' and expects the login form. RTG, FORK, RMG,
 * REACHSTACKER and WSVGC expect FORM_UNAVAILABLE, TRUCK expects FORM_TRUCK_UNAVAILABLE, and CLERK
 * expects FORM_SURROGATE_CHE_SELECTION. CRANE, MTT, MTS, AGV, TT, ASC and UNKNOWN must have their
 * login rejected with an exception.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.util.Ecn4Util;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 *
 * The suite test that the app properly handles the CheKind.
 *
 *
 */
@Test(groups = "xmlrdt2")
public class CheBasicTypesSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * One test covers every kind in sequence on the same CHE, so each round relies on the one before
   * it having ended.
   */
  @Test
  public void testLoginAllChe() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // The first round uses the kind the CHE already has in the loaded data. Every later round
        // sets the kind just before its helper runs.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        assertNotNull(che);

        //START Straddle
        assertLoginStraddleLogout(context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.RTG.ordinal());

        //START RTG
        assertLoginCheLogout(context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());

        //START Truck
        assertLoginTruckLogout(context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.CRANE.ordinal());

        //START CRANE
        assertLoginUnsupportedCheLogout("CRANE", context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.FORK.ordinal());

        //START FORK
        assertLoginCheLogout(context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.CLERK.ordinal());

        //START CLERK
        assertLoginClerkLogout(context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.RMG.ordinal());

        //START RMG
        assertLoginCheLogout(context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.MTT.ordinal());

        //START MTT
        assertLoginUnsupportedCheLogout("MTT", context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.MTS.ordinal());

        //START MTS
        assertLoginUnsupportedCheLogout("MTS", context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.REACHSTACKER.ordinal());

        //START REACHSTACKER
        assertLoginCheLogout(context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.WSVGC.ordinal());

        //START WSVGC
        assertLoginCheLogout(context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.AGV.ordinal());

        //START AGV
        assertLoginUnsupportedCheLogout("AGV", context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TT.ordinal());

        //START TT
        assertLoginUnsupportedCheLogout("TT", context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.ASC.ordinal());

        //START ASC
        assertLoginUnsupportedCheLogout("ASC", context);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.UNKNOWN.ordinal());

        //START UNKNOWN
        assertLoginUnsupportedCheLogout("UNKNOWN", context);

      }

      // Expects FORM_UNAVAILABLE after login and FORM_LOGIN after the AVAL='X' request. These are
      // the same expectations as assertLoginCheLogout.
      private void assertLoginStraddleLogout(IEcn4Context inContext) throws Exception{
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

        String unavailableInputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='X'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(unavailableInputMsg, "/message[@formId='FORM_LOGIN']", inContext);
      }

      // The truck kind differs only in the form after login, FORM_TRUCK_UNAVAILABLE, which is also
      // the form the logout request is sent from.
      private void assertLoginTruckLogout(IEcn4Context inContext) throws Exception{
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

        String unavailableInputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='X'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(unavailableInputMsg, "/message[@formId='FORM_LOGIN']", inContext);
      }

      // For the clerk kind, login leads to the surrogate CHE selection form, and the logout
      // request is sent from that form.
      private void assertLoginClerkLogout(IEcn4Context inContext) throws Exception{
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_SURROGATE_CHE_SELECTION']", inContext);

        String unavailableInputMsg = "<message type='2632' formId='FORM_SURROGATE_CHE_SELECTION' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='X'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(unavailableInputMsg, "/message[@formId='FORM_LOGIN']", inContext);
      }

      // inCheString is used only to build the expected error text and the failure message. It must
      // match the kind name the rejection reports.
      private void assertLoginUnsupportedCheLogout(String inCheString, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        // If sendRequest does not throw, the helper fails. The CHE is never logged out on this path.
        try {
          sendRequest(inputMsg, inContext);
          fail("Login of CHE kind " + inCheString + " was accepted");
        } catch (IllegalArgumentException e){
          // For "CRANE", the expected text is //displayMsg[text()='Value 'CRANE' is not
          // facet-valid'. It is matched as a substring of the cause's message.
          String errorResponse = String.format("//displayMsg[text()='Value '%s' is not facet-valid'", inCheString);
          assertContains(errorResponse, e.getCause().getMessage());
        }
      }

      // Shared by the kinds whose login should lead to FORM_UNAVAILABLE. Logout is sent from that
      // form.
      private void assertLoginCheLogout(IEcn4Context inContext) throws Exception{
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

        String unavailableInputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='X'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(unavailableInputMsg, "/message[@formId='FORM_LOGIN']", inContext);
      }
    };
    // Runs the template, which calls the execute override above with its bootstrap.
    template.initAndExecute();
  }
}
