/*
 * Loads the classpath stateModel.xml through StateMachineFactory with an
 * XmlRdtPushDomainModelListener and checks the resulting transitions for consistency. Each enabled
 * test builds a fresh context and a state machine for CheNaturalKey "test", then scans the ordered
 * transition list for breaches such as missing or repeated defaults, duplicate transitions,
 * unreachable states, unsorted events, and mismatched or invalid EC event parameters. Several
 * checks pair an entry only with those after it, so list order matters. Many tests keep hard-coded
 * exception tables of state and event names. Tests marked enabled = false are skipped by TestNG,
 * and some of them only log what they find.
 */
package com.talbero.ecn4.xmlrdt;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcEventSubType;
import com.talbero.ecn4.model.impl.EcEventType;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.Ecn4XmlFactory;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPushDomainModelListener;
import com.talbero.ecn4.xmlrdt.states.EcEventGenerator;
import com.talbero.ecn4.xmlrdt.states.IEcEventGenerator;
import com.talbero.ecn4.xmlrdt.states.IStateMachineFactory;
import com.talbero.ecn4.xmlrdt.states.StandardJobstepEventGenerator;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.StateMachineFactory;
import com.talbero.ecn4.xmlrdt.states.StateTransition;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 * This class, and it's tests, verifies edits to the StateModel do not bring us into an invalid state. An
 * example of this would be that someone might add AVAL to a single to state, but not an alternate to state.
 * <p/>
 */
@Test(groups = {"validation"})
public class StateModelXMLValidationSaTestSuite extends Ecn4TestCase {

