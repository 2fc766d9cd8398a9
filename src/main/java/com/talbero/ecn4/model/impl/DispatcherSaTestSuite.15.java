package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
    private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WI_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-203975136L);

    private enum plannedWorkInstructions {
        SingleWI,
        TwoWISameUnit,
        TwoWIDifferentUnit
    }

    /**
     * Runs the filter's accept check for the given CHE and work instruction inside a read action.
     *
     * @param inChe             The CHE who's requesting.
     * @param inWorkInstruction The work instruction to check.
     * @param inPointOfWorkList The points of work passed to the filter.
     * @param inTestFilter      A filter instance.
     * @param inContext         The behaviour context.
     * @return Whether the filter accepts the work instruction.
     */
    private boolean testAccept(@NotNull final Che inChe, @NotNull final WorkInstruction inWorkInstruction, @NotNull final List<PointOfWork> inPointOfWorkList,
                               @NotNull final IJobListFilter inTestFilter, @NotNull final IEcn4Context inContext) {
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                inResult.setResultValue(inTestFilter.accept(inChe, inWorkInstruction, inPointOfWorkList));
            }
        };
        ActionResult<Boolean> actionResult = readAction.execute();
        assertNotNull(actionResult);
        assertNotNull(actionResult.getResultValue());
        return actionResult.getResultValue();
    }

    @Test()
    public void testTwinWorkInstructionDispatch() {

        CheNaturalKey truck1 = CheNaturalKey.get("720");
        CheNaturalKey truck2 = CheNaturalKey.get("721");
        CheNaturalKey strad1 = CheNaturalKey.get("724");
        CheNaturalKey strad2 = CheNaturalKey.get("725");
        final Boolean[] isTwinCarryFlag = new Boolean[]{Boolean.FALSE, Boolean.TRUE};
        final Boolean[] isTwinLoadFlag = new Boolean[]{Boolean.FALSE, Boolean.TRUE};
        final Boolean[] isTwinDschFlag = new Boolean[]{Boolean.FALSE, Boolean.TRUE};
        final int[] dispatchContainers = new int[]{0,1,2};
        final String[] isTrailerAvailable = new String[]{"N","Y"};


        final Object[][] cheWorkFlow = new Object[][]{
                {truck1, "FORM_LOGIN", "FORM_TRUCK_UNAVAILABLE", "FORM_TRUCK_IDLE", "FORM_TRUCK_EMPTY_TO_ORIGIN", "FORM_TRUCK_EMPTY_AT_ORIGIN",  "FORM_TRUCK_LADEN_TO_DEST"},
                {strad1, "FORM_LOGIN", "FORM_UNAVAILABLE", "FORM_IDLE", "FORM_EMPTY_TO_ORIGIN"}
        };

        final WorkInstructionMoveKind  loadMove=  WorkInstructionMoveKind.LOAD;
        final WorkElementPlanningIntentKind twin = WorkElementPlanningIntentKind.TWIN;
        final WorkElementPlanningIntentKind single = WorkElementPlanningIntentKind.SINGLE;
        final Object[][] testValues = {
        // truck Test Scenario
         {truck1,loadMove,dispatchContainers[2],isTwinCarryFlag[1],isTwinLoadFlag[1],isTrailerAvailable[1],twin},
         {truck1,loadMove,dispatchContainers[2],"",isTwinLoadFlag[1],isTrailerAvailable[1],twin},
         {truck1,loadMove,dispatchContainers[2],isTwinCarryFlag[1],"",isTrailerAvailable[1],single},
         {truck1,loadMove,dispatchContainers[1],isTwinCarryFlag[1],isTwinLoadFlag[1],isTrailerAvailable[1],single},
         {truck1,loadMove,dispatchContainers[1],"",isTwinLoadFlag[1],isTrailerAvailable[1],single},
         {truck1,loadMove,dispatchContainers[2],isTwinCarryFlag[1],"",isTrailerAvailable[1],single},
        // straddle Test Scenario
         {strad1,loadMove,dispatchContainers[2],isTwinCarryFlag[1],isTwinLoadFlag[1],"",twin},
         {strad1,loadMove,dispatchContainers[2],"",isTwinLoadFlag[1],"",single},
         {strad1, WorkInstructionMoveKind.YARD,dispatchContainers[1],isTwinCarryFlag[0],isTwinLoadFlag[1],"",single},
         {strad1,loadMove,dispatchContainers[2],isTwinCarryFlag[1],isTwinLoadFlag[1],"",twin},
         {strad1,loadMove,dispatchContainers[2],"",isTwinLoadFlag[1],"",single},
         {strad1, WorkInstructionMoveKind.DSCH,dispatchContainers[2],isTwinCarryFlag[1],isTwinLoadFlag[1],"",twin},
         {strad1, WorkInstructionMoveKind.DSCH,dispatchContainers[2],"",isTwinLoadFlag[1],"",single},
         {strad1, WorkInstructionMoveKind.LOAD,dispatchContainers[2],"",isTwinDschFlag[1],"",single}
        };

        for (Object[] testValue : testValues) {
          if  (testValue.length != 0)
          {
              final CheNaturalKey cheNaturalKey = (CheNaturalKey) testValue[0];
              final WorkInstructionMoveKind moveKindEnum = WorkInstructionMoveKind.valueOf(testValue[1].toString());
              // An empty string in the flag column stands for "not set" and falls back to false;
              // any non-empty value must be a Boolean or the cast fails.
              final Boolean isTwinCarry = (testValue[3] != null && !testValue[3].toString().isEmpty()) ? (Boolean)testValue[3] : false;
              final Boolean isLoadFlag = (testValue[4] != null && !testValue[4].toString().isEmpty()) ? (Boolean)testValue[4] : false;
              // The count decides how many work instructions are dispatched: above 1 both are
              // sent, otherwise only the first, and it is also the expected work count in the ping
              // response.
              final int dispatchNoContainers = (int) testValue[2];
              // The planning intent is compared as text against the response, so its enum name
              // must match the attribute value the server reports.
              final String planningIntent = testValue[6].toString();
              // The ping message is built per row because it carries the CHE id of that row.
              final String CLIENT_PING_MSG = "<message type='2609'  MSID='8'>  <che CHID='" + cheNaturalKey.toString() + "'/></message>";
              CacheTemplate template;
              // A fresh cache template is created for every row so each scenario starts from the
              // same prepared data rather than from state left by the previous row.
              template = new CacheTemplate(TestConfiguration.HAS_OLD_WORK_ASSIGNMENTS) {
                @Override
                protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                    IEcn4Context context = inBootstrap.getContext();

                    //update container current position
                    DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY,"331A04.C", context);
                    DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY,"331A02.C", context);

                    WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY,"331A04.C",WI_1_KEY_HOLDER,"303A01.A", context);
                    WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY,"331A02.C",WI_2_KEY_HOLDER,"303A03.A", context);
                    // Must run after both moves are prepared, because it overwrites twin, move
                    // kind and slot fields on the work instructions those calls created.
                    prepareTwinWorkInstructions(WI_1_KEY_HOLDER,"331A04.C",WI_2_KEY_HOLDER,"331A02.C",context);
                    // Equipment kinds are forced before login, since the login and availability
                    // steps pick their form flow by the CHE kind.
                    prepareEquipment(context);
                    // Logon
                    assertLogin(context, cheNaturalKey);
                    // The CHE has to be logged in and available before dispatch, or the ping would
                    // not report the dispatched work form.
                    assertBecomeAvailable(context, cheNaturalKey);
                    dispatchWIs(cheNaturalKey, context);
                }

                private void dispatchWIs(final CheNaturalKey inCheNaturalKey, final IEcn4Context inContext) throws Exception {
                  Che che = getChe(inCheNaturalKey, inContext);

                  // The form flow row is chosen by CHE kind, not by CHE id, so any truck maps to
                  // the truck flow and any straddle to the straddle flow.
                  Object[] cheWorkFlow = getCheType(inContext, che);
                  if (cheWorkFlow != null) {
                      // Index 4 is the form expected after dispatch: the empty-to-origin form for
                      // either kind.
                      String toFormId = cheWorkFlow[4].toString();
                      DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

                      // The list order matters: the first key is the forward work instruction and
                      // the second the aft one, as set up in prepareTwinWorkInstructions.
                      WorkAssignment workAssignment = (dispatchNoContainers > 1)? dispatcherDelegate.dispatchWorkInstructions(che.getNaturalKey(), Arrays.asList(WI_1_KEY_HOLDER, WI_2_KEY_HOLDER), null)
                                                                                  : dispatcherDelegate.dispatchWorkInstructions(che.getNaturalKey(), Arrays.asList(WI_1_KEY_HOLDER), null);

                      TestCase.assertNotNull(workAssignment) ;

                      // The three checks each send their own ping; all must see the same
                      // dispatched state.
                      assertMessageRequestResponseXPath(CLIENT_PING_MSG, "/message[@formId='" + toFormId + "']", inContext);
                      assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//work[@count='" + dispatchNoContainers +"']", inContext);
                      assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//work[@planningIntent='"+planningIntent+"']" , inContext);
                  }
                }

                public void prepareTwinWorkInstructions(@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1,@NotNull final  String inWorkInstructionOnePosition,
                                                 @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder2,@NotNull final String inWorkInstructionTwoPosition, @NotNull final IEcn4Context inContext) {

                            // Builds the forward work instruction of the twin pair.
                            Map<MetafieldId, Object> mapFwdWI = new HashMap();
                            mapFwdWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");
                            mapFwdWI.put(WorkInstructionBizMetafield.LOC_SLOT, inWorkInstructionOnePosition); //current fwd position
                            mapFwdWI.put(WorkInstructionBizMetafield.MOVE_KIND, moveKindEnum.name()); //Move Kind

                            // Fetch and carry twinning each mark the forward instruction with twin
                            // code 'N'; when neither is set the code becomes 'X' below.
                            if(isLoadFlag)
                            {
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.TRUE);
                            }

                            if(isTwinCarry)
                            {
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.TRUE);
                            }

                            if(!isTwinCarry && !isLoadFlag)
                            {
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
                            }

                            // Flags that are not requested are written as false explicitly, so
                            // values left by earlier setup never leak into the scenario.
                            if(!isTwinCarry)
                            {
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.FALSE);
                            }

                            if(!isLoadFlag)
                            {
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.FALSE);
                            }

                            WorkInstruction fwdWorkInstruction = DomainModelTestUtil.update(inWorkInstructionKeyHolder1, mapFwdWI, inContext);

                            // For discharge moves the container is moved onto the vessel slot,
                            // since a discharge starts from the vessel.
                            if(moveKindEnum.equals(WorkInstructionMoveKind.DSCH))
                            {
                                Map<MetafieldId, Object> values = new HashMap();
                                values.put(ContainerPositionBizMetafield.LOC_SLOT, "01.05.82");
                                values.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                                values.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                                Container container = fwdWorkInstruction.getContainer() ;
                                TestCase.assertNotNull(container) ;
                                DomainModelTestUtil.update(container.getContainerPosition(),values, inContext);
                            }

                            // Builds the aft work instruction; it mirrors the forward one but uses
                            // twin code 'P' when twinned.
                            Map<MetafieldId, Object> mapAftWI = new HashMap();

                            mapAftWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");

                            if(isLoadFlag)
                            {
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.TRUE);
                            }

                            if(isTwinCarry)
                            {
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.TRUE);
                            }

                            if(!isTwinCarry)
                            {
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.FALSE);
                            }

                            if(!isLoadFlag)
                            {
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.FALSE);
                            }

                            // Runs after the twin blocks so that 'X' only applies when neither
                            // kind of twinning is requested.
                            if(!isTwinCarry && !isLoadFlag)
                            {
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
                            }

                            mapAftWI.put(WorkInstructionBizMetafield.MOVE_KIND, moveKindEnum.name());
                            mapAftWI.put(WorkInstructionBizMetafield.LOC_SLOT,inWorkInstructionTwoPosition);

                            WorkInstruction aftWorkInstruction = DomainModelTestUtil.update(inWorkInstructionKeyHolder2, mapAftWI, inContext);

                            if(moveKindEnum.equals(WorkInstructionMoveKind.DSCH))
                            {
                                Map<MetafieldId, Object> values = new HashMap();
                                values.put(ContainerPositionBizMetafield.LOC_SLOT, "01.05.82");
                                values.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                                values.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                                Container container = aftWorkInstruction.getContainer() ;
                                TestCase.assertNotNull(container) ;
                                DomainModelTestUtil.update(container.getContainerPosition(),values, inContext);
                            }

                          //update container current position
                           Map<MetafieldId, Object> contaninervalues = new HashMap();
                           contaninervalues.put(ContainerPositionBizMetafield.LOC_SLOT, "01.03.82");
                           contaninervalues.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                           contaninervalues.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                           Container container2 = aftWorkInstruction.getContainer() ;
                           TestCase.assertNotNull(container2) ;
                           DomainModelTestUtil.update(container2.getContainerPosition(),contaninervalues, inContext);

                }

                // Builds one or two planned moves; SingleWI stops after the first, TwoWISameUnit
                // links the second instruction to the first container, TwoWIDifferentUnit to the
                // second.
                private void prepareMoves(plannedWorkInstructions inPlannedType, IEcn4Context inContext) {
                    // prepare work instruction for CONTAINER_1_NATURAL_KEY
                    WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "331A04.C", WI_1_KEY_HOLDER, "R01-73", inContext);
                    // Move numbers 1 and 2 set the order of the two instructions.
                    DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1d), inContext);

                    if (plannedWorkInstructions.SingleWI.equals(inPlannedType)) {
                        return;
                    }

                    // select work instruction for CONTAINER_2_NATURAL_KEY
                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);

                    // populate work instruction for CONTAINER_2_NATURAL_KEY
                    WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "R01-73", WI_2_KEY_HOLDER, "331A04.A", inContext);

                    // get one of the two containers based on test use case
                    final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                            (plannedWorkInstructions.TwoWISameUnit.equals(inPlannedType) ? CONTAINER_1_NATURAL_KEY : CONTAINER_2_NATURAL_KEY), inContext);
                    // This is a Java assert and only runs when assertions are enabled.
                    assert container != null;

                    // link work instruction for CONTAINER_2_NATURAL_KEY to the selected container
                    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                    values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                    values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                    values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                    values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.d);
                    DomainModelTestUtil.update(workInstruction, values, inContext);
                }


                  @NotNull
                  private Che getChe(@NotNull final CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws IllegalArgumentException {
                      final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                      return che;
                  }

                  // Returns the first flow row whose CHE has the same kind as the given CHE, or
                  // null when none matches; callers then skip their checks silently.
                  private Object[] getCheType(IEcn4Context inContext, Che inChe) {
                      for (Object[] eqid : cheWorkFlow) {
                          // Kinds are read from the stored CHE records, so prepareEquipment must
                          // have run first or the match may differ.
                          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey((CheNaturalKey) eqid[0], inContext);
                          TestCase.assertNotNull(che);
                          if (inChe.getCheKindEnum().toString().equals(che.getCheKindEnum().toString())) {
                              return eqid;
                          }
                      }
                      return null;
                  }

                  private void assertLogin(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                      Che che = getChe(inCheNaturalKey, inContext);
                      Object[] cheWorkFlow = getCheType(inContext, che);
                      if (cheWorkFlow != null) {
                          // Index 2 is the form shown right after login: the unavailable form for
                          // the CHE kind.
                          String toFormId = cheWorkFlow[2].toString();
                          String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"+
                                   "  <che CHID='"+inCheNaturalKey+"'>"+
                                   "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"+
                                   "      <pool name='UNASSIGNED'/>"+
                                   "    </user>"+
                                   "  </che>"+
                                   "</message>";
                         assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + toFormId + "']", inContext);
                      }
                   }

                  private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                      Che che = getChe(inCheNaturalKey, inContext);
                      Object[] cheWorkFlow = getCheType(inContext, che);
                      if (cheWorkFlow != null) {
                          String fromFormId = cheWorkFlow[2].toString();
                          String toFormId = cheWorkFlow[3].toString();
                          // The trailer flag is only sent for truck kinds; for others, or when the
                          // column is null, "N" is used. An empty string in that column is sent as
                          // is.
                          String isTrailerAvailable = (CheKind.isTT(che.getCheKind()) && testValue[5] != null) ? testValue[5].toString() : "N";

                          // Trucks report trailer availability in the TRAL attribute; other kinds
                          // send no such attribute.
                          String inputMsg =  CheKind.isTT(che.getCheKind()) ? "<message type='2632' formId='" + fromFormId + "' MSID='8'><che CHID='" + inCheNaturalKey + "'  TRAL='"+isTrailerAvailable+"'><user AVAL='A'/></che></message>"
                                  : "<message type='2632' formId='" + fromFormId + "' MSID='8'><che CHID='" + inCheNaturalKey + "' ><user AVAL='A'/></che></message>";

                         // Becoming available moves the CHE from the unavailable form to the idle
                         // form, index 3 of its flow row.
                         assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + toFormId + "']", inContext);
                      }
                  }

                private void prepareEquipment(IEcn4Context inContext) {
                  //prepare Truck
                  for (CheNaturalKey eqid : new CheNaturalKey[]{truck1, truck2}) {
                      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
                      TestCase.assertNotNull(che);
                      // Kind and operating mode are stored as ordinals widened to long, so
                      // reordering either enum changes the stored values.
                      Ecn4Util.setValue(che,"_cheKind",(long)CheKind.TRUCK.ordinal());
                      Ecn4Util.setValue(che,"_cheOperatingMode",(long)CheOperatingMode.TRUCK.ordinal());
                  }

                  // prepare straddles
                  for (CheNaturalKey eqid : new CheNaturalKey[]{strad1, strad2}) {
                      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
                      TestCase.assertNotNull(che);
                      Ecn4Util.setValue(che,"_cheKind",(long)CheKind.STRAD.ordinal());
                      // Straddles are given the truck operating mode as well, so only the kind
                      // tells the two flows apart.
                      Ecn4Util.setValue(che,"_cheOperatingMode",(long)CheOperatingMode.TRUCK.ordinal());
                   }
                  }
                };
              template.initAndExecute();
          }
        }
      }
}
