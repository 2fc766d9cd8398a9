package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.ECN4UtilSaTestHelper;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"}, enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// container and tasks/WIs:

	private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
	// Unlike the other keys, this one is an instance field.
	private final ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");
	private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
	private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);

	private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

	@Test(enabled = true)
	public void testSlotNotBlockedByLadenUTR() {
		// The test runs against the PEELPORT_CARMG configuration with a bootstrap that adds the
		// PEEL extension state model.
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return new Ecn4TestBootstrap(getTestConfiguration()) {

					@Override
					@NotNull
					protected List<URL> getStateModelResources(AppSettings inAppSettings) {
						// The setting name is read reflectively from a constant on Ecn4Bootstrap,
						// so it always matches the name the bootstrap itself uses.
						final String ecn4StateModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class,
								"COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES");
						// This path is relative to the working directory, so the test must run
						// from a directory where it resolves.
						File extensionStateModelFolder = new File("../ecn4-extensions/PEEL/tt_position_update_lane_preEvent/conf/runtime/xmlrdt");
						return inAppSettings.getComponent(ecn4StateModelSetting).toResources(extensionStateModelFolder);
					}

					@Override
					protected void initContext() {
						System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/peelport_straddle_yard.nyd");
						final String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
						final String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
						System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
						System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
						final String ecn4StateModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class,
								"COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES");
						// The yard, extension flag and extension directory properties are set
						// before the parent initialisation runs, so they are in place when it
						// executes. The site state-model property is set only after it.
						super.initContext();

						System.setProperty(ecn4StateModelSetting + ".PEEL", "stateModel_tt_position_update_lane.xml");
					}
				};
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				setUpUTRs(context);

				moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
			}

			private void moveUtrEmptyAtOrigin(@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inParkPos, @NotNull IEcn4Context inContext) throws Exception {
				// The truck reports lane AL. This is the block given type 19 in setUpUTRs.
				progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);

				// Message type 2609 is a client ping that reads back the UTR's current form
				// without changing its state.
				String clientPingMessage ="<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);
			}

			private void progressUpdate(@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inPosition, @NotNull String inExistingForm, boolean inIsLaden, @NotNull IEcn4Context inContext) throws Exception {
				// When no existing form is given, the formId attribute is left out of the message.
				final String inputMsg = "<message type='2630' " + (StringUtils.isNotBlank(inExistingForm) ? "formId='" + inExistingForm + "'" : "") + " MSID='8'>" +
						"  <che CHID='" + inCheNaturalKey + "' action='B'>" +
						"    <position PPOS='" + inPosition + "'/>" +
						"  </che>" +
						"</message>";
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertNotNull(ecState);

				// This is a precondition: before the position update, an empty truck must be
				// heading to collect and a laden one heading to drop.
				TestCase.assertEquals(inIsLaden ? "is Laden" : "is not laden", inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_CONFIRM_TRUCK_LANE']", inContext);
				final String pingMessage = "<message type='2609' MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(pingMessage, "//work[@count='1']", inContext);
				// The position is matched by prefix, so a reported PPOS that extends the sent
				// position still passes.
				assertMessageRequestResponseXPath(pingMessage, "//position/@PPOS[starts-with(., '" + inPosition + "')]", inContext);
				TestCase.assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
				// The position sent in the update must become the truck's last yard position.
				TestCase.assertEquals(inPosition, ecState.getLastYardPosition());
			}

			private final String _fromPosOne = "A03A.1";
			private final String _stopPosOne = "AL03";
			private final String _fromPosTwo = "A03B.1";

			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {
				// GEN_CHS is set to "0" before any moves or dispatches are prepared.
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				final TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
				final TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<>(TAIL_2_KEY_HOLDER, _fromPosTwo, "B20A.1");

				prepareMoves(Arrays.asList(move1, move2), inContext);

				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, false);
				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<>(TAIL_2_KEY_HOLDER, CHE_702_NK, false);
				// Each call dispatches only to the UTR of its first entry, so the two dispatches
				// are kept as separate one-element lists to give 701 and 702 one move each.
				prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
				prepareAndDispatchUTRs(Arrays.asList(dispatch2), inContext);
			}

			private void prepareRMG(@NotNull IEcn4Context inContext) {
				final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);
				// Kind and mode are written as long ordinals straight into the fields, so
				// reordering these enums changes the stored values.
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				// The pool reference is cleared and the pool set to 0.
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0L);

				loginRMG(inContext,  liftChe.getShortName());
				becomeAvailableRMG(inContext, liftChe.getShortName());
			} 
			
			private void loginEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid.toString() + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void loginRMG(@NotNull IEcn4Context inContext, @NotNull String inCheId) {
				loginEquipment(CheNaturalKey.get(inCheId), inContext);
			}

			private void becomeAvailableRMG(@NotNull IEcn4Context inContext, String inCheId) {
			final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void prepareAndDispatchUTRs(@NotNull List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch, @NotNull IEcn4Context inContext) throws Ecn4Exception {

				// This runs again on every dispatch call, so the RMG is set up and logged in once
				// per UTR.
				prepareRMG(inContext);

				// first confirm the utr is available
				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails = inDispatch.get(0);
				final CheNaturalKey utrNK = firstDispatchDetails.getSecond();
				TestCase.assertNotNull(utrNK);
				final Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
				TestCase.assertNotNull(utr);

				prepareUTR(utr, inContext);

				final List<IKeyHolder<WorkInstruction>> wiKeys = ImmutableList.copyOf(Iterables.transform(inDispatch, new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>, IKeyHolder<WorkInstruction>>() {
					@Override
					public IKeyHolder<WorkInstruction> apply(TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inIKeyHolderCheNaturalKeyBooleanTripleValue) {
						return inIKeyHolderCheNaturalKeyBooleanTripleValue.getFirst();
					}
				}));

				// now dispatch here
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);

				final boolean isLaden = firstDispatchDetails.getThird();

				int nextPositionOnCarriage = 1;
				for (TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
					final IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
					TestCase.assertNotNull(workInstructionIKey);
					TestCase.assertNotNull(placeOnUtrLoop.getThird());

					if (isLaden) {
						placeContainerOntoUTR(workInstructionIKey, nextPositionOnCarriage, inContext);
						// Carriage positions advance by two: the first container gets 1 and the
						// next gets 3.
						nextPositionOnCarriage += 2;
					}
				}
				// The expected broadcast form follows the first entry's laden flag: laden trucks
				// get FORM_TRUCK_LADEN_TO_DEST and empty trucks get FORM_TRUCK_EMPTY_TO_ORIGIN.
				assertBroadcastMessageReceived(utrNK, StateId.get(isLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			void placeContainerOntoUTR(IKeyHolder<WorkInstruction> inWorkInstructionIKey, int inNextPositionOnCarriage, IEcn4Context inContext) {
				// The update method is looked up by name and made accessible, so renaming it
				// breaks this lookup at run time.
				final Method processContainerMovementUpdateTkpsValues = Ecn4Util.findMethod(EcOperations.class, "processContainerMovementUpdateTkpsValues");
				processContainerMovementUpdateTkpsValues.setAccessible(true);

				final EcOperations ecOperations = EcOperations.getECOperations(CarmgDirectionKind.FromCARMGBlock, inContext);

				final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKey.getKey(), inContext);
				assert wi != null;
				final Container container = wi.getContainer();

				// Both messages are sent as CHE 720, the RMG set up in prepareRMG. The second
				// message places the container on 701's carriage at the forward job position.
				final String inputMsg =
						"<message type='2630' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='" + "720" + "' action='A'>" +
								"    <container EQID='" + container.getEquipmentId() + "'/>" +
								"  </che>" +
								"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				final String inputMsg1 =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='" + "720" + "' action='C'>" +
								"    <container EQID='" + container.getEquipmentId() + "'>" +
								"      <position PPOS='" + "NO_SLOT" + "' CHID='" + CHE_701_NK.toString() + "' JPOS='FWD'  />" +
								"    </container>" +
								"  </che>" +
								"</message>";
				outputMessage = sendRequest(inputMsg1, inContext);
				TestCase.assertNotNull(outputMessage);

				try {
					// The carriage position is passed to the reflective call as a string.
					processContainerMovementUpdateTkpsValues.invoke(ecOperations, Integer.toString(inNextPositionOnCarriage), null, container);
				} catch (IllegalAccessException | InvocationTargetException e) {
				}
			}

			private void prepareUTR(Che inUtr, IEcn4Context inContext) {

				final CheNaturalKey utrNK = inUtr.getNaturalKey();

				Ecn4Util.setValue(inUtr, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(inUtr, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				final CheECState cheECState = inUtr.getCheECState();
				// The last position is reset to the bare "Y:" prefix before the truck logs in.
				Ecn4Util.setValue(cheECState, "_lastPosition", "Y:");

				loginEquipment(utrNK, inContext);
				becomeAvailableTruckEquipment(utrNK, inContext);
			}

			private void becomeAvailableTruckEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
				final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inEqid + "' TRAL='Y'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void prepareMoves(@NotNull List<TripleValue<IKeyHolder<WorkInstruction>, String, String>> inMoves, @NotNull IEcn4Context inContext) {
				// These container keys of -500 and -501 match the work instruction key holders, so
				// each container shares its key value with its move.
				WorkFlowTestUtil.createNewContainerIfNotExist(inContext, -500L, CAB_CONTAINER_NATURAL_KEY, "B20A.1");
				WorkFlowTestUtil.createNewContainerIfNotExist(inContext, -501L, _tailContainerNaturalKey, "B20B.1");

				for (TripleValue<IKeyHolder<WorkInstruction>, String, String> move : inMoves) {
					// The first move is found by equality with the list head, so it gets the cab
					// container and every other move gets the tail container. A duplicate of the
					// first entry would also pick the cab container.
					boolean first = move.equals(inMoves.get(0));
					final ContainerNaturalKey containerNaturalKey = (first ? CAB_CONTAINER_NATURAL_KEY : _tailContainerNaturalKey);
					final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
					assert container != null;
					final IKeyHolder<WorkInstruction> workInstructionIKey = move.getFirst();
					assert workInstructionIKey != null;
					final String fromSlot = move.getSecond();
					assert fromSlot != null;
					final String toSlot = move.getThird();
					assert toSlot != null;

					// The work execution and the work instruction are created under the same key
					// before any fields are updated.
					DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, workInstructionIKey.getKey(), WorkExecution.class);
					DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, workInstructionIKey.getKey(), WorkInstruction.class);
					DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey()), inContext);
					DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey()), inContext);

					// Sequence comes from the key: -500 gives 500 % 25 = 0, so 1; -501 gives 501 %
					// 25 = 1, so 2. The cab move is therefore sequenced before the tail move.
					final long sequence = (-workInstructionIKey.getKey() % 25) + 1;
					DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, sequence), inContext);
					DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

					// Both work instructions get location slot B20A.1 whatever their own from and
					// to slots are.
					DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "B20A.1"), inContext);
					DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);

					WorkFlowTestUtil.prepareMove(containerNaturalKey, fromSlot, workInstructionIKey, toSlot, inContext);
				}
			}

		};
		cacheTemplate.initAndExecute();
	}

}
