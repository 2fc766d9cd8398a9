/*
 * TestNG checks for StandardJobstepEventGenerator, covering how it turns a string key, a
 * WorkInstructionMoveKind and two boolean flags into a four-character event code. Four methods
 * call the static getEventString directly and pin down expected codes for the keys DISP, ATO, LIFT
 * and ATD across the same ten move kinds. The remaining method goes through setUniqueEcEventData
 * on an EcEvent inside a CacheTemplate, so it depends on the context that template builds. It
 * checks that the type description written onto the event agrees with codes asserted in the table
 * tests. The table methods share no state and can run in any order.
 */
package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.EcEventFactory;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The class-level TestNG annotation makes every public method a test and places them all in the
 * xmlrdt2 group, so a run that selects that group picks up this whole suite.
 */
@Test(groups={"xmlrdt2"})
public class StandardJobstepEventGeneratorSaTestSuite extends Ecn4TestCase {

	// Exercises the instance path rather than the static one: the generator writes its result onto
	// an EcEvent, and the test reads it back through getTypeDescription.
	@Test
	public void testPopulateEcEvent() {
		// The assertions sit inside the execute override, so they run only when initAndExecute
		// hands the template a bootstrap built from the default test configuration.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            /* (non-Javadoc)
             * @see com.talbero.ecn4.CacheTemplate#execute(com.talbero.ecn4.Ecn4Bootstrap)
             */
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
            	// The context from the bootstrap is the source of both the Che and the events
            	// below, so all of them belong to the same set-up.
            	IEcn4Context context = inBootstrap.getContext();
            	IStateContext stateContext = EasyMock.createNiceMock(IStateContext.class);
            	EasyMock.replay(stateContext);
            	StandardJobstepEventGenerator generator = new StandardJobstepEventGenerator();
            	// Uses whichever Che the context returns first; the expected codes below depend
            	// only on the key, move kind and flag passed in, not on which Che is chosen.
            	Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
            	// A fresh event is created for each call so that each assertion reads a
            	// description written by exactly one call.
            	EcEvent ecEvent = EcEventFactory.createEcEvent(context);
            	// Key LIFT, move kind LOAD and a false final flag; testSingleEventString expects
            	// getEventString("LIFT", LOAD, false, false) to give LTSH for the same inputs.
            	generator.setUniqueEcEventData("LIFT", ecEvent, WorkInstructionMoveKind.LOAD, che, false);
            	// LTSH is the single LIFT/LOAD code from the table tests, so this ties the event's
            	// stored description to that row.
            	TestCase.assertEquals("LTSH", ecEvent.getTypeDescription());
            	// A second event keeps the first result from being carried into the next
            	// assertion; reusing ecEvent would leave it unclear which call set the
            	// description.
            	EcEvent ecEvent2 = EcEventFactory.createEcEvent(context);
            	// Only the final flag changes from the previous call, so any difference in the
            	// result comes from that flag alone.
            	generator.setUniqueEcEventData("LIFT", ecEvent2, WorkInstructionMoveKind.LOAD, che, true);
            	// LTTS matches getEventString("LIFT", LOAD, true, false) in testTwinEventString,
            	// so turning this flag on moves the code from LTSH to LTTS, exactly as the third
            	// argument does in the static table.
            	TestCase.assertEquals("LTTS", ecEvent2.getTypeDescription());
            }
		};
		// Starts the template; nothing is checked until its execute override runs.
		template.initAndExecute();
	}
	
	// Covers both flags false. Each key gets a two-letter prefix, and the last two letters depend
	// on the move kind: GD, SH or RL for three special kinds and RW for the other seven.
	@Test
	public void testSingleEventString() {
		// DISP with both flags false gives the prefix ET. In its mapping RECV gives GD, DSCH gives
		// SH, RDSC gives RL, and DLVR, SHFT, YARD, LOAD, SHOB, RLOD and OTHR all fall back to RW.
		assertEquals(	"ETGD", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.RECV, false, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.DLVR, false, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.SHFT, false, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.YARD, false, false));
		assertEquals(	"ETSH", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.DSCH, false, false));
		// LOAD is a fallback kind for DISP and yields ETRW, while the same kind under LIFT yields
		// the special LTSH further down.
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.LOAD, false, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.SHOB, false, false));
		assertEquals(	"ETRL", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.RDSC, false, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.RLOD, false, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.OTHR, false, false));
		// ATO keeps exactly the DISP suffixes and changes only the prefix to EA, for example RECV
		// gives EAGD where DISP gave ETGD.
		assertEquals(	"EAGD", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.RECV, false, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.DLVR, false, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.SHFT, false, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.YARD, false, false));
		assertEquals(	"EASH", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.DSCH, false, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.LOAD, false, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.SHOB, false, false));
		assertEquals(	"EARL", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.RDSC, false, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.RLOD, false, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.OTHR, false, false));
		// LIFT uses the prefix LT and the mirror mapping: DLVR gives GD, LOAD gives SH and RLOD
		// gives RL, while RECV, DSCH and RDSC, which are special for DISP, fall back to RW here.
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.RECV, false, false));
		assertEquals(	"LTGD", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.DLVR, false, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.SHFT, false, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.YARD, false, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.DSCH, false, false));
		// This is the LTSH that testPopulateEcEvent expects from setUniqueEcEventData with the
		// same key, move kind and a false flag.
		assertEquals(	"LTSH", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.LOAD, false, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.SHOB, false, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.RDSC, false, false));
		assertEquals(	"LTRL", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.RLOD, false, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.OTHR, false, false));
		// ATD follows the LIFT suffix mapping under the prefix LA, for example DLVR gives LAGD and
		// RLOD gives LARL.
		assertEquals(	"LARW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.RECV, false, false));
		assertEquals(	"LAGD", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.DLVR, false, false));
		assertEquals(	"LARW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.SHFT, false, false));
		assertEquals(	"LARW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.YARD, false, false));
		assertEquals(	"LARW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.DSCH, false, false));
		assertEquals(	"LASH", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.LOAD, false, false));
		assertEquals(	"LARW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.SHOB, false, false));
		assertEquals(	"LARW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.RDSC, false, false));
		assertEquals(	"LARL", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.RLOD, false, false));
		assertEquals(	"LARW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.OTHR, false, false));
	}
	
	// Covers the third argument true and the fourth false. For DISP and ATO every expected code
	// equals its counterpart in testSingleEventString. LIFT and ATD change.
	@Test
	public void testTwinEventString() {
		// DISP expectations match the both-false table row for row (RECV gives ETGD, DSCH ETSH,
		// RDSC ETRL, the rest ETRW), so the third argument has no effect for this key.
		assertEquals(	"ETGD", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.RECV, true, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.DLVR, true, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.SHFT, true, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.YARD, true, false));
		assertEquals(	"ETSH", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.DSCH, true, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.LOAD, true, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.SHOB, true, false));
		assertEquals(	"ETRL", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.RDSC, true, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.RLOD, true, false));
		assertEquals(	"ETRW", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.OTHR, true, false));
		// ATO likewise keeps its both-false codes, with EAGD for RECV and EAGD-style EA prefixes
		// throughout.
		assertEquals(	"EAGD", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.RECV, true, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.DLVR, true, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.SHFT, true, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.YARD, true, false));
		assertEquals(	"EASH", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.DSCH, true, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.LOAD, true, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.SHOB, true, false));
		assertEquals(	"EARL", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.RDSC, true, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.RLOD, true, false));
		assertEquals(	"EARW", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.OTHR, true, false));
		// With the third argument true, LIFT no longer distinguishes DLVR or RLOD: nine of the ten
		// kinds give LTTR.
		assertEquals(	"LTTR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.RECV, true, false));
		assertEquals(	"LTTR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.DLVR, true, false));
		assertEquals(	"LTTR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.SHFT, true, false));
		assertEquals(	"LTTR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.YARD, true, false));
		assertEquals(	"LTTR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.DSCH, true, false));
		// LOAD is the one exception under LIFT, giving LTTS; this is the value testPopulateEcEvent
		// expects when its final flag is true.
		assertEquals(	"LTTS", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.LOAD, true, false));
		assertEquals(	"LTTR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.SHOB, true, false));
		assertEquals(	"LTTR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.RDSC, true, false));
		assertEquals(	"LTTR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.RLOD, true, false));
		assertEquals(	"LTTR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.OTHR, true, false));
		// ATD with the third argument true returns codes starting with LT, not the LA used when
		// both flags are false; most kinds give LTRW.
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.RECV, true, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.DLVR, true, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.SHFT, true, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.YARD, true, false));
		// DSCH is special for ATD in this table, giving LTAR, although it was a fallback RW kind
		// for ATD with both flags false.
		assertEquals(	"LTAR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.DSCH, true, false));
		// LOAD gives LTAS here, compared with LASH for ATD with both flags false.
		assertEquals(	"LTAS", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.LOAD, true, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.SHOB, true, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.RDSC, true, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.RLOD, true, false));
		assertEquals(	"LTRW", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.OTHR, true, false));
	}
	
	// Covers the third argument false and the fourth true. Codes change shape: the first letter
	// follows the key (T or A), the second follows the move kind (Y, V or R), and the last two
	// follow the key group (CO or DR).
	@Test
	public void testSingleITVEventString() {
		// DISP gives the first letter T and the ending CO. The middle letter is Y for most kinds,
		// so RECV now gives TYCO and is no longer special as it was with both flags false.
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.RECV, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.DLVR, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.SHFT, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.YARD, false, true));
		// DSCH, the kind mapped to SH in the both-false DISP table, switches the middle letter to
		// V, giving TVCO.
		assertEquals(	"TVCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.DSCH, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.LOAD, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.SHOB, false, true));
		// RDSC, mapped to RL with both flags false, switches the middle letter to R, giving TRCO.
		assertEquals(	"TRCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.RDSC, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.RLOD, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.OTHR, false, true));
		// ATO differs from DISP only in the first letter, A instead of T: AYCO by default, AVCO
		// for DSCH, ARCO for RDSC.
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.RECV, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.DLVR, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.SHFT, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.YARD, false, true));
		assertEquals(	"AVCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.DSCH, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.LOAD, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.SHOB, false, true));
		assertEquals(	"ARCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.RDSC, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.RLOD, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.OTHR, false, true));
		// LIFT shares the first letter T with DISP but ends in DR, and its special kinds are those
		// from its own both-false table: LOAD and RLOD.
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.RECV, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.DLVR, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.SHFT, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.YARD, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.DSCH, false, true));
		// LOAD, mapped to SH for LIFT with both flags false, gives the middle letter V, so the
		// code is TVDR.
		assertEquals(	"TVDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.LOAD, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.SHOB, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.RDSC, false, true));
		// RLOD, mapped to RL for LIFT with both flags false, gives the middle letter R, so the
		// code is TRDR.
		assertEquals(	"TRDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.RLOD, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.OTHR, false, true));
		// ATD uses the first letter A with the LIFT ending DR: AYDR by default, AVDR for LOAD and
		// ARDR for RLOD.
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.RECV, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.DLVR, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.SHFT, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.YARD, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.DSCH, false, true));
		assertEquals(	"AVDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.LOAD, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.SHOB, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.RDSC, false, true));
		assertEquals(	"ARDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.RLOD, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.OTHR, false, true));
	}
	
	// Every call here passes false as the third argument and true as the fourth, and the expected
	// codes follow the same per-key pattern of first letter, middle letter and ending.
	@Test
	public void testTwinITVEventString() {
		// DISP again gives TYCO by default, TVCO for DSCH and TRCO for RDSC.
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.RECV, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.DLVR, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.SHFT, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.YARD, false, true));
		assertEquals(	"TVCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.DSCH, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.LOAD, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.SHOB, false, true));
		assertEquals(	"TRCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.RDSC, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.RLOD, false, true));
		assertEquals(	"TYCO", 
				StandardJobstepEventGenerator.getEventString("DISP", WorkInstructionMoveKind.OTHR, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.RECV, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.DLVR, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.SHFT, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.YARD, false, true));
		assertEquals(	"AVCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.DSCH, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.LOAD, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.SHOB, false, true));
		assertEquals(	"ARCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.RDSC, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.RLOD, false, true));
		assertEquals(	"AYCO", 
				StandardJobstepEventGenerator.getEventString("ATO", WorkInstructionMoveKind.OTHR, false, true));
		// LIFT gives TYDR by default, TVDR for LOAD and TRDR for RLOD.
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.RECV, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.DLVR, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.SHFT, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.YARD, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.DSCH, false, true));
		assertEquals(	"TVDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.LOAD, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.SHOB, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.RDSC, false, true));
		assertEquals(	"TRDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.RLOD, false, true));
		assertEquals(	"TYDR", 
				StandardJobstepEventGenerator.getEventString("LIFT", WorkInstructionMoveKind.OTHR, false, true));
		// ATD gives AYDR by default, AVDR for LOAD and ARDR for RLOD, ending the table.
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.RECV, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.DLVR, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.SHFT, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.YARD, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.DSCH, false, true));
		assertEquals(	"AVDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.LOAD, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.SHOB, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.RDSC, false, true));
		assertEquals(	"ARDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.RLOD, false, true));
		assertEquals(	"AYDR", 
				StandardJobstepEventGenerator.getEventString("ATD", WorkInstructionMoveKind.OTHR, false, true));
	}
}
