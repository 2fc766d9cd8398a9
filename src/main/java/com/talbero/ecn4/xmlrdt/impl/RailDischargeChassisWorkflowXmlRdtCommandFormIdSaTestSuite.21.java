package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testRailDischargeToSpecifiedUnknownChassisDrop() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				//Get a EventDomainModelListener and attach it
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
				listener.attach();

                //Set current pos on che
                Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(rmg);
                CheECState ecState = rmg.getCheECState();
                DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"), context);
                //Create Move for container (to be able to do 2630 pick)
                prepareMoves(context);
                //Make lifts logged in/available for all specified RMGs
                prepareRMGs(context);

                //Prepare a job request for RMG-720
                rmgJoblist(context, "720");
                // Pick container of RMG-720
                pickLiftJobOnRmgChe720("TEST0000001", context);
                assertPDSDropContainerOnUnattachedChassis(context);

                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        ArrayList<EcEvent> events = listener.getEcEvents();
                        return events.size() == 4;
                    }
                }, 100, 1000);
                TestCase.assertTrue("EcEventsSize", eventsSet);
                listener.detach();
                ArrayList<EcEvent> events = listener.getEcEvents();
                EcEvent event1 = events.get(0);
                TestCase.assertEquals("720", event1.getCheName());
                TestCase.assertEquals("LGON", event1.getTypeDescription());

                EcEvent event2 = events.get(1);
                TestCase.assertEquals("720", event2.getCheName());
                TestCase.assertEquals("AVAL", event2.getTypeDescription());

                EcEvent event3 = events.get(2);
                TestCase.assertEquals("720", event3.getCheName());
                TestCase.assertEquals("DSPT", event3.getTypeDescription());
                TestCase.assertEquals("203A", event3.getLocSlot());
                TestCase.assertEquals("331A04.A", event3.getUnladenLocSlot());

                EcEvent event4 = events.get(3);
                TestCase.assertEquals("720", event4.getCheName());
                TestCase.assertEquals("DROP", event4.getTypeDescription());
                TestCase.assertEquals("331A15.A", event4.getLocSlot());
                TestCase.assertEquals("331A04.A", event4.getLadenLocSlot());
			}

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = new String[]{
                        "720"
                };
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }
            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +// - das ist der lifttruck
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

			private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='" + inContainerID + "'/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }


			private void prepareMoves(IEcn4Context inContext) {
				//Rail discharge move for TEST0000001
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
				TestCase.assertNotNull(workQueue);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

				//Prepare the chassis
				prepareChassis(_containerNaturalKey3.toString(), inContext);
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(chassis);

				// Set the line operator on the container and the chassis
				for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}

			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
				TestCase.assertTrue(container.isChassis());
			}

			private void assertPDSDropContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));//expected as we are unattached before the drop

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +//chid - the rmg id, action - dropping
						"    <position PPOS='331A15.A' CHASSIS='TEST0000012' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

				ContainerPosition position = container.getContainerPosition();
				TestCase.assertEquals("331A15.A", position.getLocSlot());
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRailDischargeToSpecifiedLadenChassisDrop() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A15.A", context);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000012"), context);	//chassis attached

				//Create Move for container (to be able to do 2630 pick)
				prepareMoves(context);
				//Make lifts logged in/available for all specified RMGs
				prepareRMGs(context);

				//Prepare a job request for RMG-720
				rmgJoblist(context, "720");
				// Pick container of RMG-720
				pickLiftJobOnRmgChe720("TEST0000001", context);
				assertPDSDropContainerOnRetiredChassis(context);
			}

			private void prepareRMGs(IEcn4Context inContext) throws Exception {
				String[] eqids = new String[]{
						"720"
				};
				for (String eqid : eqids) {
					Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(liftChe);
					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0L);

					loginRMG(inContext, liftChe.getShortName());
					becomeAvailableRMG(inContext, liftChe.getShortName());
				}
			}
			private void loginRMG(IEcn4Context inContext, String inCheId) {
				loginEquipment(inCheId, inContext);
			}

			private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId + "'>" +// - das ist der lifttruck
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='" + inContainerID + "'/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='" + inCheID + "'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void prepareMoves(IEcn4Context inContext) {
				//Rail discharge move for TEST0000001
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
				TestCase.assertNotNull(workQueue);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

				//Prepare the chassis
				prepareChassis(_containerNaturalKey3.toString(), inContext);
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(chassis);

				// Set the line operator on the container and the chassis
				for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}

			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
				TestCase.assertTrue(container.isChassis());
			}

			private void assertPDSDropContainerOnRetiredChassis(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));//expected as we are unattached before the drop

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +//chid - the rmg id, action - dropping
						"    <position PPOS='331A15.A' CHASSIS='TEST0000012' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

				ContainerPosition position = container.getContainerPosition();
				TestCase.assertEquals("331A15.A", position.getLocSlot());

				Container ladenContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey2.toString()), inContext);
				TestCase.assertNotNull(ladenContainer);
				TestCase.assertEquals("TEST0000012", ladenContainer.getValue(ContainerArgoBizMetafield.CHASSIS));

				ContainerPosition ladenPosition = ladenContainer.getContainerPosition();
				TestCase.assertEquals("331A15.A", ladenPosition.getLocSlot());
			}
		};
		template.initAndExecute();
	}
}
