/*
 * Runs end-to-end scenarios in which a transhipment container is discharged at crane K31 (vessel
 * TESTVSL1) and may then be moved straight on to a load instruction for crane K32 (vessel
 * TESTVSL2). Each test wraps its steps in a CacheTemplate, so the steps run against the context
 * that initAndExecute sets up. The steps must run in this order: shared parameters and container
 * category first, then cranes and queues, then the discharge and load work instructions, then
 * login and availability of straddles or trucks, dispatch, a Bento vesselDischarge event, and
 * finally the lift or confirm messages. The helpers send XML RDT messages and assert on the form
 * each reply lands on. The last step reads back the move stage, carrier and slot of every work
 * instruction involved.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.QCategoryType;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkQueueType;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

@Test (groups = {"xmlrdt"})
public class DirectVesselLoadTranshipmentContainerValidationSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
	// The same text is used as a point-of-work key and, in prepareCrane, as the crane CHE key, so
	// K31 names both the point of work and its crane. K31 always carries the discharge queue and
	// TESTVSL1, and K32 the load queue and TESTVSL2.
	private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
	private static final PointOfWorkNaturalKey POW_K32_NK = PointOfWorkNaturalKey.get("K32");
	// These are work queue natural keys. prepareCrane gives a queue the discharge type only when
	// its name equals DISCH_QUEUE, and any other name gets the load type.
	// prepareTranShipmentWorkInstructions looks up both queues by these exact strings.
	private static final String LOAD_QUEUE = "Road Queue";
	private static final String DISCH_QUEUE = "Rail Queue";
	// Straddle keys. prepareStraddles turns each of these CHEs into a twin-capable,
	// self-completing straddle in pool K31.
	private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
	private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");
	
	
	// Container 1 always has the load instruction WI_TEST0000002_KH. Container 3 is its twin and
	// gets WI_TEST0000004_KH in some tests. Container 2 is used only to give straddle 702 its own
	// dispatch.
	private static final ContainerNaturalKey CTR_TEST0000001_NK = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CTR_TEST0000002_NK = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CTR_TEST0000003_NK = ContainerNaturalKey.get("TEST0000003");
	
    // Fixed work instruction keys. prepareTranShipmentWorkInstructions creates the instruction
    // under the given key when no instruction with that key exists yet, so the tests can refer to
    // the same instructions across calls.
    private static final IKeyHolder<WorkInstruction> WI_TEST0000001_KH = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000002_KH = WorkInstructionKeyHolder.get(-203975136L);
	private static final IKeyHolder<WorkInstruction> WI_TEST0000003_KH = WorkInstructionKeyHolder.get(-1126586080L);
	private static final IKeyHolder<WorkInstruction> WI_TEST0000004_KH = WorkInstructionKeyHolder.get(-999999999L);
	private static final IKeyHolder<WorkInstruction> WI_TEST0000005_KH = WorkInstructionKeyHolder.get(-999999998L);
	

	
	/**
	 * Twin transhipment discharge lifted by straddle 701, where only one of the twins has a load work instruction.
	 * The load work instruction stays planned.
	 */
	public void testTwinTranshipmentContainerDischargeStraddleSwapLoadFail()
	{
		// execute holds the whole scenario. The template object does nothing until initAndExecute
		// is called at the end of the method.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// DVS_LLD is set to "1" in the shared parameter set "ECPRM1".
				// testTranshipmentContainerDischargeAndLoadToTruckDVSLLDFlagDisabled sets it to
				// "0" and expects the load to stay planned.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"1");
				// 86400 seconds is 24 hours, well over the three-hour gap that
				// prepareTranShipmentWorkInstructions puts between the discharge time (now + 4h)
				// and the load time (now + 7h).
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral()
						, "86400"); // 1day
				//Set Category to Transhipment
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);
				// Both twins must be marked transhipment. Each call also sets the container
				// position's loc type to vessel before the discharge instructions are built.
				updateContainerCategoryHold(CTR_TEST0000003_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);
				//Set P&W
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE);
				// Both cranes are set up before any work instruction, because
				// prepareTranShipmentWorkInstructions asserts that the "Rail Queue" and "Road
				// Queue" work queues exist and uses them.
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE);
				// Ties the two discharge instructions WI1 and WI3 together as the twin pair that
				// assertDispatch and assertLiftTwinContainers later handle in a single message.
				WorkFlowTestUtil.prepareVesselDischargeTwins(WI_TEST0000001_KH, WI_TEST0000003_KH, 1L, context);
				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
				// The load key is null, so prepareTranShipmentWorkInstructions skips the load
				// branch. Only container 1 gets a load instruction, and the empty load location
				// has no effect.
				prepareTranShipmentWorkInstructions(context, CTR_TEST0000003_NK, WI_TEST0000003_KH, null, "050884", "");
				
    				//Twin Straddle for Discharge (701) 
				prepareStraddles(context, CHE_701_NK);
	
				//Login CHE701 
				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);
				
                // Sends both containers in one dispatch message to 701. assertDispatch then checks
                // that each container appears in a ping reply.
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK,CTR_TEST0000003_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH,WI_TEST0000003_KH);
                //Discharge K31
	           	assertBentoDischarge(context, "1", "Q0105.A", null, CTR_TEST0000001_NK);
	           	assertBentoDischarge(context, "1", "Q0104.A", null, CTR_TEST0000003_NK);

				//	Twin Straddle 701 goes to location Q0105.A
				assertTwinDriveEmptyToQuayStraddle(CHE_701_NK, "Q0105.A", context);
				assertLiftTwinContainers(context, CHE_701_NK, CTR_TEST0000001_NK, CTR_TEST0000003_NK);
				// The load instruction WI2 is checked for move stage only. Passing no CHE key
				// means assertResult checks no carrier for it.
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.PLANNED);
				// A CheNaturalKey argument is compared against the ITV assignment first and
				// against the CHE assignment only when there is no ITV assignment.
				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY, CHE_701_NK);
				assertResult(WI_TEST0000003_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY, CHE_701_NK);
				// Message 2609 carries only the CHE id. The test uses it to read back the CHE's
				// current form and expects 701 to be on the laden-to-destination form.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
						"/message[@formId='FORM_LADEN_TO_DEST']", context);
			}
		};
		template.initAndExecute();
	}
	
	/**
	 * Twin transhipment discharge dispatched to straddle 701 but lifted by straddle 702, where only one of the twins
	 * has a load work instruction. The load work instruction stays planned.
	 */
	public void testTwinTranshipmentContainerDischargeDiffStraddleLoadSwapLoadFail()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"1");
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral()
						, "86400");
				//Set Category to Transhipment
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);
				updateContainerCategoryHold(CTR_TEST0000003_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);

				//Set P&W
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE);
				WorkFlowTestUtil.prepareVesselDischargeTwins(WI_TEST0000001_KH, WI_TEST0000003_KH, 1L,context);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
				// Both the load key and the load location are null here, so container 3 gets no
				// load instruction. The twin pair therefore has only one load, the same as in the
				// first test.
				prepareTranShipmentWorkInstructions(context, CTR_TEST0000003_NK, WI_TEST0000003_KH, null, "050884", null);
				// Container 2 gets only a discharge instruction (WI5). This gives straddle 702 a
				// job of its own to be dispatched to, while the twins go to 701.
				prepareTranShipmentWorkInstructions(context, CTR_TEST0000002_NK, WI_TEST0000005_KH, null, "050886", null);
				
				prepareStraddles(context, CHE_701_NK, CHE_702_NK);
	 
				//Login
				assertLogin(context, CHE_701_NK, CHE_702_NK);

				// assertBecomeAvailable expects each CHE to answer from FORM_UNAVAILABLE, so it
				// can only follow assertLogin for the same CHEs.
				assertBecomeAvailable(context, CHE_701_NK, CHE_702_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK,CTR_TEST0000003_NK);
                assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH,WI_TEST0000003_KH);
                assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000005_KH);
                //Discharge K31
	           	assertBentoDischarge(context, "1", "Q0104.A", null, CTR_TEST0000001_NK);
	           	assertBentoDischarge(context, "1", "Q0105.A", null, CTR_TEST0000003_NK);

				//	Straddle 702 goes to location Q0105.A and lifts the twins
				assertTwinDriveEmptyToQuayStraddle(CHE_702_NK, "Q0105.A", context);
				assertLiftTwinContainers(context, CHE_702_NK, CTR_TEST0000001_NK, CTR_TEST0000003_NK);
				// The twin discharges are expected to be carried by 702 and not by 701, the CHE
				// they were dispatched to.
				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY, CHE_702_NK);
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.PLANNED);
				assertResult(WI_TEST0000003_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY, CHE_702_NK);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='702'/></message>",
						"/message[@formId='FORM_LADEN_TO_DEST']", context);
			}
		};
		template.initAndExecute();
	}
		
	/**
	 * Twin transhipment discharge lifted by straddle 701, where both twins have a load work instruction.
	 * Both discharges complete and both loads are carried by 701.
	 */
	public void testTwinTranshipmentContainerDischargeStraddleSwapLoadSuccess()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"1");
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral()
						, "86400");
				//Set Category to Transhipment
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);
				updateContainerCategoryHold(CTR_TEST0000003_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context); 

				//Set P&W
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE);
				WorkFlowTestUtil.prepareVesselDischargeTwins(WI_TEST0000001_KH, WI_TEST0000003_KH, 1L,context);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
				// Both twins get a load instruction here (WI2 for container 1 and WI4 for
				// container 3), each with its own load location.
				prepareTranShipmentWorkInstructions(context, CTR_TEST0000003_NK, WI_TEST0000003_KH, WI_TEST0000004_KH, "050884", "050886");
				
				//Twin Straddle 701
				prepareStraddles(context, CHE_701_NK);
	 
				//Login Straddle 701 
				assertLogin(context, CHE_701_NK);
	
				assertBecomeAvailable(context, CHE_701_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK,CTR_TEST0000003_NK);
                //Discharge K31
	           	assertBentoDischarge(context, "1", "Q0105.A", null, CTR_TEST0000001_NK);
	           	assertBentoDischarge(context, "1", "Q0104.A", null, CTR_TEST0000003_NK);
				// Twin Straddle 701 goes to location Q0105.A and lifts the twins
				assertTwinDriveEmptyToQuayStraddle(CHE_701_NK, "Q0105.A", context);
				// Sends the same twin lift message as assertLiftTwinContainers: container 1 FWD,
				// container 3 AFT, starting from FORM_EMPTY_AT_ORIGIN.
				assertLiftTwinContainers2(context, CHE_701_NK, CTR_TEST0000001_NK, CTR_TEST0000003_NK);
				// A String argument is compared with the container's slot from getLocSlot. Here
				// the discharged container must be at "APRON" and its discharge move must be
				// COMPLETE.
				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.COMPLETE,"APRON");
				assertResult(WI_TEST0000003_KH, context, WorkExecutionMoveStage.COMPLETE,"APRON");
				// The load WI2 must now be CARRY_UNDERWAY on 701 and must still refer to container
				// 1. The container check compares the instruction's own container with
				// CTR_TEST0000001_NK.
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY, CHE_701_NK, CTR_TEST0000001_NK);
				assertResult(WI_TEST0000004_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY, CHE_701_NK, CTR_TEST0000003_NK);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
						"/message[@formId='FORM_LADEN_TO_DEST']", context);
			}
		};
		template.initAndExecute();
	}
	
	/**
	 * Single transhipment discharge lifted by straddle 701; the discharge completes and the load is carried by 701.
	 */
	public void testSingleTranshipmentContainerDischargeSwapToLoadStraddleSucess()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"1");
				// 14400 seconds is four hours, one hour more than the three-hour discharge-to-load
				// gap set in prepareTranShipmentWorkInstructions.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral()
						, "14400");
				//Set Category to Transhipment
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);

				//Set P&W
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");

				// 701 and 702 are each prepared, logged in and made available one after the other.
				// Only 701 is dispatched, so 702 is idle for the rest of this test.
				prepareStraddles(context, CHE_701_NK);
				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);
				prepareStraddles(context, CHE_702_NK);
				assertLogin(context, CHE_702_NK);
				assertBecomeAvailable(context, CHE_702_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                //Discharge K31
	           	assertBentoDischarge(context, "1", "Q0105.A", null, CTR_TEST0000001_NK);
	           	
				// Single-container straddle flow: drive to the row, lift at the same slot, then
				// confirm the container. Each helper sends its message from the form the previous
				// helper left the CHE on.
				assertDriveEmptyToRow(context, "Q0105.A", CHE_701_NK);
				assertLiftContainer(context, "Q0105.A", CHE_701_NK);
				assertConfirmContainer(context, CTR_TEST0000001_NK, CHE_701_NK);

				// After the lift and confirm, the discharge must be complete at "APRON" and the
				// load WI2 must be carried by 701 with container 1.
				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.COMPLETE, "APRON");
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY,CHE_701_NK, CTR_TEST0000001_NK);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
						"/message[@formId='FORM_LADEN_TO_DEST']", context);
			}
		};
		template.initAndExecute();
		
	}
	
	/**
	 * Single transhipment discharge dispatched to straddle 701 but lifted by straddle 702 from idle;
	 * the discharge completes and the load is carried by 702.
	 */
	public void testSingleTranshipmentContainerDischargeDifferentStraddleLiftSwapSucesss()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"1");
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral(),
						"14400");
				//Set Category to Transhipment 
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);

				//Set P&W on rail queue and road queue
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");

				
				//Straddles 701 & 702
				prepareStraddles(context, CHE_701_NK,CHE_702_NK);
	
				//Login all CHE
				assertLogin(context, CHE_701_NK, CHE_702_NK);
	
				assertBecomeAvailable(context, CHE_701_NK, CHE_702_NK);
	
				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                // Only 701 gets the dispatch. 702 is never dispatched in this test.
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                //Discharge K31
	           	assertBentoDischarge(context, "1", "Q0105.A", null, CTR_TEST0000001_NK);
	           	// straddle 702 lifts the container from idle
	           	assertLiftFromIDLE(context, "Q0105.A", CHE_702_NK);
				assertConfirmContainer(context, CTR_TEST0000001_NK, CHE_702_NK);

				// The discharge dispatched to 701 completes, and the load WI2 is expected on 702,
				// the CHE that lifted and confirmed the container.
				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.COMPLETE, "APRON");
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY, CHE_702_NK, CTR_TEST0000001_NK);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='702'/></message>",
						"/message[@formId='FORM_LADEN_TO_DEST']", context);
			}
		};
		template.initAndExecute();
	}
	
	/**
	 * Single transhipment discharged onto truck 720; the discharge completes and the load is carried by the truck.
	 */
	public void testTranshipmentContainerDischargeAndLoadToTruck()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral()
						, "1");
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral(),
						"14400");
				//Set Category to Transhipment
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);
				//Prepare Crane
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE_TRUCKS);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE_TRUCKS);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
				//Prepare trucks
				prepareTrucks(context, Arrays.asList("720"), Arrays.asList("TEST0000003"));
				prepareTrucks(context, Arrays.asList("721"), Arrays.asList("TEST0000004"));

				// This helper always uses CHID 720 and moves it from the trailer selection form to
				// FORM_TRUCK_IDLE. Truck 721 is prepared but is not taken through this step.
				assertBecomeAvailableFromCheSelection(context);
				
				// Dispatches WI1 for container 1 to the truck directly through
				// DispatchRequestProcessor, not through an RDT message. The instruction is still
				// PLANNED afterwards.
				assertReceiveJobOnITV(CHE_720_NK, context);

				assertDriveEmptyToQuay(CHE_720_NK, context);

				assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000001_KH);

				// Tier "0" with a null slot makes assertBentoDischarge name CHE "720" on the event
				// subject, so the container is discharged onto the truck instead of into a yard
				// slot.
				assertBentoDischarge(context, "0", null, "720", CTR_TEST0000001_NK);
				// wait until the truck reaches the laden to destination form
				Ecn4Util.waitForEvent(new IEventCheck() {
						@Override
						public boolean eventOccured() {
							IStateContext stateContext = XmlRdtHelper.getStateContext(CHE_720_NK, context);
							StateId stateId = stateContext.getCurrentState();
							return StateId.find("FORM_TRUCK_LADEN_TO_DEST").equals(stateId);
						}
					}, 500L, 30000L);

				// On a truck the discharge is expected to complete at "APRON", and the load WI2 is
				// expected to be CARRY_UNDERWAY on 720 with container 1.
				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.COMPLETE, "APRON");
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY,CHE_720_NK, CTR_TEST0000001_NK);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", context);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Transhipment discharged onto truck 720 with the direct vessel load flag disabled; the load stays planned.
	 */
	public void testTranshipmentContainerDischargeAndLoadToTruckDVSLLDFlagDisabled()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// DVS_LLD is "0" here, the only test that sets it off. It is the only change in
				// this test's setup compared with the 7200-second truck tests.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"0");
				// 7200 seconds is two hours, shorter than the three-hour gap between the discharge
				// time (now + 4h) and the load time (now + 7h).
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral(),
						"7200");
				//Set Category to Transhipment
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);
				//Prepare Crane
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE_TRUCKS);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE_TRUCKS);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
				//Prepare trucks
				prepareTrucks(context, Arrays.asList("720"), Arrays.asList("TEST0000003"));

				assertBecomeAvailableFromCheSelection(context);
				assertReceiveJobOnITV(CHE_720_NK, context);
				assertDriveEmptyToQuay(CHE_720_NK, context);
				assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000001_KH);

				assertBentoDischarge(context, "0", null, "720", CTR_TEST0000001_NK);

				// Unlike testTranshipmentContainerDischargeAndLoadToTruck, the discharge does not
				// complete here: it stays CARRY_UNDERWAY on 720, and the load WI2 stays PLANNED.
				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY,CHE_720_NK);
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.PLANNED);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Import container discharged onto truck 720; the load stays planned.
	 */
	public void testTranshipmentContainerDischargeAndLoadToTruckImportContainers()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"1");
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral(),
						"7200");
				//Set Category to Import
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.IMPORT.getQCatType(), false, context);
				//Prepare Crane
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE_TRUCKS);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE_TRUCKS);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
				//Prepare trucks
				prepareTrucks(context, Arrays.asList("720"), Arrays.asList("TEST0000003"));

				assertBecomeAvailableFromCheSelection(context);
				assertReceiveJobOnITV(CHE_720_NK, context);
				assertDriveEmptyToQuay(CHE_720_NK, context);
				assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000001_KH);

				assertBentoDischarge(context, "0", null, "720", CTR_TEST0000001_NK);

				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY,CHE_720_NK);
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.PLANNED);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Transhipment container on hold discharged onto truck 720; the load stays planned.
	 */
	public void testTranshipmentContainerDischargeAndLoadToTruckContainerHold()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"1");
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral(),
						"7200");
				//Set Hold and Category of transhipment type
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), true, context);
				//Prepare Crane
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE_TRUCKS);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE_TRUCKS);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
				//Prepare trucks
				prepareTrucks(context, Arrays.asList("720"), Arrays.asList("TEST0000003"));

				assertBecomeAvailableFromCheSelection(context);
				assertReceiveJobOnITV(CHE_720_NK, context);

				assertDriveEmptyToQuay(CHE_720_NK, context);
				assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000001_KH);

				assertBentoDischarge(context, "0", null, "720", CTR_TEST0000001_NK);

				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY,CHE_720_NK);
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.PLANNED);
			}
		};
		template.initAndExecute();
	}
	
	/**
	 * Transhipment discharged onto truck 720 with a buffer time that does not cover the load; the load stays planned.
	 */
	public void testTranshipmentContainerDischargeAndLoadToTruckBufferTimeNotInRange()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"1");
				// Same two-hour buffer as the other non-swap truck tests. Here it is the only
				// difference from the successful truck case apart from the buffer value itself
				// (14400 there).
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral(),
						"7200"); 
				//Set Category of transhipment type
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);
				//Prepare Crane
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE_TRUCKS);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE_TRUCKS);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
				//Prepare trucks
				prepareTrucks(context, Arrays.asList("720"), Arrays.asList("TEST0000003"));

				assertBecomeAvailableFromCheSelection(context);
				assertReceiveJobOnITV(CHE_720_NK, context);

				assertDriveEmptyToQuay(CHE_720_NK, context);
				assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000001_KH);

				assertBentoDischarge(context, "0", null, "720", CTR_TEST0000001_NK);

				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY,CHE_720_NK);
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.PLANNED);
			}
		};
		template.initAndExecute();
	}
	
	/**
	 * Twin transhipment discharge where only the first twin has a load, dispatched to straddle 701 and lifted
	 * as a single container; the first discharge completes, the second twin stays planned.
	 */
	public void testTwinTranshipmentContainerOneDischargeLoadtraddleSwapSucesssSingle()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"1");
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral()
						, "86400");
				//Set category transhipment
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);
				updateContainerCategoryHold(CTR_TEST0000003_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);

				//Set P&W
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE);
				WorkFlowTestUtil.prepareVesselDischargeTwins(WI_TEST0000001_KH, WI_TEST0000003_KH,  1L, context);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
				// Container 3 also gets a load (WI4). The twin is never discharged or lifted, so
				// both of its instructions are expected to stay PLANNED.
				prepareTranShipmentWorkInstructions(context, CTR_TEST0000003_NK, WI_TEST0000003_KH, WI_TEST0000004_KH, "050884", "050887");
				
				//Twin Straddle 701
				prepareStraddles(context, CHE_701_NK);
	
				//Login CHE 

				assertLogin(context, CHE_701_NK);
	
				assertBecomeAvailable(context, CHE_701_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK,CTR_TEST0000003_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH,WI_TEST0000003_KH);
                //Discharge K31
	           	assertBentoDischarge(context, "1", "Q0104.A", null, CTR_TEST0000001_NK);
				assertDriveEmptyToRow(context, "Q0105.A", CHE_701_NK);
				assertLiftContainer(context, "Q0105.A", CHE_701_NK);
				assertConfirmContainer(context, CTR_TEST0000001_NK, CHE_701_NK);

				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.COMPLETE, "APRON");
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY,CHE_701_NK, CTR_TEST0000001_NK);
				// WI3 and WI4 belong to the twin that was never discharged, so both are expected
				// to remain PLANNED after the first container's swap completes.
				assertResult(WI_TEST0000003_KH, context, WorkExecutionMoveStage.PLANNED);
				assertResult(WI_TEST0000004_KH, context, WorkExecutionMoveStage.PLANNED);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
						"/message[@formId='FORM_LADEN_TO_DEST']", context);
				
			}
		};
		template.initAndExecute();
	}
	
	/**
	 * Twin transhipment discharge dispatched to straddle 701, first twin lifted as a single container by straddle 702;
	 * the first discharge completes, the second twin stays planned.
	 */
	public void testTwinTranshipmentContainerOneDischargeDiffStraddleLoadSwapSucesssSingle()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"1");
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral()
						, "86400");
				//Set Category to Transhipment
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);
				updateContainerCategoryHold(CTR_TEST0000003_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);

				//Set P&W
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE);
				WorkFlowTestUtil.prepareVesselDischargeTwins(WI_TEST0000001_KH, WI_TEST0000003_KH, 1L, context);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
				prepareTranShipmentWorkInstructions(context, CTR_TEST0000003_NK, WI_TEST0000003_KH, WI_TEST0000004_KH, "050884", "050887");

				// Container 2 only gives 702 a dispatch of its own (WI5), as in
				// testTwinTranshipmentContainerDischargeDiffStraddleLoadSwapLoadFail.
				prepareTranShipmentWorkInstructions(context, CTR_TEST0000002_NK, WI_TEST0000005_KH, null, "050886", null);

				prepareStraddles(context, CHE_701_NK,CHE_702_NK);

				//Login CHE 
				assertLogin(context, CHE_701_NK,  CHE_702_NK);
	
				assertBecomeAvailable(context, CHE_701_NK, CHE_702_NK);

				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK,CTR_TEST0000003_NK);
				assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);

                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH,WI_TEST0000003_KH);
                assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000005_KH);
                
	           	//Discharge 
	           	assertBentoDischarge(context, "1", "Q0104.A", null, CTR_TEST0000001_NK);
				
				// 702, not 701, drives to Q0105.A and lifts the first container as a single move,
				// even though the twin pair was dispatched to 701.
				assertDriveEmptyToRow(context, "Q0105.A", CHE_702_NK);
				assertLiftContainer(context, "Q0105.A", CHE_702_NK);
				assertConfirmContainer(context, CTR_TEST0000001_NK, CHE_702_NK);

				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.COMPLETE, "APRON");
				// The load WI2 follows 702, the CHE that confirmed container 1. The twin's
				// instructions WI3 and WI4 are expected untouched.
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY,CHE_702_NK, CTR_TEST0000001_NK);
				assertResult(WI_TEST0000003_KH, context, WorkExecutionMoveStage.PLANNED);
				assertResult(WI_TEST0000004_KH, context, WorkExecutionMoveStage.PLANNED);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='702'/></message>",
						"/message[@formId='FORM_LADEN_TO_DEST']", context);
				
			}
		};
		template.initAndExecute();
	}

	/**
	 * Twin transhipment discharge dispatched to straddle 701 and lifted by straddle 702, where both twins have a load;
	 * both discharges complete and both loads are carried by 702.
	 */
	public void testTwinTranshipmentContainerDischargedDiffStraddleLoadSwapSucesss()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"1");
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral()
						, "86400");
				//Set Category to Transhipment
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);
				updateContainerCategoryHold(CTR_TEST0000003_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);

				//Set P&W
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE);
				WorkFlowTestUtil.prepareVesselDischargeTwins(WI_TEST0000001_KH, WI_TEST0000003_KH, 1L, context);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
				// The load location for container 3 is "050886", the same string used as container
				// 2's discharge location a few lines below.
				prepareTranShipmentWorkInstructions(context, CTR_TEST0000003_NK, WI_TEST0000003_KH, WI_TEST0000004_KH, "050884", "050886");

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000002_NK, WI_TEST0000005_KH, null, "050886", null);

				prepareStraddles(context, CHE_701_NK,CHE_702_NK);

				//Login CHE
				assertLogin(context, CHE_701_NK,  CHE_702_NK);
	                  
				assertBecomeAvailable(context, CHE_701_NK, CHE_702_NK);

				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK,CTR_TEST0000003_NK); 
				assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);
                
	           	//Discharge K31
	           	assertBentoDischarge(context, "1", "Q0105.A", null, CTR_TEST0000001_NK);
	           	assertBentoDischarge(context, "1", "Q0104.A", null, CTR_TEST0000003_NK);
				// Container 2 is also discharged, to Q0106.A, but it is never lifted in this test
				// and no result is checked for WI5.
				assertBentoDischarge(context, "1", "Q0106.A", null, CTR_TEST0000002_NK);

				// 702 goes to the twin location and performs the twin lift. The expected results
				// then put both completed discharges and both loads on 702.
				assertTwinDriveEmptyToQuayStraddle(CHE_702_NK, "Q0105.A", context);

				assertLiftTwinContainers2(context, CHE_702_NK, CTR_TEST0000001_NK, CTR_TEST0000003_NK);
				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.COMPLETE, "APRON");
				assertResult(WI_TEST0000003_KH, context, WorkExecutionMoveStage.COMPLETE,"APRON");
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY,CHE_702_NK, CTR_TEST0000001_NK);
				assertResult(WI_TEST0000004_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY,CHE_702_NK, CTR_TEST0000003_NK);
		                    
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='702'/></message>",
						"/message[@formId='FORM_LADEN_TO_DEST']", context);
				
			}
		};
		template.initAndExecute();
	}

	/**
	 * Twin transhipment discharged onto truck 720, where only the first twin has a load; the load stays planned.
	 */
	public void testTwinTranshipmentContainerDischargeAndLoadToTruck()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DVS_LLD.getLiteral(),
						"1");
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.BUF_DLD.getLiteral()
						, "86400");
				//Set Category to Transhipment
				updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);
				updateContainerCategoryHold(CTR_TEST0000003_NK, QCategoryType.TRANSSHIP.getQCatType(), false, context);

				//Prepare Crane
				prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE_TRUCKS);
				prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL2", PowDispatchMode.OPTIMIZE_TRUCKS);

				prepareTranShipmentWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
				prepareTranShipmentWorkInstructions(context, CTR_TEST0000003_NK, WI_TEST0000003_KH, null, "050884", null);
				// In this test the twin pairing is done after the work instructions are prepared,
				// whereas the straddle twin tests do it before.
				WorkFlowTestUtil.prepareVesselDischargeTwins(WI_TEST0000001_KH, WI_TEST0000003_KH, 1L, context);

				//Prepare trucks
				prepareTrucks(context, Arrays.asList("720"), Arrays.asList("TEST0000002"));

				assertBecomeAvailableFromCheSelection(context);
				assertReceiveJobOnITV(CHE_720_NK, context);
				// The twin helper dispatches WI3 for container 3 to the same truck, after
				// assertReceiveJobOnITV has dispatched WI1 for container 1.
				assertTwinReceiveJobOnITV(CHE_720_NK, context);
				assertDriveEmptyToQuay(CHE_720_NK, context);
				// Sends the same drive-empty-to-K31 message a second time and again expects
				// FORM_TRUCK_EMPTY_AT_ORIGIN.
				assertTwinDriveEmptyToQuay(CHE_720_NK, context);
				assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000001_KH, WI_TEST0000003_KH);

				// Both twins are discharged onto 720 with tier "0". Container 3 has no load, and
				// WI2 is then expected to stay PLANNED.
				assertBentoDischarge(context, "0", null, "720", CTR_TEST0000001_NK);
				assertBentoDischarge(context, "0", null, "720", CTR_TEST0000003_NK);

				assertResult(WI_TEST0000001_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY, CHE_720_NK);
				assertResult(WI_TEST0000002_KH, context, WorkExecutionMoveStage.PLANNED);
				assertResult(WI_TEST0000003_KH, context, WorkExecutionMoveStage.CARRY_UNDERWAY, CHE_720_NK);
			}
		};
		template.initAndExecute();
	}
	
	// Prepares each listed CHE as a straddle. It writes kind, operating mode and twin flags
	// straight into the object's fields, then assigns pool K31 through a metafield update. It must
	// run before assertLogin, because login and dispatch act on these settings.
	private void prepareStraddles(IEcn4Context inContext, CheNaturalKey ...inCHEids)
	{
		for (CheNaturalKey cheID : inCHEids) {
			Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheID, inContext);
			assertNotNull(che);
			// Enum ordinals are stored as longs. Reordering the constants of CheKind or
			// CheOperatingMode would change the values written here.
			Ecn4Util.setValue(che, "_cheKind", (long)CheKind.STRAD.ordinal());
			Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.SELF_COMPLETE.ordinal());
			Ecn4Util.setValue(che, "_twinLiftCapable", true);
			Ecn4Util.setValue(che, "_twinCarryCapable", true);
			// The pool is looked up again for every CHE. All listed CHEs end up in pool K31,
			// whatever pool they were in before.
			Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K31"), inContext);
			assertNotNull(pool);
			DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
		}
	}

	/**
	 * Assert that the work instructions are dispatched to the given CHE
	 */
	@SafeVarargs
	private final void assertWorkInstructionsAssignedToCHE(IEcn4Context inContext, CheNaturalKey inCHEid,
	                                                       IKeyHolder<WorkInstruction>... inWIids)
	{
		// Checks each work instruction's work execution. The assignment that matches the CHE's
		// kind must exist, it must be dispatched to this CHE, and its CHE must equal this one by
		// key. With no instruction keys, only the CHE's existence is checked.
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
		assertNotNull(che);
		for (IKeyHolder<WorkInstruction> workInstructionKeyHolder : inWIids) {
			WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
					workInstructionKeyHolder.getKey(), inContext);
			assertNotNull(workInstruction);
			WorkExecution workExecution = workInstruction.getWorkExecution();
			assertNotNull(workExecution);
			WorkAssignment workAssignment = workExecution.getWorkAssignmentByCheKind(che);
			assertNotNull(workAssignment);
			Che assignedChe = workAssignment.getChe();
			assertNotNull(assignedChe);
			// The assigned CHE is compared by key, not by object identity, because a lookup may
			// return a different instance of the same CHE.
			assertTrue(workExecution.isDispatched(che) && assignedChe.equalsByKey(che));
		}
	}

	/**
	 * Login all the straddles
	 * @param inContext
	 * @throws Exception
	 */

	private void assertLogin(IEcn4Context inContext, CheNaturalKey... inCHEids) throws Exception
	{
		// Each CHE sends a FORM_LOGIN message (AVAL='L', pool UNASSIGNED) and must be moved to
		// FORM_UNAVAILABLE. assertBecomeAvailable relies on that form as its starting point.
		for (CheNaturalKey cheNaturalKey : inCHEids) {
			String cheID = cheNaturalKey.value();
			String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
					"  <che CHID='" + cheID + "'>" +
					"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";
			assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
		}
	}

	/**
	 * Make the straddles available to dispatch work. Assert state is IDLE and WORKING
	 * @param inContext
	 * @throws Exception
	 */
	private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey ...inCHEids) throws Exception
	{
		for (CheNaturalKey cheNaturalKey : inCHEids) {
			String cheID = cheNaturalKey.value();
			// AVAL='A' is sent from FORM_UNAVAILABLE. The reply must be FORM_IDLE, and the CHE's
			// EC state must then show job step IDLE and status WORKING.
			String inputMsg = "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
					"  <che CHID='" + cheID + "'>" +
					"    <user AVAL='A'/>" +
					"  </che>" +
					"</message>";
			assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
			assertNotNull(che);
			CheECState ecState = che.getECState();
			assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
			assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
		}
	}

	// Places the container on the vessel (loc type 'V', the given vessel id). It marks the
	// instruction as a "DSCH" move and sets both the move stage and the confirmed move stage of
	// its work execution to PLANNED. prepareTranShipmentWorkInstructions calls it with "TESTVSL1".
	private void prepareDischargeWorkInstructionOnVessel(@NotNull ContainerNaturalKey inContainerNaturalKey,
	                                               @NotNull IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey,
	                                               String inVesselID,
	                                               @NotNull IEcn4Context inContext)
		{
	
			Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
			assertNotNull(container);
			Map<MetafieldId, Object> containerMap = new HashMap<MetafieldId, Object>();
			containerMap.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
			containerMap.put(ContainerPositionBizMetafield.LOC_ID, inVesselID);
			DomainModelTestUtil.update(container.getContainerPosition(), containerMap, inContext);
		
		
			Map<MetafieldId, Object> workInstructionMap = new HashMap<MetafieldId, Object>();
			workInstructionMap.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
			// The update is given the key holder itself, not a loaded WorkInstruction. The
			// instruction is loaded only afterwards, to reach its work execution.
			DomainModelTestUtil.update(inWorkInstructionNaturalKey, workInstructionMap, inContext);
		
			WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionNaturalKey
					.getKey(), inContext);
			assertNotNull(workInstruction);
			WorkExecution workExecution = workInstruction.getWorkExecution();
			assertNotNull(workExecution);
			// The XPS ordinal of PLANNED is written to MOVE_STAGE and CONF_MOVE_STAGE alike, so
			// both start from the same stage before any dispatch.
			long moveStage = WorkExecutionMoveStage.PLANNED.getXpsOrdinal();
			Map<MetafieldId, Object> workExecutionMap = new HashMap<MetafieldId, Object>();
			workExecutionMap.put(WorkExecutionBizMetafield.MOVE_STAGE, moveStage);
			workExecutionMap.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage);
			
			DomainModelTestUtil.update(workExecution, workExecutionMap, inContext);		
		}
	
	
	// Sets the load side. The container's position becomes loc type 'Y' with id "EC", and the
	// instruction gets move kind LOAD with destination loc type 'V' and the given vessel. Its work
	// execution is set to PLANNED for both move stages.
	private void prepareLoadWorkInstructionToVessel(@NotNull ContainerNaturalKey inContainerNaturalKey,
            @NotNull IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey,
            String inVesselID,
            @NotNull IEcn4Context inContext)
	{
		
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);
		Map<MetafieldId, Object> containerMap = new HashMap<MetafieldId, Object>();
		// This runs after the discharge preparation for the same container. For containers that
		// have a load, the position metafields end at 'Y'/"EC" and no longer at the vessel.
		containerMap.put(ContainerPositionBizMetafield.LOC_TYPE, 'Y');
		containerMap.put(ContainerPositionBizMetafield.LOC_ID, "EC");
		DomainModelTestUtil.update(container.getContainerPosition(), containerMap, inContext);
		
		
		Map<MetafieldId, Object> workInstructionMap = new HashMap<MetafieldId, Object>();
		workInstructionMap.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.toString());
		workInstructionMap.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
		workInstructionMap.put(WorkInstructionBizMetafield.LOC_ID, inVesselID);
		DomainModelTestUtil.update(inWorkInstructionNaturalKey, workInstructionMap, inContext);
		
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionNaturalKey
				.getKey(), inContext);
		assertNotNull(workInstruction);
		WorkExecution workExecution = workInstruction.getWorkExecution();
		assertNotNull(workExecution);
		long moveStage = WorkExecutionMoveStage.PLANNED.getXpsOrdinal();
		Map<MetafieldId, Object> workExecutionMap = new HashMap<MetafieldId, Object>();
		workExecutionMap.put(WorkExecutionBizMetafield.MOVE_STAGE, moveStage);
		workExecutionMap.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage);
			
		DomainModelTestUtil.update(workExecution, workExecutionMap, inContext);		
	}

	private void prepareCrane(IEcn4Context inContext,
	                          PointOfWorkNaturalKey inPointOfWorkNaturalKey, String inWorkQueue,
	                          String inVesselCode,
	                          PowDispatchMode inPowDispatchMode)
	{
		// Sets the point of work's dispatch mode and the crane's vessel code, and types and flags
		// the named work queue. It then links the queue to the first work shift owned by this
		// point of work. The crane CHE is found by the point of work's own key text.
		PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
		assertNotNull(pointOfWork);
		DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)inPowDispatchMode.ordinal()), inContext);
		DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW,pointOfWork.getKey()), inContext);
		Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
		assertNotNull(crane);
		DomainModelTestUtil.update(crane, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.VESSEL_CODE, inVesselCode), inContext);
		//Add the first shift corresponfing to the vessel visit
		final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
		// The read action only collects all work shifts from the mapper. It is built here but runs
		// only at action.execute below.
		AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
			@Override
			protected void run(ActionResult<List<WorkShift>> inResult) {
				inResult.setResultValue(workShiftMapper.getAll());
			}
		};
		// Example: "Road Queue" is not equal to DISCH_QUEUE ("Rail Queue"), so it gets the
		// LOAD_WORK_QUEUE ordinal. Only "Rail Queue" gets DISCHARGE_WORK_QUEUE.
		Long workQueueType = inWorkQueue.equals(DISCH_QUEUE) ?
				(long)WorkQueueType.DISCHARGE_WORK_QUEUE.ordinal() : (long)WorkQueueType.LOAD_WORK_QUEUE.ordinal();
		WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(inWorkQueue.trim()), inContext);
		assertNotNull(workQueue);
		DomainModelTestUtil.update(workQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.Q_IS_BLUE, true), inContext);
		DomainModelTestUtil.update(workQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.TYPE, workQueueType), inContext);
		assertNotNull(workQueue);
		ActionResult<List<WorkShift>> actionResult = action.execute();
		// Rethrows any failure raised inside the read action, so a failed shift read stops the
		// test here and not at a later null.
		actionResult.throwExceptionIfExists();
		List<WorkShift> workShifts = actionResult.getResultValue();
		// A null shift list leaves the queue without a related shift. Otherwise only the first
		// shift owned by this point of work is changed, because of the break.
		if (workShifts != null)
			for (WorkShift shift : workShifts) {
				if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
					// The shift starts now and lasts 3600 seconds (one hour) for the crane's
					// vessel visit, and it becomes the queue's first related shift.
					Date now = new Date();
					DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
					DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
					DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.VISIT, inVesselCode), inContext);
					DomainModelTestUtil.update(workQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
					break;

				}
			}
	}

	private void assertDispatch(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, ContainerNaturalKey... inContainerNaturalKeys) throws Exception
	{
		// Sends all containers in one FORM_IDLE dispatch message with action 'A' and expects
		// FORM_EMPTY_TO_ORIGIN. Then one ping per container must return that container's EQID.
		// Example: two keys give two container elements and two pings.
		String cheID = inCheNaturalKey.value();
		StringBuilder containerMsg = new StringBuilder();
		for (ContainerNaturalKey containerNaturalKey : inContainerNaturalKeys) {
			containerMsg.append("<container EQID='").append(containerNaturalKey).append("'/>");
		}
		String inputMsg = "<message type='2630' MSID='4' formId='FORM_IDLE'>" +
				"  <che CHID='" + cheID + "' action='A'>" + containerMsg.toString() +
				"  </che>" +
				"</message>";
		String pingInputMsg = "<message type='2609'  MSID='8'>" +
				"  <che CHID='" + inCheNaturalKey + "'/>" +
				"</message>";
		// The dispatch message is sent once for the whole list. The pings follow and only read
		// back the CHE's current job.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
		for (ContainerNaturalKey containerNaturalKey : inContainerNaturalKeys) {
			assertMessageRequestResponseXPath(pingInputMsg, "//container[@EQID='" + containerNaturalKey + "']", inContext);
		}
	}

	private void updateContainerCategoryHold(ContainerNaturalKey inContainerNaturalKey, Character inQCategory, boolean inHold,
	                                         IEcn4Context inContext)
	{
		// Sets the queue category and HOLD_3 through a metafield update keyed by the container's
		// natural key. Before that, it writes the position's loc type directly as vessel.
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);
		Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
		map.put(ContainerArgoBizMetafield.Q_CATEGORY, inQCategory);
		map.put(ContainerArgoBizMetafield.HOLD_3, inHold);
		ContainerPosition containerPos = container.getContainerPosition();
		assertNotNull(containerPos);
		// This direct field write happens before the metafield update and is the container's loc
		// type until a later preparation step changes the position again.
		Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
		DomainModelTestUtil.update(inContainerNaturalKey, map, inContext);
	}
	
	private void prepareTranShipmentWorkInstructions(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey
			, @NotNull IKeyHolder<WorkInstruction> inDischargeWIKey, @Nullable IKeyHolder<WorkInstruction> inLoadWIKey, @NotNull String inDischLoc, @Nullable String inLoadLoc ) 
	{
		// The container is not asserted here. When it is null, the load instruction later gets the
		// fallback gkey 999 in place of the container's own G_KEY.
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		//check and create WI
		WorkInstruction workInstructionDischarge = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inDischargeWIKey.getKey(), inContext);
		// The discharge instruction is created only when no instruction exists under the given
		// key, with the values 1L and 1.0 and the discharge location. The load is created in the
		// same way below with 2L and 2.0.
		if (workInstructionDischarge == null) {
			//create 1st move
			WorkFlowTestUtil.createWorkInstruction(inContainerNaturalKey, inDischargeWIKey, 1L, 1.0, inDischLoc, inContext);
			workInstructionDischarge = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 
					inDischargeWIKey.getKey(), inContext);
			assertNotNull(workInstructionDischarge);
		}
		// The discharge move goes from the discharge location to "EC". A load move, when present,
		// starts at "EC", so both moves meet at the same point.
		WorkFlowTestUtil.prepareMove(inContainerNaturalKey, inDischLoc, inDischargeWIKey, "EC", inContext);

		//Discharge work instructions on Vessel
		prepareDischargeWorkInstructionOnVessel(inContainerNaturalKey, inDischargeWIKey, "TESTVSL1", inContext);
		WorkQueue workQueueDischarge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(DISCH_QUEUE), inContext);
		assertNotNull(workQueueDischarge);
		//Set Que and ECS time on discharge work instruction
		Calendar estimatedMoveTime = Calendar.getInstance();
		estimatedMoveTime.add(Calendar.HOUR, 4);
		Object containerGkey = container != null ? container.getValue(XpsObjectSharedBizMetafield.G_KEY) : Long.valueOf(999L);
		Ecn4Util.setValue(workInstructionDischarge, "_queueRef", workQueueDischarge);
		// The discharge instruction is marked as not a definite move, and it is queued on the
		// discharge queue found above.
		Ecn4Util.setValue(workInstructionDischarge, "_isDefiniteMove", false);
		Ecn4Util.setValue(workInstructionDischarge, "_estimatedMoveTime", estimatedMoveTime.getTime());
		
		// A load is prepared only when both the load key and the load location are non-null. A
		// null key or a null location means a discharge-only container.
		if (null != inLoadWIKey && null != inLoadLoc)
		{
			// the load is planned three hours after the discharge
			estimatedMoveTime.add(Calendar.HOUR, 3);
			//create load work instructions
			WorkInstruction workInstructionLoad = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inLoadWIKey.getKey(), inContext);
			if (workInstructionLoad == null) {
				//create 2nd move
				WorkFlowTestUtil.createWorkInstruction(inContainerNaturalKey, inLoadWIKey, 2L, 2.0, inLoadLoc, inContext);
				workInstructionLoad = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inLoadWIKey.getKey(), inContext);
				assertNotNull(workInstructionLoad);
			}
			//Set Que and ECS time on load work instruction
			WorkQueue workQueueLoad = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(LOAD_QUEUE), inContext);
			assertNotNull(workQueueLoad);
			Ecn4Util.setValue(workInstructionLoad, "_queueRef", workQueueLoad);
			// The load instruction is tied to the same container through the gkey, and its carrier
			// location is TESTVSL2, the vessel that prepareCrane gives to K32.
			Ecn4Util.setValue(workInstructionLoad, "_containerGkey", containerGkey);
			Ecn4Util.setValue(workInstructionLoad, "_estimatedMoveTime", estimatedMoveTime.getTime());
			Ecn4Util.setValue(workInstructionLoad, "_carrierLocId", "TESTVSL2");
			WorkFlowTestUtil.prepareMove(inContainerNaturalKey, "EC", inLoadWIKey, inLoadLoc, inContext);
			// Runs after the load move is prepared, so the load instruction's move kind, vessel
			// destination and PLANNED stages are the last values written.
			prepareLoadWorkInstructionToVessel(inContainerNaturalKey, inLoadWIKey, "TESTVSL2", inContext);
		}
	}

	// Checks one work instruction against each extra argument, chosen by the argument's type. Move
	// stage, CHE key, container key, String slot and move kind are each compared. Arguments of any
	// other type are ignored. Example: (CARRY_UNDERWAY, CHE_701_NK, CTR_TEST0000001_NK) makes
	// three checks.
	private void assertResult(@NotNull IKeyHolder<WorkInstruction> inKeyHolder, @NotNull IEcn4Context inContext, @NotNull Object... inValidateResult) {
		WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inKeyHolder.getKey(), inContext);
		assertNotNull(wi);
		WorkExecution we = wi.getWorkExecution();
		assertNotNull(we);
		Container container = wi.getContainer();
		assertNotNull(container);
		for (Object validateObj : inValidateResult) {
			if (validateObj instanceof WorkExecutionMoveStage) {
				assertEquals(validateObj, we.getMoveStageEnum());
			} else if (validateObj instanceof CheNaturalKey) {
				// The ITV assignment takes precedence. When neither an ITV nor a CHE assignment
				// exists, a CHE key argument checks nothing.
				if (we.getItvWorkAssignment() != null) {
					CheNaturalKey cheNaturalKey = we.getItvWorkAssignment().getChe().getNaturalKey();
					assertNotNull(cheNaturalKey);
					assertEquals(validateObj, cheNaturalKey);
				} else if (we.getCheWorkAssignment() != null) {
					CheNaturalKey cheNaturalKey = we.getCheWorkAssignment().getChe().getNaturalKey();
					assertNotNull(cheNaturalKey);
					assertEquals(validateObj, cheNaturalKey);
				}
			} else if (validateObj instanceof ContainerNaturalKey) {
				assertEquals(validateObj, container.getNaturalKey());
			} else if (validateObj instanceof String) {
				// A String argument is compared with the container's current slot, for example
				// "APRON" once a discharge is complete, not with a location of the instruction.
				assertEquals(validateObj, container.getLocSlot(inContext));
			} else if (validateObj instanceof WorkInstructionMoveKind) {
				assertEquals(validateObj, wi.getMoveKindEnum());
			}
		}
	}

	private void assertBentoDischarge(@NotNull IEcn4Context inContext, @NotNull String inTier, @Nullable String inLocSlot, @Nullable String inCheId, @NotNull ContainerNaturalKey ...inContainerNaturalKeys)
	{
		// Builds one vesselDischarge EcEvent from crane K31 with one subject per container, lane
		// "0" and the given tier. It passes the event through EcEventMessageProcessor and requires
		// a successful "response" node back.
		BentoNode requestNode = new BentoNode("EcEvent");
		requestNode.addString("eventType", "vesselDischarge");
		requestNode.addInstant("eventTime", new Date());
		requestNode.addString("eventChe", "K31");
		BentoNode subjectsNode = new BentoNode("eventSubjects");
		for (ContainerNaturalKey containerNaturalKey : inContainerNaturalKeys) {
			BentoNode subjectNode = new BentoNode("eventSubject");
			subjectNode.addString("eventEquipment", containerNaturalKey.toString());
			subjectNode.addString("eventLane", "0");
			subjectNode.addString("eventTier", inTier);
			// A non-null slot wins: the subject gets yard loc "Y" and that slot. Only when the
			// slot is null is the CHE id used, which puts the container on that CHE.
			if (inLocSlot != null) {
				subjectNode.addString("eventLocId", "Y");
				subjectNode.addString("eventLocSlot", inLocSlot);
			} else {
				subjectNode.addString("eventChe", inCheId);
			}
			subjectsNode.addChildNode(subjectNode);
		}
		requestNode.addChildNode(subjectsNode);

		IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
		BentoNodeEnvelope responseEnvelope = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010));
		BentoNode responseNode = responseEnvelope.getMessage();
		assertEquals("response", responseNode.getName());
		BentoMessageAssert.assertSuccessResponse(responseNode);
	}

	private void prepareTrucks(IEcn4Context inContext, List<String> inTruckIDs, List<String> inChassisIDs)
	{

		// The counter starts at -1 and is incremented first, so the first truck takes chassis
		// index 0. The chassis list must be at least as long as the truck list, or the get call
		// throws.
		int counter = -1;
		for (String eqid : inTruckIDs) {
			counter++;
			Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid),
					inContext);
			assertNotNull(che);
			// Each truck becomes kind TRUCK in TRUCK operating mode with a maximum of 2 TEU. It is
			// then logged in and made available with its chassis.
			Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
			Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());
			Ecn4Util.setValue(che, "_maximumTeu", 2L);
			loginEquipment(eqid, inContext);
			String chassisID = inChassisIDs.get(counter);
			becomeAvailableTruckEquipment(eqid, inContext, chassisID);
		}
	}

	private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext)
	{
		// Login for trucks only checks that a reply document came back. The form it lands on is
		// not asserted.
		String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='" + inEqid + "'>" + "    <user AVAL='L' PGRM='CHE' " +
		                  "LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" +
				"    </user>" + "  </che>" + "</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	private void becomeAvailableTruckEquipment(@NotNull String inEqid, @NotNull IEcn4Context inContext,
	                                           @NotNull String inChassisId)
	{
		// The chassis id is sent as TRAL on the FORM_TRUCK_UNAVAILABLE message, and as with login
		// only a non-null reply is required.
		String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" + "  <che CHID='" + inEqid + "' TRAL='" + inChassisId +
		                  "'>" + "    <user AVAL='A' PGRM='CHE' " + "LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" +
		                  "    </user>" + "  </che>" + "</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}
	
	private void assertBecomeAvailableFromCheSelection(IEcn4Context inContext) throws Exception {
	    // Uses CHID 720 with TRAL 'Y' whatever trucks were prepared, and expects FORM_TRUCK_IDLE.
	    // It then expects a ping whose display message contains "No Error" and a trailer attached
	    // to the truck's EC state.
	    String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
	            "  <che CHID='720' TRAL='Y'>" +
	            "    <user AVAL='A'/>" +
	            "  </che>" +
	            "</message>";
	    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
				"//displayMsg[contains(.,'No Error')]", inContext);
	    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
	    assertNotNull(che);

	    assertTrue(che.getCheECState().isTrailerAttached());
	}
	
	private void assertReceiveJobOnITV(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception
	{
		// Dispatches WI1 for container 1 to the given truck and expects the
		// FORM_TRUCK_EMPTY_TO_ORIGIN broadcast. The instruction and container are fixed, only the
		// CHE varies, and the move stage must still be PLANNED after dispatch.
		DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
		WorkAssignment itvWorkAssignment = dispatchRequestProcessor.dispatch(
				inCheNaturalKey , Arrays.asList(WI_TEST0000001_KH), CTR_TEST0000001_NK);
		assertNotNull(itvWorkAssignment);
		assertBroadcastMessageReceived(inCheNaturalKey, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
				WI_TEST0000001_KH.getKey(), inContext);
		assertNotNull(workInstruction);
		WorkExecution workExecution = workInstruction.getWorkExecution();
		WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
		assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
	}
	
	private void assertDriveEmptyToQuay(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception
	{
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		String cheID = inCheNaturalKey.value();
		// Action 'B' with position K31 sends the truck to the discharging crane. The reply must be
		// FORM_TRUCK_EMPTY_AT_ORIGIN before a discharge onto the truck is sent.
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
				"  <che CHID='" + cheID + "' action='B'>" +
				"    <position PPOS='K31'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
	}
	
	private void assertTwinReceiveJobOnITV(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception
	{
		DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
		// Same as assertReceiveJobOnITV but for the twin: WI3 with container 3, dispatched to the
		// same truck, also left PLANNED.
		WorkAssignment itvWorkAssignment = dispatchRequestProcessor.dispatch(
				inCheNaturalKey , Arrays.asList(WI_TEST0000003_KH), CTR_TEST0000003_NK);
		assertNotNull(itvWorkAssignment);
		assertBroadcastMessageReceived(inCheNaturalKey, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
				WI_TEST0000003_KH.getKey(), inContext);
		assertNotNull(workInstruction);
		WorkExecution workExecution = workInstruction.getWorkExecution();
		WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
		assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
	}
	
	private void assertTwinDriveEmptyToQuay(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception
	{
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		String cheID = inCheNaturalKey.value();
		// Sends the same message as assertDriveEmptyToQuay. It is called as a second arrival step
		// in the twin truck test.
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
				"  <che CHID='" + cheID + "' action='B'>" +
				"    <position PPOS='K31'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
	}
	
	private void assertDriveEmptyToRow(IEcn4Context inContext, String inLocSlot, CheNaturalKey inCheNaturalKey) throws Exception
	{
		// Moves a straddle from FORM_EMPTY_TO_ORIGIN to FORM_EMPTY_AT_ORIGIN at the given slot,
		// then requires job step EMPTY_TO_SHIP. assertLiftContainer sends its message from that
		// form.
		String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
				"  <che CHID='" + inCheNaturalKey + "' action='B'>" +
				"    <position PPOS='" + inLocSlot + "'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheNaturalKey.value()), inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.EMPTY_TO_SHIP, che.getCheECState().getJobStepStateEnum());
	}
	
	private void assertLiftContainer(IEcn4Context inContext, String inLocSlot, CheNaturalKey inCheNaturalKey) throws Exception
	{
		// Action 'L' at the slot with JPOS CTR must lead to FORM_CONFIRM_CONTAINER.
		// assertConfirmContainer has to follow to finish the lift.
		String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
				"  <che CHID='" + inCheNaturalKey + "' action='L'>" +
				"    <position PPOS='" + inLocSlot + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
	}
	
	private void assertConfirmContainer(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey, CheNaturalKey inCheNaturalKey) throws Exception
	{
		// The first message sends an option list with the container as pivot and must stay on
		// FORM_CONFIRM_CONTAINER. The second confirms the container at JPOS CTR and must reach
		// FORM_LADEN_TO_DEST with job step LADEN_TO_SHIP.
		String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
				"  <che CHID='" + inCheNaturalKey + "' >" +
				"    <option-list name='Container' pivot='" + inContainerNaturalKey + "' size='1'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

		String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
				"  <che CHID='" + inCheNaturalKey + "'>" +
				"    <container EQID='" + inContainerNaturalKey + "'" + " JPOS='CTR'  />" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheNaturalKey.value()), inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.LADEN_TO_SHIP, che.getCheECState().getJobStepStateEnum());
	}
	
	
	private void assertTwinDriveEmptyToQuayStraddle(CheNaturalKey inCheNaturalKey, String inLocSlot, IEcn4Context inContext) throws Exception
	{
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		String cheID = inCheNaturalKey.value();
		// Sends the same drive-to-slot message as assertDriveEmptyToRow, but checks only the reply
		// form and not the CHE's job step.
		String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
				"  <che CHID='" + cheID + "' action='B'>" +
				"    <position PPOS='" + inLocSlot + "'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
	}
	
	private void assertLiftTwinContainers(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, ContainerNaturalKey ... inContainerNaturalKeys) throws Exception
	{
		// Lifts two containers in one message with SPOS 'T': the first key at FWD, the second at
		// AFT. Exactly the first two keys are used, so fewer than two keys throws an index error
		// and further keys are ignored.
		String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
				"  <che CHID='" + inCheNaturalKey + "' action='L' SPOS='T'>" +
				"    <container EQID='" + inContainerNaturalKeys[0] + "' JPOS='FWD' ></container>" +
				"    <container EQID='" + inContainerNaturalKeys[1] + "' JPOS='AFT' ></container>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
	}
		
	private void assertLiftTwinContainersIDLE(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, ContainerNaturalKey ... inContainerNaturalKeys) throws Exception
	{
		// Same twin lift message as assertLiftTwinContainers, but sent from FORM_IDLE instead of
		// FORM_EMPTY_AT_ORIGIN, with the same two-key rule.
		String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
				"  <che CHID='" + inCheNaturalKey + "' action='L' SPOS='T'>" +
				"    <container EQID='" + inContainerNaturalKeys[0] + "' JPOS='FWD' ></container>" +
				"    <container EQID='" + inContainerNaturalKeys[1] + "' JPOS='AFT' ></container>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
	}
	
	private void assertLiftTwinContainers2(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, ContainerNaturalKey ... inContainerNaturalKeys) throws Exception
	{
		// Builds the same message and expects the same reply as assertLiftTwinContainers.
		String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
				"  <che CHID='" + inCheNaturalKey + "' action='L' SPOS='T'>" +
				"    <container EQID='" + inContainerNaturalKeys[0] + "' JPOS='FWD' ></container>" +
				"    <container EQID='" + inContainerNaturalKeys[1] + "' JPOS='AFT' ></container>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
	}
	
	private void assertLiftFromIDLE(IEcn4Context inContext, String inLocSlot, CheNaturalKey inCheNaturalKey) throws Exception
	{
		// Lets a CHE lift at a slot straight from FORM_IDLE with action 'L' and JPOS CTR, without
		// a prior dispatch or drive. The reply must be FORM_CONFIRM_CONTAINER, so
		// assertConfirmContainer must follow.
		String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
				"  <che CHID='" + inCheNaturalKey + "' action='L'>" +
				"    <position PPOS='" + inLocSlot + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
	}
}
