package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;
import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.util.Ecn4Util;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.HashMap;
import java.util.Map;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import static com.talbero.ecn4.model.impl.DomainModelTestUtil.createNewCheZone;
import static com.talbero.ecn4.model.impl.DomainModelTestUtil.update;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.ContainerHandler;
import java.util.ArrayList;
import java.util.List;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Arrays;
import java.util.Iterator;
import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.xmlrdt.filters.GeodeticMessageFilter;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import org.jdom.Attribute;
import org.jdom.Element;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerPosition;


/**
 * Tests for geodetic PDS work flows in the XML RDT command forms. Runs a scripted sequence of
 * login, job list, dispatch, lift and drop steps against a prepared context, and checks the
 * resulting container and che state.
 */
@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

  /**
   * Fixed key shared by prepareMove and setPrioritizationValue so both address the same work
   * instruction.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 =
      WorkInstructionKeyHolder.get(-1599022048L);
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
	private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);



  @Test
  public void testRMGGeodeticPDSOverrideJobListWorkFlow() {

    // All steps run inside the template's execute against one bootstrap context, so state carries
    // from step to step.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepareData(context);
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
        // prepareGeodeticData runs after prepareData and prepareRMG, so it sees the che, pool and
        // move they set up.
        prepareGeodeticData(context);

        // The steps form one script and each depends on the state the previous one left. Login and
        // becoming available come before the job list, the job list before dispatch, and the lift
        // before the drop.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertGeodeticLiftContainer(context);
        assertDropContainerWithPositionOverride(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
          "      <pool name='UNASSIGNED'/>" +
          "    </user>" +
          "  </che>" +
          "</message>";
        Document outputMessage;

        outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
          "  </che>" +
          "</message>";
        Document outputMessage;

        outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <joblist fromEQID='TEST0000001' size='1'/>" +
          "  </che>" +
          "</message>";

        // Requests a job list of size 1 starting from TEST0000001 and expects the job list form
        // back. The follow-up type 2609 requests read the che's current form again, one XPath per
        // request.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
          "//joblist[@totalCnt='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
          "//position[@PPOS='303A16.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // After the job list is shown the che is still IDLE in its job step but already WORKING in
        // status.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
          "  <che CHID='720' action='A'>" +
          "    <container EQID='TEST0000001'/>" +
          "  </che>" +
          "</message>";

        // Action 'A' on TEST0000001 selects the seeded job. Dispatch keeps one work item with both
        // source and target positions.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='303A16.A']", inContext);
      }


      private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
        // The lift sends an empty PPOS and supplies the location only as geodetic data. The
        // response is expected to be the lifted-dispatch form rather than an error.
        String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='Lift' SPOS='2'>" +
          "    <position PPOS='' JPOS='CTR'>" +
          "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
          "        Height='260' Heading='245.5'/>" +
          "    </position>" +
          "  </che>" +
          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // After the lift the work item still carries both the original source and planned target
        // positions.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//position[@PPOS='303A16.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      private void assertDropContainerWithPositionOverride(IEcn4Context inContext) throws Exception {
        // The drop names 303A14.A, not the planned 303A16.A, with latitude differing from the lift
        // by 0.001.
        String inputMsg = "<message type='2635' MSID='8'>" +
          "  <che CHID='720' action='Set'>" +
          "    <position PPOS='303A14.A' JPOS='CTR' >" +
          "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
          "           Height='260' Heading='245.5'/>" +
          "    </position>" +
          "  </che>" +
          "</message>";
        Container container;

        // The container is fetched before the drop, and the same reference is checked again
        // afterwards. It must still read 331A04.A at this point, so the lift alone does not move
        // its slot.
        container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        // A completed drop returns the che to the job list form, and the job list then has zero
        // jobs.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/>" +
          "</message>",
          "//joblist[@totalCnt='0']", inContext);

        // After the drop the container's slot is the overridden 303A14.A, not the planned
        // 303A16.A.
        assertNotEquals("303A16.A", container.getLocSlot());
        TestCase.assertEquals("303A14.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // The che ends back in the IDLE job step once the only job is done.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // Puts the che in the UNASSIGNED pool, matching the pool name sent in the login message.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // Manual dispatch mode is stored as the enum ordinal widened to long. Reordering
        // PowDispatchMode constants would change the stored value.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
        DomainModelTestUtil.createNewCheZone(inContext);
        // Seeds one move for the container: from 331A04.A to 303A16.A, under the fixed work
        // instruction key. The XPath checks in the job list, dispatch and lift steps expect both
        // of these positions.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        // Prioritization value 'D' is set on the same work instruction key passed to prepareMove,
        // so it must run after the move exists.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }
    };
    template.initAndExecute();
  }

	/**
	 * RMG Job List, dispatch and lift and drop Work Flow Test
	 * A HHT will attempt to login, become available, become Idle and wait for jobs. A job will be prepared that
	 * will lift the container from Slot 331A04A and drop it at Slot 303A16A.
	 */
	public void testRMGGeodeticJobListLiftAndDropSameSlotWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// prepareData has to run first, because it creates the move that assertJobList
				// later expects to find with totalCnt 1.
				prepareData(context);

				// The CHE id "720" must match CHE_NATURAL_KEY and the CHID attribute in every
				// message below. Changing one without the others breaks the flow.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				prepareGeodeticData(context);

				// These steps form a state sequence and must keep this order. Each request is only
				// valid in the form state the previous response leaves the CHE in: login,
				// available, idle job list, dispatch, lift, then drop.
				assertLogin(context);

				assertBecomeAvailable(context);

				assertJobList(context);

				assertDispatchJob(context);

				assertGeodeticLiftContainer(context);

				assertDropContainer(context);

			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);

				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				  String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
									  "  <che CHID='720'>" +
									  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
									  "  </che>" +
									  "</message>";
					Document outputMessage = sendRequest(inputMsg, inContext);
					TestCase.assertNotNull(outputMessage);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Message type 2609 re-queries the CHE's current form without changing its state,
				// so it can be sent repeatedly to inspect the outcome of each step.
				final String queryMessage = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>" ;
				assertMessageRequestResponseXPath(queryMessage, "//joblist[@totalCnt='1']", inContext);

				assertMessageRequestResponseXPath(queryMessage,"//container[@EQID='TEST0000001']",inContext);
				// Both the from slot and the to slot must appear, showing the listed job carries
				// the full move prepared in prepareData.
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='331A04.A']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='303A16.A']",inContext);

				//Assert Che Status is Working and ECState is IDLE.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						          "  <che CHID='720' action='A'>" +
						          "    <container EQID='TEST0000001'/>" +
						          "  </che>" +
				  	              "</message>";

				Container container =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);

				TestCase.assertNotNull(container);

				//Adjust the container data. We need to set yard in and out.
				Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
				Date yardInTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);

				calendar.add(Calendar.DATE,2);

				Date yardOutTime = calendar.getTime();

				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				final String queryMessage = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>" ;
				assertMessageRequestResponseXPath(queryMessage, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(queryMessage,"//container[@EQID='TEST0000001']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='331A04.A']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='303A16.A']",inContext);

			}

			private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
				//We have simulated geodetic data.
				String inputMsg = "<message type='2635' MSID='8'>" +
						              "  <che CHID='720' action='Lift' SPOS='2'>" +
						              "    <position PPOS='' JPOS='CTR'>" +
						              "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						              "        Height='260' Heading='245.5'/>" +
				                      "    </position>" +
						  "  </che>" +
				                      "</message>";


				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				final String queryMessage = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>" ;
				assertMessageRequestResponseXPath(queryMessage, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(queryMessage,"//container[@EQID='TEST0000001']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='331A04.A']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='303A16.A']",inContext);


				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
											          "  <che CHID='720' action='Set'>" +
											          "    <position PPOS='' JPOS='CTR'>" +
											          "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
											          "        Height='260' Heading='245.5'/>" +
				                                      "    </position>" +
											          "  </che>" +
				                      "</message>";

				Container container = DomainObjectHandlerTestUtil.
						getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// The slot is checked before the Set request, so the container is still at its
				// pick slot at this point.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				// After a Set the CHE returns to FORM_DISPATCH, not to the job list, and the query
				// still shows one unit of work.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				final String queryMessage = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>" ;
				assertMessageRequestResponseXPath(queryMessage, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(queryMessage,"//container[@EQID='TEST0000001']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='331A04.A']",inContext);
				assertMessageRequestResponseXPath(queryMessage,"//position[@PPOS='303A16.A']",inContext);

				//Assert WorkInstruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);

				// The move stage is still PLANNED here even after the lift and set; this is what
				// the flow produces and what the test pins down.
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());

				//Assert the Che job step state is LADEN_TO_ROW.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The job step is expected to be LADEN_TO_ROW, while the XPath checks above show
				// the same from and to positions.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// The CHE is assigned to the UNASSIGNED pool here to match the pool name sent in
				// the FORM_LOGIN message.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork =
						DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);

				// The dispatch mode is stored as the enum ordinal in a long, so reordering
				// PowDispatchMode would silently change which mode this sets.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(
						PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);

				// prepareMove ties CONTAINER_NATURAL_KEY_1 and WORK_INSTRUCTION_KEY_HOLDER_1 into
				// one move from 331A04.A to 303A16.A. Every later XPath check and the work
				// instruction lookup in assertDropContainer depend on these exact slots and keys.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",WORK_INSTRUCTION_KEY_HOLDER_1,
											"303A16.A", inContext);

				// The prioritization value is applied after prepareMove, because the work
				// instruction it targets is created by that call.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1,'D', inContext);

			}
		};

		// initAndExecute runs execute with a fresh bootstrap, and any exception thrown inside
		// execute makes the test fail.
		template.initAndExecute();
	}

    @Test
    public void testRMGGeodeticJobListVesselLoadDropInYardWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareData runs first so the CHE, pool, point of work and move job exist before
                // prepareRMG and prepareGeodeticData build on them.
                prepareData(context);
                // Uses the same CHE id "720" that every message in this flow sends as CHID.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                prepareGeodeticData(context);
                // Login
                assertLogin(context);
                // Become available
                assertBecomeAvailable(context);
                // Test Job List
                assertJobList(context);
                // Dispatch Job
                assertDispatchJob(context);
                // Lift Container
                assertGeodeticLiftContainer(context);
                // Drop Container
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Login places the CHE into the UNASSIGNED pool, which matches the pool assigned
                // to it in prepareData.
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                "  </che>" +
                                "</message>";
                // The FORM_IDLE job-list request for TEST0000001 with size 1 must answer with
                // FORM_JOB_LIST before the 2609 requests below check the list contents.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);

                // The same type 2609 request is sent again and its reply is checked for the
                // container, the planned slot 331A04.A and the CHE's UNASSIGNED-0 position.
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list is shown the CHE stays IDLE in its job step while its status
                // is WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }


            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                // Month is zero-based in GregorianCalendar, so 3 is April; the yard-in time is 23
                // April 2008 at midnight local time.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // The yard times are written through Ecn4Util.setValue under the "_yardInTime" and
                // "_yardOutTime" names before the dispatch message is sent, so they are in place
                // when FORM_DISPATCH is produced.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                // Yard-out lands two days after yard-in, on 25 April 2008, so the container
                // carries a two-day yard dwell when the dispatch request is handled.
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);
            }


            private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
                // The Lift message sends an empty PPOS, so only the geodetic fields (latitude,
                // longitude, height and heading) give the lift position; the expected reply is
                // FORM_DISPATCH_LIFTED.
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Lift' SPOS='2'>" +
                                "    <position PPOS='' JPOS='CTR'>" +
                                "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                                "        Height='260' Heading='245.5'/>" +
                                "    </position>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The Set message gives the drop slot 303A04.A together with geodetic data whose
                // latitude differs from the lift's by 0.001 (128.3342 to 128.3352).
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Set'>" +
                                "    <position PPOS='303A04.A' JPOS='CTR' >" +
                                "      <geodeticData  Latitude='128.3352' Longitude='48.1234' " +
                                "          Height='260' Heading='245.5'/>" +
                                "    </position>" +
                                "  </che>" +
                                "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The container must still sit in its planned slot 331A04.A before the Set
                // message, so the later check for 303A04.A shows the drop moved it.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

                // The container is fetched again after the drop, and its slot is checked once more
                // against the new value.
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("303A04.A", container.getLocSlot());
                // The work instruction is looked up by the fixed key held in
                // WORK_INSTRUCTION_KEY_HOLDER_1, the same key that prepareMove used.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // After the drop completes, the work execution's move stage is expected to read
                // PLANNED, and the CHE returns to IDLE with an empty job list.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                //Assign Che to Unassigned Pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is put into the UNASSIGNED pool so that it matches the pool named in the
                // login message.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                //Set dispatch mode = MANUAL
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                //Create a new CheZone
                DomainModelTestUtil.createNewCheZone(inContext);
                //Prepare Move Job
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);
                // This sets the prioritization value on the same work instruction that prepareMove
                // created, so it must run after prepareMove.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // These fields mark the work instruction as a LOAD to the vessel location TESTVSL
                // with location type 'V', which the test method name treats as the vessel-load
                // case.
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                // The update applies to the work instruction created above; the whole map is
                // written in one call.
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);

            }

        };

        // initAndExecute runs execute with a bootstrap built from TestConfiguration.DEFAULT.
        template.initAndExecute();
    }

	@Test
	public void testRMGGeodeticJobListVesselLoadCarryCompleteWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context _context = inBootstrap.getContext();
				prepareData(_context);
				// The che must already hold the UNASSIGNED pool from prepareData before it is set
				// up as an RMG.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), _context);

				// Geodetic setup runs after the RMG setup and before login, so the che is
				// configured before any message arrives.
				prepareGeodeticData(_context);

				// The steps depend on each other's state: login, available, job list, dispatch,
				// lift, then drop; reordering them breaks the form checks.
				assertLogin(_context);
				assertBecomeAvailable(_context);
				assertJobList(_context);
				assertDispatchJob(_context);

				assertGeodeticLiftContainer(_context);
				assertDropContainer(_context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				// Logging in with pool UNASSIGNED matches the pool given to the che in
				// prepareData.
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								  "      <pool name='UNASSIGNED'/>" +
								  "    </user>" +
								  "  </che>" +
								  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								  "  </che>" +
								  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				// size='1' with fromEQID limits the list to the one prepared container.
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <joblist fromEQID='TEST0000001' size='1'/>" +
								  "  </che>" +
								  "</message>";
				// Job list
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Refresh request
				inputMsg = "<message type='2609'  MSID='8'>" +
						   "  <che CHID='720'/>" +
						   "</message>";
				// The same refresh message is sent once per XPath, and each send must return the
				// full state.
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				// UNASSIGNED-0 is the che's own position, reported next to the container's slot.
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// After the job list the che is WORKING but its job step is still IDLE, because no
				// job is dispatched yet.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='TEST0000001'/>" +
								  "  </che>" +
								  "</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// GregorianCalendar months are zero based, so month 3 is April; the out time is
				// two days after the in time, e.g. the 23rd becomes the 25th.
				Calendar calendar = new GregorianCalendar(2008, 3, 23);
				Date yardInTime = calendar.getTime();
				// Both yard times are set on the container before dispatch, so they are in place
				// when the dispatch request is handled.
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				calendar.add(Calendar.DAY_OF_MONTH, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				// Refresh request
				inputMsg = "<message type='2609'  MSID='8'>" +
						   "  <che CHID='720'/>" +
						   "</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				// Valid container...
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);
			}

			private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
				// The lift sends geodetic coordinates with an empty PPOS, so the position is taken
				// from geodeticData rather than from a slot name.
				String inputMsg = "<message type='2635' MSID='8'>" +
								  "  <che CHID='720' action='Lift' SPOS='2'>" +
								  "    <position PPOS='' JPOS='CTR'>" +
								  "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
								  "        Height='260' Heading='245.5'/>" +
								  "    </position>" +
								  "  </che>" +
								  "</message>";
				// A successful lift moves the form from dispatch to dispatch lifted; the work
				// count stays 1 until the drop.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				// Refresh request
				inputMsg = "<message type='2609'  MSID='8'>" +
						   "  <che CHID='720'/>" +
						   "</message>";
				assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
				// Valid container...
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// The set reuses JPOS CTR with different coordinates from the lift; PPOS stays
				// empty so the drop is again reported by geodetic data.
				String inputMsg = "<message type='2635' MSID='8'>" +
								  "  <che CHID='720' action='Set'>" +
								  "    <position PPOS='' JPOS='CTR'>" +
								  "      <geodeticData  Latitude='130' Longitude='50' " +
								  "          Height='260' Heading='245.5'/>" +
								  "    </position>" +
								  "  </che>" +
								  "</message>";

				// Before the drop, check that the container is still at its slot

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Checked before the set request so the assertion after the drop compares against
				// a known starting slot.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Refresh request
				inputMsg = "<message type='2609'  MSID='8'>" +
						   "  <che CHID='720'/>" +
						   "</message>";

				// A total count of 0 shows the one job was consumed by the drop; a second pending
				// job would make this fail.
				assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);

				container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// The slot stays 331A04.A after the drop because a vessel load ends the carry at
				// carry complete, not at a new yard position.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				// Carry complete is the expected end stage for a carry to a vessel load; the che
				// returns to IDLE so it can take the next job.
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The pool key is written to the che so the UNASSIGNED login pool matches its
				// stored pool.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// Dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering
				// PowDispatchMode constants would change what this writes.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);
				// The work instruction is reprioritized with code 'D' before its location is
				// switched to the vessel below, so the move built at slot 331A04.A becomes a
				// vessel load targeting TESTVSL.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				// Location type 'V' plus move kind LOAD and location id TESTVSL turn the yard move
				// into a vessel load; the final assertion expects CARRY_COMPLETE rather than a
				// completed yard put.
				map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
				map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
				map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
			}

		};
		// Builds the cache for the default test configuration, then runs execute against it.
		template.initAndExecute();
	}

    @Test
    public void testRMGGeodeticJobListRailLoadCarryCompleteWorkFlow() {
        // All steps run inside one cache template so they share the context and state built in
        // prepareData.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // Data must be prepared before the RMG setup and geodetic data, and all of it
                // before the first message, because each step reads the state the earlier ones
                // leave.
                prepareData(context);

                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                prepareGeodeticData(context);

                // Log in CHE.
                assertLogin(context);

                // Become available to joblist yard
                assertBecomeAvailable(context);


                // Steps run in a fixed order; each message is only valid from the form the
                // previous step ended on.
                assertJobList(context);

                assertDispatchJob(context);
                assertGeodeticLiftContainer(context);
                assertDropContainer(context);

            }

            private void assertLogin(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                // Each 2609 request re-reads the CHE's current form, so one element of the
                // response is checked per request.
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='05082']", inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list is shown the CHE is working but has no job step yet.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // The yard-in and yard-out times must be on the container before the dispatch
                // request is sent; they are set by field name, so renaming those fields breaks
                // this step silently at run time.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                // Yard-out is two days after yard-in: 23 April 2008 plus 2 gives 25 April 2008.
                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);


                // Dispatching the chosen container moves the CHE to the dispatch form with one
                // piece of work.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='05082']", inContext);
            }

            private void assertGeodeticLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift is reported by geodetic position only; PPOS is empty so the server must
                // resolve the location from the coordinates.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // The work count and both positions must be unchanged by the lift; only the form
                // changes.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='05082']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The Set uses coordinates different from the lift so the drop is reported at a
                // separate geodetic position.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='130' Longitude='50' " +
                        "          Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The drop does not move the container from its pick slot; the slot is still
                // 331A04.A before and after the Set message.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // After the drop the CHE returns to the job list, which must then be empty because
                // the only job is done.
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);

                // Re-read after the drop so the assertion sees the state left by the Set message,
                // not the object fetched earlier.
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // A rail load ends at CARRY_COMPLETE here, not at a yard put, which is why the
                // container slot above stays unchanged.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The CHE ends idle, ready for the next job.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Gives the CHE a pool, sets manual dispatch, creates a CHE zone and builds one
            // rail-load move for TEST0000001.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                // Puts the CHE in the UNASSIGNED pool, matching the pool named in the login
                // message.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);

                // Manual dispatch mode on the UNASSIGNED point of work lets the job be picked from
                // the job list instead of being assigned to the CHE.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                // Creates the single move the whole flow runs on: container TEST0000001 from slot
                // 331A04.A to position 05082, under the fixed work instruction key.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);

                // The prioritization value must be set after the move exists, since it is keyed by
                // the same work instruction holder.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                Map<MetafieldId, Object> vals = new HashMap<MetafieldId, Object>();
                // These values turn the move into a rail load (move kind RLOD, location type 'R',
                // location KGM01), which the test name and the CARRY_COMPLETE check depend on.
                vals.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                vals.put(WorkInstructionBizMetafield.MOVE_KIND, "RLOD");
                vals.put(WorkInstructionBizMetafield.LOC_ID, "KGM01");
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, vals, inContext);

            }
        };

        template.initAndExecute();
    }

  @Test
  public void testRMGGeodeticSwapOnLiftJobListWorkFlow() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Order matters: data and geodetic setup must exist before the RMG is prepared, and each
        // step expects the form state left by the previous one (login, available, job list,
        // dispatch, lift, drop).
        prepareData(context);
        prepareGeodeticData(context);
        WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertLiftOtherContainer(context);
        assertDropContainer(context);
      }

      // Logs in with AVAL='L'; only the reply form id is asserted, outputMsg is the full expected
      // reply kept for reference.
      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN" +
                "' MSID='8'>" +
                "  <che CHID='720" + "'>" +
                "    <user AVAL='" + "L" +
                "' PGRM='CHE' LOGN='" + "1234" + "'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        String outputMsg = "<message formId='FORM_UNAVAILABLE" +
                "' ack='Y' MSID='8'>" +
                "  <che CHID='720" + "' equipType='RMG' status='Unavail" +
                "' locale='en_US' userID='" + "1234" + "'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='Manual'/>" +
                "      </list>" +
                "    </pool>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      // Switching AVAL to 'A' moves the CHE from the unavailable form to the idle form with status
      // Working.
      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE" +
                "' MSID='8'>" +
                "  <che CHID='720" + "'>" +
                "    <user AVAL='" + "A" +
                "' PGRM='CHE' LOGN='" + "1234" + "'/>" +
                "  </che>" +
                "</message>";

        String outputMsg = "<message formId='FORM_IDLE" +
                "' ack='Y' MSID='8'>" +
                "  <che CHID='720" + "' equipType='RMG' status='Working" +
                "'  locale='en_US' userID='" + "1234" + "'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='Manual'/>" +
                "      </list>" +
                "    </pool>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE" +
                "' MSID='8'>" +
                "  <che CHID='720" + "'>" +
                "    <joblist fromEQID='TEST0000001" +
                "' size='1'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String inputJointRequest = "<message type='2609' " +
                " MSID='8'>" +
                "  <che CHID='720" + "'/>" +
                "</message>";

        // The 2609 query confirms the job list held exactly one job, as requested by size='1' in
        // the job list request.
        assertMessageRequestResponseXPath(inputJointRequest, "//joblist[@totalCnt='1']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // Listing jobs must not change the CHE's state: it is still idle in its job step and
        // working overall.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST" +
                "' MSID='8'>" +
                "  <che CHID='720" +
                "' action='" + "A" +
                "'>" +
                "    <container EQID='TEST0000001" + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        String inputQueryMsg = "<message type='2609' " +
                " MSID='8'>" +
                "  <che CHID='720" +
                "'/>" +
                "</message>";

        // After dispatch the CHE carries one work item for TEST0000001, whose source and
        // destination slots are the ones given in prepareData.
        assertMessageRequestResponseXPath(inputQueryMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(inputQueryMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputQueryMsg, "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath(inputQueryMsg, "//position[@PPOS='303A16.A']", inContext);

      }

      // The lift is sent without naming a container (PPOS is empty), so the server has to resolve
      // it from the geodetic position; the follow-up query shows the dispatched work switched from
      // TEST0000001 to TEST0000002 with that container's own from and to slots.
      private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720" +
                "' action='Lift" +
                "' SPOS='2'>" +
                "    <position PPOS='' JPOS='CTR'>" +
                "      <geodeticData  Latitude='128.3342" +
                "' Longitude='48.1222" +
                "'           Height='260" +
                "' Heading='245.5" +
                "'/>" +
                "    </position>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        String inputQueryMsg = "<message type='2609' " +
                " MSID='8'>" +
                "  <che CHID='720" +
                "'/>" +
                "</message>";

        // Work count stays 1 after the swap: the lifted container replaces the dispatched one
        // rather than adding a second job.
        assertMessageRequestResponseXPath(inputQueryMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(inputQueryMsg, "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath(inputQueryMsg, "//position[@PPOS='331A02.A']", inContext);
        assertMessageRequestResponseXPath(inputQueryMsg, "//position[@PPOS='303A12.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
      }

      // Sets down the swapped container using slightly different coordinates from the lift, then
      // checks that the container moved to its planned destination slot and the CHE's job step
      // went back to idle.
      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720" +
                "' action='Set" +
                "' SPOS='2'>" +
                "    <position PPOS='' JPOS='CTR'>" +
                "      <geodeticData  Latitude='128.3352" +
                "' Longitude='48.1111" +
                "'           Height='260" +
                "' Heading='245.5" +
                "'/>" +
                "    </position>" +
                "  </che>" +
                "</message>";
        // The second container's slot is captured before the drop so the same object can be
        // checked again afterwards: it starts at its source 331A02.A and must read 303A12.A once
        // the Set is processed.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A02.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String inputQueryMsg = "<message type='2609' " +
                " MSID='8'>" +
                "  <che CHID='720" +
                "'/>" +
                "</message>";

        // After the drop the CHE returns to the job list, where one job is still listed; the
        // remaining job is the one for the first container.
        assertMessageRequestResponseXPath(inputQueryMsg, "//joblist[@totalCnt='1']", inContext);

        TestCase.assertEquals("303A12.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // The CHE is put in the UNASSIGNED pool so that the login reply lists that pool and its
        // points of work.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, (Object) pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal widened to a long, which is the form
        // this metafield update is passed.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (Object) (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        // Create a new CHE zone
        DomainModelTestUtil.createNewCheZone(inContext);

        // Each move pairs a container with its source slot, work instruction and destination slot;
        // the later lift and drop checks assert these exact slots, so they must stay in step with
        // the values here.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);
        // Both work instructions get the same prioritization value, which keeps either one
        // eligible in the job list so the swap on lift can pick the second.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
      }

    }.initAndExecute();
  }

  /**
   * The steps run in a fixed order, because each message only makes sense in the form state left
   * by the step before it: login, available, job list, dispatch, lift, set, then dispatch, lift
   * and set again.
   */
  @Test
  public void testRMGGeodeticSwapOnLiftTwiceJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        prepareGeodeticData(context);
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

        // login
        assertLogin(context);

        // become available
        assertBecomeAvailable(context);

        // request for job-list
        assertJobList(context);

        // dispatch job to first container
        assertDispatchJob(context);

        //ITS setting the other container which is along with lifted container
        assertLiftOtherContainer(context);

        // then drop the container at its planned position
        assertDropContainer(context);

        // again do dispatch
        assertDispatchJob(context);

        // ITS setting the same container which will needs to move to another location
        assertLiftSameContainer(context);
        assertDropSameContainer(context);
      }

      private void assertLogin(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";
        // Only the formId XPath below is asserted; this expected reply is kept as a reference for
        // reading the test and is never compared.
        String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                           "  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
                           "    <pool name='UNASSIGNED'>" +
                           "      <list count='6' type='pow'>" +
                           "        <pow name='K32' mode='Manual'/>" +
                           "        <pow name='K33' mode='Manual'/>" +
                           "        <pow name='K34' mode='Manual'/>" +
                           "        <pow name='K35' mode='Manual'/>" +
                           "        <pow name='K36' mode='Manual'/>" +
                           "        <pow name='UNASSIGNED' mode='Manual'/>" +
                           "      </list>" +
                           "    </pool>" +
                           "    <displayMsg msgID='0'>No Error</displayMsg>" +
                           "  </che>" +
                           "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                          "  </che>" +
                          "</message>";

        // As with login, only the formId is checked, not this full reply.
        String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                           "  <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'>" +
                           "    <pool name='UNASSIGNED'>" +
                           "      <list count='6' type='pow'>" +
                           "        <pow name='K32' mode='Manual'/>" +
                           "        <pow name='K33' mode='Manual'/>" +
                           "        <pow name='K34' mode='Manual'/>" +
                           "        <pow name='K35' mode='Manual'/>" +
                           "        <pow name='K36' mode='Manual'/>" +
                           "        <pow name='UNASSIGNED' mode='Manual'/>" +
                           "      </list>" +
                           "    </pool>" +
                           "    <displayMsg msgID='0'>No Error</displayMsg>" +
                           "  </che>" +
                           "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <joblist fromEQID='TEST0000001' size='1'/>" +
                          "  </che>" +
                          "</message>";

        //assertion
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      // The job is always dispatched for TEST0000001, the first container, including on the second
      // pass; the work reply must then show that container with both of its slots.
      private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                          "  <che CHID='720' action='A'>" +
                          "    <container EQID='TEST0000001'/>" +
                          "  </che>" +
                          "</message>";
        //assertion
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        //prepare and send
        String inputRequestMsg = "<message type='2609'  MSID='8'>" +
                                 "  <che CHID='720'/>" +
                                 "</message>";

        //assertion
        assertMessageRequestResponseXPath(inputRequestMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//position[@PPOS='303A16.A']", inContext);
      }

      // The job was dispatched for TEST0000001, but the lift with SPOS='2' must switch the work to
      // TEST0000002 and its move from 331A02.A to 303A12.A; the later XPath checks fail if the
      // dispatched container stays in work.
      private void assertLiftOtherContainer(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='Lift' SPOS='2'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='128.3342' Longitude='48.1222' " +
                          "          Height='260' Heading='245.5'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        //assertion
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        //prepare and send
        String inputRequestMsg = "<message type='2609'  MSID='8'>" +
                                 "  <che CHID='720'/>" +
                                 "</message>";

        // assertion
        assertMessageRequestResponseXPath(inputRequestMsg, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//position[@PPOS='331A02.A']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//position[@PPOS='303A12.A']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      // The Set uses the other geodetic point, not the one used at lift, and must return the CHE
      // to FORM_JOB_LIST with job step IDLE and one job left in the list.
      private void assertDropContainer(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='Set' SPOS='2'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='128.3352' Longitude='48.1111' " +
                          "          Height='260' Heading='245.5'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        //assertion
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A02.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        String inputRequestMsg = "<message type='2609'  MSID='8'>" +
                                 "  <che CHID='720'/>" +
                                 "</message>";
        assertMessageRequestResponseXPath(inputRequestMsg, "//joblist[@totalCnt='1']", inContext);

        // The same container object is read after the Set is processed and must now show the
        // planned destination; this relies on the object held here reflecting later updates.
        TestCase.assertEquals("303A12.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftSameContainer(final IEcn4Context inContext) throws Exception {
        // The move stage is reset to PLANNED before the reverse move is prepared, so that work
        // instruction 2 can be lifted again after its first move has finished.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();
        TestCase.assertNotNull(workExecution);

        DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(WorkExecutionMoveStage.PLANNED.getXpsOrdinal())), inContext);

        //move the same container it from current location to another
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A12.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext);

        //prepare and send
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='Lift' SPOS='2'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='128.3352' Longitude='48.1111' " +
                          "          Height='260' Heading='245.5'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        //assertion
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        //prepare and send
        String inputRequestMsg = "<message type='2609'  MSID='8'>" +
                                 "  <che CHID='720'/>" +
                                 "</message>";

        //assertion
        assertMessageRequestResponseXPath(inputRequestMsg, "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath(inputRequestMsg, "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//position[@PPOS='303A12.A']", inContext);
        assertMessageRequestResponseXPath(inputRequestMsg, "//position[@PPOS='331A02.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      // The Set reuses the geodetic point of the first lift and must bring TEST0000002 back to
      // 331A02.A; the first check confirms that it was still at 303A12.A beforehand.
      private void assertDropSameContainer(final IEcn4Context inContext) throws Exception {
        //prepare and send
        String inputMsg = "<message type='2635' MSID='8'>" +
                          "  <che CHID='720' action='Set' SPOS='2'>" +
                          "    <position PPOS='' JPOS='CTR'>" +
                          "      <geodeticData  Latitude='128.3342' Longitude='48.1222' " +
                          "          Height='260' Heading='245.5'/>" +
                          "    </position>" +
                          "  </che>" +
                          "</message>";
        //assertion
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("303A12.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        String inputRequestMsg = "<message type='2609'  MSID='8'>" +
                                 "  <che CHID='720'/>" +
                                 "</message>";
        assertMessageRequestResponseXPath(inputRequestMsg, "//joblist[@totalCnt='1']", inContext);

        TestCase.assertEquals("331A02.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      // Sets up shared data: the CHE is placed in the UNASSIGNED pool, and that pool's point of
      // work is switched to manual dispatch to match the mode='Manual' entries in the login reply.
      private void prepareData(final IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored through its enum ordinal here, while the move stage
        // elsewhere is stored through getXpsOrdinal; each call keeps its own encoding.
        DomainModelTestUtil.update(pointOfWork,
                                   Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                                            Long.valueOf(PowDispatchMode.MANUAL.ordinal())),
                                   inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);

        // Both work instructions get the same prioritization value, so neither one is ranked ahead
        // of the other for this CHE.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
      }
    };
    // Builds the cache from TestConfiguration.DEFAULT and then runs execute on it.
    template.initAndExecute();
  }

    /**
     * Drives an RMG through login, availability, job list, dispatch, a geodetic lift of
     * another container and the following drop.
     */
    @Test
    public void testRMGGeodeticRehandleNoWIJobListWorkFlow() {
    	// Each step depends on the CHE state left by the one before it (unavailable, idle, job
    	// list, dispatch, rehandle), so the order of calls must not change.
    	CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				// prepareGeodeticData must run after prepareData, which puts TEST0000002 at
				// 331A02.A, and before any message is sent, because the lift and drop carry only
				// coordinates.
				prepareGeodeticData(context);
				// Sets up CHE 720 as an RMG; the login reply is expected to report
				// equipType='RMG'.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertLiftOtherContainer(context);
				assertDropContainer(context);
			}
    		
    		private void assertLogin(IEcn4Context inContext) throws Exception {
    			String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
							"</message>";
    			// This full reply is only a reference; the check below matches just the formId
    			// through XPath.
    			String outputMsg =
						"<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='Manual'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
							"</message>";
				// Logging in with AVAL='L' leaves the CHE unavailable until the next step asks for
				// availability.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
							"</message>";
				String outputMsg =
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' status='Working' " +
						" locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='Manual'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
							"</message>";
				// AVAL='A' moves the CHE from unavailable to working, which the job list request
				// needs.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}
			
			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
							"</message>";
				// The request asks for a list starting from TEST0000001 with size 1, and the 2609
				// query that follows confirms exactly one job.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				
				// Message type 2609 re-reads the current CHE state; it is used throughout to check
				// parts of the reply one XPath at a time.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
							"</message>", "//joblist[@totalCnt='1']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
			
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
							"</message>";
				// Action 'A' accepts the listed container and should lead to a single work item
				// with pick slot 331A04.A and put slot 303A16.A.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='303A16.A']", inContext);
			}
			
			private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = 
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' JPOS='CTR'>"+
						"      <geodeticData  Latitude='128.3342' Longitude='48.1222' "+
						"          Height='260' Heading='245.5'/>"+
						"    </position>"+
						"  </che>" +
						"</message>";
				// The lift names no container and sends an empty PPOS, so the container has to be
				// found from the latitude, longitude, height and heading; the checks that follow
				// expect TEST0000002 at 331A02.A, which prepareData placed there.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//work[@count='1']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//container[@EQID='TEST0000002']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//position[@PPOS='331A02.A']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				
			}
			
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = 
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set' SPOS='2'>" +
						"    <position PPOS='' JPOS='CTR'>"+
						"      <geodeticData  Latitude='128.3352' Longitude='48.1111' "+
						"          Height='260' Heading='245.5'/>"+
						"    </position>"+
						"  </che>" +
						"</message>";
				// Reads TEST0000002 before the drop so its starting slot can be confirmed as
				// 331A02.A; the same object is checked again afterwards to show that the Set moved
				// it.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A02.A", container.getLocSlot());
				// Once the rehandled container is set down, the form goes back to FORM_DISPATCH
				// and the original work (TEST0000001 from 331A04.A to 303A16.A) is shown again.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//work[@count='1']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//container[@EQID='TEST0000001']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
				"</message>", "//position[@PPOS='303A16.A']", inContext);
				// The drop reports PPOS='' and only geodetic coordinates, so the new slot 303A12.A
				// has to come from the coordinate lookup, not from the message; it differs from
				// the 303A16.A target of the first work instruction.
				TestCase.assertEquals("303A12.A", container.getLocSlot());
			
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the rehandle drop the CHE goes back to the pending move of TEST0000001 and
				// is expected to be laden toward the row, not idle.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

				
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// Assigns the CHE to the UNASSIGNED pool, which the login message names.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// Dispatch mode is stored as the ordinal of PowDispatchMode widened to Long, so
				// reordering that enum changes the value written here.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				// Plans the only real move: TEST0000001 from 331A04.A to 303A16.A under the first
				// work instruction key; the job list and dispatch checks depend on these exact
				// slots.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// Sets the prioritization value of the first work instruction to 'D' before the
				// job list request is sent.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				Map<MetafieldId, Object> mapC = new HashMap<>();
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Map<MetafieldId, Object> map = new HashMap<>();
				// Clears both container keys on the second work instruction to 0, so no planned
				// move exists for TEST0000002; the geodetic lift therefore has to be resolved as a
				// rehandle rather than a dispatch of that instruction.
				map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
				map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
				DomainModelTestUtil.update(workInstruction, map, inContext);
			}
		};
		template.initAndExecute();
	}

    @Test
    public void testRMGGeodeticRehandleNoWIDispatchedJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // Geodetic setup runs after prepareData so it works on the pool and point of work
                // assigned there.
                GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.prepareGeodeticData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPDSLiftContainerWithoutBeingDispatched(context);
                assertDropContainer(context);

            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // The expected reply is kept for reference only; the check below matches just the
                // form id, so list contents and counts are not compared.
                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                // The expected reply is kept for reference only; only the form id is asserted.
                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // Requests a job list of size one starting from the prepared container; this is the
            // only work instruction created in prepareData.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // A follow-up 2609 request reads the current CHE state, which must now show
                // exactly the one prepared job.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Requesting the job list must not start a job step; the CHE stays idle and
                // working until something is lifted.
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Lifts the container by geodetic position only: PPOS is left empty, and no dispatch
            // message comes before it, so the server must resolve the container from the
            // coordinates and the job list.
            private void assertPDSLiftContainerWithoutBeingDispatched(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                        "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // A lift with no prior dispatch is still expected to answer with the
                // lifted-dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                // The current work still reports the pickup slot set up in prepareData, so the
                // position is not yet updated at lift time.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1111'" +
                        "           Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // The container is fetched before the drop so the same object can be checked
                // against its slot both before and after the Set message is handled.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1,
                        inContext);

                TestCase.assertNotNull(container);

                // The container still sits in the pickup slot given to prepareMove, which shows
                // that the lift alone did not change its location.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // The Set message must go through before this point; the slot check below then
                // shows the drop moved the container from its prepared pickup slot.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Once the single prepared move is complete, the job list is expected to be empty.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);

                // The drop lands in 303A12.A, not the work instruction's prepared destination
                // 303A16.A, so the container follows the reported drop position rather than the
                // planned one.
                TestCase.assertEquals("303A12.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Puts CHE 720 in the UNASSIGNED pool, sets the UNASSIGNED point of work to manual
            // dispatch, and creates one move from 331A04.A to 303A16.A for the test container.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),
                        inContext);
                TestCase.assertNotNull(pool);

                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                        inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),
                        inContext);
                TestCase.assertNotNull(pointOfWork);

                // The dispatch mode is stored as the ordinal of the enum constant cast to long, so
                // reordering PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (long)PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1,
                        "303A16.A", inContext);
                // The prioritization value is set after the move exists, because it is keyed by
                // the same work instruction key holder.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRMGGeodeticNoSwapOnLiftJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                prepareGeodeticData(context);
                // RMG setup runs after both data preparation steps because it configures the same
                // CHE "720" whose pool and moves they set.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // The steps share state and must run in this order: login, become available,
                // request the job list, dispatch, lift the other container, then drop it. Each
                // step expects the form the previous one left behind.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertLiftOtherContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // Only the response form id is checked. outputMsg documents the expected full
                // reply but is not compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' status='Working' " +
                        " locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                // A successful availability change moves the CHE from the unavailable form to the
                // idle form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // The first exchange only switches to the job list form. The following 2609
                // request reads back the CHE state and must report exactly one job, because the
                // list was asked for from TEST0000001 with size 1.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Fetching the job list does not start a job step, so the CHE is still idle but
                // working.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
            }

            // The lift reports no slot (PPOS is empty) and gives only geodetic coordinates, so the
            // system has to find the container from position. It must resolve to TEST0000002 at
            // 331A02.A rather than the dispatched TEST0000001, and the expected reply is a
            // rehandle form, not a swap.
            private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1222'           Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // Each 2609 query below re-reads the CHE's current work and checks one fact of it
                // independently.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A02.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1111'           Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // Before the drop, TEST0000002 must still be at its prepared slot 331A02.A. This
                // proves the rehandle lift alone did not move it.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
                // After the set, the rehandled container is placed at 303A12.A, the destination
                // from its own move in prepareData, even though the CHE's work list has gone back
                // to TEST0000001.
                TestCase.assertEquals("303A12.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                // The CHE stays on the original job and is now laden toward the row. This shows
                // the rehandle did not replace the dispatched work instruction.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is put in the UNASSIGNED pool before login, so the login request naming
                // that pool matches, and the reply lists that pool's points of work.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum's ordinal widened to long. Reordering
                // PowDispatchMode would silently change the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                // A CHE zone must exist before the moves are prepared and before the RMG is
                // configured.
                DomainModelTestUtil.createNewCheZone(inContext);

                // Both moves get the same prioritization value 'D', so the order of the job list
                // cannot depend on priority. Only TEST0000001 is requested and dispatched later,
                // so TEST0000002 is there only as the container under the geodetic lift position.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // Only the second work instruction gets a queue reference. This makes the two
                // moves differ in queue state as well as in slots.
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, -1928189951L);
                DomainModelTestUtil.update(workInstruction, map, inContext);

            }

        };
        template.initAndExecute();
    }

    @Test
    public void testRMGGeodeticUnknownLiftJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Data must be prepared before any message is sent: the che needs its pool, manual
                // dispatch and a planned move, or the job list and dispatch steps would find no
                // work.
                prepareData(context);
                prepareGeodeticData(context);
                // Uses the same che id as CHE_NATURAL_KEY and as the CHID in every message below;
                // changing one means changing all of them.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // The steps run in order and each one depends on the che state left by the one
                // before, so none of them can be run on its own or reordered.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertConfirmContainerContainer(context);
                assertDropContainer(context);
            }

            // Only the form id of the reply is checked; outputMsg documents the full expected
            // reply but is never compared.
            private void assertLogin(IEcn4Context inContext) throws Exception {
              String expectedxPathBefore = "/message[@formId='FORM_UNAVAILABLE']";
              String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
              String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='RMG' status='Unavail'"+
                " locale='en_US' userID='1234'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='Manual'/>" +
                "      </list>" +
                "    </pool>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

              // AVAL='L' logs in without becoming available, so the che lands on FORM_UNAVAILABLE.
              assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
            }

            // AVAL='A' switches the logged-in che to available, which moves it to FORM_IDLE with
            // status Working.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
              String expectedxPathBefore = "/message[@formId='FORM_IDLE']";
              String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
              String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                "  <che CHID='720' equipType='RMG' status='Working' "+
                " locale='en_US' userID='1234'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='Manual'/>" +
                "      </list>" +
                "    </pool>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

              assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
              String expectedxPathBefore = "/message[@formId='FORM_JOB_LIST']";
                // Asks for a job list starting at TEST0000001 with size 1, which must match the
                // single move prepared in prepareData.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
                expectedxPathBefore = "//joblist[@totalCnt='1']";
                // Type 2609 messages carry no form id; each one re-reads the current screen so a
                // further XPath can be checked against it.
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After showing the list the che is still idle and working; no job step starts
                // until a job is dispatched.
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
            String expectedxPathBefore = "/message[@formId='FORM_DISPATCH']";
              // Action 'A' accepts the container from the job list and dispatches its work
              // instruction to this che.
              String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
                expectedxPathBefore = "//work[@count='1']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//container[@EQID='TEST0000001']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                // The dispatched job must carry both the from slot and the planned to slot set up
                // in prepareData.
                expectedxPathBefore = "//position[@PPOS='331A04.A']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//position[@PPOS='303A16.A']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);

            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
            String expectedxPathBefore = "/message[@formId='FORM_CONFIRM_CONTAINER']";
              // Lift is reported with an empty PPOS and geodetic coordinates instead, so the
              // position is resolved from the geodetic data.
              String inputMsg = "<message type='2635' MSID='8'>" +
                  "  <che CHID='720' action='Lift' SPOS='2'>" +
                  "    <position PPOS='' JPOS='CTR'>" +
                  "      <geodeticData  Latitude='150' Longitude='80'" +
                  "        Height='260' Heading='245.5'/>" +
                  "    </position>" +
                  "  </che>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
                // A single option must be offered for confirmation, the container lifted from the
                // prepared from slot.
                expectedxPathBefore = "//option-list[@count='1']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//container[@EQID='TEST0000001']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//position[@PPOS='331A04.A']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//position[@PPOS='303A16.A']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);

              Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
              TestCase.assertNotNull(che);
            }

            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
              String expectedxPathBefore = "/message[@formId='FORM_DISPATCH_LIFTED']";
              // Confirming the container with JPOS='CTR' moves the che on to the lifted dispatch
              // form, still holding the same one job.
              String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <container EQID='TEST0000001' JPOS='CTR' />" +
                  "  </che>" +
                  "</message>";
              
              assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
                expectedxPathBefore = "//work[@count='1']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//container[@EQID='TEST0000001']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +    
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//position[@PPOS='331A04.A']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);
                expectedxPathBefore = "//position[@PPOS='303A16.A']";
                inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);

              Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
              TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
              // The Set message also gives no PPOS; the drop location is taken from the geodetic
              // data alone.
              String inputMsg = "<message type='2635' MSID='8'>" +
                  "  <che CHID='720' action='Set' SPOS='2'>" +
                  "    <position PPOS='' JPOS='CTR'>" +
                  "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                  "           Height='260' Heading='245.5'/>" +
                  "    </position>" +
                  "  </che>" +
                  "</message>";

              // The container is looked up before the drop and still shows its from slot; the same
              // object is checked again after the drop.
              Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
              TestCase.assertNotNull(container);
              // Guards that the lift alone has not moved the container out of 331A04.A.
              TestCase.assertEquals("331A04.A", container.getLocSlot());

              String expectedxPathBefore = "/message[@formId='FORM_JOB_LIST']";
             assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore, inContext);
              // After the drop no jobs remain for this che, so the move is complete.
              expectedxPathBefore = "//joblist[@totalCnt='0']";
              inputMsg = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
              assertMessageRequestResponseXPath(inputMsg, expectedxPathBefore,inContext);

              // assert the spot
              TestCase.assertEquals("303A16.A", container.getLocSlot());
              
              Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
              TestCase.assertNotNull(che);
              // With the move done the che returns to the idle job step.
              CheECState ecState = che.getCheECState();
              TestCase.assertEquals(JobStepStatus.IDLE , ecState.getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {

              // assign the che to the unassigned pool
              Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
              TestCase.assertNotNull(che);
              Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
              TestCase.assertNotNull(pool);
              // The che must sit in the UNASSIGNED pool so the login reply lists the points of
              // work of that pool.
              DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL,
                  (Object) pool.getKey()), inContext);

             // set the pow dispatch mode to manual
             PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
             TestCase.assertNotNull(pointOfWork);
             // The dispatch mode is stored as the enum ordinal in a Long, so reordering
             // PowDispatchMode would change the stored value.
             DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                    (Object) Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
             DomainModelTestUtil.createNewCheZone(inContext);

             // prepare the container move from 331A04.A to 303A16.A
             WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);

             // Sets the prioritization value of the prepared work instruction to 'D' before the
             // che asks for its job list.
             WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        // Sets up the cache with the default test configuration and then runs execute against it.
        template.initAndExecute();
    }

    @Test
    public void testRMGGeodeticEmptyLiftJobListWorkFlow() {
        // The steps run in a fixed order because each request is sent from the form that the
        // previous reply produced: login, available, job list, dispatch, lift, confirm, drop.
        // Reordering or skipping one makes the next form id mismatch.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                prepareGeodeticData(context);
                // prepareRMG looks up CHE 720 again by key; it must match CHE_NATURAL_KEY or the
                // login would be for a different machine than the one set up in prepareData.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertConfirmContainerContainer(context);
                assertDropContainer(context);
            }

                 private void assertLogin(IEcn4Context inContext) throws Exception {
                     String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                             "  <che CHID='720'>" +
                             "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                             "      <pool name='UNASSIGNED'/>" +
                             "    </user>" +
                             "  </che>" +
                             "</message>";
                     // Only the form id is asserted through XPath; this full expected reply is not
                     // compared, so its pool list and status need not match exactly.
                     String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                             "  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
                             "    <pool name='UNASSIGNED'>" +
                             "      <list count='6' type='pow'>" +
                             "        <pow name='K32' mode='Manual'/>" +
                             "        <pow name='K33' mode='Manual'/>" +
                             "        <pow name='K34' mode='Manual'/>" +
                             "        <pow name='K35' mode='Manual'/>" +
                             "        <pow name='K36' mode='Manual'/>" +
                             "        <pow name='UNASSIGNED' mode='Manual'/>" +
                             "      </list>" +
                             "    </pool>" +
                             "    <displayMsg msgID='0'>No Error</displayMsg>" +
                             "  </che>" +
                             "</message>";
                     assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                 }

                 private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                     String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                             "  <che CHID='720'>" +
                             "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                             "  </che>" +
                             "</message>";
                     // As with login, this expected body is not used; only the move to FORM_IDLE
                     // is checked.
                     String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                             "  <che CHID='720' equipType='RMG' status='Working'  locale='en_US' userID='1234'>" +
                             "    <pool name='UNASSIGNED'>" +
                             "      <list count='6' type='pow'>" +
                             "        <pow name='K32' mode='Manual'/>" +
                             "        <pow name='K33' mode='Manual'/>" +
                             "        <pow name='K34' mode='Manual'/>" +
                             "        <pow name='K35' mode='Manual'/>" +
                             "        <pow name='K36' mode='Manual'/>" +
                             "        <pow name='UNASSIGNED' mode='Manual'/>" +
                             "      </list>" +
                             "    </pool>" +
                             "    <displayMsg msgID='0'>No Error</displayMsg>" +
                             "  </che>" +
                             "</message>";
                     assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                 }

        private void assertJobList(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <joblist fromEQID='TEST0000001' size='1'/>" +
                    "  </che>" +
                    "</message>";
            // The joblist request is built from TEST0000001 with size 1, and totalCnt='1' below
            // confirms that the single planned move is the only job offered.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            // Type 2609 messages carry no form id and are used here only to read back the CHE's
            // current screen; each XPath is checked against a separate reply rather than against
            // one document.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//joblist[@totalCnt='1']", inContext);

            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            CheECState ecState = che.getECState();
            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
        }

        private void assertDispatchJob(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                    "  <che CHID='720' action='A'>" +
                    "    <container EQID='TEST0000001'/>" +
                    "  </che>" +
                    "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//work[@count='1']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//position[@PPOS='331A04.A']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//position[@PPOS='303A16.A']", inContext);
        }

        private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
            // The lift names no position (PPOS is empty) and gives only a refID, yet the reply
            // must still be FORM_CONFIRM_CONTAINER for TEST0000001, so the container is found from
            // the refID and the dispatched job rather than from a typed slot.
            String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='720' action='Lift' SPOS='2'>" +
                    "    <position PPOS='' refID='Y.MAIN:AG.331.02.A' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//option-list[@count='1']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//position[@PPOS='331A04.A']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//position[@PPOS='303A16.A']", inContext);

            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
        }

        private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
            String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <container EQID='TEST0000001' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";
            // Confirming the container moves the CHE to FORM_DISPATCH_LIFTED while still keeping
            // one work item with both the from and to positions.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//work[@count='1']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//position[@PPOS='331A04.A']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//position[@PPOS='303A16.A']", inContext);

            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
        }

        private void assertDropContainer(IEcn4Context inContext) throws Exception {
            // Latitude, longitude, height and heading are the only location given for the set, so
            // the put slot must come from the planned move and the geodetic data, not from PPOS.
            String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='720' action='Set' SPOS='2'>" +
                    "    <position PPOS='' JPOS='CTR'>" +
                    "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                    "           Height='260' Heading='245.5'/>" +
                    "    </position>" +
                    "  </che>" +
                    "</message>";
            // The container is read before the drop so the test can show that it still sits at its
            // lift slot until the Set message has been handled.
            Container container = getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
            assertNotNull(container);
            assertEquals("331A04.A", container.getLocSlot());
            // The reply goes back to FORM_JOB_LIST and the follow-up 2609 query finds zero jobs,
            // showing that the drop finished the only job dispatched to this CHE.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//joblist[@totalCnt='0']", inContext);

            // The same container object read before the drop is asserted again here, so this
            // checks that its slot moved from the planned lift slot 331A04.A to the planned put
            // slot 303A16.A; the drop message itself sends an empty PPOS and only geodetic data.
            assertEquals("303A16.A", container.getLocSlot());

            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            // After the drop the job step returns to IDLE, matching the state checked after the
            // first job list request.
            assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
        }

        private void prepareData(IEcn4Context inContext) {
            Che che = getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
            assertNotNull(che);
            Pool pool = getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
            assertNotNull(pool);
            // Puts CHE 720 into the UNASSIGNED pool, which the login message names; without it the
            // login reply would not list the pool's points of work.
            update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
            PointOfWork pointOfWork = getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
            assertNotNull(pointOfWork);
            // The dispatch mode is stored as the enum ordinal cast to long, so reordering
            // PowDispatchMode constants changes the stored value; the login reply expects every
            // point of work in Manual mode.
            update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                    (long) PowDispatchMode.MANUAL.ordinal()), inContext);

            createNewCheZone(inContext);
            // Plans one move of TEST0000001 from 331A04.A to 303A16.A under the work instruction
            // key; every slot checked in later steps comes from these two values, so changing them
            // means changing the XPath and slot assertions too.
            WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);

            // Just set as drop mode
            WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

        }

    };
        template.initAndExecute();
    }
    @Test
    public void testRMGGeodeticJobListNonUniqueBinsWorkFlow(){
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
                prepareGeodeticData(context);
                // The order matters: the che needs its pool, point of work and move from
                // prepareData before it is set up as an RMG, and the geodetic data is layered on
                // top of that setup.
                prepareGeodeticNonUniqueData(context);

                // FORM_LOGIN
                assertLogin(context);

                // FORM_UNAVAILABLE
                assertBecomeAvailable(context);

                // FORM_IDLE
                assertJobList(context);
                // FORM_JOB_LIST
                assertDispatchJob(context);

                // PDS lift
                assertPDSLiftContainer(context);

                // FORM_CONFIRM_CONTAINER
                assertConfirmContainerContainer(context);

                // PDS set down
                assertDropContainer(context);
            }

            // Logs the driver into the UNASSIGNED pool; only a non-null response is checked.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                // 2632 : FORM_LOGIN
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            //FORM_UNAVAILABLE
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // FORM_IDLE
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                // Each type 2609 message below only re-reads the current form for che 720; the
                // xpaths check the joblist, the container and both the from and to positions of
                // the single prepared move.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A14.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" + // Accept
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // GregorianCalendar months are zero based, so month 3 is April; the yard out time
                // is set two days after the yard in time by adding to the same calendar.
                GregorianCalendar c = new GregorianCalendar(2008, 3, 23);
                Date now = c.getTime();
                // Yard times are written straight into the private fields before the accept
                // message is sent, so dispatch sees them; setting them afterwards would have no
                // effect on this step.
                Ecn4Util.setValue(container, "_yardInTime", now);
                c.add(Calendar.DATE, 2);
                Date twoDaysAhead = c.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", twoDaysAhead);
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A14.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift carries only geodetic coordinates and an empty PPOS, so the server has
                // to work out the position from Latitude, Longitude, Height and Heading; the
                // response must ask the driver to confirm the container.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // Only one option is expected in the confirm list even though the non-unique bin
                // data was loaded.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A14.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            // Confirming the lifted container moves the che to the dispatch lifted form with one
            // work item still open.
            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                // 2631 : FORM_CONFIRM_CONTAINER
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A14.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // 2635 : PDS set down
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1234' " +
                        "          Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Captured before the set down is sent, so this confirms the container still sits
                // at the from-slot prepared in prepareData and that the lift and confirm steps did
                // not move it.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // A completed set down sends the driver back to the job list, which must now be
                // empty.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);

                // After the set down the container is no longer in its planned from-slot; the test
                // expects the slot to read "???" rather than the "303A14.A" destination, so any
                // change to how a geodetic set down resolves a location changes this expectation.
                TestCase.assertEquals("???", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                // The che must end idle, the same job step state it had before the job was
                // accepted.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Puts che 720 in the UNASSIGNED pool, sets the UNASSIGNED point of work to manual
            // dispatch so the driver picks the job from the list, creates a che zone, and plans
            // one move of TEST0000001 from 331A04.A to 303A14.A.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                final Pool poolObj = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(poolObj);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, poolObj.getKey() ), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal in a Long, so reordering
                // PowDispatchMode changes the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal()) ), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A14.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

        };
        // Runs execute against a cache built from the default test configuration.
        template.initAndExecute();
    }

	@Test
	public void testRMGGeodeticJobListPlannedBinsWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Pool, dispatch mode, CHE zone and the planned move are set up first; the RMG and
				// geodetic preparation that follow build on this data.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
				prepareGeodeticData(context);
				prepareGeodeticPlannedData(context);

				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertPDSLiftContainer(context);
				assertConfirmContainerContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				// Login places the user in the UNASSIGNED pool set up in prepareData; the test
				// only checks that a reply arrives.
				String inputMsg =
					"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				// Sets the machine available; no job list is requested until this has been sent.
				String inputMsg =
					"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
					"  </che>" +
					"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg =
					"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <joblist fromEQID='TEST0000001' size='1'/>" +
					"  </che>" +
					"</message>";
				assertMessageRequestResponseXPath(inputMsg,
				                                  "/message[@formId='FORM_JOB_LIST']",
				                                  inContext);

				// Each 2609 message asks again for the form currently shown to CHE 720, so the
				// following checks inspect the job-list screen produced by the request above.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//joblist[@totalCnt='1']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//container[@EQID='TEST0000001']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='331A04.A']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='303A16.A']",
				                                  inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(che);
				CheECState ecState = che.getECState();
				// After the job list is shown the machine is working but has not yet started a job
				// step.
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg =
					"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
					"  <che CHID='720' action='A'>" +
					"    <container EQID='TEST0000001'/>" +
					"  </che>" +
					"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				assertNotNull(container);
				// GregorianCalendar months are zero-based, so month 3 here is April; only the
				// relative gap to the yard-out time below matters to the test.
				Calendar calendar = new GregorianCalendar(2008,3,23);
				Date yardInTime = calendar.getTime();
				// The yard times are written straight into private fields by name before dispatch;
				// renaming either field in Container makes this step fail at run time rather than
				// at compile time.
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				// Yard-out is set two days after yard-in, so the container carries a yard stay of
				// two calendar days when the dispatch request is processed.
				calendar.add(Calendar.DATE, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//work[@count='1']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//container[@EQID='TEST0000001']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='331A04.A']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='303A16.A']",
				                                  inContext);

			}

			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				// The lift carries an empty PPOS, so the target slot is not given by name and only
				// the geodetic reading can place the machine; the response must still move to the
				// confirm-container form.
				String inputMsg =
					"<message type='2635' MSID='8'>" +
					"  <che CHID='720' action='Lift' SPOS='2'>" +
					"    <position PPOS='' JPOS='CTR'>" +
					"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
					"        Height='260' Heading='245.5'/>" +
					"    </position>" +
					"  </che>" +
					"</message>";
				assertMessageRequestResponseXPath(inputMsg,
				                                  "/message[@formId='FORM_CONFIRM_CONTAINER']",
				                                  inContext);

				// Exactly one option must be offered on the confirm-container screen, and it must
				// be the planned container.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//option-list[@count='1']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//container[@EQID='TEST0000001']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='331A04.A']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='303A16.A']",
				                                  inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(che);
			}
			private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
					"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <container EQID='TEST0000001' JPOS='CTR' />" +
					"  </che>" +
					"</message>";
				assertMessageRequestResponseXPath(inputMsg,
				                                  "/message[@formId='FORM_DISPATCH_LIFTED']",
				                                  inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//work[@count='1']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//container[@EQID='TEST0000001']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='331A04.A']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='303A16.A']",
				                                  inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(che);
			}




			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// The drop reading differs from the lift reading only in latitude, by 0.001, with
				// longitude, height and heading unchanged, so the set is reported at a different
				// point from the lift.
				String inputMsg =
					"<message type='2635' MSID='8'>" +
					"  <che CHID='720' action='Set'>" +
					"    <position PPOS='' JPOS='CTR'>" +
					"      <geodeticData  Latitude='128.3352' Longitude='48.1234' " +
					"          Height='260' Heading='245.5'/>" +
					"    </position>" +
					"  </che>" +
					"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				assertNotNull(container);
				// Before the drop is sent the container must still sit in its planned origin slot;
				// this guards against an earlier step having moved it already.
				assertEquals("331A04.A", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// After the only planned move completes, the job list must come back empty.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//joblist[@totalCnt='0']",
				                                  inContext);
				// The same container object fetched before the drop is checked again, so the drop
				// must update this instance to the planned destination slot given in prepareData.
				assertEquals("303A16.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(che);
				// Once the drop finishes, the machine returns to the idle job step, ready for its
				// next job.
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Puts CHE 720 into the UNASSIGNED pool and sets that pool's point of work to manual
			// dispatch, so a job is taken only when it is picked from the list. It then plans one
			// move of the test container from 331A04.A to 303A16.A.
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),inContext);
				assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal wrapped in a Long; reordering
				// PowDispatchMode would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap
				                 (PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal()) ), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// The planned work instruction is given prioritization value 'D' before the job
				// list is requested.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};

		template.initAndExecute();
	}

  @Test
  public void testRMGGeodeticJobListIntersectedBinsWorkFlow() {

    // The cache template supplies the bootstrap context. All steps share this one context, so
    // state carries over from one step to the next.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Each step relies on the state left by the one before it, so this order is the workflow
        // under test: data first, then login, availability, job list, dispatch, lift, confirm and
        // drop. Reordering or skipping a step makes the later form assertions fail.
        prepareData(context);
        // This uses the same "720" CHE as CHE_NATURAL_KEY and as the CHID in every message.
        // Changing one without the others sends requests to a CHE that was never prepared.
        WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
        prepareGeodeticData(context);
        prepareGeodeticIntersectedData(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertConfirmContainerContainer(context);
        assertDropContainer(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);

      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {

        // The job list is requested starting from TEST0000001 with size 1, which matches the
        // single move prepared in prepareData.
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";


        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Each 2609 message carries only the CHID and is checked against the response for CHE 720.
        // It lets one aspect of the current form be asserted at a time after a state-changing
        // request.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//joblist[@totalCnt='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='303A14.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // After the job list is shown, the job step is still IDLE while the CHE status is already
        // WORKING.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
        Date yardInTime = calendar.getTime();
        // The yard times must be set before the dispatch request is sent, because the dispatch
        // step runs against this container.
        Ecn4Util.setValue(container, "_yardInTime", yardInTime);  // Yard in time
        // The yard out time is two days after the yard in time, so it always falls after the yard
        // in time.
        calendar.add(Calendar.DATE, 2);
        Date yardOutTime = calendar.getTime();
        Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);  //  Yard out time


        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='303A14.A']", inContext);
      }

      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {

        // The Lift is reported with geodetic coordinates and an empty PPOS, so the position comes
        // from geodeticData rather than from a slot name.
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='Lift' SPOS='2'>" +
                "    <position PPOS='' JPOS='CTR'>" +
                "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                "        Height='260' Heading='245.5'/>" +
                "    </position>" +
                "  </che>" +
                "</message>";


        // The lift must lead to the confirm-container form, which carries exactly one option in
        // its list.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//option-list[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='303A14.A']", inContext);

        // Here only the CHE's existence is checked, with no state assertion after the lift.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {

        // The confirm names the same container and JPOS as the lift, and the expected next form is
        // the lifted dispatch form.
        String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +

                "  <che CHID='720'>" +
                "    <container EQID='TEST0000001' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='331A04.A']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//position[@PPOS='303A14.A']", inContext);


        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }


      private void assertDropContainer(IEcn4Context inContext) throws Exception {

        // The Set message differs from the Lift only in action and Latitude. It also leaves PPOS
        // empty, so the drop position comes from geodeticData as well.
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='Set'>" +
                "    <position PPOS='' JPOS='CTR'>" +
                "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                "           Height='260' Heading='245.5'/>" +
                "    </position>" +
                "  </che>" +
                "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        TestCase.assertNotNull(container);
        // Before the Set message is sent, the container must still be at the source slot given to
        // prepareMove.
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // A job list total of zero shows that the only prepared move was consumed by the drop.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//joblist[@totalCnt='0']", inContext);

        // The container is read again after the drop. The slot it must now report is 333A16.A, not
        // the 303A14.A passed to prepareMove.
        TestCase.assertEquals("333A16.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // After the drop, the job step must return to IDLE.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        // The CHE is put in the UNASSIGNED pool, which is the pool name sent in the login message.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal widened to long. Reordering
        // PowDispatchMode changes the stored value without any compile error.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        // This creates one move for TEST0000001 from 331A04.A to 303A14.A under
        // WORK_INSTRUCTION_KEY_HOLDER_1. The later position XPath checks expect these two slots.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A14.A", inContext);

        // The prioritization value 'D' is set on the same work instruction that prepareMove
        // created, so it must run after prepareMove.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
      }

    };

    // initAndExecute runs execute inside the template, and an exception from any step fails the
    // test.
    template.initAndExecute();
  }

    @Test
    public void testRMGGeodeticJobListConfirmContainerWorkFlow() {
        // Every step in execute builds on the CHE state left by the step before it (login,
        // available, job list, dispatch, lift, confirm, drop). The order cannot be changed and no
        // step can run alone.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);

                // RMG preparation comes after the pool and point of work updates and before the
                // geodetic data, which lift and drop need.
                WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);

                prepareGeodeticData(context);
                prepareGeodeticConfirmContainerData(context);
                updateContainerPositionAndWorkInstructions(context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertConfirmContainerContainer1(context);
                assertConfirmContainerContainer2(context);
                assertConfirmContainerContainer3(context);
                assertConfirmContainerContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // The login names the pool set in prepareData, and AVAL='L' is followed by a
                // separate AVAL='A' request to make the CHE available.
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // Only one job is asked for, starting from TEST0000001. That is why later
                // responses show a job list total of 1 and a work count of 1, even though three
                // moves exist.
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Type 2609 asks again for the CHE's current screen. The XPath checks below run
                // against that fresh response, not against the reply to the action above.
                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(requestMessage, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303A16.A']", inContext);

                // Straight after the job list the CHE is WORKING but its job step is still IDLE,
                // because no job has been dispatched yet.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // yard in and yard out times two days apart
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // Yard-out is set two days after yard-in by adding two calendar days to the same
                // Calendar. Both fields are written directly on the container before dispatch, so
                // the dispatch response is built with them in place.
                Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(requestMessage, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift carries an empty PPOS and geodetic coordinates only, so the position
                // has to be worked out from the geodetic data. SPOS and JPOS have to match the
                // later confirm message (SPOS='2', JPOS='CTR').
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData " +
                        " Latitude='128.3342' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // The count of 3 equals the three moves prepared with the same prioritization
                // value, so adding or removing a prepared move changes this number.
                assertMessageRequestResponseXPath(requestMessage, "//option-list[@count='3']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            // Each pivot confirmation advances the option list by one with wrap-around: pivot
            // TEST0000001 shows unit 2 (TEST0000002), pivot 2 shows unit 3, and pivot 3 wraps back
            // to unit 1. Swapping the three confirm steps changes which unit each one expects.
            private void assertConfirmContainerContainer1(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(requestMessage, "//option-list[@count='3']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//unit[@index='2']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331B04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303B16.A']", inContext);
            }



            private void assertConfirmContainerContainer2(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(requestMessage, "//option-list[@count='3']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//unit[@index='3']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331C04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303C16.A']", inContext);
            }

            // The last pivot wraps: with three options, confirming unit 3 returns to index 1, so
            // container 1 and its source and destination slots show again.
            private void assertConfirmContainerContainer3(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000003' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(requestMessage, "//option-list[@count='3']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//unit[@index='1']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303A16.A']", inContext);
            }



            // Type 2631 commits the selected container rather than cycling the list. It must name
            // TEST0000001, the container the list wrapped back to, and it moves the CHE to
            // FORM_DISPATCH_LIFTED.
            private void  assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(requestMessage, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(requestMessage, "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The drop also sends an empty PPOS with geodetic data. Its latitude differs from
                // the lift by 0.001 and the other values are the same, so set is told apart from
                // lift by action and coordinates.
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData " +
                        " Latitude='128.3352' Longitude='48.1234' " +
                        "          Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());   // still at its source slot before the drop

                // A successful drop returns the CHE to the job list form. The container's slot is
                // read from the same object fetched before the request, so the test can compare
                // its slot before and after.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                String requestMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // A total count of 0 shows the only listed job was finished by the drop.
                assertMessageRequestResponseXPath(requestMessage, "//joblist[@totalCnt='0']", inContext);

                TestCase.assertEquals("303A16.A", container.getLocSlot());   // after the drop the container is at its destination slot

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                // After the drop the job step goes back to IDLE, the same state seen after the job
                // list request.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // The CHE is put in the UNASSIGNED pool and the UNASSIGNED point of work is set to
            // manual dispatch before any message is sent. The login message names that pool, and
            // the job list and dispatch forms are then driven by the messages themselves.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering
                // PowDispatchMode changes the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
            }


            // Each container gets a source slot, a destination slot and its work instruction. All
            // three share the prioritization value 'D', which puts them in one group that the
            // confirm-container option list then offers.
            private void updateContainerPositionAndWorkInstructions(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331B04.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303B16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "331C04.A", WORK_INSTRUCTION_KEY_HOLDER_3, "303C16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
            }
        };

        // initAndExecute sets up the cache and then runs execute. An exception thrown by any step
        // fails the test.
        template.initAndExecute();
    }

    /**
     * Method will resolve containers from geoPosition.
     * Container is resolved properly if there is only one container for the resolved positionId.
     */
    @Test
    public void testResolveContainerFromPos() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareData runs before the geodetic container data is set up, so the CHE, pool
                // and point of work are already in place when the containers are created.
                prepareData(context);
                prepareGeodeticContainerData(context);
                final ContainerHandler handler = new ContainerHandler(context);
                // This string matches liftXMLMessage exactly, and only liftXMLMessage is parsed
                // below.
                String containerIdFromPos ="<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234'        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // PPOS is empty, so the position can only be resolved from the geodeticData
                // coordinates and heading.
                String liftXMLMessage = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234'        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                XmlRdtMessage xmlMessageLift = XmlRdtMessage.create(liftXMLMessage);
                XmlRdtMessageWrapper wrapperLift = new XmlRdtMessageWrapper(xmlMessageLift);
                XmlRdtChe che = xmlMessageLift.getChe();

                List<XmlRdtPosition> chePositions = wrapperLift.getChePositions();
                List<Container> containers = new ArrayList<>(0);
                for (final XmlRdtPosition position : chePositions) {
                    AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(context) {
                        @Override
                        protected void run(ActionResult<List<Container>> inResult) {
                            // The geodetic lookup has to run inside a read action so that it sees
                            // the cache state that prepareData and prepareGeodeticContainerData
                            // set up. The final argument, 1000, is handed to the handler
                            // unchanged.
                            List<Container> lstContainers = handler.resolveContainersFromGeoPosition(context,position, che,1000);
                            inResult.setResultValue(lstContainers);
                        }
                    };
                    ActionResult<List<Container>> containerResults = action.execute();
                    List<Container> objectsFromXml = containerResults.getResultValue();
                    // A null result from an action is skipped rather than counted, so a position
                    // that resolves nothing adds zero containers.
                    if (objectsFromXml != null) {
                        containers.addAll(objectsFromXml);
                    }
                }
                // Every position returned by the wrapper is resolved, and the results are pooled
                // into one list, so this checks the total across all positions. Two positions that
                // each resolve one container would also fail it.
                TestCase.assertTrue("Container Resolved", containers.size() == 1);
            }

            private void prepareData(IEcn4Context inContext) {
                //Update che pool to unassigned pool
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is moved into the UNASSIGNED pool before the message is processed. The
                // assertNotNull calls above stop the test early if either natural key is missing
                // from the default test configuration.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal wrapped in a Long, which means
                // reordering PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
            }
        };

        // The cache is initialised first, and only then does execute run against its bootstrap.
        cacheTemplate.initAndExecute();
    }

	@Test
	public void testStraddleGeodeticAcceptContainerWorkFlowTwin()
	{
		// The steps below form one sequential conversation with a single CHE. Each assert method
		// expects the form state left by the one before it, so the steps cannot be reordered or
		// run on their own.
		new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				// Data preparation has to finish before login, because the login and dispatch
				// replies reflect the pool, point of work, shift and zone set up here.
				prepareData(context);

				prepareTwinData(context);

				prepareGeodeticConfirmContainerTwinData(context);

				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLiftTwinContainers(context);
				assertConfirmContainerContainer1(context);
				assertConfirmContainerContainer2(context);
				assertConfirmContainerContainer3(context);
				assertConfirmContainerContainer(context);
				assertDriveLadenToRow(context);
				assertDropTwinContainersWithOneOverride(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);

				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);

				TestCase.assertNotNull(outputMessage);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception
			{
				// range 'CG >> 322 01 >> 18' reflects the CHE zone created in prepareData: block
				// CG, last row 322, columns 01 to 18.
				String outputMsgPush = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K32' twinCapable='Y' status='Working' locale='en_US' userID='1234' range='CG  >> 322 01 >> 18' >" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
						"      </list>" +
						"    </pool>" +
						"    <work count='2' moveStage='PLANNED' planningIntent='TWIN' driveDirection='NORTH EAST SOUTH WEST'>" +
						"      <job MVKD='YARD' pow='K32' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD'  />" +
						"        <position PPOS='338C18.A' refID='Y.MAIN:CG.338.18.A' AREA='338C' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
						"        <position PPOS='328C18.A' refID='Y.MAIN:CG.328.18.A' AREA='328C' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"      <job MVKD='YARD' pow='K32' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000002' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT' />" +
						"        <position PPOS='338C17.A' refID='Y.MAIN:CG.338.17.A' AREA='338C' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
						"        <position PPOS='328C17.A' refID='Y.MAIN:CG.328.17.A' AREA='328C' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

				String outputMsgPing = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD'  MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K32' twinCapable='Y' status='Working' locale='en_US' userID='1234' range='CG  >> 322 01 >> 18'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
						"      </list>" +
						"    </pool>" +
						"    <work count='2' moveStage='PLANNED' planningIntent='TWIN' driveDirection='NORTH EAST SOUTH WEST'>" +
						"      <job MVKD='YARD' pow='K32' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD'  />" +
						"        <position PPOS='338C18.A' refID='Y.MAIN:CG.338.18.A' AREA='338C' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
						"        <position PPOS='328C18.A' refID='Y.MAIN:CG.328.18.A' AREA='328C' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"      <job MVKD='YARD' pow='K32' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000002' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT' />" +
						"        <position PPOS='338C17.A' refID='Y.MAIN:CG.338.17.A' AREA='338C' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
						"        <position PPOS='328C17.A' refID='Y.MAIN:CG.328.17.A' AREA='328C' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

				AbstractReadAction<Void> action = new AbstractReadAction<Void>(inContext)
				{
					@Override
					protected void run(final ActionResult<Void> inResult)
					{
						// The point of work is reached through the first work instruction, and its
						// drive direction is set directly. This makes the dispatched form carry
						// the driveDirection attribute expected in both the push and the ping
						// messages.
						WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
						TestCase.assertNotNull(workInstruction);

						PointOfWork pow = workInstruction.getCurrentPow(inContext);

						TestCase.assertNotNull(pow);

						Ecn4Util.setValue(pow, "_powDriveDirection", "NORTH EAST SOUTH WEST");
					}
				};

				// throwExceptionIfExists re-raises any failure from inside run, which would
				// otherwise only be recorded in the result.
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();

				// The push message (ack='N', MSID='-1') is the one sent by the server on dispatch.
				// The ping is the reply to the 2609 refresh and echoes MSID='8'. Both must list
				// exactly the first twin pair, work instructions 1 and 2.
				assertFormAfterDispatch(CHE_NATURAL_KEY, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2), outputMsgPush, "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", outputMsgPing, inContext);
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception
			{
				// Action 'B' reports arrival at row 338C, the origin row of both first-pair
				// containers. The reply has to switch to FORM_EMPTY_AT_ORIGIN before a lift is
				// accepted.
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='338C'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
			}

			private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception
			{
				// Action 'Lift' with SPOS='T' is a twin lift. The PPOS values are left empty so
				// that the two positions are resolved from the geodetic data, keyed by JPOS.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='T'>" +
						"    <position PPOS='' JPOS='FWD' >" +
						"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						"        Height='260' Heading='245.5'/>" +
						"    </position>" +
						"    <position PPOS='' JPOS='AFT'  >" +
						"      <geodeticData  Latitude='128.3342' Longitude='48.2345'" +
						"        Height='260' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				// After a geodetic lift the server asks for container confirmation instead of
				// going straight to laden travel. The refresh requests that follow (type 2609)
				// then inspect the pair offered at unit index 1.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//option-list[@count='3']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//unit[@index='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='338C18.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='328C18.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='338C17.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='328C17.A']", inContext);

			}

			private void assertConfirmContainerContainer1(IEcn4Context inContext) throws Exception
			{
				// Pivoting on TEST0000002 moves the list to the next twin pair. The refreshed form
				// should show unit index 2, with TEST0000003 and TEST0000004 and their planned
				// positions in rows 16 and 15.
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				// option-list count stays at 3 through all the pivot steps. That count comes from
				// the three twin pairs built in prepareTwinData, so adding or removing a pair
				// there changes every one of these checks.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//option-list[@count='3']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//unit[@index='2']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='338C16.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='328C16.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000004']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='338C15.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='328C15.A']", inContext);

			}

			private void assertConfirmContainerContainer2(IEcn4Context inContext) throws Exception
			{
				// Pivoting on TEST0000004 moves the list to the third pair, unit index 3, holding
				// TEST0000005 and TEST0000006 in rows 14 and 13.
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <option-list name='Container' pivot='TEST0000004' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//option-list[@count='3']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//unit[@index='3']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000005']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='338C14.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='328C14.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000006']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='338C13.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='328C13.A']", inContext);

			}

			private void assertConfirmContainerContainer3(IEcn4Context inContext) throws Exception
			{
				// Pivoting on TEST0000006, the last of three units, wraps the list back to unit
				// index 1 and the original pair. The following confirm step depends on that pair
				// being the current one again.
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <option-list name='Container' pivot='TEST0000006' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//option-list[@count='3']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//unit[@index='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='338C18.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='328C18.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='338C17.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='328C17.A']", inContext);

			}

			private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception
			{
				// This confirms the two containers actually lifted, by FWD/AFT slot. It has to
				// match the pair that the pivot steps brought back to unit 1, otherwise the
				// expected FORM_LADEN_TO_DEST would not follow.
				String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <container EQID='TEST0000001' JPOS='FWD'  />" +
						"    <container EQID='TEST0000002' JPOS='AFT'  />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

				// work count='2' shows that the confirmed twin pair is now the active work, with
				// its original from and to positions kept.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='2']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='338C18.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='328C18.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='338C17.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='328C17.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception
			{
				// Arrival is reported at 303A rather than the planned row 328C. The later drop
				// still goes into 328C slots, which is what lets the test show position overrides.
				String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
			}

			private void assertDropTwinContainersWithOneOverride(IEcn4Context inContext) throws Exception
			{
				// Action 'Set' with SPOS='T' drops both containers in one message. Each position
				// is matched to a container by JPOS: FWD goes with TEST0000001 and AFT with
				// TEST0000002, as set in the confirm step.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set' SPOS='T'>" +
						"    <position PPOS='328C11.A' JPOS='FWD'  >" +
						"      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
						"        Height='260' Heading='245.5'/>" +
						"    </position>" +
						"    <position PPOS='328C13.A' JPOS='AFT'  >" +
						"      <geodeticData  Latitude='128.3352' Longitude='48.2345'" +
						"        Height='260' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				// Both containers are fetched before the drop message is sent, and their slots are
				// read again afterwards. The checks rely on these same objects showing the
				// position written by the drop.
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container1);

				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container2);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

				// Both drop positions differ from the planned ones (328C11.A instead of 328C18.A,
				// 328C13.A instead of 328C17.A), so these checks pass only if the reported
				// geodetic positions win over the plan for each container.
				assertNotEquals("328C18.A", container1.getLocSlot());
				TestCase.assertEquals("328C11.A", container1.getLocSlot());

				assertNotEquals("328C17.A", container2.getLocSlot());
				TestCase.assertEquals("328C13.A", container2.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// The drop completes the twin pair and no further work is dispatched, so the CHE
				// state has to end at IDLE, matching the FORM_IDLE reply.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext)
			{
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite.POINT_OF_WORK_NATURAL_KEY, inContext);
				TestCase.assertNotNull(pointOfWork);

				// The dispatch mode is stored as the enum ordinal widened to long, so reordering
				// PowDispatchMode would change the stored value. MANUAL matches mode='Manual' for
				// K32 in the expected forms.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);

				final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext)
				{
					@Override
					protected void run(final ActionResult<List<WorkShift>> inResult)
					{
						inResult.setResultValue(workShiftMapper.getAll());
					}
				};

				ActionResult<List<WorkShift>> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
				List<WorkShift> workShifts = actionResult.getResultValue();

				// Only the first shift owned by the point of work is set up.
				if (workShifts != null)
				{
					for (WorkShift shift : workShifts)
					{
						if (pointOfWork.equalsByKey(shift.getOwnerPow()))
						{
							Date now = new Date();
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, (Object)now), inContext);
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, (Object)3600L), inContext);

							if (workQueue != null)
							{
								DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
							}
							break;
						}
					}
				}

				// The selection rows run from 341 down to 322. The first row is greater than the
				// last row, and all the 338C origin rows used here lie inside that range.
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(CheZoneBizMetafield.SEL_BLOCK, "CG");
				values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 341L);
				values.put(CheZoneBizMetafield.SEL_LAST_ROW, 322L);
				values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 01L);
				values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
				values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 01L);
				values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
				DomainModelTestUtil.createNewCheZone(values, inContext);
			}

			// This builds three twin pairs in yard row 338C, slots 18 down to 13, planned into the
			// matching slots of 328C. Each pair is a FWD/AFT work instruction couple with
			// prioritization 'D'. The order of the pairs is the order checked by the pivot steps.
			private void prepareTwinData(IEcn4Context inContext)
			{
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				// The CHE has to be twin-lift capable, otherwise no TWIN planning intent and no
				// twinCapable='Y' would appear in the dispatched form.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, (Object)Boolean.TRUE), inContext);

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "338C18.A", inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "338C17.A", inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "328C18.A", WORK_INSTRUCTION_KEY_HOLDER_2, "328C17.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "338C16.A", inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

				// Containers 4 to 6 and their work instructions 9997 to 9999 are created here,
				// whereas containers 1 to 3 and their instructions already exist in the test data
				// and are only repositioned.
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "338C15.A");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "328C16.A", WORK_INSTRUCTION_KEY_HOLDER_4, "328C15.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_4, 'D', inContext);

				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "338C14.A");
				assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);

				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "338C13.A");
				assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, inContext);

				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "328C14.A", WORK_INSTRUCTION_KEY_HOLDER_6, "328C13.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_5, 'D', inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_6, 'D', inContext);
			}
		}.initAndExecute();
	}

    /**
     * Test RMG Geodetic PDS work flow with confirm container and twin operation.
     */
    @Test
    public void testRMGGeodeticJobListConfirmContainerWorkFlowTwin() {
        // Everything runs inside one CacheTemplate, so each assert step sees the state left by the
        // steps before it.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The pool, PoW, shift and zone setup comes first, before the RMG and twin
                // preparation that build on the CHE.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                prepareTwinData(context);
                prepareGeodeticConfirmContainerTwinData(context);
                // The CHE logs in, becomes available and then asks for jobs. Each later form
                // depends on the state the step before it left.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertLiftTwinContainers(context);
                assertConfirmContainerContainer1(context);
                assertConfirmContainerContainer2(context);
                assertConfirmContainerContainer3(context);
                // The confirm step comes only after the option list has cycled back to the first
                // pair (TEST0000001/TEST0000002), which is the pair confirmed there.
                assertConfirmContainerContainer(context);
                assertDropTwinContainersWithOneOverride(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Login with AVAL='L' into the UNASSIGNED pool, matching the pool assigned in
                // prepareData.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // AVAL='A' moves the CHE from the unavailable form to available.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // Requests up to six jobs from the start of the list (fromEQID is empty). The
                // setup creates exactly six.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='' size='6'/>" +
                        "  </che>" +
                        "</message>";

                // Each type 2609 message below fetches the current form again, and every XPath is
                // checked against its own fresh response.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                String xpath;

                // All six prepared containers are listed, each with its from slot in row 338 and
                // its planned slot in row 328.
                xpath = "//joblist[@totalCnt='6']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000003']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C16.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C16.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000004']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C15.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C15.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000005']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C14.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C14.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000006']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C13.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C13.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list is shown, the CHE is working but has no active job step.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Accepts the first twin pair. Both containers must be named so that they are
                // dispatched together.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                // Calendar months are zero-based, so this is 23 April 2008. The yard-out time two
                // days later is 25 April.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // The yard times are set before the dispatch request so that the dispatch response
                // is built with them.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);

                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                String xpath;

                // Two moves: one for each container of the twin pair.
                xpath = "//work[@count='2']"; //this is how many moves we'll do.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
            }

            private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
                // Lift with PPOS left empty. Only the FWD/AFT geodetic coordinates locate the two
                // lifted boxes.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='T'>" +
                        "    <position PPOS='' JPOS='FWD' " +
                                 " >" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                                       "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "    <position PPOS='' JPOS='AFT'" +
                                 " >" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.2345'" +
                                       "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String xpath;

                // Three options, one per twin pair: 1/2, 3/4 and 5/6.
                xpath = "//option-list[@count='3']";  //how many moves we expect to do.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                // The list starts on option 1, the pair that was dispatched.
                xpath = "//unit[@index='1']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
            }

            private void assertConfirmContainerContainer1(IEcn4Context inContext) throws Exception {
                // Pivoting on TEST0000002 (the last box of option 1) advances the list to option
                // 2, containers 3 and 4.
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String xpath;

                xpath = "//option-list[@count='3']";  //how many moves we expect to do.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//unit[@index='2']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000003']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C16.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C16.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000004']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C15.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C15.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
            }

            private void assertConfirmContainerContainer2(IEcn4Context inContext) throws Exception {
                // Pivoting on TEST0000004 advances to option 3, containers 5 and 6.
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000004' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String xpath;

                xpath = "//option-list[@count='3']";  //how many moves we expect to do.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//unit[@index='3']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000005']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C14.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C14.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000006']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C13.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C13.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
            }

            private void assertConfirmContainerContainer3(IEcn4Context inContext) throws Exception {
                // Pivoting on TEST0000006, the last option, wraps the list back to option 1.
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000006' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                String xpath;

                xpath = "//option-list[@count='3']";  //how many moves we expect to do.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//unit[@index='1']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C18.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
            }

            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                // Confirms that the lifted boxes are TEST0000001 (FWD) and TEST0000002 (AFT). This
                // leads to the dispatch-lifted form.
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000001' JPOS='FWD'  />" +
                        "    <container EQID='TEST0000002' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";

                // The expected form is FORM_DISPATCH_LIFTED, not another confirm form. That shows
                // both containers were accepted as lifted.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                String xpath;

                xpath = "//work[@count='2']";  //how many moves we expect to do.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C17.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropTwinContainersWithOneOverride(IEcn4Context inContext) throws Exception {
                // Drop with explicit slots that differ from the planned 328C18.A and 328C17.A.
                // 328C13.A is also the planned slot of TEST0000006.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set' SPOS='T'>" +
                        "    <position PPOS='328C11.A' JPOS='FWD'" +
                                 "  >" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1234'" +
                                       "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "    <position PPOS='328C13.A' JPOS='AFT'" +
                                 "  >" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.2345'" +
                                       "        Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // The two containers are fetched before the drop. Their slots are read from these
                // same instances after the drop.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container1);
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container2);

                // A completed drop returns the CHE to the job list, not to another dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                String xpath;

                // Six jobs minus the two just dropped leaves four.
                xpath = "//joblist[@totalCnt='4']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000003']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C16.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C16.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000004']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C15.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C15.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//container[@EQID='TEST0000005']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C14.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C14.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                // TEST0000006 stays listed with its planned slot 328C13.A, even though TEST0000002
                // now occupies that slot.
                xpath = "//container[@EQID='TEST0000006']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='338C13.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);
                xpath = "//position[@PPOS='328C13.A']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", xpath, inContext);

                //the containers are at the dropped slots, not at the planned ones
                assertNotEquals("328C18.A", container1.getLocSlot());
                // The slot reported in the drop message wins over the work-instruction plan.
                TestCase.assertEquals("328C11.A", container1.getLocSlot());
                assertNotEquals("328C17.A", container2.getLocSlot());
                TestCase.assertEquals("328C13.A", container2.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Once the twin move is finished, the CHE is idle again.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {
                //assign the CHE to the UNASSIGNED pool
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The pool is stored as its key, not as the object.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                //set the dispatch mode of PoW K32 to Manual, and set it as the CHE's PoW
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal widened to long. Reordering
                // PowDispatchMode changes the stored value.
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                        inContext);
                // The CHE is bound to PoW K32, so the job list comes from that PoW's work.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
                final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
                // The shifts are read inside a read action, and any failure is rethrown by
                // throwExceptionIfExists.
                AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
                    @Override
                    protected void run(ActionResult<List<WorkShift>> inResult) {
                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };
                ActionResult<List<WorkShift>> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
                List<WorkShift> workShifts = actionResult.getResultValue();
                // A null result skips the shift setup. The work queue then keeps whatever shift it
                // already had.
                if (workShifts != null) {
                    for (WorkShift shift : workShifts) {
                        // Only the first shift owned by K32 is updated, because of the break
                        // below.
                        if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
                            Date now = new Date();
                            // The shift starts now and lasts 3600 seconds (one hour), so it is
                            // active while the test runs.
                            DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                            DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
                            if (workQueue != null) {
                                // The work queue is linked to that shift only when the queue
                                // exists.
                                DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                            }
                            break;
                        }
                    }
                }

                //CHE zone over block CG
                Map<MetafieldId, Object> values = new HashMap<>();
                // The zone covers block CG. Rows run from 341 down to 322, which includes the from
                // row 338 and the to row 328. Columns 1 to 18 include every slot used, 11 through
                // 18.
                values.put(CheZoneBizMetafield.SEL_BLOCK, "CG");
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 341L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 322L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 1L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 1L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);

            }

            private void prepareTwinData(IEcn4Context inContext) {
                //TWIN SETTINGS
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Without twin-lift capability the pairs below would be offered as single moves.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, Boolean.TRUE), inContext);
                //1st
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "338C18.A", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

                //2nd
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "338C17.A", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

                // The first argument of each pair becomes the FWD/first unit of the twin. The pair
                // order drives the option-list order asserted later.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "328C18.A",
                        WORK_INSTRUCTION_KEY_HOLDER_2, "328C17.A", inContext);
                // Every instruction gets the same prioritization value 'D', so the list order
                // follows the setup order.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "338C16.A", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

                // Container 4 and its instruction 9997 are created here. TEST0000004 is paired
                // with TEST0000003 in the second twin.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "338C15.A");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "328C16.A",
                        WORK_INSTRUCTION_KEY_HOLDER_4, "328C15.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_4, 'D', inContext);

                // Containers 5 and 6, with instructions 9998 and 9999, form the third twin:
                // 338C14.A to 328C14.A and 338C13.A to 328C13.A.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "338C14.A");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);

                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "338C13.A");
                assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "328C14.A",
                        WORK_INSTRUCTION_KEY_HOLDER_6, "328C13.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_5, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_6, 'D', inContext);
            }
        };
        // Builds the cache from TestConfiguration.DEFAULT and then runs execute. Any exception
        // fails the test.
        template.initAndExecute();
    }

    @Test
    public void testTierBySpreaderHeight() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            private final GeodeticMessageFilter _geodeticMessageFilter = new GeodeticMessageFilter();

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Uses the same CHE "720" that prepareData and prepareRMG use, so the state
                // context matches the prepared CHE.
                IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
                // prepareData also sets the filter's context and locale, so it must run before any
                // filter call below.
                prepareData(context);
                prepareGeodeticData(context);
                // Bin mappings are added only after the data setup, and every tier assertion
                // depends on them.
                prepareBinMapping(context);
                assertStackTierAtBottomTier(stateContext);
                assertStackTierAtMiddleTier(stateContext);
                assertStackTierAtUpperTier(stateContext);
            }

            // Heights 253 to 263 are expected to give tier A, and 264 and 265 are expected to give
            // tier B. The step from A to B therefore falls between 263 and 264.
            private void assertStackTierAtBottomTier(IStateContext inStateContext) throws Exception {
                // The same template is used in all three checks. Only Height changes. Latitude,
                // Longitude and Heading match the values passed to every addBinMapping call.
                String inputMsg = "<message type='2635' MSID='8'>" +
                                  "  <che CHID='720' action='Lift' SPOS='2'>" +
                                  "    <position PPOS='' JPOS='CTR'>" +
                                  "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                                  "        Height='%s' Heading='245.5'/>" +
                                  "    </position>" +
                                  "  </che>" +
                                  "</message>";
                // The heights are not sent in ascending order, so the result must not depend on
                // the previous message.
                XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "259"));
                Element response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.A", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "253"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.A", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "254"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.A", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "255"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.A", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "263"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.A", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "264"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "265"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
            }

            // Heights 512 to 522 are expected to give tier B, and 523 and 524 are expected to give
            // tier C. The step from B to C therefore falls between 522 and 523.
            private void assertStackTierAtMiddleTier(IStateContext inStateContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                                  "  <che CHID='720' action='Lift' SPOS='2'>" +
                                  "    <position PPOS='' JPOS='CTR'>" +
                                  "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                                  "        Height='%s' Heading='245.5'/>" +
                                  "    </position>" +
                                  "  </che>" +
                                  "</message>";
                // 518 is sent first, and the lower heights follow it. As in the bottom tier, the
                // answer must not depend on message order.
                XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "518"));
                Element response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "512"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "513"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "514"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "522"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.B", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "523"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "524"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
            }

            // Heights 771 to 782 are all expected to give tier C. 783 has no bin mapping, so the
            // filter is expected to answer "NO_SLOT" instead of a tier.
            private void assertStackTierAtUpperTier(IStateContext inStateContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                                  "  <che CHID='720' action='Lift' SPOS='2'>" +
                                  "    <position PPOS='' JPOS='CTR'>" +
                                  "      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
                                  "        Height='%s' Heading='245.5'/>" +
                                  "    </position>" +
                                  "  </che>" +
                                  "</message>";
                XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "777"));
                Element response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "771"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "772"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "773"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "781"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "782"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                TestCase.assertEquals("331A04.C", getPPOS(response));
                // 783 is one above the highest mapped height, 782. It checks that an unmapped
                // height is not rounded to a nearby mapped one.
                xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "783"));
                response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
                // height 783 has no bin mapping
                TestCase.assertEquals("NO_SLOT", getPPOS(response));
            }

            // Reads PPOS from the first position under the che element. A response without che,
            // without a position or without a PPOS attribute would fail here with an exception,
            // not with an assertion.
            private String getPPOS(Element inResponse) {
                Element cheElem = inResponse.getChild("che");
                List<Element> positionElements = cheElem.getChildren("position");
                Element position = positionElements.get(0);
                Attribute ppos = position.getAttribute("PPOS");
                return ppos.getValue();
            }

            // Registers one mapping per height, all at the same latitude, longitude and heading,
            // and all to bin "331A04". The tier letter is not part of the mapping. The filter adds
            // it based on height.
            private void prepareBinMapping(IEcn4Context inContext) {

                IGeodeticManager geodeticManager = inContext.getGeodeticManager();
                IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
                // Only the third argument, the height, changes between these calls. Any height
                // used in the asserts that is missing from this list would get "NO_SLOT" instead
                // of a tier.
                messenger.addBinMapping("128.3342", "48.1234", "782", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "781", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "777", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "773", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "772", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "771", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "524", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "523", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "522", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "518", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "514", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "513", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "512", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "265", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "264", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "263", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "259", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "255", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "254", "245.5", "", "", "", null, "331A04", "Straddle", false);
                messenger.addBinMapping("128.3342", "48.1234", "253", "245.5", "", "", "", null, "331A04", "Straddle", false);
            }

            private void prepareData(IEcn4Context inContext) {
                // The CHE must already exist in the default test configuration. The assertion
                // stops the test early if it does not.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                //Put the CHE in UNASSIGNED pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Moves the CHE into the UNASSIGNED pool by writing the pool's key into the CHE's
                // POOL field.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                //Set the dispatch mode to MANUAL
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);
                //Create the Moves
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // The same prioritization value 'D' is given to all three work instructions, so
                // none ranks above the others.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                // Containers 2 and 3 both start at 331A04.B, so tier B holds two planned moves
                // while tier A holds one.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A16.B", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_3, "303A16.B", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
                // The filter is a field of the anonymous template, so the context and locale set
                // here stay in place for every filter call in the assert methods.
                _geodeticMessageFilter.setContext(inContext);
                _geodeticMessageFilter.setLocale(ResourceBundleLoader.DEFAULT_LOCALE);
                // Sets up the CHE as an RMG. This comes last, after the pool, point of work, zone
                // and moves are in place.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), inContext);
            }
        };
        // Runs execute with a bootstrap built from TestConfiguration.DEFAULT.
        template.initAndExecute();
    }

	// Checks that a straddle lift at bin 331A04 resolves its stack tier (A, B or C) from the
	// reported spreader height, and returns NO_SLOT above the highest mapping.
	@Test
	public void testHighCubeTierBySpreaderHeight() {
		// The test body runs inside a CacheTemplate so that it executes against a bootstrapped
		// context built from the default test configuration.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			// A single filter instance serves every message in this run, so the context and locale
			// set on it in prepareData persist across all the assertions.
			private final GeodeticMessageFilter _geodeticMessageFilter = new GeodeticMessageFilter();

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				// Given

				IEcn4Context context = inBootstrap.getContext();
				// The state context is taken for CHE 720 before the data is prepared; the filter
				// calls below rely on it reflecting the updates that prepareData makes later.
				IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);

				// Domain data, geodetic data and bin mappings must all exist before the first
				// message is filtered; the assertions depend on all three.
				prepareData(context);
				prepareGeodeticData(context);
				prepareBinMapping(context);

				// When & Then
				// Assert stack tier at bottom tier

				assertStackTierAtBottomTier(stateContext);

				// Assert stack tier at middle tier

				assertStackTierAtMiddleTier(stateContext);

				// Assert stack tier at upper tier

				assertStackTierAtUpperTier(stateContext);
			}

			private void assertStackTierAtBottomTier(IStateContext inStateContext) throws Exception {
				// The %s placeholder receives the Height value; PPOS is sent empty, so the filter
				// is expected to fill it in from the height.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						"        Height='%s' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "289"));
				Element response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				// 289 sits 4 above the 285 mapping and 4 below the 293 mapping, yet still resolves
				// to tier A, so heights between registered bin mappings are expected to fall to
				// the lower tier.
				TestCase.assertEquals("331A04.A", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "283"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.A", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "284"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.A", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "285"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.A", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "293"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.A", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "294"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				// 294 is the first height that moves from tier A to tier B, so the A/B boundary
				// lies between 293 and 294 for this container and bin.
				TestCase.assertEquals("331A04.B", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "295"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.B", getPPOS(response));
			}

			private void assertStackTierAtMiddleTier(IStateContext inStateContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						"        Height='%s' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "548"));
				Element response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.B", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "542"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.B", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "543"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.B", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "544"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.B", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "552"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.B", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "553"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				// 553 is where tier C begins, so the B/C boundary lies between 552 and 553;
				// shifting either mapping moves this expectation.
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "554"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));
			}

			private void assertStackTierAtUpperTier(IStateContext inStateContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' JPOS='CTR'>" +
						"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
						"        Height='%s' Heading='245.5'/>" +
						"    </position>" +
						"  </che>" +
						"</message>";

				XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "807"));
				Element response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "801"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "802"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "803"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "811"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "812"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				TestCase.assertEquals("331A04.C", getPPOS(response));

				xmlRdtMessage = XmlRdtMessage.create(String.format(inputMsg, "813"));
				response = _geodeticMessageFilter.filter(xmlRdtMessage.toDomElement(), inStateContext);
				// 813 is one above the highest registered mapping (812), and the filter answers
				// NO_SLOT instead of tier C, so heights beyond the top mapping are expected to be
				// rejected.
				TestCase.assertEquals("NO_SLOT", getPPOS(response));
			}

			// Reads PPOS from the first position under che; throws if the response has no che, no
			// position or no PPOS attribute.
			private String getPPOS(Element inResponse) {
				Element cheElem = inResponse.getChild("che");
				List<Element> positionElements = cheElem.getChildren("position");
				Element position = positionElements.get(0);
				Attribute ppos = position.getAttribute("PPOS");
				return ppos.getValue();
			}

			// Registers one bin mapping per height the assertions send, in three bands: 283-295,
			// 542-554 and 801-812.
			private void prepareBinMapping(IEcn4Context inContext) {
				IGeodeticManager geodeticManager = inContext.getGeodeticManager();
				IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
				// Every mapping shares the latitude, longitude and heading sent in the messages
				// and targets bin 331A04; only the height differs, so the height alone selects the
				// tier.
				messenger.addBinMapping("128.3342", "48.1234", "812", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "811", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "807", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "803", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "802", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "801", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "554", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "553", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "552", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "548", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "544", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "543", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "542", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "295", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "294", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "293", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "289", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "285", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "284", "245.5", "", "", "", null, "331A04", "Straddle", false);
				messenger.addBinMapping("128.3342", "48.1234", "283", "245.5", "", "", "", null, "331A04", "Straddle", false);
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				// Each lookup is asserted non-null so that missing fixture data fails here,
				// instead of causing a null dereference in an update call further on.
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);

				// The dispatch mode is stored as the enum ordinal widened to long, so reordering
				// PowDispatchMode constants would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				// Container 1 goes to 331A04.A and containers 2 and 3 to 331A04.B, so tier A holds
				// one container and tier B holds two before any lift message is filtered.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "303A16.B", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_3, "303A16.B", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);

				// The filter must have its context and locale before any message is filtered, so
				// this has to run before the assertion helpers.
				_geodeticMessageFilter.setContext(inContext);
				_geodeticMessageFilter.setLocale(ResourceBundleLoader.DEFAULT_LOCALE);

				// CHE 720 is set up as an RMG only after the moves and filter setup are in place;
				// the messages below all name CHID 720.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);

				// The tier boundaries asserted above depend on this equipment height of 2890;
				// changing it is expected to move every A/B/C threshold the assertions check.
				Map<MetafieldId, ?> updateValueEquipmentHeight = Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_HEIGHT, 2890L);
				DomainModelTestUtil.update(container, updateValueEquipmentHeight, inContext);
			}
		};

		// When
		template.initAndExecute();
	}

  @Test
  public void testRMGGeodeticCheProgressUpdateWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Fails early if CHE 720 is not already in the cache, before any workflow setup runs.
        prepareData(context);
        WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY ,context);
        // Must run before the progress updates, which rely on this data to map geodetic positions
        // to yard slots and coordinates.
        prepareGeodeticDataWithCartesianPoints(context);

        assertLoginAndBecomeAvailable(context);

        // The three updates run in order on the same CHE: the invalid-update check expects the
        // state left by the second update, so neither can be reordered or dropped alone.
        assertCheProgressUpdate(context);

        assertCheProgressUpdate2(context);

        assertCheProgressUpdateInvalid(context);
      }

      // The CHE must be logged in and available before a progress update reaches FORM_IDLE.
      private void assertLoginAndBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);

        // Sent with AVAL='A' to move the CHE from the unavailable state to available.
        String inputMsg1 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        Document outputMessage1 = sendRequest(inputMsg1, inContext);
        TestCase.assertNotNull(outputMessage1);

        // Resends the login message and expects FORM_IDLE, showing the CHE is now logged in and
        // available.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertCheProgressUpdate(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='ProgressUpdate' SPOS='2'>" +
            "    <position PPOS='' JPOS='CTR'>" +
            "      <geodeticData  Latitude='128.3342' Longitude='48.1234' Height='260' Heading='245.5'/>" +
            "    </position>" +
            "  </che>" +
            "</message>";
        // A progress update does not change the form; the CHE stays in FORM_IDLE.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertNotNull(ecState);
        String yardPos = ecState.getLastYardPosition();
        // The expected slot is the one the geodetic data maps this latitude and longitude to.
        TestCase.assertEquals("331A04.A", yardPos);

        Point3D yardPoint = ecState.getCheLocPDSCoordinates();
        TestCase.assertNotNull(yardPoint);
        // The expected coordinates come from the geodetic data loaded in setup, not from the
        // latitude and longitude in the message, so these values change only if that data changes.
        TestCase.assertEquals(Double.valueOf(11.1), Double.valueOf(yardPoint.getX()));
        TestCase.assertEquals(Double.valueOf(22.2), Double.valueOf(yardPoint.getY()));
        TestCase.assertEquals(Double.valueOf(33.3), Double.valueOf(yardPoint.getZ()));


      }

      private void assertCheProgressUpdate2(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='ProgressUpdate' SPOS='2'>" +
            "    <position PPOS='' JPOS='CTR'>" +
            "      <geodeticData  Latitude='128.3352' Longitude='48.1234' Height='260' Heading='245.5'/>" +
            "    </position>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertNotNull(ecState);
        String yardPos = ecState.getLastYardPosition();
        // Only the latitude differs from the first update (128.3352 against 128.3342), yet that
        // small change must move the CHE to a different slot and point.
        TestCase.assertEquals("303A16.A", yardPos);

        Point3D yardPoint = ecState.getCheLocPDSCoordinates();
        TestCase.assertNotNull(yardPoint);
        // These expected values depend on the geodetic data loaded in setup; changing that data
        // means updating both this check and the invalid-update check.
        TestCase.assertEquals( Double.valueOf(44.4), Double.valueOf(yardPoint.getX()));
        TestCase.assertEquals(Double.valueOf(55.5), Double.valueOf(yardPoint.getY()));
        TestCase.assertEquals(Double.valueOf(66.6), Double.valueOf(yardPoint.getZ()));
      }

      // An out-of-range position must leave the last known yard position unchanged
      private void assertCheProgressUpdateInvalid(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='ProgressUpdate' SPOS='2'>" +
            "    <position PPOS='' JPOS='CTR'>" +
            "      <geodeticData  Latitude='4545.678' Longitude='22.1212' Height='222' Heading='245.5'/>" +
            "    </position>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertNotNull(ecState);
        String yardPos = ecState.getLastYardPosition();
        // The expected slot is still the one from the second update, so a failing position must
        // not overwrite the stored yard position.
        TestCase.assertEquals("303A16.A", yardPos);

        Point3D yardPoint = ecState.getCheLocPDSCoordinates();
        TestCase.assertNotNull(yardPoint);
        // The coordinates also stay at the second update's values; a rejected update must not
        // clear or replace the stored point.
        TestCase.assertEquals( Double.valueOf(44.4), Double.valueOf(yardPoint.getX()));
        TestCase.assertEquals(Double.valueOf(55.5), Double.valueOf(yardPoint.getY()));
        TestCase.assertEquals(Double.valueOf(66.6), Double.valueOf(yardPoint.getZ()));
      }

      // Only asserts that CHE 720 exists; it creates no data.
      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
      }
    };

    template.initAndExecute();
  }

  /**
   * Same flow as the first test, but with CHE 721 set up through prepareTruck, to check that
   * geodetic updates also work for that CHE.
   */
  @Test
  public void testRMGGeodeticTruckCheProgressUpdateWorkFlow() {
       CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
           IEcn4Context context = inBootstrap.getContext();
           prepareData(context);
           prepareTruck(context,"721");

           // Sets up the RMG workflow for CHE 721, the CHE named in this test's messages.
           WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"),context);
           prepareGeodeticDataWithCartesianPoints(context);

           assertLoginAndBecomeAvailable(context);

           // Only the first, valid update is checked here; the later update and invalid-update
           // checks run only in the first test.
           assertCheProgressUpdate(context);


         }

         private void assertLoginAndBecomeAvailable(IEcn4Context inContext) throws Exception {
           String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
               "  <che CHID='721'>" +
               "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
               "      <pool name='UNASSIGNED'/>" +
               "    </user>" +
               "  </che>" +
               "</message>";

           Document outputMessage = sendRequest(inputMsg, inContext);
           TestCase.assertNotNull(outputMessage);

           String inputMsg1 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
               "  <che CHID='721'>" +
               "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
               "  </che>" +
               "</message>";

           Document outputMessage1 = sendRequest(inputMsg1, inContext);
           TestCase.assertNotNull(outputMessage1);

           assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
         }

         private void assertCheProgressUpdate(IEcn4Context inContext) throws Exception {
           String inputMsg = "<message type='2635' MSID='8'>" +
               "  <che CHID='721' action='ProgressUpdate' SPOS='2'>" +
               "    <position PPOS='' JPOS='CTR'>" +
               "      <geodeticData  Latitude='128.3342' Longitude='48.1234' Height='260' Heading='245.5'/>" +
               "    </position>" +
               "  </che>" +
               "</message>";
           assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

           Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
           TestCase.assertNotNull(che);
           CheECState ecState = che.getECState();
           TestCase.assertNotNull(ecState);
           String yardPos = ecState.getLastYardPosition();
           // This uses the same message as the first test for CHE 720, so it must map to the same
           // slot and coordinates.
           TestCase.assertEquals("331A04.A", yardPos);

           Point3D yardPoint = ecState.getCheLocPDSCoordinates();
           TestCase.assertNotNull(yardPoint);
           TestCase.assertEquals(Double.valueOf(11.1), Double.valueOf(yardPoint.getX()));
           TestCase.assertEquals(Double.valueOf(22.2), Double.valueOf(yardPoint.getY()));
           TestCase.assertEquals(Double.valueOf(33.3), Double.valueOf(yardPoint.getZ()));
         }


         // Checks CHE_NATURAL_KEY (720), not 721, so this test also needs CHE 720 in the cache.
         private void prepareData(IEcn4Context inContext) {
           Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
           TestCase.assertNotNull(che);
         }
       };

       template.initAndExecute();
     }


    /**
     * Tests a work flow where an undispatched container is lifted as a rehandle and then dropped
     * into a geodetically mapped bin that carries cartesian coordinates.
     */
    @Test
    public void testRMGGeodeticUndispatchedLiftAndDropWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The CHE, pool, point of work and container setup must come before prepareRMG and
                // before login, because the login message names the UNASSIGNED pool assigned to
                // CHE 720 here.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // The geodetic bins must be mapped before the lift and drop messages are sent,
                // since both resolve their position only through these mappings.
                prepareGeodeticDataWithCartesianPoints(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertGeodeticLiftContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext)
                    throws Exception {
                // Logs CHE 720 in with availability L into the UNASSIGNED pool; the test only
                // requires some response back.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext)
                    throws Exception {
                // Switches the logged-in CHE to availability A so it can take the lift and drop
                // that follow.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertGeodeticLiftContainer(IEcn4Context inContext)
                    throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3342' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // The lift position in this message matches the first bin mapping exactly, so the
                // lift resolves to bin 331A04.A, which was set as the container's slot in
                // prepareData; the response is expected to be the rehandle form because the
                // container has no dispatched work.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);

                //make sure work is there
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext)
                    throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='128.3352' Longitude='48.1234' " +
                        "       Height='260' Heading='245.5'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // The drop coordinates differ from the lift only in latitude, 128.3352 instead of
                // 128.3342, and match the mapping for bin 303A16, so the container must end up in
                // slot 303A16.A rather than its starting slot.
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                ContainerPosition cntrPos = container.getContainerPosition();
                // The expected X, Y and Z of 44.4, 55.5 and 66.6 are the cartesian values given
                // for bin 303A16 in prepareGeodeticDataWithCartesianPoints, so these asserts show
                // the drop copied the bin's cartesian point onto the container position.
                Point3D cartesianPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull(cartesianPoint);
                TestCase.assertEquals(Double.valueOf(44.4), Double.valueOf(cartesianPoint.getX()));
                TestCase.assertEquals(Double.valueOf(55.5), Double.valueOf(cartesianPoint.getY()));
                TestCase.assertEquals(Double.valueOf(66.6), Double.valueOf(cartesianPoint.getZ()));
            }

            private void prepareData(IEcn4Context inContext) {
                //Prepare the CHE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // The CHE is placed in the UNASSIGNED pool so the pool named in the login message
                // matches its current pool.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                //Prepare the point of work
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(
                        PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                //Rehandle the container, we check for locSlot as well, so first set it
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "331A04.A", inContext);

                // Clearing both container keys on the work instruction detaches it from
                // TEST0000001, so the lift finds no planned move and is treated as an undispatched
                // rehandle.
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), inContext);
                DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), inContext);
            }
        };

        template.initAndExecute();
    }

    private static void prepareGeodeticData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Bins here carry empty strings for the three cartesian values, so a drop onto them has no
        // cartesian point to copy.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "331A04", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "303A16", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.1222", "260", "245.5", "", "", "", null, "331A02", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1111", "260", "245.5", "", "", "", null, "303A12", "Straddle", false);
    }

    private static void prepareGeodeticDataWithCartesianPoints(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Each bin gets a distinct cartesian triple so the drop asserts can tell which bin was
        // chosen; only the 303A16 triple is checked.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "11.1", "22.2", "33.3", null, "331A04.A", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "44.4", "55.5", "66.6", null, "303A16", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.1222", "260", "245.5", "77.7", "88.8", "99.9", null, "331A02", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1111", "260", "245.5", "123.0", "456.0", "78.9", null, "303A12", "Straddle", false);
    }

    private static void prepareGeodeticContainerData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Maps geodetic positions straight to containers instead of bins, one position per
        // container with latitude rising by 0.001.
        messenger.addContainerMapping("128.3342", "48.1234", "260", "245.5", "", "", "", CONTAINER_NATURAL_KEY_1, false);
        messenger.addContainerMapping("128.3352", "48.1234", "260", "245.5", "", "", "", CONTAINER_NATURAL_KEY_2, false);
        messenger.addContainerMapping("128.3362", "48.1234", "260", "245.5", "", "", "", CONTAINER_NATURAL_KEY_3, false);
    }

    private static void prepareGeodeticNonUniqueData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Both bins use the same positions as 331A04 and 303A16 in prepareGeodeticData but with
        // different bin names.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "333A04", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "333A16", "Straddle", false);
    }

    private static void prepareGeodeticPlannedData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "333A04", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "333A16", "Straddle", false);
    }

    private static void prepareGeodeticIntersectedData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "333A04", "Straddle", false);
        // Same as the planned data except the last flag is true on the second bin only.
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "333A16", "Straddle", true);
    }

    private static void prepareGeodeticConfirmContainerData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Both bins share one identical position, so that position maps to two different bins.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "331B04", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "331C04", "Straddle", false);
    }

    private static void prepareGeodeticConfirmContainerTwinData(@NotNull IEcn4Context inContext) {
        IGeodeticManager geodeticManager = inContext.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        // Bins alternate between two longitudes, so each of those positions maps to three bins in
        // row 338C, and 328C18 and 328C17 share positions at the second latitude.
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "338C18", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.2345", "260", "245.5", "", "", "", null, "338C17", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "338C16", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.2345", "260", "245.5", "", "", "", null, "338C15", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.1234", "260", "245.5", "", "", "", null, "338C14", "Straddle", false);
        messenger.addBinMapping("128.3342", "48.2345", "260", "245.5", "", "", "", null, "338C13", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.1234", "260", "245.5", "", "", "", null, "328C18", "Straddle", false);
        messenger.addBinMapping("128.3352", "48.2345", "260", "245.5", "", "", "", null, "328C17", "Straddle", false);
    }

    private static void prepareTruck(IEcn4Context inContext, String inTruckID) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckID), inContext);
        assertNotNull(che);
        // Writes the kind and operating mode fields by name as long ordinals of the TRUCK
        // constants; renaming those fields or reordering the enums changes what is written.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
    }
}
