package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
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
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Twin-container geodetic acceptance flow for a straddle carrier: login, availability,
 * job receipt, container confirmations and drop steps are driven through XML messages
 * and the resulting positions are checked.
 */
@Test(groups = { "xmlrdt" })
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
	private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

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
}
