/*
 * TestNG tests for SwapPositionStateTransitionEvent: one uses a vessel discharge twin pair and one
 * a yard carry twin pair. Each test takes the first two work instructions from the cache set up by
 * CacheTemplate and sets their twin fields through Ecn4Util.setValue. It then creates a work
 * assignment for CHE 150 holding both and runs perform with that CHE's state machine context.
 * Finally it checks that loc slot, twin-with and sequence were exchanged between the pair and that
 * the SWAPPED_ON_SPREADER user message was set.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups="xmlrdt")
public class SwapPositionTransitionEventSaTestSuite extends Ecn4TestCase {
  @Test
  public void testSwapPositionVesselLiftWinWorkInstructions(){
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST){
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        // 'V' selects the discharge setup in generateTwinWorkInstructions: intended twin fetches
        // with move kind DSCH.
        DoubleValue<WorkInstruction, WorkInstruction> twinWIs= generateTwinWorkInstructions(inBootstrap.getContext(), 'V');
        assertNotNull(twinWIs);
        assertNotNull(twinWIs.getFirst());
        assertNotNull(twinWIs.getSecond());
        validateSwapPosition(inBootstrap.getContext(), twinWIs.getFirst(), twinWIs.getSecond());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testSwapPositionYardCarryTwinWorkInstructions(){
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST){
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        // 'Y' selects the yard setup: intended twin carries with move kind YARD.
        DoubleValue<WorkInstruction, WorkInstruction> twinWIs = generateTwinWorkInstructions(inBootstrap.getContext(), 'Y');
        assertNotNull(twinWIs);
        assertNotNull(twinWIs.getFirst());
        assertNotNull(twinWIs.getSecond());
        validateSwapPosition(inBootstrap.getContext(), twinWIs.getFirst(), twinWIs.getSecond());
      }
    };
    template.initAndExecute();
  }



  /**
   * Requires at least two work instructions in the cache. 'Y' marks both as intended twin carries
   * of move kind YARD, and 'V' as intended twin fetches of move kind DSCH; any other character
   * leaves those fields unchanged. In every case the first gets twin-with 'N' and the second 'P'.
   */
  private DoubleValue<WorkInstruction, WorkInstruction> generateTwinWorkInstructions(@NotNull IEcn4Context inContext, @NotNull Character inYardOrVessel){
    List<WorkInstruction> workInstructions = (List)DomainObjectHandlerTestUtil.getAllDomainObjects(WorkInstruction.class, inContext);
    assertFalse("There are no workInstructions", workInstructions.size() < 2);
    WorkInstruction firstWI = workInstructions.get(0);
    WorkInstruction secondWI =  workInstructions.get(1);
    if(inYardOrVessel == 'Y'){
      Ecn4Util.setValue(firstWI,"_twinIntendedCarry", true);
      Ecn4Util.setValue(firstWI,"_moveKind", "YARD");
      Ecn4Util.setValue(secondWI,"_twinIntendedCarry", true);
      Ecn4Util.setValue(secondWI,"_moveKind", "YARD");
    }else if(inYardOrVessel == 'V'){
      Ecn4Util.setValue(firstWI,"_twinIntendedFetch", true);
      Ecn4Util.setValue(firstWI,"_moveKind", "DSCH");
      Ecn4Util.setValue(secondWI,"_twinIntendedFetch", true);
      Ecn4Util.setValue(secondWI,"_moveKind", "DSCH");
    }
    Ecn4Util.setValue(firstWI,"_twinWith", 'N');
    Ecn4Util.setValue(secondWI,"_twinWith", 'P');

    return new DoubleValue<WorkInstruction, WorkInstruction>(firstWI, secondWI);
  }

  private void validateSwapPosition(@NotNull IEcn4Context inContext, @NotNull final WorkInstruction inFirstWI, @NotNull final WorkInstruction inSecondWI){

    // Pre-swap values are captured before perform runs so they can be compared crosswise with the
    // updated instructions afterwards.
    final String firstLocSlot = inFirstWI.getLocSlot();
    final Character firstTwinWith = inFirstWI.getTwinWith();
    final Long firstSeq = inFirstWI.getSequence();

    final String secondLocSlot = inSecondWI.getLocSlot();
    final Character secondTwinWith = inSecondWI.getTwinWith();
    final Long secondSeq = inSecondWI.getSequence();
    // perform reads only the CHE id 150 from this message. The work assignment below is created
    // for the same CHE, so validation finds exactly these two instructions.
    XmlRdtMessage message = XmlRdtMessage.create("<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>\n  <che CHID='150' action='T'>  </che>\n</message>");
    final CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
    DomainModelTestUtil.createWorkAssignment(cheNaturalKey, inFirstWI.getKeyHolder(), inSecondWI.getKeyHolder(), inContext);
    final SwapPositionStateTransitionEvent swapPositionStateTransitionEvent = new SwapPositionStateTransitionEvent();
    IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
    StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
    IStateContext stateContext = stateMachine.getStateContext();
    // Both request attributes must be set here, or perform throws IllegalArgumentException before
    // any lookup.
    stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
    stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, inContext);
    try {
     swapPositionStateTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
    }catch(Ecn4Exception ise){
    assertEquals("Move cannot be completed to EC or Fail to Deck", ise.getMessage());
    }

    // Waits up to two seconds for the second instruction to show the first one's old loc slot,
    // then reads the first instruction directly by key. perform's own waits have already required
    // the slot change on both instructions.
    Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inContext);
    WorkInstruction updatedSecondWI = gate.waitFor(2, TimeUnit.SECONDS, WorkInstruction.class, new IDomainObjectFilter(){
      @Override
      public boolean accept(@NotNull IDomainObject inCandidate) {
        WorkInstruction wiCandidate = (WorkInstruction)inCandidate;
            return wiCandidate.equalsByKey(inSecondWI) && firstLocSlot.equals(wiCandidate.getLocSlot());
      }
    });

    WorkInstruction updatedFirstWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inFirstWI.getKey(), inContext);

    assertNotNull(updatedFirstWI);
    // Each instruction must now carry the other's old loc slot, twin-with and sequence, so the
    // swap exchanges more than the slot alone.
    assertEquals(secondLocSlot, updatedFirstWI.getLocSlot());
    assertEquals(secondTwinWith, updatedFirstWI.getTwinWith());
    assertEquals(secondSeq, updatedFirstWI.getSequence());

    assertNotNull(updatedSecondWI);
    assertEquals(firstLocSlot, updatedSecondWI.getLocSlot());
    assertEquals(firstTwinWith, updatedSecondWI.getTwinWith());
    assertEquals(firstSeq, updatedSecondWI.getSequence());

    // perform stores this message for the CHE through XmlRdtHelper. Its description lists the FWD
    // equipment id before the AFT one, following the order chosen by isChangeOrderForDisplay.
    XmlRdtError errorMessage = XmlRdtHelper.getUserMessage(cheNaturalKey, inContext);
    assertNotNull(errorMessage);
    assertEquals(XmlRdtErrorCode.SWAPPED_ON_SPREADER.getId(), errorMessage.getId());
    assertEquals("Swapped TEST0000002 is FWD and TEST0000001 is AFT", errorMessage.getDescription());
  }

}
