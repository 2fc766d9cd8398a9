package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final com.talbero.ecn4.model.impl.ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final com.talbero.ecn4.model.impl.ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final com.talbero.ecn4.model.impl.ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

  @Test
  public void testTruckSelectionFromJobListWorkFlow() {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "MEENA");
        map.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");

        // Only WI1 gets the license "MEENA" and BAT "1773", so searches by either value should
        // match just TEST0000001.
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        TestCase.assertNotNull(che);
        // make CHE 720 a truck working in truck mode
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

        // Trucks 720, 714, 743 and 722 are prepared before any dispatch; the later checks on 720
        // and 714 rely on this.
        prepareTrucks(context, "720", "714", "743", "722");

        assertReceiveJobOn720(context);
        assertDrive720EmptyToRow(context);

        // 721 is set up as the RMG lifting from the two source slots of WI1 and WI2, so its job
        // list holds both containers.
        prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);

        // Search order matters: after 720 comes a search by WI1's license and BAT, then 714 takes
        // both jobs, and the search for 714 expects 2.
        pickLiftJobOnRmgChe721ByTruck(context);
        pickLiftJobOnRmgChe721ByLicense(context);
        pickLiftJobOnRmgChe721ByBAT(context);
        assertReceiveJobOn714(context);
        pickLiftJobOnRmgChe721ByTruck714(context);
        pickLiftJobOnRmgChe721ByBadLicense(context);
        assertSelectJobListFilter(context);
        assertSearchTruckFromJobListFilter(context);
        // An empty TRKL returns the 'default' filter with no filterUserParameter; the count of 3
        // is WI1, WI2 and one more job visible to 721, and must be kept in step with the moves
        // prepared above.
        assertEmptyTruckSearch(context, 3l);

        // Prepares a third move, for TEST0000003 from row 298, used by the searches that follow;
        // both empty searches around it expect 3 jobs.
        planOutsideCheRange(context);
        assertOutOfCheRangeJobOnRmgChe721ByLicense(context);
        assertEmptyTruckSearch(context, 3l);
        // Moving 721 into pool K31 is what drops the empty-search count from 3 to 0 below, so this
        // must come after the second empty search.
        assignRMGToOtherPool(context);
        assertEmptyTruckSearch(context, 0l);
        // Even with 721 in the other pool, a search by license still finds TEST0000003, while the
        // empty search just before finds nothing.
        assertRMG721NotAssignedToPoolAndSearchByTruckLicense(context);
      }

      private void assertReceiveJobOn714(IEcn4Context inContext) throws Exception {

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='714'/>" +
                        "</message>";

        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

        // Both work instructions are dispatched to 714 in turn; the search by truck 714 later
        // expects totalCnt 2 because of this.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("714"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("714"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder2}), null);
        // A client ping (type 2609) reads the form the CHE now shows; after the dispatch 714 must
        // be on the empty-to-origin form.
        assertMessageRequestResponseXPath(clientPing, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("714"), inContext);
        TestCase.assertNotNull(che);
        // After dispatch the truck's job step is on the way to the row to collect the container.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }


      private void assertSelectJobListFilter(IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2727' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "  <option-list name='filterType' pivot='' size='6'/>" +
                        "  </che>" +
                        "</message>";

        // The filter option list sent with size 6 should come back as 6 options, one of them
        // 'Truck'.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_SELECT_JOB_LIST_FILTER']", inContext);

        String clientPing =
          "<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>";

        assertMessageRequestResponseXPath(clientPing, "//option-list[@count='6']" ,inContext);
        assertMessageRequestResponseXPath(clientPing,"//option[@name='Truck']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"),inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // Opening the filter form leaves 721 idle and working; it is not given a job.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING  , ecState.getCheStatusEnum());
      }

      private void pickLiftJobOnRmgChe721ByLicense(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='MEENA'>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        // The license search matches only WI1, so one job, shown under the 'Truck' filter.
        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='1']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//container[@EQID='TEST0000001']", inContext);
      }

      private void pickLiftJobOnRmgChe721ByBAT(IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='1773'>" +
                        "  </che>" +
                        "</message>";

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";


        // The ping checks results of the previous search, and the input message is sent only in
        // the last assertion; the BAT value travels in TRKL like a license.
        assertMessageRequestResponseXPath(clientPing, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='1']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      private void pickLiftJobOnRmgChe721ByTruck(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='720'/>" +
                        "</message>";

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']" ,inContext);
        // Truck 720 has only one job here, so the search by truck gives a count of 1.
        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='1']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//displayMsg[contains(.,'No Error')]", inContext);
      }

      private void pickLiftJobOnRmgChe721ByTruck714(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721'  action='Search' TRKL='714'>" +
                        "  </che>" +
                        "</message>";

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='2']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']", inContext);
      }

      private void pickLiftJobOnRmgChe721ByBadLicense(IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='AAAAAA'>" +
                        "  </che>" +
                        "</message>";

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']", inContext);
        // An unknown license gives an empty list, but the search text is still echoed as
        // filterUserParameter.
        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='0']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterUserParameter='AAAAAA']", inContext);
      }

      private void assertSearchTruckFromJobListFilter(IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2724' formId='FORM_SELECT_JOB_LIST_FILTER' MSID='8'>" +
                        "  <che CHID='721'  action='Search' TRKL='714'>" +
                        "       <joblist fromEQID='' size='6' filterType='Truck' filterUserParameter='714'/>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='2']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterUserParameter='714']", inContext);
      }

      // inTotalJobs is joined into the XPath as text, so 3L gives totalCnt='3'.
      private void assertEmptyTruckSearch(IEcn4Context inContext, @NotNull Long inTotalJobs) throws Exception {

        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL=''>" +
                        "  </che>" +
                        "</message>";

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='default']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='" +  inTotalJobs +"']", inContext);
        // Only an empty search has no filterUserParameter at all; searches with a value echo it.
        assertMessageRequestResponseXPath(clientPing, "//joblist[not(@filterUserParameter)]", inContext);
      }

      // Same search as the out-of-range case, run after 721 moved to pool K31; SAM's job must
      // still be the only match.
      private void assertRMG721NotAssignedToPoolAndSearchByTruckLicense(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='SAM'>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='1']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//container[@EQID='TEST0000003']", inContext);
      }

      // WI3 is planned from row 298, away from the rows of the other moves, yet the search by its
      // license "SAM" still lists it as one job.
      private void assertOutOfCheRangeJobOnRmgChe721ByLicense(IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='SAM'>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='1']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//container[@EQID='TEST0000003']", inContext);
      }

      private void assignRMGToOtherPool(IEcn4Context inContext) {
        Che che721 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che721);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K31"), inContext);
        // The pool is set straight on the field by reflection, with no other state of 721 changed.
        Ecn4Util.setValue(che721, "_poolRef", pool);
      }

      private void planOutsideCheRange(IEcn4Context inContext) {
        // WI3 takes license "SAM" and BAT "1774", values not used by WI1, so searches for them
        // find TEST0000003 only.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "298A04.C", _workInstructionKeyHolder3, "303A15.A", inContext);

        Map<MetafieldId, Object> wiMap = new HashMap<MetafieldId, Object>();
        wiMap.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "SAM");
        wiMap.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1774");
        DomainModelTestUtil.update(_workInstructionKeyHolder3, wiMap, inContext);
      }

    };
    // Builds the cache from the default test configuration and runs execute; every step above
    // shares that one context.
    template.initAndExecute();

  }

}