	// Compares the lift, refresh and drop transitions of the truck forms, so that related truck
	// states answer the same event by going to the same to state with the same handler class; lift
	// and refresh also need the same first condition, while the drop and ladenToDest lift checks
	// skip the condition.
	@Test
	public void testLiftsAndSets() {

		Ecn4Context context= createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		// Every test builds its state machine the same way; the order of getStateTransitions() is
		// what the order-sensitive checks below walk.
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));

		// Each list holds the transitions leaving one truck form, without those whose events are
		// unexpected lift/drop or pull/park driver notifications; the event name is filtered later
		// by the comparison helpers.
		List<StateTransition> idleList = filterForButIgnoreNotify("FORM_TRUCK_IDLE", stateMachine.getStateTransitions());
		List<StateTransition> emptyToList = filterForButIgnoreNotify("FORM_TRUCK_EMPTY_TO_ORIGIN", stateMachine.getStateTransitions());
		List<StateTransition> emptyAtList = filterForButIgnoreNotify("FORM_TRUCK_EMPTY_AT_ORIGIN", stateMachine.getStateTransitions());
		List<StateTransition> ladenToList = filterForButIgnoreNotify("FORM_TRUCK_LADEN_TO_DEST", stateMachine.getStateTransitions());
		List<StateTransition> ladenAtList = filterForButIgnoreNotify("FORM_TRUCK_LADEN_AT_DEST", stateMachine.getStateTransitions());

		// lift in idle should be the same as in emptyToOrigin
		assertHasSameTransitions("lift", idleList, emptyToList);

		// lift and refresh in emptyToOrigin should be the same as in emptyAtOrigin
		assertHasSameTransitions("lift", emptyToList, emptyAtList);
		assertHasSameTransitions("refresh", emptyToList, emptyAtList);

		// drop in ladenToDest should match ladenAtDest
		assertIsSubsetOfDontCheckCondition("drop", ladenToList, ladenAtList);

		// lift in ladenToDest should match emptyAtOrigin
		assertIsSubsetOfDontCheckCondition("lift", ladenToList, emptyAtList);
	}

	// Requires FORM_IDLE and FORM_JOB_LIST to answer dispatch the same way; filterFor drops
	// transitions into PROG_STRADDLE_DISPATCH before the comparison.
	@Test
	public void testLiftsAndSetsForRMGDispatch() {

		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));

		List<StateTransition> idleList = filterFor("FORM_IDLE", "dispatch", stateMachine.getStateTransitions());
		List<StateTransition> jobsList = filterFor("FORM_JOB_LIST", "dispatch", stateMachine.getStateTransitions());

		assertHasSameTransitions("dispatch", idleList, jobsList);
	}

	// Cross-checks the form model against the state model: each form in formModel.xml with an id
	// attribute must be named as the from or to state of some transition, unless the
	// allowed-unused exemption applies.
	@Test
	public void testEveryFormHandlers() {
		// forms that are allowed to be unused
		String failingForms[] = {"FORM_CONFIRM_CONTAINER_PULLED"};
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		SAXBuilder builder = Ecn4XmlFactory.createBuilder("classpath:/formModel.xsd");
		List<URL> formModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/formModel.xml"));
		
		if (stateModelResources == null) {
			throw new RuntimeException("StateModel.xml not found in classpath: ");
		}
		if (builder == null) {
			throw new RuntimeException("formModel.xsd not found in classpath: ");
		}
		if (formModelResources == null) {
			throw new RuntimeException("FormModel.xm not found in classpath: ");
		}

		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> allTransitions = stateMachine.getStateTransitions();
		
		// Used as a set of state names: key and value are the same name and only containsKey is
		// read. Both from and to names are added, so a form that is only ever a target still
		// counts as used.
		Map<String,String> formTransitions = new HashMap<String,String>();
		// Collects form ids that no transition names; the values are empty strings and only the
		// keys are reported.
		Map<String,String> formIdUnused = new HashMap<String,String>();

		for (StateTransition stateTransition : allTransitions) {

			// A transition may have no from or to state here, and only the states that are present
			// are recorded.
			if( stateTransition.getFrom() != null ){
				formTransitions.put(stateTransition.getFrom().getName(),stateTransition.getFrom().getName());
			}
			if ( stateTransition.getTo() !=null ){
				formTransitions.put(stateTransition.getTo().getName(),stateTransition.getTo().getName());
			}
		}


		try {

			//Creates a formModel Java Object from the xml
			URL stateModelResource = formModelResources.get(0); // Take the first one ONLY

			if (LOGGER.isDebugEnabled() ) {
				LOGGER.debug(String.format(("Creating Statemodel from %s"), stateModelResource.getPath() ));	
			}
			Document document = builder.build(stateModelResource);
			Element rootNode = document.getRootElement();
			// Forms are read only along the path root, program, forms, form; form elements at any
			// other depth are not visited.
			List<Element> programNodeList = rootNode.getChildren("program");
			for( Element objProgramNodes : programNodeList){
				Element programNode = objProgramNodes;
				List<Element> formsNodeList = programNode.getChildren("forms");
				for (Element objFormsNodes : formsNodeList) {
					Element formsElement = objFormsNodes;
					List<Element> formNodeList = formsElement.getChildren("form");

					//get the forms for each main form elements under "forms"
					for(Element objFormNodes : formNodeList){
						Element formElement = objFormNodes;
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("Form attribute id %s",formElement.getAttribute("id").toString()));
							LOGGER.debug(String.format("Form attribute handler %s",formElement.getAttribute("handler").toString()));
						}

						// The id is trimmed before the lookup, so an id written as " FORM_X "
						// matches a state named FORM_X.
						if(	formElement.getAttribute("id") != null && !formElement.getAttribute("handler").toString().isEmpty() ){ //validate if ID and Handler value is available
							if(formElement.getAttribute("id").getValue() != null){
								if( !formTransitions.containsKey(formElement.getAttribute("id").getValue().trim()))
									formIdUnused.put(formElement.getAttribute("id").getValue().trim(), "");
							}
						}
					}
				}
			}

			// The exemption is all or nothing: if the printed key set of unused ids contains any
			// allowed name as a substring, no assertion is made, even when other unused forms are
			// present. For example, unused ids FORM_A and FORM_CONFIRM_CONTAINER_PULLED let the
			// test pass.
			if(!formIdUnused.isEmpty()){// skip the assertion if any of the allowed unused forms is present
				boolean skip = false;
				
				for( String failingForm : failingForms	){
					if(formIdUnused.keySet().toString().contains(failingForm)){
						skip = true;
						break;
					}
				}
				if(skip == false){
					// The map is known to be non-empty here, so this assertTrue fails with the
					// unused ids in its message.
					assertTrue(String.format("Unused Form Transition in Form Model %s", formIdUnused.keySet().toString()), formIdUnused.isEmpty());
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Unused Form Transition in Form Model %s", formIdUnused.keySet().toString()));
					}
				}
			}

		} catch (Exception e) {
			// An exception from parsing or from the scan, such as a JDOM or I/O error from
			// builder.build, is logged and rethrown unchecked so TestNG reports the test as
			// failed.
			String message = "Cannot read state model resources";
			LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);

			throw new RuntimeException(message, e);
		}
	}


	// Flags states that are only ever left or only ever entered: from states never used as a to
	// state, and to states never used as a from state.
	@Test
	public void testTransitionsNotReachable(){
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		
		if(stateModelResources == null){
			throw new RuntimeException("StateModel.xml not found in classpath: ");
		}
		
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> allTransitions = stateMachine.getStateTransitions();
		
		// TreeSets drop repeated names and keep them sorted, so the failure messages list each
		// name once, in alphabetical order.
		Set<String> uniqueFromTransition = new TreeSet<String>();
		Set<String> uniqueToTransition = new TreeSet<String>();
		
		for(StateTransition stateTransition : allTransitions){

			// A transition with a null from or to name is ignored entirely. The wildcards are left
			// out on one side only: ANY as a from state, PREVIOUS and SELF as a to state.
			if(stateTransition.getFrom().getName() != null && stateTransition.getTo().getName() != null){

				if ( !stateTransition.getFrom().getName().equals("ANY")){
					uniqueFromTransition.add(stateTransition.getFrom().getName().toString());
				}
				if (!stateTransition.getTo().getName().equals("PREVIOUS") && !stateTransition.getTo().getName().equals("SELF")){
					uniqueToTransition.add(stateTransition.getTo().getName().toString());
				}
			}
		}

		//To find the Diff Between fromTransition and ToTransitions
		
		Set<String> fromTransitionDifference = Sets.difference(uniqueFromTransition,uniqueToTransition);
		// Sets.difference returns views; for example from {A,B} and to {B,C} give
		// fromTransitionDifference {A} and toTransitionDifference {C}, and the first branch below
		// reports both.
		Set<String> toTransitionDifference =  Sets.difference(uniqueToTransition,uniqueFromTransition);
		
		if (!fromTransitionDifference.isEmpty() && !toTransitionDifference.isEmpty()) {
			fail(String.format("Unused From  Transition %s and TO  Transition %s in StateModel ", fromTransitionDifference.toString(), toTransitionDifference.toString()));
		} else if (!fromTransitionDifference.isEmpty()) {
			fail(String.format("Unused From Transition in StateModel %s", fromTransitionDifference.toString()));

		} else if (!toTransitionDifference.isEmpty()) {
			fail(String.format("Unused To Transition in StateModel %s", toTransitionDifference.toString()));

		}
	}
	
	// Requires each transition without a default condition to be followed, later in the list, by a
	// transition with the same from state and event whose first condition is
	// DefaultTransitionCondition. Pairs in failingTransitions are exempt.
	@Test
	public void testEveryWhenHasADefault(){
	    String failingTransitions[][] = {
	            {"FORM_TBDUNIT"             ,"lift"},
	            {"FORM_TBDUNIT_CONFIRM_CONTAINER", "confirmContainer"},
	            {"FORM_REHANDLE"            ,"cancel"},
	            {"FORM_REHANDLE"            ,"drop"},
	            {"FORM_REHANDLE"            ,"complete"},
	            {"FORM_EMPTY_TO_ORIGIN"     , "lift"},
	            {"FORM_EMPTY_AT_ORIGIN"     , "lift"},
	            {"FORM_PARTIAL_TWIN_LIFT"   , "lift"},
	            {"FORM_STRADDLE_REROUTE"    , "cancel"},
	            {"FORM_STRADDLE_REROUTE"    , "ecn4:abandonJob"},
	            {"FORM_STRADDLE_REHANDLE_LIFT", "cancel"},
	            {"FORM_CONFIRM_TRUCK_LANE"  , "updatePosition"},
	            {"FORM_DISPATCH"            , "dispatch"},
	    };
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> allTransitions = stateMachine.getStateTransitions();
		// Only the first condition of each transition is inspected; a transition with an empty
		// condition list makes get(0) throw and the test fail.
		for (StateTransition stateTransition : allTransitions) {
			
			// Ignore any transition which has a default
			if("com.talbero.ecn4.xmlrdt.states.conditions.DefaultTransitionCondition".equals((stateTransition.getStateTransitionCondition().get(0).getName())))
			{
				// this is the default, let's ignore.
				continue;
			}
			
			// ignore events that need to be remapped on the AS
			if (stateTransition.getEventId().getName().endsWith("selectOption") || stateTransition.getEventId().getName().endsWith("changeListMode")) {
				// endsWith also matches a prefixed event name such as x:selectOption.
				continue;
			}
			
			//find a default transition somewhere else with the same state and transition name
			boolean found = false;
			// found turns true at the current transition's own position, so only entries after it
			// are searched. For example, rows [lift with a condition, lift with the default] pass,
			// while [lift with the default, lift with a condition] fail on the second row unless
			// the pair is exempt.
			boolean foundMatch = false;
			for (StateTransition stateTransition2 : allTransitions){
				if(!found) {
					//we just want records after
					if(stateTransition2.equals(stateTransition)) {
						found = true;
						continue;
					}
				}else if(stateTransition.getFrom().getName().equals(stateTransition2.getFrom().getName()) && stateTransition.getEventId().getName().equals(stateTransition2.getEventId().getName())){
					//  We found the from, event.  but does it have a default
					if("com.talbero.ecn4.xmlrdt.states.conditions.DefaultTransitionCondition".equals((stateTransition2.getStateTransitionCondition().get(0).getName())))
					{
						foundMatch = true;
						break;
					}
				}
			}
			// The exception table is read only when no later default was found; a listed
			// from/event pair passes, any other fails the assertTrue below.
			boolean showError = true;
			if (!foundMatch){
				for(String[] failingTransition : failingTransitions){
					if (failingTransition[0].equals(stateTransition.getFrom().getName()) && failingTransition[1].equals(stateTransition.getEventId().getName())){
						showError = false;
						break;
					}
				}
			}
			if(showError){
				assertTrue(String.format("> %s < has no default for event %s", stateTransition.toLogString(), stateTransition.getEventId().getName()), foundMatch);
			}
			
		}
	}
	
    // Finds a from state and event with more than one default-condition transition, looking only
    // at self-loops (from equals to) and leaving out the driver-notification and cancel-dispatch
    // events. Pairs in failingTransitions may have several defaults.
    @Test
    public void testThereIsOnlyOneDefault(){
        // known exceptions
        String failingTransitions[][] = {
                {"FORM_AUTO_REHANDLE" , "cancel"},
                {"FORM_AUTO_REHANDLE" , "drop"},
                {"FORM_AUTO_REHANDLE" , "complete"},
                {"FORM_AUTO_REHANDLE" , "updatePosition"},
                {"FORM_SELECT_EMPTY_AUTO_REHANDLE"          , "cancel"},
                {"FORM_SELECT_EMPTY_AUTO_REHANDLE"          , "drop"},
                {"FORM_SELECT_EMPTY_AUTO_REHANDLE"          , "complete"},
                {"FORM_SELECT_EMPTY_AUTO_REHANDLE"          , "updatePosition"},
                {"FORM_TRUCK_EMPTY_TO_ORIGIN"               , "updatePosition"},
                {"FORM_EMPTY_TO_ORIGIN"                     , "updatePosition"},
                {"FORM_LADEN_TO_DEST"                       , "updatePosition"},
                {"FORM_LADEN_TO_DEST"                       , "complete"},
                {"FORM_LADEN_AT_DEST"                       , "complete"},
                {"FORM_STRADDLE_REROUTE"                    , "complete"},
                {"FORM_TBDUNIT_CONFIRM_CONTAINER"           , "confirmContainer"},
                {"PROG_STRADDLE_DISPATCH", "any"},
                {"FORM_TRUCK_EMPTY_TO_ORIGIN", "pull"},
                
        };
        Ecn4Context context = createEcn4Context();
        List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
        IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
        StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
        List<StateTransition> allTransitions = stateMachine.getStateTransitions();
        List<StateTransition> filteredTransitions = new ArrayList<StateTransition>();
        // A transition is added once for each of its events that passes the filter, so one with
        // two such events appears twice in filteredTransitions and one with no events is never
        // added.
        for (StateTransition transition : allTransitions) {
        	for (IStateTransitionEvent transitionEvent : transition.getEvent()) {
        		if(!transitionEvent.getName().equals("com.talbero.ecn4.xmlrdt.states.transitions.NotifyDriverOfUnexpectedLiftOrDropTransitionEvent")
        				&& !transitionEvent.getName().equals("com.talbero.ecn4.xmlrdt.states.transitions.NotifyDriverOfUnexpectedPullOrParkTransitionEvent")) {
        			if (transition.getFrom().equals(transition.getTo()) && 
        					! transitionEvent.getName().equals("com.talbero.ecn4.xmlrdt.states.transitions.CancelDispatchWorkAssignmentStateTransitionEvent")){
        				filteredTransitions.add(transition);
        			}
        		}
        	}
		}

        for (StateTransition stateTransition1 : filteredTransitions) {

            // I'm only interested in defaults
            if(!"com.talbero.ecn4.xmlrdt.states.conditions.DefaultTransitionCondition".equals((stateTransition1.getStateTransitionCondition().get(0).getName())))
            {
                // this is not the default, let's ignore.
                continue;
            }

            // ignore events that need to be remapped on the AS
            if (stateTransition1.getEventId().getName().endsWith("selectOption") || stateTransition1.getEventId().getName().endsWith("changeListMode")) {
                continue;
            }

            //find a default transition somewhere else with the same state and transition name
            boolean foundSameTransitionAndEvent = false;
            // As in testEveryWhenHasADefault, the search begins after the current entry's first
            // position, so a pair of defaults is found from the earlier of the two.
            boolean foundOneMoreDefault = false;
            for (StateTransition stateTransition2 : filteredTransitions){
                if(!foundSameTransitionAndEvent) {
                    //we just want records after
                    if(stateTransition2.equals(stateTransition1)) {
                        foundSameTransitionAndEvent = true;
                        continue;
                    }
                }else if(stateTransition1.getFrom().getName().equals(stateTransition2.getFrom().getName()) && stateTransition1.getEventId().getName().equals(stateTransition2.getEventId().getName())){
                    //  We found the same from, event.  but do both have defaults
                    if("com.talbero.ecn4.xmlrdt.states.conditions.DefaultTransitionCondition".equals((stateTransition2.getStateTransitionCondition().get(0).getName())))
                    {
                        foundOneMoreDefault = true;
                        break;
                    }
                }
            }
            boolean showError = true;
            // Only a second default leads to the exception lookup; when the pair is not listed,
            // assertFalse on a true flag fails with the transition in the message.
            if (foundOneMoreDefault){
                for(String[] failingTransition : failingTransitions){
                    if (failingTransition[0].equals(stateTransition1.getFrom().getName()) && failingTransition[1].equals(stateTransition1.getEventId().getName())){
                        showError = false;
                        break;
                    }
                }
                if(showError){
                    assertFalse(String.format("there is more than one default for transition %s, event %s", stateTransition1.toLogString(), stateTransition1.getEventId().getName()), foundOneMoreDefault);
                }
            }


        }
    }
	
	// Reports two self-loop transitions with the same from state, event and condition list, unless
	// the from/event pair is in failingTransitions.
	@Test
	public void testForDuplicateTransitions(){
        String failingTransitions[][] = {
                {"FORM_AUTO_REHANDLE" , "cancel"},
                {"FORM_AUTO_REHANDLE" , "drop"},
                {"FORM_AUTO_REHANDLE" , "complete"},
                {"FORM_AUTO_REHANDLE" , "updatePosition"},
                {"FORM_SELECT_EMPTY_AUTO_REHANDLE"          , "cancel"},
                {"FORM_SELECT_EMPTY_AUTO_REHANDLE"          , "drop"},
                {"FORM_SELECT_EMPTY_AUTO_REHANDLE"          , "complete"},
                {"FORM_SELECT_EMPTY_AUTO_REHANDLE"          , "updatePosition"},
                {"FORM_TRUCK_EMPTY_TO_ORIGIN"               , "updatePosition"},
                {"FORM_EMPTY_TO_ORIGIN"                     , "updatePosition"},
                {"FORM_LADEN_TO_DEST"                       , "updatePosition"},
                {"FORM_CONFIRM_CONTAINER", "confirmContainer"},
                {"FORM_TBDUNIT_CONFIRM_CONTAINER", "confirmContainer"},
                {"FORM_REHANDLE", "drop"},
                {"FORM_REHANDLE", "complete"},
                {"FORM_LADEN_TO_DEST", "complete"},
                {"FORM_LADEN_AT_DEST", "complete"},
                {"PROG_STRADDLE_DISPATCH", "any"},
                {"FORM_TRUCK_EMPTY_TO_ORIGIN", "pull"},
        };
        Ecn4Context context = createEcn4Context();
        List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
        IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
        StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
        List<StateTransition> allTransitions = stateMachine.getStateTransitions();
		List<StateTransition> filteredTransitions = new ArrayList<StateTransition>();
		// Same filter as in testThereIsOnlyOneDefault: self-loops only, without the notification
		// and cancel-dispatch events, with one entry per passing event.
		for (StateTransition transition : allTransitions) {
			for (IStateTransitionEvent transitionEvent : transition.getEvent()) {
				if(!transitionEvent.getName().equals("com.talbero.ecn4.xmlrdt.states.transitions.NotifyDriverOfUnexpectedLiftOrDropTransitionEvent")
						&& !transitionEvent.getName().equals("com.talbero.ecn4.xmlrdt.states.transitions.NotifyDriverOfUnexpectedPullOrParkTransitionEvent")) {
					if (transition.getFrom().equals(transition.getTo()) && 
							! transitionEvent.getName().equals("com.talbero.ecn4.xmlrdt.states.transitions.CancelDispatchWorkAssignmentStateTransitionEvent")){
						filteredTransitions.add(transition);
					}
				}
			}
		}

        // outer and inner are 1-based positions, so inner > outer compares each pair once; entries
        // 2 and 5 are compared when outer is 2 and skipped when outer is 5.
        int outer =0;
        for (StateTransition stateTransition1 : filteredTransitions) {
            outer++;
            int inner =0;
            for (StateTransition stateTransition2 : filteredTransitions){
                inner++;
                // transitions depending on the previous state may only differ in their to state
                if( inner > outer && stateTransition1.getFrom().getName().equals(stateTransition2.getFrom().getName()) 
                        && stateTransition1.getEventId().getName().equals(stateTransition2.getEventId().getName()) 
                        && stateTransition1.getStateTransitionCondition().toString().equals(stateTransition2.getStateTransitionCondition().toString())
                        && (!"com.talbero.ecn4.xmlrdt.states.conditions.IsToStateEqualPreviousStateCondition".equals((stateTransition1.getStateTransitionCondition().get(0).getName()))
                                || stateTransition1.getTo().getName().equals(stateTransition2.getTo().getName()))
                        && (!"com.talbero.ecn4.xmlrdt.states.conditions.IsToStateEqualToPreviousFromStateCondition".equals((stateTransition1.getStateTransitionCondition().get(0).getName()))
                                || stateTransition1.getTo().getName().equals(stateTransition2.getTo().getName()))){
                    // Conditions are compared by toString() of the whole list, so every condition
                    // and its order count. When the first condition is
                    // IsToStateEqualPreviousStateCondition or
                    // IsToStateEqualToPreviousFromStateCondition, the to names must also match;
                    // two such transitions with different to states are not duplicates.
                    boolean showError = true;
                    // The loop does not stop at a match, but the flag only ever turns false, so
                    // the outcome is the same as with a break.
                    for(String[] failingTransition : failingTransitions){
                        if (failingTransition[0].equals(stateTransition1.getFrom().getName()) && failingTransition[1].equals(stateTransition1.getEventId().getName())){
                            showError = false;
                        }
                    }
                    
                    // assertFalse(showError) fails for a duplicate whose from/event pair is not
                    // listed; listed pairs pass.
                    assertFalse(String.format("Found a duplicate event > %s <", stateTransition1.toLogString()), showError);
                }
            }

        }
	}
	
	// Requires all transitions of one from state to form one contiguous run in the list: once the
	// list moves on from a state, that state must not start a new run later.
	@Test
	public void testEveryFromIsContiguous(){
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> allTransitions = stateMachine.getStateTransitions();
		
		Set<String> processedStates = new HashSet<String>();
		String previousFrom = "";

		for (StateTransition stateTransition : allTransitions) {
			String fromStateName = stateTransition.getFrom().getName();

			if ("ANY".equals(fromStateName) || "SELF".equals(fromStateName)) {
				// We can skip these guys.
				continue;
			}

			String toStateName = stateTransition.getTo().getName();
			if ("ANY".equals(toStateName) || "SELF".equals(toStateName)) {
				// We can skip these guys.
				continue;
			}

			// If ANY is at the top of the list, it will count as a prior. and or If the user wrote INITIAL at the first
			// item. Since this is impractical due to environment variables, we hae to skip it.  The initial mediocre fix will be to stop
			// at INITIAL.  If we later need to worry about misplaces side by side states, we need to add a work around.
			if ("INITIAL".equals(fromStateName) && "INITIAL".equals(toStateName)) {
				break;
			}
			// The first qualifying from state only seeds previousFrom; each later state is added
			// to processedStates when its run begins, and a second run of it fails. For example,
			// from states A,A,B,C,B: B is added, then C, and the second B fails.
			if (previousFrom.isEmpty()) {
				previousFrom = fromStateName;
				continue;
			}
			if (!previousFrom.equals(fromStateName)) {
				assertFalse(String.format("From State Transition %s has been processed twice", fromStateName),
						processedStates.contains(fromStateName));
				processedStates.add(fromStateName);
				previousFrom = fromStateName;

			}
		}
	}


	// Returns the distinct event:condition pairs of one from state in first-seen order, where
	// condition is the simple class name of the first condition. It builds its own state machine
	// from the given context.
	private List<String> getConditionsHandledBy(@NotNull String inFromState, @NotNull IEcn4Context inContext) {
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(inContext),
				inContext);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> stateTransitions = stateMachine.getStateTransitions();

		List<String> retConditions = new ArrayList<>();
		for (StateTransition stateTransition : stateTransitions) {
			String fromStateName = stateTransition.getFrom().getName();
			if (! fromStateName.equals(inFromState) ) {
				continue;
			}

			String currentEvent = stateTransition.getEventId().getName();
			// The greedy pattern .*\. strips everything up to the last dot, so
			// com.talbero.ecn4.xmlrdt.states.conditions.IsStraddleCondition becomes
			// IsStraddleCondition, and a dispatch transition gives dispatch:IsStraddleCondition.
			String condition = stateTransition.getStateTransitionCondition().get(0).getName().replaceAll(".*\\.", "");
			String combined = String.format("%s:%s", currentEvent, condition);
			// Repeats are skipped so each pair appears once while first-seen order is kept for the
			// failure messages.
			if (retConditions.contains(combined)) {
				continue;
			}

			retConditions.add(combined);
		}

		return retConditions;
	}

	// Removes the first occurrence of each listed string from the caller's list in place; strings
	// not present are ignored. The lists from getConditionsHandledBy hold no repeats, so one
	// removal clears an entry, and being ArrayLists they accept removal.
	private void removeConditions(@NotNull List<String> inOutConditions, @NotNull List<String> inConditionsNotHandled) {
		for (String conditionNotHandeled : inConditionsNotHandled) {
			inOutConditions.remove(conditionNotHandeled);
		}
	}

	// Asserts that each entry of the first list is in the second; the first missing entry stops
	// the test, and the message names inMessage as the form that lacks it and prints the whole
	// first list.
	private void ensureAllOf1stAreCondainedInSecond(@NotNull List<String> inFirstSet, @NotNull List<String> inSecondSet, @NotNull String inMessage) {
		for (String firstCondition : inFirstSet) {
			assertTrue(String.format("in %s, %s is not present and should be because it is in %s", inMessage, firstCondition, inFirstSet), inSecondSet.contains(firstCondition));
		}
	}

	// Straddle variant of testJoblistIsMostlySameAsIdle that removes job list pairs only, with no
	// idle-only pairs.
	@Test(enabled = false)
	public void notATestStradJoblistIsMostlySameAsStraddleIdle() {
		List<String> jobListConditionsNotPresentInIdle = Arrays.asList("becomeAvailable:DefaultTransitionCondition", "selectEmptyDeliveryJob:IsEmptyDeliveryNotSwappableCondition",
				"selectEmptyDeliveryJob:DefaultTransitionCondition","selectOption:IsSelectJobListFilterTypeCondition","selectOption:IsSelectJobListSortTypeCondition",
				"selectOption:DefaultTransitionCondition");



		Ecn4Context context = createEcn4Context();
		List<String> conditionsHandledByIDLE = getConditionsHandledBy("FORM_STRADDLE_IDLE", context);
		List<String> conditionsHandledByJobList = getConditionsHandledBy("FORM_STRADDLE_JOB_LIST", context);

		removeConditions(conditionsHandledByJobList, jobListConditionsNotPresentInIdle);

		ensureAllOf1stAreCondainedInSecond(conditionsHandledByJobList, conditionsHandledByIDLE, "FORM_STRADDLE_IDLE");
		ensureAllOf1stAreCondainedInSecond(conditionsHandledByIDLE, conditionsHandledByJobList, "FORM_STRADDLE_JOB_LIST");
	}

	// Compares the event:condition pairs of FORM_IDLE and FORM_JOB_LIST in both directions after
	// removing the pairs each form is known to have on its own.
	@Test
	public void testJoblistIsMostlySameAsIdle() {
		List<String> jobListConditionsNotPresentInIdle = Arrays.asList("becomeAvailable:DefaultTransitionCondition", "selectEmptyDeliveryJob:IsEmptyDeliveryNotSwappableCondition",
				"selectEmptyDeliveryJob:DefaultTransitionCondition","selectOption:IsSelectJobListFilterTypeCondition","selectOption:IsSelectJobListSortTypeCondition",
				"selectOption:DefaultTransitionCondition", "lift:IsOnCheJobListCondition");

		// Event names may contain a colon, so in ecn4:forceLift:IsStraddleCondition the event is
		// ecn4:forceLift.
		List<String> idleConditionsNotPresentInJoblist = Arrays.asList("dispatch:IsStraddleCondition", "ecn4:forceLift:IsStraddleCondition");

		Ecn4Context context = createEcn4Context();
		List<String> conditionsHandledByIDLE = getConditionsHandledBy("FORM_IDLE", context);
		List<String> conditionsHandledByJobList = getConditionsHandledBy("FORM_JOB_LIST", context);

		removeConditions(conditionsHandledByIDLE, idleConditionsNotPresentInJoblist);
		removeConditions(conditionsHandledByJobList, jobListConditionsNotPresentInIdle);

		// The label is the form expected to hold the pair: job list pairs must be in FORM_IDLE,
		// and idle pairs in FORM_JOB_LIST.
		ensureAllOf1stAreCondainedInSecond(conditionsHandledByJobList, conditionsHandledByIDLE, "FORM_IDLE");
		ensureAllOf1stAreCondainedInSecond(conditionsHandledByIDLE, conditionsHandledByJobList, "FORM_JOB_LIST");
	}

	// For the listed from states, requires consecutive transitions of one state to have event
	// names in non-decreasing order ignoring case; cancel then drop passes, drop then cancel
	// fails.
	@Test
	public void testOnConditionsAreListedAlphabetically(){
		List<String> fromStatesToTest = Arrays.asList(

				"FORM_TRUCK_EMPTY_TO_ORIGIN",

				"FORM_TRUCK_LADEN_TO_DEST",
				"FORM_TRUCK_LADEN_AT_DEST",
				"FORM_DISPATCH",
				"FORM_TRUCK_FETCH_TRAILER",
				"FORM_TRUCK_PARK_TRAILER",
				"FORM_STRADDLE_IDLE",
				"FORM_LADEN_TO_DEST",
				"FORM_LADEN_AT_DEST",
				"FORM_DISPATCH_LIFTED",
				"FORM_TBDUNIT",
				"FORM_REHANDLE",
				"FORM_JOB_LIST",
				"FORM_TRUCK_EMPTY_AT_ORIGIN",
				"FORM_CONFIRM_CONTAINER_PULLED");

		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> stateTransitions = stateMachine.getStateTransitions();


		String previousFromState = "";
		String previousEvent = "";
		for (StateTransition stateTransition : stateTransitions) {
			String fromStateName = stateTransition.getFrom().getName();

			String currentEvent = stateTransition.getEventId().getName();
			// A change of from state starts a new run: its first transition is not checked, only
			// stored as previousEvent.
			if (! previousFromState.equals(fromStateName)) {
				previousFromState = fromStateName;
				previousEvent = currentEvent;
				continue;
			}

			// The assertion runs only for listed states, while previousEvent and previousFromState
			// are tracked for every state.
			for (String fromStateToTest : fromStatesToTest) {
				if (fromStateToTest.equals(fromStateName)) {
					// These from state's are in alphabetical order.



					assertTrue(String.format("from %s, the event %s is not in alphabetical order with %s", stateTransition.toLogString(), currentEvent, previousEvent),
							currentEvent.compareToIgnoreCase(previousEvent) >= 0);
				}
			}

			// Equal names compare as 0 and pass, so several transitions on one event in a row are
			// allowed.
			previousEvent = currentEvent;
			previousFromState = fromStateName;

		}
	}


	// Each from state judged to be a dispatch form must have at least one transition on
	// ecn4:abandonJob.
	@Test
	public void testDispatchFormSupportsAbandonJob(){
		Set<String> nonDispatchForms = Sets.newHashSet("INITIAL", "ANY", "FORM_LOGIN", "FORM_SURROGATE_CHE_SELECTION", "FORM_JOB_LIST", "FORM_SELECT_JOB_LIST_FILTER",
				"FORM_SELECT_JOB_LIST_SORT", "FORM_TRUCK_TRAILER_SELECTION", "FORM_CONFIRM_CONTAINER", "FORM_CONFIRM_CONTAINER_PULLED");
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> stateTransitions = stateMachine.getStateTransitions();

		// Get unique From StateTransitions
		Set<String> uniqueFromStates = ImmutableSet.copyOf(Iterables.transform(stateTransitions, new Function<StateTransition, String>() {
			// Maps each transition to its from name; ImmutableSet.copyOf drops repeats, keeps
			// first-seen order, and throws if a name is null.
			@Override
			public String apply(@Nullable StateTransition inStateTransition) {
				return inStateTransition.getFrom().getName();
			}
		}));


		// Dispatch forms, as best as we can programatically tell, are anoying arbitrary.  Let's remove the others.
		Set<String> dispatchFromStates = ImmutableSet.copyOf(Iterables.filter(uniqueFromStates, new Predicate<String>() {
			@Override
			public boolean apply(@Nullable String inFrom) {
				// A state counts as a dispatch form unless its name starts with PROG, contains
				// IDLE, REHANDLE or UNAVAILABLE, or is in nonDispatchForms; for example
				// FORM_STRADDLE_IDLE is dropped by the IDLE test while FORM_DISPATCH_LIFTED is
				// kept.
				if (inFrom.startsWith("PROG")) {
					return false;
				}

				if (inFrom.contains("IDLE")) {
					return false;
				}

				if (inFrom.contains("REHANDLE")) {
					return false;
				}

				if (inFrom.contains("UNAVAILABLE")) {
					return false;
				}

				return ! nonDispatchForms.contains(inFrom);
			}
		}));

		// dispatchForm is final so the anonymous predicate can read it; the filter keeps
		// transitions from that form on ecn4:abandonJob, and an empty result fails the test.
		for (final String dispatchForm : dispatchFromStates) {
			List<StateTransition> filteredTransitions = ImmutableList.copyOf(Iterables.filter(stateTransitions, new Predicate<StateTransition>() {
				@Override
				public boolean apply(StateTransition inTransition) {
					String from = inTransition.getFrom().getName();
					if (! dispatchForm.equals(from)) {
						return false;
					}

					String eventName = inTransition.getEventId().getName();
					return "ecn4:abandonJob".equals(eventName);
				}
			}));

			assertTrue(String.format("%s does not contain an abandon job", dispatchForm), !filteredTransitions.isEmpty());
		}
	}
	// For two transitions with the same to state and event, the second later in the list, requires
	// equal EC event generator parameters, apart from listed exceptions and parameters where one
	// contains the other as text.
	@Test
	public void testForToEcEvents(){
		String failingTransitions[][] = {
				{"FORM_UNAVAILABLE"             ,"FORM_JOB_LIST" ,"FORM_IDLE"},
				{"FORM_UNAVAILABLE"             ,"FORM_JOB_LIST" ,"FORM_IDLE"},
				{"FORM_IDLE"             ,"FORM_EMPTY_TO_ORIGIN" ,"FORM_CONFIRM_CONTAINER"},
				{"FORM_IDLE"             ,"FORM_EMPTY_AT_ORIGIN" ,"FORM_CONFIRM_CONTAINER"},
				{"FORM_IDLE"             , "FORM_PARTIAL_TWIN_LIFT", "FORM_CONFIRM_CONTAINER"},
				{"FORM_TRUCK_IDLE"       ,"FORM_TRUCK_EMPTY_TO_ORIGIN" ,"FORM_TRUCK_IDLE"},
				{"FORM_TRUCK_IDLE"             ,"FORM_TRUCK_EMPTY_AT_ORIGIN" ,"FORM_TRUCK_IDLE"},
				{"FORM_TRUCK_IDLE"             ,"FORM_TRUCK_LADEN_TO_DEST" ,"FORM_TRUCK_IDLE"},
				{"FORM_TRUCK_IDLE"             ,"FORM_CONFIRM_TRUCK_LANE" ,"FORM_TRUCK_IDLE"},
				{"FORM_TRUCK_IDLE"             ,"FORM_TRUCK_LADEN_AT_DEST" ,"FORM_TRUCK_IDLE"},
				{"FORM_LOGIN"             ,"FORM_SURROGATE_CHE_SELECTION" ,"PROG_OPERATOR"},
				{"FORM_UNAVAILABLE"             ,"FORM_LADEN_TO_DEST" ,"FORM_UNAVAILABLE"},
				{"FORM_UNAVAILABLE"             ,"FORM_LADEN_AT_DEST" ,"FORM_UNAVAILABLE"},
				{"FORM_IDLE"             , "FORM_AUTO_REHANDLE", "FORM_CONFIRM_CONTAINER"},
				{"PROG_DO_WORK"             , "PROG_AUTO_REHANDLE", "FORM_AUTO_REHANDLE"},
				{"PROG_DO_WORK"             , "PROG_TBDUNIT", "FORM_TBDUNIT"},
				{"PROG_DO_WORK"             , "PROG_DISPATCH", "FORM_DISPATCH"},
				{"PROG_DO_WORK"             , "PROG_STRADDLE_DISPATCH", "FORM_AUTO_REHANDLE"},
				// known exception in the state model
				{"FORM_TRUCK_LADEN_TO_DEST"             ,"FORM_CONFIRM_CONTAINER_PULLED" ,"FORM_TRUCK_LADEN_TO_DEST"},


		};
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> allTransitions = stateMachine.getStateTransitions();
		for (StateTransition stateTransition : allTransitions) {
			
			// ignore events that need to be remapped on the AS
			if (stateTransition.getEventId().getName().endsWith("selectOption") || stateTransition.getEventId().getName().endsWith("changeListMode")) {
				continue;
			}

			//find a later transition with the same to state and event
			boolean found = false;
			// As in the default checks, found marks the current entry, so each pair is examined
			// from its earlier member.
			for (StateTransition stateTransition2 : allTransitions){
				if(!found) {
					//we just want records after
					if(stateTransition2.equals(stateTransition)) {
						found = true;
						continue;
					}
				}
				else if(stateTransition.getTo().getName().equals(stateTransition2.getTo().getName()) && stateTransition.getEventId().getName().equals(stateTransition2.getEventId().getName()) 
						&& !(stateTransition2.getTo().getName().equals(stateTransition2.getFrom().getName()) && stateTransition2.getEcEventGeneratorParameter().isEmpty() && !stateTransition.getEcEventGeneratorParameter().isEmpty())){
							
							//  We found the same to, event.  but do both have same EC Events
							// Let's check that this isn't part of our exceptions
							boolean check = true;
							// Before this point a pair is left out when the later transition is a
							// self-loop with an empty parameter while the earlier one has a
							// parameter. An exception row matches when its first name is the
							// earlier from state, its second the later from state, and its third
							// the shared to state.
							for(String[] failingTransition : failingTransitions){
								if(failingTransition[0].equals(stateTransition.getFrom().getName()) && failingTransition[1].equals(stateTransition2.getFrom().getName()) &&
										failingTransition[2].equals(stateTransition.getTo().getName()) && failingTransition[2].equals(stateTransition2.getTo().getName())){
									check = false;
									break;
								}
							}
							
							// tokenized event arguments.  If one is a sub-set of the other that is okay.
							if(!stateTransition.getEcEventGeneratorParameter().isEmpty() && stateTransition2.getEcEventGeneratorParameter().contains(stateTransition.getEcEventGeneratorParameter()))
								check = false;
							// contains is plain text matching: A,B contains A, so parameters A and
							// A,B are not compared. Empty parameters are checked first because
							// every string contains the empty string.
							if(!stateTransition2.getEcEventGeneratorParameter().isEmpty() && stateTransition.getEcEventGeneratorParameter().contains(stateTransition2.getEcEventGeneratorParameter()))
								check = false;
							
							// The debug lines only describe a mismatch in the log; assertEquals
							// then fails for any unequal pair that reaches here.
							if(check){
								// We are kind of ignoring the tokenized comparison, since the event arg validation is caught in another test
								if(!stateTransition.getEcEventGeneratorParameter().equals(stateTransition2.getEcEventGeneratorParameter())){
									if (LOGGER.isDebugEnabled()){
										LOGGER.debug(String.format("State Transition %s has EC Event Argument >%s<", stateTransition.toString(), stateTransition.getEcEventGeneratorParameter()));
										LOGGER.debug(String.format("But State Transition %s has EC Event Argument >%s<", stateTransition2.toString(), stateTransition2.getEcEventGeneratorParameter()));
										LOGGER.debug("Please resolve the inconistency or add it to the list of exceptions.");
									}
								}
								assertEquals(String.format("EcEvent mismatch %s %s %s %s", stateTransition.toLogString(), stateTransition.getEcEventGeneratorParameter(), stateTransition2.toLogString(), stateTransition2.getEcEventGeneratorParameter()),stateTransition.getEcEventGeneratorParameter(), stateTransition2.getEcEventGeneratorParameter());
							}
						}

			}
		}
	}

	// Logs truck transitions between different states as from,to,parameter rows, first sorted by
	// from state and then by to state, in columns sized to the longest name.
	@Test(enabled = false)
	public void notATestValidateECEvents(){
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));


		List<StateTransition> allTransitions = new ArrayList<StateTransition>(stateMachine.getStateTransitions());
		List<String> transitions = new ArrayList<String>();


		for (StateTransition stateTransition : allTransitions) {
			String from = stateTransition.getFrom().getName();
			String to = stateTransition.getTo().getName();

			// Self-loops are dropped, and only states containing TRUCK but not STRADDLE are kept.
			if (from.equalsIgnoreCase(to)) {
				continue;
			}
			// let's filter down
			if (!from.contains("TRUCK")) {
				continue;
			}

			if (from.contains("STRADDLE")) {
				continue;
			}

			String ecEventArg = stateTransition.getEcEventGeneratorParameter();

			transitions.add(String.format("%s,%s,%s", from, to, ecEventArg));

		}
		Collections.sort(transitions, SORT_BY_FROM_STATE);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Sorted by from State:");

		}
		// maxLen is taken over all transitions, not only the kept rows; the added one leaves at
		// least one space of padding after the longest name.
		int maxLen = 0;
		for (StateTransition stateTransition : allTransitions) {
			String from = stateTransition.getFrom().getName();
			maxLen = Math.max(from.length(), maxLen);
			String to = stateTransition.getTo().getName();
			maxLen = Math.max(to.length(), maxLen);
			String ecEventArg = stateTransition.getEcEventGeneratorParameter();
			maxLen = Math.max(ecEventArg.length(), maxLen);
		}
		maxLen++;


		for (int i = 0; i < 2; i++) {
			for (String stateTransition : transitions) {
				// split drops trailing empty strings, so a row built with an empty parameter,
				// FROM,TO, gives two pieces and the parameter becomes empty. A parameter that
				// itself holds commas is split as well, and only its first piece is printed.
				String[] trans = stateTransition.split(",");
				String from = trans[0];

				String to =trans[1];
				String ecEventArg = trans.length > 2 ? trans[2] : "";

				if (LOGGER.isDebugEnabled()){
					// alway assume 3
					String stFormat = String.format("%c-%ds,%c-%ds,%c-%ds", '%', maxLen, '%', maxLen, '%', maxLen);
					LOGGER.debug(String.format(stFormat, from, to, ecEventArg));
				}
			}
			// After the first pass prints the rows sorted by from state, the list is re-sorted by
			// to state for the second pass; the sort and header after the second pass are followed
			// by no output.
			Collections.sort(transitions, SORT_BY_TO_STATE);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Sorted by To State:");

			}
		}
	}

	// Orders from,to rows by from state and then to state, ignoring case; fields come from
	// splitting on commas, so each row needs at least two fields.
	private static final Comparator<String> SORT_BY_FROM_STATE = new Comparator<String>() {
		@Override
		public int compare(String inTransition1, String inTransition2) {
			String[] trans1 = inTransition1.split(",");
			String[] trans2 = inTransition2.split(",");

			int toComp = trans1[0].compareToIgnoreCase(trans2[0]);
			if (toComp != 0) {
				return toComp;
			}
			return trans1[1].compareToIgnoreCase(trans2[1]);
		}
	};

	// Same as SORT_BY_FROM_STATE with the keys swapped: to state first, then from state.
	private static final Comparator<String> SORT_BY_TO_STATE = new Comparator<String>() {
		@Override
		public int compare(String inTransition1, String inTransition2) {
			String[] trans1 = inTransition1.split(",");
			String[] trans2 = inTransition2.split(",");

			int toComp = trans1[1].compareToIgnoreCase(trans2[1]);
			if (toComp != 0) {
				return toComp;
			}
			return trans1[0].compareToIgnoreCase(trans2[0]);
		}
	};



	// This validates that every transition from FORM_TRUCK_UNAVAILABLE to an available truck form has an "AVAL" ec event,
	// except for the transitions in the ignore list.
	@Test
	public void testEveryTruckToIdleHasAVAL() {
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> allTransitions = stateMachine.getStateTransitions();

		String fromAvailForms[] = { "FORM_TRUCK_UNAVAILABLE"
		};
		String toAvailForms[] = {"FORM_TRUCK_IDLE",
				"FORM_TRUCK_LADEN_TO_DEST",
				"FORM_TRUCK_LADEN_AT_DEST",
				"FORM_TRUCK_TRAILER_SELECTION",
				"FORM_TRUCK_EMPTY_AT_ORIGIN",
				"FORM_TRUCK_EMPTY_TO_ORIGIN"

		};

		// Each entry is a from,to pair joined by a single comma, the form shouldIgnoreTransition
		// splits on.
		String ignoreTransitions[] = {
				"FORM_TRUCK_UNAVAILABLE,FORM_TRUCK_TRAILER_SELECTION",
				"FORM_TRUCK_UNAVAILABLE,PROG_LOGIN",
				"FORM_TRUCK_UNAVAILABLE,FORM_TRUCK_UNAVAILABLE"
		};

		for (StateTransition stateTransition : allTransitions) {
			for( String fromForm : fromAvailForms) {
				if (fromForm.equals(stateTransition.getFrom().getName())) {
					boolean foundToMatch = false;
					for (String toForm : toAvailForms) {
						if (toForm.equals(stateTransition.getTo().getName())) {
							// The comparison is exact, so a parameter that lists AVAL with another
							// event, such as AVAL,X, fails unless the pair is ignored.
							if (!"AVAL".equals(stateTransition.getEcEventGeneratorParameter()) && ! shouldIgnoreTransition(stateTransition, ignoreTransitions)) {
								fail(String.format("Did not find AVAL event for %s has no matching to", stateTransition));
							}
							foundToMatch = true;
						}
					}
					if (!foundToMatch && !shouldIgnoreTransition(stateTransition, ignoreTransitions)) {
						fail(String.format("%s has no matching to", stateTransition.toLogString()));
					}
				}
			}
		}
	}
	// Returns true when the transition's from and to names equal one from,to entry. An entry that
	// does not split into exactly two parts makes it return false at once, without looking at
	// later entries.
	private boolean shouldIgnoreTransition(@NotNull StateTransition inStateTransition, @NotNull String inIgnoreList[]){
		for (String ignoreTransition : inIgnoreList){
			String singleIgnore[] = ignoreTransition.split(",");
			if (singleIgnore.length != 2) {
				return false;
			}
			if(inStateTransition.getFrom().getName().equals(singleIgnore[0]) && inStateTransition.getTo().getName().equals(singleIgnore[1])){
				return true;
			}

		}
		return false;
	}

	// Checks that form states have an updatePosition transition by walking runs of equal from
	// states and judging a run when the next one starts.
	@Test(enabled = false)
	public void notATestEveryFromStateHasPositionUpdate(){

		List<String> fromStatesToIgnore = Arrays.asList("INITIAL", "FORM_LOGIN", "FORM_SURROGATE_CHE_SELECTION", "FORM_UNAVAILABLE");
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> allTransitions = stateMachine.getStateTransitions();

		String oldFrom = "";
		boolean foundUpdatePosition = false;
		for( StateTransition stateTransition : allTransitions) {
			String from = stateTransition.getFrom().getName();

			if (from.isEmpty()) {
				continue;
			}
			// The first state only seeds oldFrom. A run is judged with the flag gathered over its
			// rows, except states containing PROG or listed in fromStatesToIgnore.
			if (oldFrom.isEmpty()) {
				oldFrom = from;
				continue;
			}
			if (!from.equals(oldFrom)) {
				if (! oldFrom.contains("PROG") && ! fromStatesToIgnore.contains(oldFrom)) {
					assertTrue(String.format("Did not find updatePosition for %s", oldFrom), foundUpdatePosition);
				}
				oldFrom = from;
				foundUpdatePosition = false;
			}
			if ("updatePosition".equals(stateTransition.getEventId().getName())) {
				foundUpdatePosition = true;
			}
		}
	}

	// Each transition on the logoff event must carry exactly LGOF as its EC event parameter,
	// except logoffs that go to PROG_SURROGATE.
	@Test
	public void testEveryLogOffHasEcEventArg() {
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> allTransitions = stateMachine.getStateTransitions();

		for (StateTransition stateTransition : allTransitions) {
			if ("logoff".equals(stateTransition.getEventId().getName())) {
				// The id from StateId.get is compared with getTo() by equals, so the exemption
				// holds whatever the from state is.
				if (StateId.get("PROG_SURROGATE").equals(stateTransition.getTo())) {
					// a logoff to PROG_SURROGATE does not need an LGOF event
					continue;
				}
				assertEquals(String.format("Did not find LGOF event for %s", stateTransition), "LGOF", stateTransition.getEcEventGeneratorParameter());
			}
		}
	}

	// For each transition into a PROG state with a non-empty parameter, every transition leaving
	// that PROG must carry a different parameter; a match is reported as a duplicate EC event.
	// Equality is exact, so A and A,B do not match.
	@Test
	public void testTransitionsToProgHaveNoDuplicateECEvents(){
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> allTransitions = stateMachine.getStateTransitions();
		for (StateTransition stateTransition : allTransitions) {
			// Despite its name this is the from state of the incoming transition, used only in the
			// failure message.
			String toFromState = stateTransition.getFrom().getName();
			String toState = stateTransition.getTo().getName();
			if (!toState.startsWith("PROG")) {
				continue;
			}
			String progECEvent = stateTransition.getEcEventGeneratorParameter();
			if (progECEvent.isEmpty()) {
				continue;
			}

			// We have a "t:" EC event.   We should check that none of the other transitions leaving this PROG have that same
			// EC event.
			for (StateTransition innerTransition : allTransitions) {

				String progState = innerTransition.getFrom().getName();
				// Only transitions whose from name equals the target PROG are compared.
				if (!progState.equals(toState)) {
					continue;
				}
				String progStateECEvent = innerTransition.getEcEventGeneratorParameter();

				assertFalse(String.format("From %s to %s has EC Event %s which will be a duplicate", toFromState, toState, progECEvent),
						progECEvent.equals(progStateECEvent));
			}
		}
	}

	// Learns which PROG leads to each form, then requires transitions into such a form from
	// elsewhere to sit under that PROG in the list.
	@Test(enabled = false)
	public void notATestAlwaysJumpToAProgIfYouCan(){
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> allTransitions = stateMachine.getStateTransitions();

		// discover the default forms for each prog
		Map<String, String> defaultForms = new HashMap<String, String>();
		for (StateTransition stateTransition : allTransitions) {
			String fromState = stateTransition.getFrom().getName();
			if (!fromState.startsWith("PROG")) {
				continue;
			}
			String toState = stateTransition.getTo().getName();


			// Keyed by target form; when several PROG states lead to one form, the last one in the
			// list wins.
			defaultForms.put(toState, fromState);
		}

		// now, lets verify that every time we go to one of those from from some other state, it is "PROG" to prog.
		String currentProg = "";
		// currentProg is the PROG whose rows were seen most recently, so a transition belongs to
		// the PROG listed above it; PROG rows and transitions into PROG states are not checked.
		for (StateTransition stateTransition : allTransitions){
			String fromState = stateTransition.getFrom().getName();
			if (fromState.startsWith("PROG")) {
				currentProg = fromState;
				continue;
			}

			String toState = stateTransition.getTo().getName();
			if (toState.startsWith("PROG")) {
				continue;
			}

			String prog = defaultForms.get(toState);
			if (prog != null && !prog.isEmpty()) {
				assertEquals(String.format("From %s to %s should instead goto %s", fromState, toState, prog), prog, currentProg);
			}
		}
	}
	
	@Test(enabled = false) // helper for finding transitions that jump between progs, not a real test
	public void notATestFindBadJumpers(){
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> allTransitions = stateMachine.getStateTransitions();
		// Maps each non-PROG from state to the PROG seen most recently above the start of its run;
		// a state with several runs keeps the PROG of its last run.
		Map<String, String> statesProg = new HashMap<String, String>();
		
		
		String currentProg = "";
		String oldFromState = "";
		for (StateTransition stateTransition : allTransitions){
			String fromState = stateTransition.getFrom().getName();
			if (fromState.startsWith("PROG")) {
				currentProg = fromState;
				continue;
			}
			if (fromState.equals(oldFromState)){
				continue;
			}
			oldFromState = fromState;
			statesProg.put(fromState, currentProg);
		}
		// now, lets verify that every time we go to one of those from from some other state, it is "PROG" to prog.
		for (StateTransition stateTransition : allTransitions){
			// currentProg still holds the last PROG of the first pass until this pass meets a PROG
			// row; a transition is logged when its target belongs to a different PROG.
			String fromState = stateTransition.getFrom().getName();
			if (fromState.startsWith("PROG")) {
				currentProg = fromState;
				continue;
			}

			String toState = stateTransition.getTo().getName();
			if (toState.startsWith("PROG")) {
				continue;
			}

			String stateProg = statesProg.get(toState);
			if (stateProg != null && !stateProg.isEmpty() && !stateProg.equals(currentProg)){
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Transition from %s to %s is jumping from %s to %s", fromState, toState, currentProg, stateProg));
				}
			}
		}

	}
	// Validates each comma-separated token of every transition's EC event parameter, in a way
	// chosen by the generator the transition uses.
	@Test
	public void testValidEcEventArg(){
		Ecn4Context context = createEcn4Context();
		List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/xmlrdt/stateModel.xml"));
		IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
		StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("test"));
		List<StateTransition> allTransitions = stateMachine.getStateTransitions();
		// One mock instance is reused for every token.
		MockEcEventGenerator mockEcEventGenerator = new MockEcEventGenerator();
		for (StateTransition stateTransition : allTransitions) {
			IEcEventGenerator ecEventGenerator = stateTransition.getEcEventGenerator();
			String ecEventGeneratorParameter = stateTransition.getEcEventGeneratorParameter();
			// An empty parameter splits into one empty token, which the isEmpty check skips, so
			// transitions without EC events pass.
			String[] ecEventArgs = ecEventGeneratorParameter.split(",");
			for (String ecEventArg : ecEventArgs) {
				if(!ecEventArg.isEmpty()) {
					if (ecEventGenerator instanceof EcEventGenerator) {
						// For an EcEventGenerator each token must map through EcEventSubType to an
						// EcEventType other than Unknown.
						EcEventType ecEventType = EcEventSubType.getTypeByString(ecEventArg);
						// We can't assert some of these values since the process message just drives the event transition w/ "INVA", where as the other listeners work
						// intelligently with regards to if we have a next move, load, or easy.
						assertFalse(String.format("From %s to %s, %s is not a valid ECEventArg", stateTransition.getFrom().getName(), stateTransition.getTo().getName(), ecEventGeneratorParameter), ecEventType.equals(EcEventType.Unknown));
					}
					else if(ecEventGenerator instanceof StandardJobstepEventGenerator) {
						try
						{
							// For a StandardJobstepEventGenerator the token is resolved through
							// the mock with a LOAD move and inIsTwin and inIsCheITV false; an
							// IllegalArgumentException is only logged at debug level and does not
							// fail the test.
							mockEcEventGenerator.getEventString2(ecEventArg, WorkInstructionMoveKind.LOAD, false,false);
						}
						catch(IllegalArgumentException e)
						{
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format("From %s to %s, %s is not a valid ECEventArg", stateTransition.getFrom().getName(), stateTransition.getTo().getName(), ecEventGeneratorParameter));
							}
						}
					}
				}
			}
		}
	}

	// Scans a stateModel.xml file at a fixed local path, read with the platform default charset,
	// and logs each match of the pattern, where blank lines separate two transition elements.
	@Test (enabled = false)
	public void notATestNoSpacesBetweenSimilarOnEvents() throws IOException {

		// Group 1 is the from value, group 2 its last character, group 3 the on value and group 4
		// its last character, so the backreference \3 requires the second transition's from
		// attribute to equal the first one's on value. Up to two continuation lines, then /> and
		// at least two newlines, must come between them.
		Pattern p = Pattern.compile("<transition from=\"((\\w|_)+)\".+on=\"((\\w|:)+)\"(.*\\n.+){0,2}/>\\n{2,}.+<transition from=\"\\3\"");
		String statemodel = Files.toString(new File("C:\\N4\\trunk\\ecn4-app\\ecn4\\conf\\runtime\\xmlrdt\\stateModel.xml"), Charset.defaultCharset());
		Matcher m = p.matcher(statemodel);
		while (m.find()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(m.group());

			}

		}
	}

	// Returns the transitions leaving inFromStateName, adding each once for every event that is
	// not an unexpected lift/drop or pull/park notification. A transition with only such events is
	// left out, one with a notification plus another event is kept, and one with two other events
	// appears twice.
	@NotNull
	private List<StateTransition> filterForButIgnoreNotify(@NotNull String inFromStateName, @NotNull List<StateTransition> inStateTransitions) {
		List<StateTransition> result = new ArrayList<StateTransition>();
		for (StateTransition stateTransition : inStateTransitions) {
			for (IStateTransitionEvent transitionEvent : stateTransition.getEvent()) {
				if (!inFromStateName.equals(stateTransition.getFrom().getName())
						|| transitionEvent.getName().equals("com.talbero.ecn4.xmlrdt.states.transitions.NotifyDriverOfUnexpectedLiftOrDropTransitionEvent")
						|| transitionEvent.getName().equals("com.talbero.ecn4.xmlrdt.states.transitions.NotifyDriverOfUnexpectedPullOrParkTransitionEvent")) {
					continue;
				}
				result.add(stateTransition);
			}
		}
		return result;
	}

	// Returns the transitions from inFromStateName on event inTransitionName, in list order,
	// without those that go to PROG_STRADDLE_DISPATCH.
	@NotNull
	private List<StateTransition> filterFor(@NotNull String inFromStateName, @NotNull String inTransitionName, @NotNull List<StateTransition> inStateTransitions) {
		List<StateTransition> result = new ArrayList<StateTransition>();
		for (StateTransition stateTransition : inStateTransitions) {
			if (!inFromStateName.equals(stateTransition.getFrom().getName())
					|| !inTransitionName.equals(stateTransition.getEventId().getName())
					|| "PROG_STRADDLE_DISPATCH".equals(stateTransition.getTo().getName())) {
				continue;
			}
			result.add(stateTransition);
		}
		return result;
	}

	// Two-way subset check: each matching transition in either list needs a counterpart in the
	// other, and each list must have at least one unexempted transition on the event.
	private void assertHasSameTransitions(@NotNull String inTransitionName, @NotNull List<StateTransition> inList1, @NotNull List<StateTransition> inList2) {
		isSubsetOf(inTransitionName, inList1, inList2);
		isSubsetOf(inTransitionName, inList2, inList1);
	}

	// Asserts that each transition in inList1 on the event has a counterpart in inList2 with the
	// same event, to state, first condition class and handler class; from states may differ.
	// Transitions with FORM_CONFIRM_TRUCK_LANE as from or to state are skipped, and the method
	// also fails when inList1 has no unskipped transition on the event.
	private void isSubsetOf(@NotNull String inTransitionName, @NotNull List<StateTransition> inList1, @NotNull List<StateTransition> inList2) {
		String failingTransitions[][] = {
				{"FORM_CONFIRM_TRUCK_LANE"             ,"lift" },
		};

		// Stays true unless some transition on the event survives the exemption, so the final
		// assertFalse fails for an event the list never handles.
		boolean list1Empty = true;
		for (StateTransition stateTransition1 : inList1) {
			String outerFrom = stateTransition1.getFrom().getName();
			String outerTo = stateTransition1.getTo().getName();
			String eventName1 = stateTransition1.getEventId().getName();
			if (!inTransitionName.equals(eventName1)) {
				continue;
			}
			boolean skipTransition = false;
			// we just need to see if we should skip outer From or outerTo
			for(String[] failingTransition : failingTransitions){

				if (failingTransition[0].equals(outerFrom)|| failingTransition[0].equals(outerTo)){
					skipTransition = true;
					break;
				}
			}
			if (skipTransition) {
				continue;
			}
			list1Empty = false;

			boolean foundEntry = false;
			for (StateTransition stateTransition2 : inList2) {
				String innerFrom = stateTransition2.getFrom().getName();
				String innerTo = stateTransition2.getTo().getName();
				String eventName2 = stateTransition2.getEventId().getName();
				// let's check for failing states
				for(String[] failingTransition : failingTransitions){
					// An exempt entry anywhere in inList2, even one on another event, sets
					// skipTransition; the flag is read after the loop, and when set no assertion
					// is made for this outer transition.
					if (failingTransition[0].equals(innerFrom)|| failingTransition[0].equals(innerTo)){
						skipTransition = true;
						break;
					}
				}
				if (!inTransitionName.equals(eventName2)) {
					continue;
				}
				if (!stateTransition1.getTo().getName().equals(innerTo)) {
					continue;
				}
				// Only get(0) is compared; further conditions may differ between matched
				// transitions.
				if (!stateTransition1.getStateTransitionCondition().get(0).getName().equals(stateTransition2.getStateTransitionCondition().get(0).getName())) {
					continue;
				}
				if (!stateTransition1.getStateTransitionHandler().getName().equals(stateTransition2.getStateTransitionHandler().getName())) {
					continue;
				}
				// The loop goes on after a match, so foundEntry records whether any counterpart
				// exists.
				foundEntry = true;
			}
			if(skipTransition){
				continue;
			}
			assertTrue(String.format("%s translation from %s stateTransition1 does not match", inTransitionName, stateTransition1), foundEntry);
		}
		assertFalse(String.format("List 1 does not have ANY translations for %s", inTransitionName), list1Empty);
	}

	// Same check as isSubsetOf without the first-condition comparison: a counterpart needs only
	// the same event, to state and handler class.
	private void assertIsSubsetOfDontCheckCondition(@NotNull String inTransitionName, @NotNull List<StateTransition> inList1, @NotNull List<StateTransition> inList2) {
		String failingTransitions[][] = {
				{"FORM_CONFIRM_TRUCK_LANE"             ,"lift" },
		};
		boolean list1Empty = true;
		for (StateTransition stateTransition1 : inList1) {
			String outerFrom = stateTransition1.getFrom().getName();
			String outerTo = stateTransition1.getTo().getName();
			String eventName1 = stateTransition1.getEventId().getName();
			if (!inTransitionName.equals(eventName1)) {
				continue;
			}
			boolean skipTransition = false;
			// we just need to see if we should skip outer From or outerTo
			for(String[] failingTransition : failingTransitions){

				if (failingTransition[0].equals(outerFrom)|| failingTransition[0].equals(outerTo)){
					skipTransition = true;
					break;
				}
			}
			if (skipTransition) {
				continue;
			}

			list1Empty = false;
			boolean foundEntry = false;
			for (StateTransition stateTransition2 : inList2) {
				String innerFrom = stateTransition2.getFrom().getName();
				String innerTo = stateTransition2.getTo().getName();
				String eventName2 = stateTransition2.getEventId().getName();
				// let's check for failing states
				for(String[] failingTransition : failingTransitions){
					if (failingTransition[0].equals(innerFrom)|| failingTransition[0].equals(innerTo)){
						skipTransition = true;
						break;
					}
				}

				if (!inTransitionName.equals(eventName2)) {
					continue;
				}
				if (!stateTransition1.getTo().getName().equals(stateTransition2.getTo().getName())) {
					continue;
				}

				if (!stateTransition1.getStateTransitionHandler().getName().equals(stateTransition2.getStateTransitionHandler().getName())) {
					continue;
				}
				foundEntry = true;
			}
			if(skipTransition){
				continue;
			}
			assertTrue(String.format("%s translation from %stateTransition1 does not match", inTransitionName, stateTransition1), foundEntry);
		}
		assertFalse(String.format("List 1 does not have ANY translations for %s", inTransitionName), list1Empty);
	}

	// Subclass that exposes getEventString of StandardJobstepEventGenerator through the public
	// getEventString2, so testValidEcEventArg can resolve a token directly.
	private static class MockEcEventGenerator extends StandardJobstepEventGenerator implements IMockEcEventGenerator
	{

		@Override
		public String getEventString2(@NotNull final String inEcEventGeneratorArg, @NotNull final WorkInstructionMoveKind inWorkInstructionMoveKind, final boolean inIsTwin, final boolean inIsCheITV)
		{
			return getEventString(inEcEventGeneratorArg,inWorkInstructionMoveKind, inIsTwin, inIsCheITV);
		}
	}

	// Adds getEventString2 to IEcEventGenerator; MockEcEventGenerator implements it by forwarding
	// its arguments unchanged.
	private interface IMockEcEventGenerator extends IEcEventGenerator
	{
		String getEventString2(@NotNull String inEcEventGeneratorArg, @NotNull final WorkInstructionMoveKind inWorkInstructionMoveKind, final boolean inIsTwin, final boolean inIsCheITV);
	}

	// Holds the CancelDispatchWorkAssignmentStateTransitionEvent class name, the same string the
	// self-loop filters compare against as a literal.
	private static final String CANCEL_WA_EVENT = "com.talbero.ecn4.xmlrdt.states.transitions.CancelDispatchWorkAssignmentStateTransitionEvent";
	// Debug output in the tests is guarded by isDebugEnabled, so the messages are formatted only
	// when debug logging is on.
	private static final Logger LOGGER = Logger.getLogger(StateModelXMLValidationSaTestSuite.class);

}
