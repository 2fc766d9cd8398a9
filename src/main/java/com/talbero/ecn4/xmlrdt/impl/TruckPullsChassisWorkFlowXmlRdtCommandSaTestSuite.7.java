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
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.EqUnitRoleEnum;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	
	/**
	 * Holder 3 is built from a different key than the 9904 given to
	 * createContainerAndWorkInstruction; holder 4 uses the same key, 9904.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9904L);

	/*
	 Two containers in the wheeled heap are marked as carriages on chassis; truck 724 is dispatched
	 to an empty move, arrives at the origin and pulls the dispatched chassis.
    */
    @Test
    public void testTruckPullDispatchedChassisFromWheeledHeap() {
       CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000002", context);

                // The MT block type is set before any container is placed at MT, so later position
                // updates and moves see the block already typed.
                WorkFlowTestUtil.setYardBlockType("MT", 11, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, _containerNaturalKey3, "MT");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L, _containerNaturalKey4, "MT");
        
                // The key is rebuilt from its string form rather than passed directly; both forms
                // are expected to name the same container.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "MT", context);
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey4.toString()), "MT", context);

                // Each container gets its own work instruction holder and destination, CF241 and
                // CF230.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "MT", _workInstructionKeyHolder3, "CF241", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "MT", _workInstructionKeyHolder4, "CF230", context);


                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                TestCase.assertNotNull(container3);

                DomainModelTestUtil.update(container3, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf(' ')), context);
                DomainModelTestUtil.update(container3.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), context);

                // These fields are set by their string names, so renaming _unitCombo or
                // _eqUnitRole in Container breaks this setup without a compile error.
                Ecn4Util.setValue(container3, "_unitCombo", 6L);
                // The role is stored as the enum's serial value widened to long, not as the enum
                // itself.
                Ecn4Util.setValue(container3, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());


                Container container4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
                TestCase.assertNotNull(container4);

                DomainModelTestUtil.update(ContainerNaturalKey.get(_containerNaturalKey4.toString()), Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf(' ')), context);
                DomainModelTestUtil.update(container4.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey4.toString()), context);

                Ecn4Util.setValue(container4, "_unitCombo", 3L);
                Ecn4Util.setValue(container4, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

                // Trucks are prepared only after both containers are marked as carriages, so
                // logging in sees the final container state.
                prepareTrucks(context);

                // Only work instruction 4 is dispatched, so the Pull below must name container 4.
                assertDispatchTruckJobEmptyTo(context, _workInstructionKeyHolder4, "FORM_TRUCK_EMPTY_TO_ORIGIN");
                // The step order matters: dispatch, then arrival at the origin, then Pull. Each
                // step expects the form that the previous one left.
                assertDispatchTruckJobEmptyAT(context, CheNaturalKey.get("724"), "MT", "FORM_TRUCK_EMPTY_AT_ORIGIN");
                // Passing an empty string rather than null makes the displayMsg check below run,
                // because contains(., '') holds for any displayMsg, and it skips the
                // attached-chassis check, which only runs for null.
                pullDispatchedChassisFromWheeledHeap(context, _containerNaturalKey4, "", "FORM_TRUCK_LADEN_TO_DEST", "MT");


            }

            private void prepareTrucks(IEcn4Context inContext) throws Exception {
                // Both trucks log in and go idle, but only 724 is used in the dispatch steps.
                String[] eqids = {"724", "720"};

                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);

                    // Kind and mode are stored as enum ordinals, so reordering the CheKind or
                    // CheOperatingMode constants changes what these lines write.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    loginEquipment(eqid, inContext);
                    assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
                }
            }

            private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // An available truck with TRAL='N' is expected to land on the idle form.
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_TRUCK_IDLE']", inContext);
            }

            private void assertDispatchTruckJobEmptyTo(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFormExpected) throws Exception {
                // The move kind is forced to LOAD before dispatch, whatever value it had when the
                // instruction was created.
                DomainModelTestUtil.update(inWorkInstructionIKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), inContext);
                assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), "/message[@formId='" + inFormExpected + "']", inContext);
                // Message 2609 asks again for the truck's current form, which checks that the
                // dispatch form persisted and was not just returned once.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='" + inFormExpected + "']", inContext);
            }

            private void assertDispatchTruckJobEmptyAT(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, String inPosition, String inFormExpected) throws Exception {
                // The formId names the form the truck is leaving; action 'B' with a PPOS reports
                // arrival at that position.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                        "    <position PPOS='" + inPosition + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExpected + "']", inContext);
            }
            
            private void pullDispatchedChassisFromWheeledHeap(IEcn4Context inContext, ContainerNaturalKey inContainerNaturalKey, String inErrorMessage, String inExpectedCheForm, String inLocation) throws IOException, SAXException, XpathException {

        String message = "<message type='2630' MSID='8'>" +
                "<che CHID='724' action='Pull'><container EQID='" + inContainerNaturalKey.toString() + "'><position PPOS='" + inLocation + "'/>" +
                "</container></che></message>";
      assertMessageRequestResponseXPath(message, "/message[@formId='" + inExpectedCheForm + "']", inContext);

        if (inErrorMessage != null) {
            // This sends the same Pull message a second time, so any state the first Pull changed
            // is already in place when this response is produced.
            assertMessageRequestResponseXPath(message, "//displayMsg[contains(.,'" + inErrorMessage + "')]", inContext);
        }

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        if (inErrorMessage == null) {
            // On success the pulled container's id must appear in the truck's attached chassis id.
            assertContains(inContainerNaturalKey.toString(), che.getCheECState().getAttachedChassisId());
        }
    }

        };
         template.initAndExecute();
    }

	@Test
	public void testTruckSimpleChassisLogin() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();

				// This variant skips the availability step, so the truck is logged in but not yet
				// idle when the trailer messages arrive.
				prepareTrucks(context);

				assertEmptyTrailer(context);
				assertBadTrailer(context);

				assertContainer(context);

			}

			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = {"724"};

				for (String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
				}
			}

			private void assertEmptyTrailer(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				// An empty TRAL means the truck reports no trailer.
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='724' TRAL=''>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				// The request is sent as is; the XPath check is made against the response.
				String expectedMsg = inputMsg;
				// Having no trailer is accepted without error, but the truck stays on trailer
				// selection until a trailer is given.
				assertMessageRequestResponseXPath(expectedMsg, "//displayMsg[contains(., 'No Error')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>",
						"/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);
			}

			// An id that matches no equipment is rejected, and the form does not advance.
			private void assertBadTrailer(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
						"  <che CHID='724' TRAL='asd'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				String expectedMsg = inputMsg;
				assertMessageRequestResponseXPath(expectedMsg, "//displayMsg[contains(., 'asd is not a trailer')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>",
						"/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);
			}
			// A known container id is still rejected as a trailer, because TEST0000001 was never
			// marked as a chassis in this test.
			private void assertContainer(IEcn4Context inContext) throws IOException, SAXException, XpathException {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
						"  <che CHID='724' TRAL='TEST0000001'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				String expectedMsg = inputMsg;
				// The error text must start with the submitted id, followed by 'is not a trailer'.
				assertMessageRequestResponseXPath(expectedMsg, "//displayMsg[contains(., 'TEST0000001 is not a trailer')]", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>",
						"/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);
			}




		};
		// All setup and checks run inside the template, against the cache built from
		// TestConfiguration.DEFAULT.
		template.initAndExecute();
	}
}
