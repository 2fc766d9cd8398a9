/*
 * Tests the XML RDT exchange in which a CLERK-kind CHE logs in as a surrogate for an RMG CHE and
 * asks for dispatch. It checks that the response carries CFCL='Y', while the RMG's own dispatch
 * response has no CFCL. Inside a CacheTemplate it prepares a container move, attaches an event
 * listener and sets CHE kinds and modes. It then sends login, available, job-list and dispatch
 * messages in a fixed order, and each helper asserts the formId of the response. The order matters
 * because each request's formId must match the form the previous response left that CHE in. Last,
 * it waits for six recorded events and checks their CHE names and types in order.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.XmlTree;

import java.util.ArrayList;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.XMLAssert;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class FlipClientSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Sent as the LOGN value in all three login requests, so the RMG, the truck and the surrogate
    // CHE all log in with the same user.
    private static final String USER_ID_STRING = "1234";

    public FlipClientSaTestSuite() {}

    @Test
    public void testFlipClient() {

        // The overridden execute body runs only when initAndExecute is called at the end of
        // testFlipClient, against a cache built from the DEFAULT configuration.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // Sets up the move of _containerNaturalKey1 under _workInstructionKeyHolder1. The
                // RMG's dispatch request in assertRmgNoFlip names that same container as its EQID.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

                // The listener is attached before any message is sent, so the login and available
                // events of every CHE are recorded from the start.
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();

                final Che surrogateChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
                TestCase.assertNotNull(surrogateChe);
                // setValue writes the enum ordinal, widened to long, into the named field. CHE 150
                // becomes CLERK-kind before it logs in.
                Ecn4Util.setValue(surrogateChe, "_cheKind", (long)CheKind.CLERK.ordinal());

                final Che rmgChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(rmgChe);
                Ecn4Util.setValue(rmgChe, "_cheKind", (long)CheKind.RMG.ordinal());
                // The RMG gets both its kind and the REQUIRE_HANDLER operating mode before login,
                // because the responses to the later messages depend on them.
                Ecn4Util.setValue(rmgChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                assertLogin(context, CHE_721_NK);
                assertBecomeAvailable(context, CHE_721_NK);

                final Che truckChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(truckChe);
                Ecn4Util.setValue(truckChe, "_cheKind", (long)CheKind.TRUCK.ordinal());
                // The truck CHE is set up the same way and then driven through the truck-specific
                // login and available forms.
                Ecn4Util.setValue(truckChe, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                assertTruckLogin(context, CHE_720_NK);
                assertTruckBecomeAvailable(context, CHE_720_NK);

                // The RMG must reach FORM_JOB_LIST here, because assertRmgNoFlip sends its request
                // with formId FORM_JOB_LIST.
                assertJobList(context, CHE_721_NK);

                assertRmgNoFlip(context, CHE_721_NK, _containerNaturalKey1);
                
                // The request is identical to the RMG's login, but the expected response is
                // FORM_SURROGATE_CHE_SELECTION. That form is the one assertSurrogateFlipClient
                // then sends from.
                assertSurrogateLogin(context, CHE_150_NK);
                assertSurrogateFlipClient(context, CHE_150_NK, CHE_721_NK);

                // Expecting
                // 1) Che LGON
                // 2) Che AVAL
                // 3) Truck LGON
                // 4) Truck AVAL
                // 5) Rmg DSPT
                // 6) Surrogate LGON
                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    // Passes only when exactly six events have been recorded. A seventh event
                    // would keep it returning false until the wait gives up, and the assertion
                    // below would then fail.
                    @Override
                    public boolean eventOccured() {
                        ArrayList<EcEvent> events = listener.getEcEvents();
                        if (events.size() != 6) {
                            return false;
                        }
                        return true;
                    }
                }, 100L, 1000L);
                // Fails the test if the listener never held exactly six events within the wait.
                TestCase.assertTrue("EcEventsSize", eventsSet);

                // Detaching before reading the list keeps the counted events as they were when the
                // wait succeeded.
                listener.detach();

                ArrayList<EcEvent> events = listener.getEcEvents();

                // Events are checked by position, so they must arrive in this order: RMG, RMG,
                // truck, truck, RMG, then CHE 150.
                EcEvent event1 = events.get(0);
                TestCase.assertEquals("721", event1.getCheName());
                TestCase.assertEquals("LGON", event1.getTypeDescription());

                EcEvent event2 = events.get(1);
                TestCase.assertEquals("721", event2.getCheName());
                TestCase.assertEquals("AVAL", event2.getTypeDescription());

                EcEvent event3 = events.get(2);
                TestCase.assertEquals("720", event3.getCheName());
                TestCase.assertEquals("LGON", event3.getTypeDescription());

                EcEvent event4 = events.get(3);
                TestCase.assertEquals("720", event4.getCheName());
                TestCase.assertEquals("AVAL", event4.getTypeDescription());

                EcEvent event5 = events.get(4);
                TestCase.assertEquals("721", event5.getCheName());
                TestCase.assertEquals("DSPT", event5.getTypeDescription());

                EcEvent event6 = events.get(5);
                TestCase.assertEquals("150", event6.getCheName());
                TestCase.assertEquals("LGON", event6.getTypeDescription());

            }
        };
        template.initAndExecute();
    }

    // Sends a login request (AVAL='L', pool UNASSIGNED) and asserts the response root has formId
    // FORM_UNAVAILABLE. That is the form assertBecomeAvailable sends from.
    private void assertLogin(IEcn4Context inContext,
                             CheNaturalKey inCheNaturalKey) throws Exception {

        String cheID = inCheNaturalKey.value();

        String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>  <che CHID='" + cheID +
                          "'>    <user AVAL='L' PGRM='CHE' LOGN='" + USER_ID_STRING +
                          "'>      <pool name='" +
                          "UNASSIGNED" +
                          "'/>    </user>  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

    }

    // The request body is identical to assertLogin's. The different expected form,
    // FORM_TRUCK_UNAVAILABLE, can therefore only come from the truck kind and mode set on the CHE
    // beforehand.
    private void assertTruckLogin(IEcn4Context inContext,
                                  CheNaturalKey inCheNaturalKey) throws Exception {

        String cheID = inCheNaturalKey.value();

        String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>  <che CHID='" + cheID +
                          "'>    <user AVAL='L' PGRM='CHE' LOGN='" + USER_ID_STRING +
                          "'>      <pool name='" +
                          "UNASSIGNED" +
                          "'/>    </user>  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

    }

    // Sends AVAL='A' from FORM_UNAVAILABLE and expects FORM_IDLE, which assertJobList sends from
    // next.
    private void assertBecomeAvailable(IEcn4Context inContext,
                                       CheNaturalKey inCheNaturalKey) throws Exception {

        String cheID = inCheNaturalKey.value();

        String inputMsg = "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>  <che CHID='" + cheID +
                          "'>    <user AVAL='A'/>  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
    }

    // Differs from assertBecomeAvailable in the TRAL='Y' attribute on che. It sends from, and
    // expects, the truck variants of the unavailable and idle forms.
    private void assertTruckBecomeAvailable(IEcn4Context inContext,
                                            CheNaturalKey inCheNaturalKey) throws Exception {

        String cheID = inCheNaturalKey.value();

        String inputMsg = "<message type='2632' MSID='8' formId='FORM_TRUCK_UNAVAILABLE'>  <che CHID='" + cheID +
                          "' TRAL='Y'>    <user AVAL='A'/>  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
    }

    // Sends an empty joblist element from FORM_IDLE and expects FORM_JOB_LIST back.
    private void assertJobList(IEcn4Context inContext,
                               CheNaturalKey inCheNaturalKey) throws Exception {

        String cheID = inCheNaturalKey.value();

        String inputMsg = "<message type='2724' MSID='9' formId='FORM_IDLE'>  <che CHID='" + cheID +
                          "'>    <joblist/>  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
    }

    // Sends action='A' for the container from FORM_JOB_LIST. The response must be FORM_DISPATCH
    // and have no CFCL attribute on che, in contrast to the surrogate case.
    private void assertRmgNoFlip(IEcn4Context inContext,
                                 CheNaturalKey inCheNaturalKey,
                                 ContainerNaturalKey inContainerNaturalKey) throws Exception {

        String cheID = inCheNaturalKey.value();
        String containerID = inContainerNaturalKey.value();

        String inputMsg = "<message type='2630' MSID='9' formId='FORM_JOB_LIST'>  <che CHID='" + cheID +
                          "' action='A'>    <container EQID='" + containerID + "'/>  </che></message>";

        // Uses processRequest directly rather than the single-XPath helper, because two separate
        // conditions are checked on the same response.
        XmlTree outputMessage = processRequest(inputMsg, inContext);

        assertNotNull(outputMessage);
        XMLAssert.assertXpathEvaluatesTo("FORM_DISPATCH", "/message/@formId", outputMessage.getTreeString());
        XMLAssert.assertXpathNotExists("/message/che/@CFCL", outputMessage.getTreeString());

    }

    // The login body is again identical to the others. Only the expected surrogate-selection form
    // differs.
    private void assertSurrogateLogin(IEcn4Context inContext,
                             CheNaturalKey inCheNaturalKey) throws Exception {

        String cheID = inCheNaturalKey.value();

        String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>  <che CHID='" + cheID +
                          "'>    <user AVAL='L' PGRM='CHE' LOGN='" + USER_ID_STRING +
                          "'>      <pool name='" +
                          "UNASSIGNED" +
                          "'/>    </user>  </che></message>";

      assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_SURROGATE_CHE_SELECTION']", inContext);
    }

    // Sends from FORM_SURROGATE_CHE_SELECTION with ACHE set to the second key, which is CHE 721 in
    // the test. It expects FORM_DISPATCH with CFCL='Y'.
    private void assertSurrogateFlipClient(IEcn4Context inContext, 
                                           CheNaturalKey inCheNaturalKey,
                                           CheNaturalKey inACheNaturalKey) throws Exception {

        String cheID = inCheNaturalKey.value();
        String aCheId = inACheNaturalKey.value();

        String inputMsg = "<message type='2632' MSID='8' formId='FORM_SURROGATE_CHE_SELECTION'>  <che CHID='" + cheID + "' ACHE='" + aCheId +
                          "'>    <user AVAL='L'/>  </che></message>";

        XmlTree outputMessage = processRequest(inputMsg, inContext);

        assertNotNull(outputMessage);
        XMLAssert.assertXpathEvaluatesTo("FORM_DISPATCH", "/message/@formId", outputMessage.getTreeString());
        // Checking existence first makes a missing CFCL fail on its own. Otherwise the value check
        // would evaluate an absent attribute to an empty string.
        XMLAssert.assertXpathExists("/message/che/@CFCL", outputMessage.getTreeString());
        XMLAssert.assertXpathEvaluatesTo("Y", "/message/che/@CFCL", outputMessage.getTreeString());

    }
    
    // Both keys are built when the suite instance is created. execute reaches them through the
    // outer instance, and prepareMove and assertRmgNoFlip both use them.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
}
