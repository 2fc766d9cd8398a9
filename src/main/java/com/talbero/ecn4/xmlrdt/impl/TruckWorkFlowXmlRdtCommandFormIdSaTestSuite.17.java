package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests that drive truck job-list filtering and dispatch/lift/drop flows on the XML RDT command forms.
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
	@Test
	public void testRestoreJobListFilterOnTruckFilterItTwice()
	{
		new CacheTemplate(TestConfiguration.DEFAULT)
		{
			private void prepareMoves (IEcn4Context inContext)
			{
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", inContext);

				Map<MetafieldId, Object> mapForWI1 = new HashMap<MetafieldId, Object>();
				// Give the two moves different licences and gate numbers, so a search by either
				// licence matches a single work instruction.
				mapForWI1.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "SAMP1");
				mapForWI1.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
				// Both moves are deliveries; the truck-licence filter is exercised here only on
				// DLVR work instructions.
				mapForWI1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name());
				DomainModelTestUtil.update(_workInstructionKeyHolder1, mapForWI1, inContext);

				Map<MetafieldId, Object> mapForWI2 = new HashMap<MetafieldId, Object>();
				mapForWI2.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "SAMP2");
				mapForWI2.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1774");
				mapForWI2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name());
				DomainModelTestUtil.update(_workInstructionKeyHolder2, mapForWI2, inContext);
			}

			private void assertFilterByLicense(IEcn4Context inContext, String inTruckLicense) throws Exception
			{
				String form = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='Search' TRKL='" + inTruckLicense + "'>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						form,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@totalCnt='1']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@filterType='Truck']",
						inContext);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				prepareMoves(context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				// Setting the kind and operating mode by field name makes CHE 720 act as a truck
				// before the truck setup and dispatch run, and the enum ordinal is stored as a
				// long.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				// Truck setup runs after the mode change, so it sees CHE 720 as a truck.
				prepareTrucks(context, "720");

				assertReceiveJobOn720(context);
				assertDrive720EmptyToRow(context);
				// CHE 721 must be positioned to lift at both source slots before the job-list
				// searches, because the filters are queried from 721's job list.
				prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);

				// Searching by one licence and then by the other checks that a second search
				// replaces the first filter instead of combining with it, since each search must
				// find exactly one job.
				assertFilterByLicense(context, "SAMP1");
				assertFilterByLicense(context, "SAMP2");

				assertIdle(context);
				assertJoblist(context);
			}
		}.initAndExecute();
	}

	@Test
	public void testRestoreDefaultJobListFilterOnCompleteTruckJob()
	{
		new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				// prepare moves

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				// Only the first work instruction gets a licence, gate number and move kind here;
				// the second keeps the values from prepareMove.
				map.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "SAMP");
				map.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
				map.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name());

				DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long)  CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				prepareTrucks(context, "720");

				assertReceiveTwoJobOsn720(context);
				assertDrive720EmptyToRow(context);
				prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);

				// Expects three jobs on CHE 721 before any filter is applied, while the truck
				// filter below narrows the list to the two containers dispatched to truck 720.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@totalCnt='3']",
						context);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@filterType='default']",
						context);

				// A search on TRKL='720' switches the list to the Truck filter with both
				// dispatched containers listed, and later 2609 polls keep returning that filter
				// until the dispatched list empties.
				assertFilterByTruck(context, 2);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@filterType='Truck']",
						context);

				// Drop the first container at 303A14.A, the destination its move was prepared
				// with, and confirm the filter stays on Truck because the second dispatched
				// container is still outstanding.
				dispatchLiftJobOnRmgChe721(context, "TEST0000001");
				pdsLiftJobOnRmgChe721(context, "TEST0000001");
				pdsDropDispatchedContainer(context, "TEST0000001", "303A14.A");

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@filterType='Truck']",
						context);

				dispatchLiftJobOnRmgChe721(context, "TEST0000002");
				pdsLiftJobOnRmgChe721(context, "TEST0000002");
				pdsDropDispatchedContainer(context, "TEST0000002", "303A15.A");

				// now dispatched container list is empty and it will be default view
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@filterType='default']",
						context);
			}

			private void dispatchLiftJobOnRmgChe721(IEcn4Context inContext, String inContainerKey) throws Exception
			{
				// Action 'A' on the job list dispatches the named container and must lead to
				// FORM_DISPATCH with no error shown.
				String form = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='" + inContainerKey + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						form,
						"/message[@formId='FORM_DISPATCH']",
						inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//displayMsg[contains(.,'No Error')]",
						inContext);

			}

			private void pdsLiftJobOnRmgChe721(IEcn4Context inContext, String inContainerKey) throws Exception
			{
				// Action 'L' lifts the dispatched container, and the display message must name
				// that container.
				String form = "<message type='2630'  MSID='8'>" +
						"  <che CHID='721' action='L'>" +
						"    <container EQID='" + inContainerKey + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						form,
						"/message[@formId='FORM_DISPATCH_LIFTED']",
						inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//displayMsg[contains(.,'Lifted " + inContainerKey + "')]",
						inContext);
			}

			private void pdsDropDispatchedContainer(IEcn4Context inContext, String inContainerKey, String inDropLocation) throws Exception
			{
				// Action 'D' drops at the given position and returns to the job list, which is
				// where the filter type is checked next.
				String form = "<message type='2630' MSID='12'>" +
						"  <che CHID='721' action='D'>" +
						"    <position PPOS='" + inDropLocation + "' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						form,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//displayMsg[contains(.,'Container(s) " + inContainerKey + " set to " + inDropLocation + "')]",
						inContext);
			}

			private void assertReceiveTwoJobOsn720(IEcn4Context inContext) throws Exception
			{
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				// dispatch both work instructions to CHE 720
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Both work instructions go to CHE 720 in one call, which makes both containers
				// appear under the truck filter for 720.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, (Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2)), null);

				// After the dispatch, the first poll from CHE 720 must show the empty-to-origin
				// form, meaning the truck is heading out empty to collect.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[contains(.,'No Error')]",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				// The step state confirms the truck is on its way to the row to collect a
				// container, which the drive and lift steps that follow rely on.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertFilterByTruck(IEcn4Context inContext, int inTotalCount) throws Exception
			{
				// This form string is never sent; the call below sends an identical literal, so a
				// change here has no effect unless the call is changed too.
				String form = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='Search' TRKL='720'>" +
						"  </che>" +
						"</message>";

				// The search must answer with FORM_JOB_LIST before the follow-up polls read the
				// filtered list.
				assertMessageRequestResponseXPath(
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='721' action='Search' TRKL='720'>" +
								"  </che>" +
								"</message>",
						"/message[@formId='FORM_JOB_LIST']",
						inContext);
				// Each 2609 poll re-reads the current screen for CHE 721, so each XPath check sees
				// the state left by the last 2630 action.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@totalCnt='" + inTotalCount + "']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@filterType='Truck']",
						inContext);

				// A count of zero skips the per-container checks, because an empty filtered list
				// has no container elements to match.
				if(inTotalCount != 0)
				{
					assertMessageRequestResponseXPath(
							"<message type='2609'  MSID='8'>" +
									"  <che CHID='721'/>" +
									"</message>",
							"//container[@EQID='TEST0000001']",
							inContext);
					assertMessageRequestResponseXPath(
							"<message type='2609'  MSID='8'>" +
									"  <che CHID='721'/>" +
									"</message>",
							"//container[@EQID='TEST0000002']",
							inContext);
				}
			}

		}.initAndExecute();
	}


// The EQIDs here must match the literal container IDs used in the lift, drop and XPath checks
// above.
private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	// These fixed keys identify the work instructions that prepareMove creates and that the update
	// and dispatch steps then look up.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
}
