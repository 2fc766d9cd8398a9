/*
 * Sets up a surrogate CHE (150) and the RMG CHE it is assigned to (721), walks the surrogate
 * through login, surrogate selection and becoming available using XML RDT form messages, then
 * applies a LOGOUT reset to one of the two and checks what follows. Each test runs inside a
 * CacheTemplate whose execute override receives the bootstrapped context. Before any message is
 * sent, the CHE kind and operating mode are written straight into the domain objects. The private
 * helpers each build one form message and assert, through the inherited XPath check, which reply
 * comes back, so the call order must follow the form flow: login, then surrogate selection, then
 * unavailable, then idle.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.XmlRdtProgramType;
import com.talbero.ecn4.util.Ecn4Util;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * A Surrogate Che and RMG Assigned Che are identified, the state changes of the Surrogate Che
 * are tested for reset on the Surrogate Che and Assigned Che.
 */
@Test(groups = {"xmlrdt"})
public class SurrogateCheResetSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // Login name sent in both login messages; assertStatusUnavailable later expects the same value
  // on the RMG CHE's state.
  private static final String USER_ID_STRING = "1234";

  @Test
  public void testSurrogateCheReset() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        //Surrogate Che.
        Che surrogateChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK,
            context);
        TestCase.assertNotNull(surrogateChe);
        // The kind is stored as a long ordinal written by field name, so renaming the field or
        // reordering CheKind changes what the test sets up.
        Ecn4Util.setValue(surrogateChe, "_cheKind", (long) CheKind.CLERK.ordinal());
        //RMG Assigned Che.
        Che assignedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK,
            context);
        TestCase.assertNotNull(assignedChe);
        // Marks 721 as an RMG running in REQUIRE_HANDLER mode; the ACHE attribute later names it
        // as the surrogate's assigned CHE.
        Ecn4Util.setValue(assignedChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(assignedChe, "_cheOperatingMode",
            (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

        //Surrogate Che login.
        assertSurrogateLogin(context, CHE_150_NK);
        //Surrogate Selection.
        assertSurrogateSelection(context, CHE_150_NK, CHE_721_NK);
        //Surrogate Become Available.
        assertBecomeAvailable(context, CHE_150_NK);

        CheResetRequestProcessor cheResetRequestProcessor = new CheResetRequestProcessor(context);
        // Resets the surrogate itself with the LOGOUT style and an empty third argument.
        cheResetRequestProcessor.resetChe(CHE_150_NK, CheResetStyle.LOGOUT, ImmutableList.of());

        // After this reset, logging in again still gives the selection form, but choosing the same
        // RMG now goes straight to FORM_IDLE instead of FORM_UNAVAILABLE as on the first pass.
        assertSurrogateLogin(context, CHE_150_NK);
        assertSurrogateSelectionIdle(context, CHE_150_NK, CHE_721_NK);
      }
    };
    // Prepares the cache from the default configuration and then calls the execute override above.
    template.initAndExecute();
  }

  @Test
  public void testAssignedCheReset() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        //Surrogate Che
        Che surrogateChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK,
            context);
        TestCase.assertNotNull(surrogateChe);
        Ecn4Util.setValue(surrogateChe, "_cheKind", (long) CheKind.CLERK.ordinal());
        //RMG Assigned Che.
        Che assignedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK,
            context);
        TestCase.assertNotNull(assignedChe);
        Ecn4Util.setValue(assignedChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(assignedChe, "_cheOperatingMode",
            (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

        //Surrogate Che login.
        assertSurrogateLogin(context, CHE_150_NK);
        //Surrogate Selection.
        assertSurrogateSelection(context, CHE_150_NK, CHE_721_NK);
        //Surrogate Become Available.
        assertBecomeAvailable(context, CHE_150_NK);

        CheResetRequestProcessor cheResetRequestProcessor = new CheResetRequestProcessor(context);
        // Same setup as the first test, but the reset targets the assigned RMG CHE instead of the
        // surrogate.
        cheResetRequestProcessor.resetChe(CHE_721_NK, CheResetStyle.LOGOUT, ImmutableList.of());

        // The surrogate is not moved back: a message sent from FORM_IDLE is answered with display
        // message 7, and a new login skips selection and lands on FORM_UNAVAILABLE.
        assertSurrogateStateMismatch(context, CHE_150_NK);
        assertSurrogateLoginToUnavailable(context, CHE_150_NK);
        // The RMG CHE stays logged in under USER_ID_STRING with status UNAVAILABLE.
        assertStatusUnavailable(context, CHE_721_NK);
      }
    };
    template.initAndExecute();
  }

  // Message ID 2 login with AVAL='L', program CHE and the UNASSIGNED pool; for a clerk-kind CHE
  // the reply must be the surrogate selection form.
  private void assertSurrogateLogin(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    final String cheID = inCheNaturalKey.value();
    final String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <user AVAL='L' PGRM='CHE' LOGN='" + USER_ID_STRING + "'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    // Passes only if the reply's root message element carries the expected formId.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_SURROGATE_CHE_SELECTION']", inContext);
  }

  // Sends the surrogate's choice of assigned CHE in the ACHE attribute; on a first selection the
  // reply must be FORM_UNAVAILABLE.
  private void assertSurrogateSelection(IEcn4Context inContext, CheNaturalKey inCheNaturalKey,
                                        CheNaturalKey inACheNaturalKey) throws Exception {
    final String cheID = inCheNaturalKey.value();
    final String aCheId = inACheNaturalKey.value();
    final String inputMsg = "<message type='2632' MSID='8' formId='FORM_SURROGATE_CHE_SELECTION'>" +
        "  <che CHID='" + cheID + "' ACHE='" + aCheId + "'>" +
        "    <user AVAL='L'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
  }

  // AVAL='A' sent from the unavailable form must move the CHE to FORM_IDLE.
  private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    final String cheID = inCheNaturalKey.value();
    final String inputMsg = "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <user AVAL='A'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
  }

  // Sends the same message as assertSurrogateSelection and differs only in the expected reply,
  // FORM_IDLE, which holds only after the surrogate has been reset.
  private void assertSurrogateSelectionIdle(IEcn4Context inContext, CheNaturalKey inCheNaturalKey,
                                            CheNaturalKey inACheNaturalKey) throws Exception {
    final String cheID = inCheNaturalKey.value();
    final String aCheId = inACheNaturalKey.value();
    final String inputMsg = "<message type='2632' MSID='8' formId='FORM_SURROGATE_CHE_SELECTION'>" +
        "  <che CHID='" + cheID + "' ACHE='" + aCheId + "'>" +
        "    <user AVAL='L'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
  }

  // Sends AVAL='U' from FORM_IDLE and expects the reply to contain a displayMsg element with msgID
  // 7 under che.
  private void assertSurrogateStateMismatch(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    final String cheID = inCheNaturalKey.value();
    final String inputMsg = "<message type='2632' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <user AVAL='U'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message/che/displayMsg[@msgID='7']", inContext);
  }

  // Sends the same login message as assertSurrogateLogin but expects FORM_UNAVAILABLE, which the
  // second test reaches once the assigned CHE has been reset.
  private void assertSurrogateLoginToUnavailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    final String cheID = inCheNaturalKey.value();
    final String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <user AVAL='L' PGRM='CHE' LOGN='" + USER_ID_STRING + "'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
  }

  // Reads the RMG CHE's state directly from the domain object rather than through a message reply.
  private void assertStatusUnavailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(che);
    CheECState ecState = che.getECState();
    assertEquals(SurrogateCheResetSaTestSuite.USER_ID_STRING, ecState.getLoginName());
    assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
    assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
  }
}
