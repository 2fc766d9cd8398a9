package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt", enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * Fixed keys of three work instructions that all three tests share. Each truck is dispatched to
   * one of them, in order.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
  private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

    @Test(enabled = true)
    public void testAutoDispatchMultipleStraddlesCase2()
  {

    int numberStraddles = 3;
    int remainingStraddles = 20;
    // Setting the swap-check interval to "0" and the job list push delay to 3000 changes global
    // system properties. These values carry over into every later test in the same JVM.
    System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
    System.setProperty("com.talbero.ecn4.xmlrdt.JOBLIST_PUSH_DELAY", "3000");
    
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG)
    {
      @Override
      protected Ecn4Bootstrap createBootStrap()
      {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }


      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

        final IEcn4Context context = inBootstrap.getContext();
        // Twenty straddles are created up front, but only S001 to S003 log in before the dispatch.
        createChes(remainingStraddles, context, 2000, "S%03d", CheKind.STRAD);
        
        prepareData(context);
        prepareCrane(context, POW_K31_NK);
        
        loginStraddles(1, 3, context);
        jobListStraddles(3, context);

        createChes(3, context, 4000, "T%03d", CheKind.TRUCK);
        loginTrucks(3, context);

        dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
        dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder2));
        dispatchJobToTT(context, "T003", Arrays.asList(_workInstructionKeyHolder3));

        assertDriveTTEmptyToRow(context, "T001", "5W", "1");
        assertDriveTTEmptyToRow(context, "T002", "5W", "2");
        assertDriveTTEmptyToRow(context, "T003", "5W", "3");

        // Dispatch is checked by polling every 250 ms for up to 20 s. An exception thrown during a
        // poll is read as "not yet" so that polling continues, and the result is asserted further
        // down instead of here.
        boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck()
        {
          @Override
          public boolean eventOccured() {
            try {
              return assertWorkInstructionIsDispatched(context, Arrays.asList(_workInstructionKeyHolder1,
                                                                              _workInstructionKeyHolder2,
                                                                              _workInstructionKeyHolder3));
            }
            catch (Exception exp) {
              // A failed assertNotNull inside the check also lands here, so an instruction that
              // cannot be found looks the same as one not yet dispatched until the wait runs out.
              return false;
            }
          }
        }, 250, 20000);

        // After the wait, each instruction's status is read again on its own to build the failure
        // message; any that cannot be found here fails the test on the spot through assertNotNull.
        StringBuilder sb = new StringBuilder();
        for (IKeyHolder<WorkInstruction> wiKey : Arrays.asList(_workInstructionKeyHolder1,
                                                               _workInstructionKeyHolder2,
                                                               _workInstructionKeyHolder3)) {
          sb.append(String.format("%s - %s , ",
                                  wiKey.toString(),
                                  assertWorkInstructionIsDispatched(context, Arrays.asList(wiKey)) ? "DISPATCHED"
                                                                                                  : "NOT"));

        }

        // The per-instruction status string only reaches the report when the wait times out,
        // showing which of the three instructions never became dispatched.
        assertTrue(sb.toString(), eventsSet);

        // Straddles S004 to S020 log in only after all three instructions are dispatched, and each
        // one must then see an empty job list. So a late login must not be handed work that is
        // already dispatched.
        loginRemainingStraddles(4, 20, context);
      }

      // The range is inclusive at both ends and uses the same "S%03d" ids that createChes
      // produced, so (4, 20) covers S004 through S020.
      private void loginRemainingStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
          String straddleCheId = String.format("S%03d", cheNumber);
          CheNaturalKey cheId = CheNaturalKey.get(straddleCheId);
          assertloginStraddle(inContext, cheId);
          jobListStraddle(inContext, straddleCheId);
          // Each ping must come back on the job list form with a total count of '0'.
          assertMessageRequestResponseXPath(getclientPingMessage(straddleCheId), "/message[@formId='FORM_JOB_LIST']", inContext);
          assertMessageRequestResponseXPath(getclientPingMessage(straddleCheId), "/message/che/joblist[@totalCnt='0']", inContext);
        }
      }
    };

    template.initAndExecute();

  }

    @Test(enabled = true)
    public void testAutoDispatchMultipleStraddlesCase3()
  {
    System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
    int numberStraddles = 20;
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG)
    {
      @Override
      protected Ecn4Bootstrap createBootStrap()
      {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }


      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

        final IEcn4Context context = inBootstrap.getContext();
        createChes(numberStraddles, context, 2000, "S%03d", CheKind.STRAD);
        prepareData(context);
        prepareCrane(context, POW_K31_NK);

        // Set the priorities to 'X' before the straddles log in
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'X', context);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'X', context);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'X', context);

        // All twenty straddles log in here, each checked for an empty job list before the next one
        // starts.
        loginStraddles(1, numberStraddles, context);

        // Change the priorities to 'D' once the straddles are logged in
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', context);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', context);

        createChes(3, context, 4000, "T%03d", CheKind.TRUCK);
        loginTrucks(3, context);


        dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
        dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder2));
        dispatchJobToTT(context, "T003", Arrays.asList(_workInstructionKeyHolder3));

        assertDriveTTEmptyToRow(context, "T001", "5W", "1");
        assertDriveTTEmptyToRow(context, "T002", "5W", "2");
        assertDriveTTEmptyToRow(context, "T003", "5W", "3");

        boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck()
        {
          @Override
          public boolean eventOccured() {
            try {
              return assertWorkInstructionIsDispatched(context, Arrays.asList(_workInstructionKeyHolder1,
                                                                              _workInstructionKeyHolder2,
                                                                              _workInstructionKeyHolder3));
            }
            catch (Exception exp) {
              return false;
            }
          }
        }, 250, 10000);

        assertTrue(eventsSet);
      }

      private void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
          String straddleCheId = String.format("S%03d", cheNumber);
          CheNaturalKey cheId = CheNaturalKey.get(straddleCheId);
          assertloginStraddle(inContext, cheId);
          jobListStraddle(inContext, straddleCheId);
          assertJobList(inContext, straddleCheId);
        }
      }

      private void assertJobList(IEcn4Context inContext, String inStraddleCheId) throws SAXException, IOException, XpathException {
        assertMessageRequestResponseXPath(getclientPingMessage(inStraddleCheId), "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(getclientPingMessage(inStraddleCheId), "/message/che/joblist[@totalCnt='0']", inContext);
      }
    };

    template.initAndExecute();

  }

  @Test(enabled = true)
  public void testStraddleJobListFilter()
  {

    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG)
    {
      @Override
      protected Ecn4Bootstrap createBootStrap()
      {
        // This test uses the bootstrap without the form model, while the two dispatch tests use
        // the full one.
        return PeelWorkFlowTestUtil.getPeelTestBootstrapNoFormModel(this);
      }


      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

        int numberStraddles = 1;
        final IEcn4Context context = inBootstrap.getContext();
        createChes(1, context, 2000, "S%03d", CheKind.STRAD);

        CheNaturalKey cheName = CheNaturalKey.get("S001");

        // The filter name must stay unset until the straddle logs in; setting it earlier fails
        // this assertion.
        String beforeJobListFilterName = (String) XmlRdtHelper.getStateAttribute(cheName, StateAttributeKey.JOB_LIST_FILTER_TYPE_NAME, context);
        assertNull(beforeJobListFilterName);

        loginStraddles(1, 1, context);
        String afterJobListFilterName = (String) XmlRdtHelper.getStateAttribute(cheName, StateAttributeKey.JOB_LIST_FILTER_TYPE_NAME, context);
        assertNotNull(afterJobListFilterName);
        // Logging in from the UNASSIGNED pool is expected to set this exact filter name.
        assertEquals("StraddleTruckWorkFlowJobListFilter", afterJobListFilterName);
      }

      private void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
          CheNaturalKey cheId = CheNaturalKey.get(String.format("S%03d", cheNumber));
          assertloginStraddle(inContext, cheId);
        }
      }

      // Login is a two-step exchange. The login message must answer with FORM_UNAVAILABLE, and
      // only the follow-up AVAL='A' message moves the straddle onto FORM_JOB_LIST.
      private void assertloginStraddle(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws SAXException, IOException, XpathException {
        final String cheID = inCheNaturalKey.value();
        //Login Straddle
        String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
                          "  <che CHID='" + cheID + "'>" +
                          "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

        //Set Straddle Available
        inputMsg = "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
                   "  <che CHID='" + cheID + "'>" +
                   "    <user AVAL='A'/>" +
                   "  </che>" +
                   "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      }
    };

    template.initAndExecute();

  }

  /**
   * This returns false at the first instruction that is not dispatched and true only when all of
   * them are; an empty list gives true. A key with no matching instruction fails assertNotNull and
   * throws instead of returning.
   */
  private boolean assertWorkInstructionIsDispatched(IEcn4Context inContext, List<IKeyHolder<WorkInstruction>> inWorkInstructionIKeyHolders)
  {
    for (IKeyHolder<WorkInstruction> key : inWorkInstructionIKeyHolders) {
      final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, key.getKey(), inContext);
      assertNotNull(workInstruction);
      if (!workInstruction.isDispatched()) {
        return false;
      }
    }

    return true;
  }
}
