/*
 * Drives DispatchRequestProcessor with hand-built Bento DispatchRequest messages against the test
 * model and checks the DispatchResponse it returns. Each public test works inside a CacheTemplate.
 * It builds a request from BentoNode values, passes it to process through a BentoNodeEnvelope, and
 * judges the reply with BentoMessageAssert. Shared helpers reset the model between requests:
 * getCheAndWI and clearAnyExistingDispatch drop che work assignments, setWIVersion rewrites a work
 * instruction's object version, and hideWI and showWI delete and recreate that instruction. The
 * checks inside one template share one model, so each loop clears earlier assignments before it
 * sends its next request.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.WorkAssignmentByCheIndexer;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.AbstractTask;
import com.talbero.ecn4.util.ECN4UtilSaTestHelper;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtRequestProcessor;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.StackStatusBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import com.talbero.xpscache.util.CacheHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 * The class-level annotation puts the public methods of this class into the core test group; the
 * private helpers below are called only from those tests.
 */
@Test(groups = "core")
public class DispatchRequestProcessorSaTestSuite extends Ecn4TestCase {


    /**
     * Basic dispatch checks.
     */
    @Test
    public void testProcess() {
        // The five dispatch checks run in order inside one template, so state left by one check is
        // seen by the next. prepareTruck goes first so that che 720 is already a truck that has
        // passed login and availability when dispatchDifferentVersions and dispatchSimpleCheckOK
        // dispatch it.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // The checks are wrapped in a LoggingSuppressor built for DispatchRequestProcessor
                // and Dispatcher; its body only runs when initAndExecute is called on the next
                // lines.
                LoggingSuppressor loggingSuppressor = new LoggingSuppressor(DispatchRequestProcessor.class, Dispatcher.class) {

                    @Override
                    protected void execute() {
                        prepareTruck(inBootstrap);
                        dispatchMultipleWorkInstructionsNotOk(inBootstrap);
                        dispatchContentNotOk(inBootstrap);
                        dispatchFormatNotOk(inBootstrap);
                        // This check writes the hidden system property as false, and
                        // dispatchSimpleCheckOK after it writes true under the same key. System
                        // properties are JVM-wide, so the last value stays in place for whatever
                        // runs later in the same JVM.
                        dispatchDifferentVersions(inBootstrap);
                        dispatchSimpleCheckOK(inBootstrap);
                    }
                };
                loggingSuppressor.initAndExecute();
            }
        };
        // Nothing in the anonymous template runs until initAndExecute is called; every test in
        // this class ends with this call.
        template.initAndExecute();
    }


	/**
	 * Turns che 720 into a truck and walks it through two RDT forms. The kind field is written as
	 * the TRUCK ordinal widened to long. The login message is then sent, followed by the
	 * availability message, and each send waits for its target state so the next step starts from
	 * a known form.
	 */
	private void prepareTruck(Ecn4Bootstrap inBootstrap)
	{
		IEcn4Context context = inBootstrap.getContext();
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get("720"), context);
		// The field is named by a string, so the compiler does not check it against Che; renaming
		// or retyping _cheKind would not be caught here at build time.
		Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        loginChe( "720", context);
        becomeAvailable( "720", context);
	}

    @Test
    public void testProcessPKeyError() {
        // This test runs in its own CacheTemplate and skips prepareTruck, because
        // dispatchNotOkPKey uses che 53 rather than 720.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                dispatchNotOkPKey(inBootstrap);
            }
        };
        template.initAndExecute();
    }


    /**
     * Checks that the truck is not manually dispatched when the men working
     * status indicates there is already a carry in progress.
     */
    @Test
    public void testProcessMenWorkingChecksIntraStack() {
        // Prepares one move of container TEST0000001 under work instruction key -1599022048, from
        // M27C08.A to M27F30.A, and sets che 53's last position to M27C02. Stack-status records 99
        // and 100 are then created, and each table row rewrites their status characters before a
        // dispatch request is sent.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                final ContainerNaturalKey containerNaturalKey1 = ContainerNaturalKey.get( "TEST0000001" );
                // Every test and helper in this class uses this key, so they all act on one and
                // the same work instruction.
                final IKeyHolder<WorkInstruction> workInstructionKeyHolder1 = WorkInstructionKeyHolder.get( -1599022048L );
                WorkFlowTestUtil.prepareMove( containerNaturalKey1, "M27C08.A", workInstructionKeyHolder1, "M27F30.A",
                		inBootstrap.getContext() );
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey( WorkInstruction.class, workInstructionKeyHolder1.getKey(),
                		inBootstrap.getContext() );
                assertNotNull( workInstruction );

                // getCheAndWI also clears any che work assignment on both fixed work instructions.
                // Only the che from its result is used here, because the work instruction was
                // already looked up above.
                IDomainObject[] cheAndWi = getCheAndWI("53", inBootstrap);
                Che che = (Che) cheAndWi[0];
                assertNotNull(che);
                CheECState ecState = che.getCheECState();
                // Only the last-position field of the che's EC state is overwritten, through a
                // one-entry metafield map.
                DomainModelTestUtil.update( ecState,  Collections.singletonMap( CheECStateBizMetafield.LAST_POSITION,"M27C02" ), context);

                // In the loop below, record 99 is the one rewritten for the unladen flag and
                // record 100 the one for the laden flag; both position strings keep their trailing
                // blank.
                createStackStatus( 99L, "M27F04 ", context );
                createStackStatus( 100L, "M27F10 ", context );

                // These named booleans only let each table row read as words. toPosMatch,
                // fromPosMatch, mWUnladen, mWLaden and success are all true, and their opposites
                // are all false.
                boolean toPosMatch      = true;
                boolean fromPosMatch    = true;
                boolean mWUnladen       = true;
                boolean mWLaden         = true;
                boolean success         = true;
                boolean toPosDiff       = false;
                boolean fromPosDiff     = false;
                boolean clearUnladen    = false;
                boolean clearLaden      = false;
                boolean failure         = false;

                // Columns are: to-position match, from-position match, men working in unladen
                // range, men working in laden range, expected acceptance. Only the first row, with
                // both positions matching and both records clear, expects success.
                boolean[][] testCases   = {

                   //  toPosMatch fromPosMatch    mWUnladen     mWLaden     Expect
                    {  toPosMatch, fromPosMatch, clearUnladen, clearLaden, success },
                    {  toPosMatch, fromPosMatch, mWUnladen,    clearLaden, failure },
                    {  toPosMatch, fromPosMatch, clearUnladen, mWLaden,    failure },
                    {  toPosMatch, fromPosMatch, mWUnladen,    mWLaden,    failure },
                    { toPosDiff,   fromPosMatch, clearUnladen, clearLaden, failure },
                    {  toPosMatch, fromPosDiff,  clearUnladen, clearLaden, failure }
                };

                for (boolean[] inner : testCases) {
                    boolean toPosition              = inner[0];
                    boolean fromPosition            = inner[1];
                    boolean menWorkingInUnladenRange = inner[2];
                    boolean menWorkingInLadenRange   = inner[3];
                    boolean accept                   = inner[4];


                    // A set flag writes the pattern with M in fourth place and a clear flag writes
                    // the plain pattern. Every row writes both records, so no earlier row's
                    // pattern carries over.
                    if (menWorkingInUnladenRange) {
                        updateStackStatusToMenWorking( "XXXMXX", 99L, context );
                    } else {
                        updateStackStatusToMenWorking( "XXXXXX", 99L, context );
                    }
                    if (menWorkingInLadenRange) {
                        updateStackStatusToMenWorking( "XXXMXX", 100L, context );
                    } else {
                        updateStackStatusToMenWorking( "XXXXXX", 100L, context );
                    }

                    // This runs after the status writes and before the request, so an assignment
                    // made by an accepted earlier row is gone when the next row dispatches the
                    // same instruction.
                    clearAnyExistingDispatch(workInstruction, inBootstrap);
                    validateDispatchMenWorking(che, workInstruction, toPosition, fromPosition, menWorkingInUnladenRange,
                            menWorkingInLadenRange, accept, inBootstrap);
                }
            }
        };
        template.initAndExecute();
    }


    /**
     * Checks that the truck is not manually dispatched when the men working
     * status indicates there is already a carry in progress - LSTZ case.
     */
    @Test
    public void testProcessMenWorkingChecksInterStackLSTZ() {
        // Same loop as the intra-stack test, this time for a move from M27F30.A to L27E01, with
        // the che last at L27 and records 99 and 100 at L27A01 and M27A40.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                final ContainerNaturalKey containerNaturalKey1 = ContainerNaturalKey.get( "TEST0000001" );
                final IKeyHolder<WorkInstruction> workInstructionKeyHolder1 = WorkInstructionKeyHolder.get( -1599022048L );
                WorkFlowTestUtil.prepareMove( containerNaturalKey1, "M27F30.A", workInstructionKeyHolder1, "L27E01",
                		inBootstrap.getContext() );
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey( WorkInstruction.class, workInstructionKeyHolder1.getKey(),
                		inBootstrap.getContext() );
                assertNotNull( workInstruction );

                IDomainObject[] cheAndWi = getCheAndWI("53", inBootstrap);
                Che che = (Che) cheAndWi[0];
                assertNotNull(che);
                CheECState ecState = che.getCheECState();
                DomainModelTestUtil.update( ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "L27") , context);

                createStackStatus( 99L, "L27A01 ", context );
                createStackStatus( 100L, "M27A40 ", context );

                boolean toPosMatch      = true;
                boolean fromPosMatch    = true;
                boolean mWUnladen       = true;
                boolean mWLaden         = true;
                boolean success         = true;
                boolean toPosDiff       = false;
                boolean fromPosDiff     = false;
                boolean clearUnladen    = false;
                boolean clearLaden      = false;
                boolean failure         = false;

                // Unlike the intra-stack and WSTZ tables, row two expects success here. The
                // men-working pattern on record 99 alone does not block this dispatch, while the
                // same pattern on record 100 does.
                boolean[][] testCases   = {

                   //  toPosMatch fromPosMatch    mWUnladen     mWLaden     Expect
                    {  toPosMatch, fromPosMatch, clearUnladen, clearLaden, success },
                    {  toPosMatch, fromPosMatch, mWUnladen,    clearLaden, success },
                    {  toPosMatch, fromPosMatch, clearUnladen, mWLaden,    failure },
                    {  toPosMatch, fromPosMatch, mWUnladen,    mWLaden,    failure },
                    { toPosDiff,   fromPosMatch, clearUnladen, clearLaden, failure },
                    {  toPosMatch, fromPosDiff,  clearUnladen, clearLaden, failure }
                };

                for (boolean[] inner : testCases) {
                    boolean toPosition              = inner[0];
                    boolean fromPosition            = inner[1];
                    boolean menWorkingInUnladenRange = inner[2];
                    boolean menWorkingInLadenRange   = inner[3];
                    boolean accept                   = inner[4];

                    if (menWorkingInUnladenRange) {
                        updateStackStatusToMenWorking( "XXXMXX", 99L, context );
                    } else {
                        updateStackStatusToMenWorking( "XXXXXX", 99L, context );
                    }
                    if (menWorkingInLadenRange) {
                        updateStackStatusToMenWorking( "XXXMXX", 100L, context );
                    } else {
                        updateStackStatusToMenWorking( "XXXXXX", 100L, context );
                    }

                    clearAnyExistingDispatch(workInstruction, inBootstrap);
                    validateDispatchMenWorking(che, workInstruction, toPosition, fromPosition,
                            menWorkingInUnladenRange, menWorkingInLadenRange, accept, inBootstrap);
                }
            }
        };
        template.initAndExecute();
    }


    /**
     * Checks that the truck is not manually dispatched when the men working
     * status indicates there is already a carry in progress - WSTZ case.
     */
    @Test
    public void testProcessMenWorkingChecksInterStackWSTZ() {
        // Same loop for a move from M27F02.A to W27A01.A, with the che last at L27 and records 99
        // and 100 at M27A23 and M27F01. Its table matches the intra-stack one, so any men-working
        // pattern or any position mismatch expects rejection.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                final ContainerNaturalKey containerNaturalKey1 = ContainerNaturalKey.get( "TEST0000001" );
                final IKeyHolder<WorkInstruction> workInstructionKeyHolder1 = WorkInstructionKeyHolder.get( -1599022048L );
                WorkFlowTestUtil.prepareMove( containerNaturalKey1, "M27F02.A", workInstructionKeyHolder1, "W27A01.A",
                		inBootstrap.getContext() );
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey( WorkInstruction.class, workInstructionKeyHolder1.getKey(),
                		inBootstrap.getContext() );
                assertNotNull( workInstruction );

                IDomainObject[] cheAndWi = getCheAndWI("53", inBootstrap);
                Che che = (Che) cheAndWi[0];
                assertNotNull(che);
                CheECState ecState = che.getCheECState();
                DomainModelTestUtil.update( ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "L27" ), context);

                createStackStatus( 99L, "M27A23 ", context );
                createStackStatus( 100L, "M27F01 ", context );

                boolean toPosMatch      = true;
                boolean fromPosMatch    = true;
                boolean mWUnladen       = true;
                boolean mWLaden         = true;
                boolean success         = true;
                boolean toPosDiff       = false;
                boolean fromPosDiff     = false;
                boolean clearUnladen    = false;
                boolean clearLaden      = false;
                boolean failure         = false;

                boolean[][] testCases   = {

                   //  toPosMatch fromPosMatch    mWUnladen     mWLaden     Expect
                    {  toPosMatch, fromPosMatch, clearUnladen, clearLaden, success },
                    {  toPosMatch, fromPosMatch, mWUnladen,    clearLaden, failure },
                    {  toPosMatch, fromPosMatch, clearUnladen, mWLaden,    failure },
                    {  toPosMatch, fromPosMatch, mWUnladen,    mWLaden,    failure },
                    { toPosDiff,   fromPosMatch, clearUnladen, clearLaden, failure },
                    {  toPosMatch, fromPosDiff,  clearUnladen, clearLaden, failure }
                };

                for (boolean[] inner : testCases) {
                    boolean toPosition              = inner[0];
                    boolean fromPosition            = inner[1];
                    boolean menWorkingInUnladenRange = inner[2];
                    // Row values are unpacked exactly as in the other two men-working tests, so
                    // the column order of all three tables must stay the same.
                    boolean menWorkingInLadenRange  = inner[3];
                    boolean accept                  = inner[4];

                    if (menWorkingInUnladenRange) {
                        updateStackStatusToMenWorking("XXXMXX", 99L, context);
                    } else {
                        updateStackStatusToMenWorking("XXXXXX", 99L, context);
                    }
                    if (menWorkingInLadenRange) {
                        updateStackStatusToMenWorking("XXXMXX", 100L, context);
                    } else {
                        updateStackStatusToMenWorking("XXXXXX", 100L, context);
                    }

                    clearAnyExistingDispatch(workInstruction, inBootstrap);
                    validateDispatchMenWorking(che, workInstruction, toPosition, fromPosition,
                            menWorkingInUnladenRange, menWorkingInLadenRange, accept, inBootstrap);
                }
            }
        };
        template.initAndExecute();
    }


    /**
     * Test DispatchRequestProcessor.waitForWorkInstruction()
     */
    @Test
    public void testGateWaitForWI() {
        // Calls waitForWorkInstruction through reflection while a scheduled task raises the work
        // instruction's object version from 1 to 4. The test passes if invoke returns without
        // throwing; there is no other assertion.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
							throws InvocationTargetException, IllegalAccessException {
                IEcn4Context context = inBootstrap.getContext();

				WorkInstructionHandler workInstructionHandler
						= new WorkInstructionHandler( context );
				// The method is found by a name string, so a rename in DispatchRequestProcessor is
				// not caught at build time. setAccessible lets the reflective call go through
				// whatever the method's access modifier is.
				Method waitForWorkInstructionMethod = Ecn4Util.findMethod(
						DispatchRequestProcessor.class, "waitForWorkInstruction" );
				waitForWorkInstructionMethod.setAccessible( true );
				DispatchRequestProcessor dispatchRequestProcessor
						= new DispatchRequestProcessor(context);
				final WorkInstruction workInstruction
						= DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, WorkInstructionKeyHolder.
								get( -1599022048L ).getKey(), context );

				// Starting at version 1 means the task's three updates, to 2, 3 and 4, each move
				// the version forward toward the 4 that the wait is given.
				DomainModelTestUtil.update( workInstruction,
						Collections.singletonMap( XpsObjectSharedBizMetafield.OBJECT_VERSION,
                                1L ), context);

				String uniqueString = Ecn4Util.getUniqueString( );
				String taskId = Ecn4Util.getUniqueTaskId( uniqueString, BROADCAST_MESSAGE_GROUP );
				ITaskScheduler taskScheduler = context.getTaskScheduler( );

				// The updates run as a scheduled task in the broadcast-message group, with a fresh
				// unique id, instead of inline, because this thread is about to block inside the
				// reflective call.
				taskScheduler.addTask( new AbstractTask( taskId, BROADCAST_MESSAGE_GROUP, "Update Domain Model", -1 )
				{
					@Override
					public void execute()
					{
						AbstractAction< Void > action = new AbstractWriteAction< Void >( context )
						{
							@Override
							protected void run( @NotNull ActionResult< Void > inResult )
							{
								// Each pass re-reads the current version before it writes, because
								// the instance captured from the test predates these writes.
								// Trace: newversion takes 2, 3 and 4, then the loop stops at 5.
								for ( long newversion = 2; newversion <= 4; newversion++  )
								{
					                WorkInstruction latestWorkInstruction = workInstructionHandler.
											getRequiredCurrentVersion( workInstruction );
									DomainModelTestUtil.update( latestWorkInstruction,
											Collections.singletonMap( XpsObjectSharedBizMetafield.OBJECT_VERSION,
                                                    newversion ), context);
								}
							}
						};
						ActionResult< Void > actionResult = action.execute();
						actionResult.throwExceptionIfExists();
					}
				},400 );


				// The key holder and 4L (boxed to Long) are the two arguments. An exception thrown
				// by the method arrives wrapped in InvocationTargetException, which execute
				// declares, so it fails the test.
				IKeyHolder<WorkInstruction> workInstructionKeyHolder
						= workInstruction.getKeyHolder( );

				// Now call waitForWorkInstructionMethod
				waitForWorkInstructionMethod.invoke(
						dispatchRequestProcessor, workInstructionKeyHolder, 4L );
            }
        };
        template.initAndExecute();
    }


	/**
	 * Loads the stack status by its numeric key and replaces its status characters with the given
	 * string. The assertion fails if no record with that key was created. Callers pass both the
	 * men-working pattern and the plain pattern through this method.
	 */
	private void updateStackStatusToMenWorking( String inStatus, Long inKey, IEcn4Context inContext )
	{
		StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(
				StackStatus.class, inKey, inContext );
		assertNotNull( stackStatus );
		DomainModelTestUtil.update( stackStatus,
				Collections.singletonMap( StackStatusBizMetafield.STATUS_CHARS,
						inStatus ), inContext);
	}

	/**
	 * Test the men working related parts of the message only.
	 * @param inChe
	 * @param inWorkInstruction
	 * @param inToPosMatch
	 * @param inFromPosMatch
	 * @param inMWUnladen
	 * @param inMWLaden
	 * @param inAccept
	 * @param inBootstrap
	 */
	private void validateDispatchMenWorking( Che inChe, WorkInstruction inWorkInstruction,
			boolean inToPosMatch, boolean inFromPosMatch,
			boolean inMWUnladen, boolean inMWLaden,
			boolean inAccept, Ecn4Bootstrap inBootstrap ) {
		// The request carries one instruction with an Unknown move purpose and ManuallyDispatched
		// false. It sends the instruction's stored version and pkey, so across the table rows only
		// the positions and the stack statuses change.
		BentoNode requestNode = new BentoNode( "DispatchRequest" );
		String cheName = inChe.getNaturalKey().toString();
		// shortValue keeps only the low 16 bits of the key, so cheId matches the che only while
		// its key fits in a short.
		short cheid = inChe.getKey().shortValue();
		requestNode.addString( "cheNaturalKey", cheName );
		requestNode.addShort( "cheId", cheid );
		requestNode.addString( "cheMovePurpose", CheMovePurpose.Unknown.toString() );
		requestNode.addBoolean( "ManuallyDispatched", false );
		BentoNode wiNode = new BentoNode( "workInstruction" );
		wiNode.addInteger( "workInstructionVersion", inWorkInstruction.getObjectVersion().intValue() );
		wiNode.addInteger( "workInstructionPKey", inWorkInstruction.getPkey().intValue() );
		// A false flag sends a fixed slot in place of the instruction's own. For example,
		// inToPosMatch false sends M27A01 with a trailing blank, and none of the to-slots these
		// tests prepare has that value.
		String toPosition = inToPosMatch ? inWorkInstruction.getLocSlot() : "M27A01 ";
		String fromPosition = inFromPosMatch ? inWorkInstruction.getFromLocSlot() : "M27C01 ";
		// These asserts run only when the JVM has assertions enabled; otherwise a null slot is
		// passed to addString unchecked.
		assert toPosition != null;
		assert fromPosition != null;
		wiNode.addString( "workInstructionToPosition", toPosition );
		wiNode.addString( "workInstructionFromPosition", fromPosition );
		requestNode.addChildNode( wiNode );
		requestNode.addString( "workInstructionNominatedChassis", "" );
		logNode( requestNode, "Bento request" );
		// A new processor is built for each request, so nothing is kept in a processor instance
		// between rows; anything that carries over lives in the context's model.
		IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor( inBootstrap.getContext() );
		BentoNode responseNode = bentoRequestProcessor.
								  process( BentoNodeEnvelope.fromMessage( requestNode, 1 ) ).
								  getMessage( );
		logNode( responseNode, "Bento response" );

		// Check the response
		if ( inAccept ) {
			BentoMessageAssert.assertSuccessResponse(
					String.format("Should have been accepted but was not" +
									" toPosMatch: %b fromPosMatch: %b MWUnladen: %b MWLaden: %b",
							inToPosMatch,
							inFromPosMatch,
							inMWUnladen,
							inMWLaden),
					responseNode );
		} else {
			BentoMessageAssert.assertErrorResponse(
					String.format("Should NOT have been accepted but was" +
									"toPosMatch: %b fromPosMatch: %b MWUnladen: %b MWLaden: %b",
							inToPosMatch,
							inFromPosMatch,
							inMWUnladen,
							inMWLaden),
					responseNode );
		}
	}


    /**
     * Test we can dispatch what cheMovePurposes we can support.
     */
    @Test
    public void testProcessCheMovePurpose() {
        // Every CheMovePurpose value, sent as its toString text, must be accepted and end up on
        // the new work assignment. The string XXXXXX must be rejected; the Unknown argument passed
        // with it goes unused, because no assignment is checked on failure.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                for(CheMovePurpose cheMovePurpose : CheMovePurpose.values()){
                    dispatchConfigurableCheMovePurpose( cheMovePurpose.toString(), true, cheMovePurpose, inBootstrap );
                }
                dispatchConfigurableCheMovePurpose( "XXXXXX", false, CheMovePurpose.Unknown, inBootstrap );
            }
        };
        template.initAndExecute();
    }

	/**
     * Dispatches with a primary key that does not match the work instruction, so the dispatch should fail.
     */
    private void dispatchNotOkPKey( @NotNull final Ecn4Bootstrap inBootstrap ) {
        // Sends che 53 with the first work instruction's real version and positions, but with a
        // fixed pkey in place of the instruction's own. Both the envelope and its single
        // DispatchResult are expected to report an error.
        IDomainObject[] cheAndWi = getCheAndWI("53", inBootstrap);
        Che che = (Che) cheAndWi[0];
        WorkInstruction workInstruction = (WorkInstruction) cheAndWi[1];


        BentoNode requestNode = new BentoNode( "DispatchRequest" );
        requestNode.addString( "cheNaturalKey", che.getNaturalKey().value() );
        requestNode.addShort( "cheId", che.getKey().shortValue() );
        requestNode.addString( "cheMovePurpose", CheMovePurpose.Unknown.toString() );
        requestNode.addBoolean( "ManuallyDispatched", false );
        BentoNode wi1Node = new BentoNode( "workInstruction" );
        wi1Node.addInteger( "workInstructionVersion", workInstruction.getObjectVersion().intValue() );
        wi1Node.addInteger( "workInstructionPKey", -1234567890 );
        // A null slot is sent as an empty string rather than left out, so the node always has both
        // position fields.
        String toPosition = workInstruction.getLocSlot() != null ? workInstruction.getLocSlot() : "";
        String fromPosition = workInstruction.getFromLocSlot() != null ? workInstruction.getFromLocSlot() : "";
        assert toPosition != null;
        assert fromPosition != null;
        wi1Node.addString( "workInstructionToPosition", toPosition );
        wi1Node.addString( "workInstructionFromPosition", fromPosition );
        requestNode.addChildNode( wi1Node );
        requestNode.addString( "workInstructionNominatedChassis", "" );
        logNode( requestNode, "Bento request" );
        IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor( inBootstrap.getContext() );
        BentoNode responseNode = bentoRequestProcessor.process( BentoNodeEnvelope.fromMessage( requestNode, 1 ) ).getMessage();
        logNode( responseNode, "Bento response" );
        assertEquals( "DispatchResponse", responseNode.getName() );
        BentoMessageAssert.assertErrorResponse( responseNode );
        // One DispatchResult child is expected for the one workInstruction node sent; the two-node
        // request in dispatchMultipleWorkInstructionsNotOk expects two.
        assertEquals( 1, responseNode.getNodesCount() );
        Iterator<BentoNode> nodesIterator = responseNode.getNodesIterator();
        BentoNode dispatchNode = nodesIterator.next();
        assertEquals( "DispatchResult", dispatchNode.getName() );
        BentoMessageAssert.assertErrorResponse( dispatchNode );
    }

    /**
     * Inside a write action, looks up the named che and the two work instructions keyed
     * -1599022048 and -203975136. It strips their che work assignments and returns values from
     * replicate(0) for the che and both instructions, so callers get objects from outside the
     * action.
     */
    private IDomainObject[] getCheAndWI(String inChe, Ecn4Bootstrap inBootstrap) {
        AbstractAction<IDomainObject[]> action = new AbstractWriteAction<IDomainObject[]>( inBootstrap.getContext() ) {
            @Override
            protected void run(ActionResult<IDomainObject[]> inResult ) {
            	IEcn4Context context = inBootstrap.getContext();
                // clear any existing assignments of the work instructions
            	CheHandler cheHandler = new CheHandler(context);
            	WorkInstructionHandler workInstructionHandler =
            			new WorkInstructionHandler( context );
                Che che = cheHandler.getCheByNaturalKey( CheNaturalKey.get(inChe) );
                assertNotNull( che );
                // Each assignment is removed from the che-keyed indexer before its reference is
                // nulled, because once setCheWorkAssignment(null) has run the assignment can no
                // longer be reached from the instruction.
                WorkAssignmentByCheIndexer indexer =(
                		WorkAssignmentByCheIndexer )context. getIndexer
                ("WorkAssignmentByCheIndexer");
                WorkInstruction workInstruction1 = workInstructionHandler.get( WorkInstructionKeyHolder.get( -1599022048L ) );
                assertNotNull( workInstruction1 );
                WorkAssignment workAssignment1 = workInstruction1.getWorkExecution().getCheWorkAssignment();

                if(workAssignment1 != null){
                	indexer.remove(workAssignment1);
                }
                workInstruction1.getWorkExecution().setCheWorkAssignment( null );
                WorkInstruction workInstruction2 = workInstructionHandler.get( WorkInstructionKeyHolder.get( -203975136L ) );
                assertNotNull( workInstruction2 );
                WorkAssignment workAssignment2 = workInstruction2.getWorkExecution().getCheWorkAssignment();
                if(workAssignment2 != null){
                	indexer.remove(workAssignment2);
                }
                workInstruction2.getWorkExecution().setCheWorkAssignment( null );
                // Result order is fixed, and callers cast by position: index 0 is the che, 1 the
                // instruction keyed -1599022048, and 2 the one keyed -203975136.
                inResult.setResultValue( new IDomainObject[]{
                						 che.replicate(0),
                						 workInstruction1.replicate(0),
										 workInstruction2.replicate(0) } );
            }
        };
        ActionResult<IDomainObject[]> result = action.execute();
        result.throwExceptionIfExists();
        IDomainObject[] cheAndWi =  result.getResultValue();
        assertNotNull( cheAndWi );
        return cheAndWi;
    }

    /**
     * Uses che 54 and both fixed work instructions in one request. The second node claims a
     * version one above the stored one and has empty positions. The whole response must fail, with
     * an error DispatchResult for each of the two nodes, the first node included.
     */
    private void dispatchMultipleWorkInstructionsNotOk( @NotNull final Ecn4Bootstrap inBootstrap ) {
        AbstractAction<IDomainObject[]> action = new AbstractWriteAction<IDomainObject[]>( inBootstrap.getContext() ) {
            @Override
            protected void run(ActionResult<IDomainObject[]> inResult ) {
                IEcn4Context context = inBootstrap.getContext();
                // clear any existing assignments of the work instructions
                CheHandler cheHandler = new CheHandler(context);
                WorkInstructionHandler workInstructionHandler =
                		new WorkInstructionHandler( context );
                Che che = cheHandler.getCheByNaturalKey( CheNaturalKey.get("54") );
                assertNotNull( che );
                WorkInstruction workInstruction1 = workInstructionHandler.get( WorkInstructionKeyHolder.get( -1599022048L ) );
                assertNotNull( workInstruction1 );
                // Only the assignment references are nulled here; unlike getCheAndWI, nothing is
                // removed from the che indexer.
                workInstruction1.getWorkExecution().setCheWorkAssignment( null );
                WorkInstruction workInstruction2 = workInstructionHandler.get( WorkInstructionKeyHolder.get( -203975136L ) );
                assertNotNull( workInstruction2 );
                workInstruction2.getWorkExecution().setCheWorkAssignment( null );
                inResult.setResultValue( new IDomainObject[]{
                		che.replicate(0),
						workInstruction1.replicate(0),
						workInstruction2.replicate(0) } );
            }
        };
        ActionResult<IDomainObject[]> result = action.execute();
        result.throwExceptionIfExists();
        IDomainObject[] cheAndWi =  result.getResultValue();
        assertNotNull( cheAndWi );
        Che che = (Che) cheAndWi[0];
        WorkInstruction workInstruction1 = (WorkInstruction) cheAndWi[1];
        WorkInstruction workInstruction2 = (WorkInstruction) cheAndWi[2];


        BentoNode requestNode = new BentoNode( "DispatchRequest" );
        requestNode.addString( "cheNaturalKey", che.getNaturalKey().value() );
        requestNode.addShort( "cheId", che.getKey().shortValue() );
        requestNode.addString( "cheMovePurpose", CheMovePurpose.Unknown.toString() );
        requestNode.addBoolean( "ManuallyDispatched", false );
        BentoNode wi1Node = new BentoNode( "workInstruction" );
        wi1Node.addInteger( "workInstructionVersion", workInstruction1.getObjectVersion().intValue() );
        wi1Node.addInteger( "workInstructionPKey", workInstruction1.getPkey().intValue() );
        String toPosition = workInstruction1.getLocSlot() != null ? workInstruction1.getLocSlot() : "";
        String fromPosition = workInstruction1.getFromLocSlot() != null ? workInstruction1.getFromLocSlot() : "";
        assert toPosition != null;
        assert fromPosition != null;
        wi1Node.addString( "workInstructionToPosition", toPosition );
        wi1Node.addString( "workInstructionFromPosition", fromPosition );
        requestNode.addChildNode( wi1Node );
        BentoNode wi2Node = new BentoNode( "workInstruction" );
        // Adding 1 makes the sent version differ from the stored one; for example, a stored 3 is
        // sent as 4.
        wi2Node.addInteger( "workInstructionVersion", workInstruction2.getObjectVersion().intValue() + 1 );
        wi2Node.addInteger( "workInstructionPKey", workInstruction2.getPkey().intValue() );
        wi2Node.addString( "workInstructionToPosition", "" );
        wi2Node.addString( "workInstructionFromPosition", "" );
        requestNode.addChildNode( wi2Node );
        requestNode.addString( "workInstructionNominatedChassis", "" );
        logNode( requestNode, "Bento request" );
        IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor( inBootstrap.getContext() );
        BentoNode responseNode = bentoRequestProcessor.process( BentoNodeEnvelope.fromMessage( requestNode, 1 ) ).getMessage();
        logNode( responseNode, "Bento response" );
        assertEquals( "DispatchResponse", responseNode.getName() );
        BentoMessageAssert.assertErrorResponse( responseNode );
        // Two DispatchResult children are expected, one for each workInstruction node, and the
        // loop requires every one of them to be an error.
        assertEquals( 2, responseNode.getNodesCount() );
        Iterator<BentoNode> nodesIterator = responseNode.getNodesIterator();
        while ( nodesIterator.hasNext() ) {
            BentoNode dispatchNode = nodesIterator.next();
            assertEquals( "DispatchResult", dispatchNode.getName() );
            BentoMessageAssert.assertErrorResponse( dispatchNode );
        }
    }

    /**
     * A well-formed request whose values are placeholders, not taken from the model. The natural
     * key is the literal text cheNaturalKey, the id is 888, version and pkey are both 0, and the
     * positions are empty. One error DispatchResult is expected.
     */
    private void dispatchContentNotOk( @NotNull final Ecn4Bootstrap inBootstrap ) {
        BentoNode requestNode = new BentoNode( "DispatchRequest" );
        requestNode.addString( "cheNaturalKey", "cheNaturalKey" );
        requestNode.addShort( "cheId", (short) 888 );
        requestNode.addString( "cheMovePurpose", CheMovePurpose.Unknown.toString() );
        requestNode.addBoolean( "ManuallyDispatched", false );
        BentoNode wiNode = new BentoNode( "workInstruction" );
        wiNode.addInteger( "workInstructionVersion", 0 );
        wiNode.addInteger( "workInstructionPKey", 0 );
        wiNode.addString( "workInstructionToPosition", "" );
        wiNode.addString( "workInstructionFromPosition", "" );
        requestNode.addChildNode( wiNode );
        requestNode.addString( "workInstructionNominatedChassis", "" );
        logNode( requestNode, "Bento request" );
        IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor( inBootstrap.getContext() );
        BentoNode responseNode = bentoRequestProcessor.process( BentoNodeEnvelope.fromMessage( requestNode, 1 ) ).getMessage();
        logNode( responseNode, "Bento response" );
        assertEquals( "DispatchResponse", responseNode.getName() );
        BentoMessageAssert.assertErrorResponse( responseNode );
        assertEquals( 1, responseNode.getNodesCount() );
        Iterator<BentoNode> nodesIterator = responseNode.getNodesIterator();
        BentoNode dispatchNode = nodesIterator.next();
        assertEquals( "DispatchResult", dispatchNode.getName() );
        BentoMessageAssert.assertErrorResponse( dispatchNode );
    }

    /**
     * Leaves out cheId and workInstructionVersion and writes workInstructionPKey twice, first 999
     * and then 0. Only the envelope-level error is asserted; no DispatchResult count is checked
     * for a request of this shape.
     */
    private void dispatchFormatNotOk( @NotNull final Ecn4Bootstrap inBootstrap ) {
        BentoNode requestNode = new BentoNode( "DispatchRequest" );
        requestNode.addString( "cheNaturalKey", "cheNaturalKey" );
        requestNode.addString( "cheMovePurpose", CheMovePurpose.Unknown.toString() );
        requestNode.addBoolean( "ManuallyDispatched", false );
        BentoNode wiNode = new BentoNode( "workInstruction" );
        wiNode.addInteger( "workInstructionPKey", 999 );
        wiNode.addInteger( "workInstructionPKey", 0 );
        wiNode.addString( "workInstructionToPosition", "" );
        wiNode.addString( "workInstructionFromPosition", "" );
        requestNode.addChildNode( wiNode );
        requestNode.addString( "workInstructionNominatedChassis", "" );
        logNode( requestNode, "Bento request" );
        IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor( inBootstrap.getContext() );
        BentoNode responseNode = bentoRequestProcessor.process( BentoNodeEnvelope.fromMessage( requestNode, 1 ) ).getMessage();
        logNode( responseNode, "Bento response" );
        assertEquals( "DispatchResponse", responseNode.getName() );
        BentoMessageAssert.assertErrorResponse( responseNode );
    }

    /**
     * Tests dispatching different versions of a work instruction.
     */
    private void dispatchDifferentVersions( Ecn4Bootstrap inBootstrap ) {
        // Runs each table row through up to three dispatches of the first work instruction using
        // che 720: once as given, once with the two versions swapped, and once while the
        // instruction is removed and then recreated by a scheduled task.
        IEcn4Context context = inBootstrap.getContext();
        // The property key is read by the test helper from a hidden string constant of
        // DispatchRequestProcessor, and false is written for the whole JVM.
        String hiddenKey = ECN4UtilSaTestHelper.getHiddenStringValue( DispatchRequestProcessor.class, "COM_NAVIS_ECN4_ALLOW_SIMPLE_DISPATCH_CHECKS" );
        System.setProperty( hiddenKey, "false" );
        // The move goes from 303A01.A to 303A03.A, the same slots dispatchSimpleCheckOK uses.
        WorkFlowTestUtil.prepareMove( ContainerNaturalKey.get( "TEST0000001" ), "303A01.A",
                WorkInstructionKeyHolder.get( -1599022048L ), "303A03.A", inBootstrap.getContext());
        // Current, Dispatched, Accept

        int[][] testCases = {
        		{ 1, 1, 1 }, { 1, 2, 1 }, { 1, 3, 1 },
        		{ 1, 4, 0 }, { 1, 5, 0 }, { 1, 0, 0 }, { 9, 9, 1 },
        		{ 9, 0, 1 }, { 9, 1, 1 }, { 9, 2, 0 } };

        for ( int[] inner : testCases )
        {
            int     expected    = inner[ 0 ];
            int     actual      = inner[ 1 ];
            boolean accept      = inner[ 2 ] == 1;

            // getCheAndWI runs for every row, so the previous row's assignment is gone; after the
            // hide-and-show pass, the recreated instruction is the one fetched.
            IDomainObject[] cheAndWi = getCheAndWI("720", inBootstrap);
            Che             che = (Che) cheAndWi[ 0 ];
            WorkInstruction workInstruction = (WorkInstruction) cheAndWi[ 1 ];

			clearAnyExistingDispatch(workInstruction, inBootstrap);
			setWIVersion( workInstruction, actual, inBootstrap );
			validateDispatch( che, workInstruction, actual, expected, accept, inBootstrap );

			// For accepted rows whose two versions differ, the roles swap: the store gets column 0
			// and the request carries column 1, and this must be rejected. For example, {1, 2, 1}
			// then stores 1, sends 2 and expects an error.
			if ( accept  && actual != expected ) {
				clearAnyExistingDispatch(workInstruction, inBootstrap);
				setWIVersion( workInstruction, expected, inBootstrap );
				// Should fail this time
				validateDispatch( che, workInstruction, expected, actual, ! accept, inBootstrap );
			}

			// The instruction is stored at column 1 and removed by hideWI. A scheduled task waits
			// 250 ms and then recreates it at that same version, while the request is sent at once
			// and must get the same answer as the first pass.
			clearAnyExistingDispatch(workInstruction, inBootstrap);
			setWIVersion( workInstruction, actual, inBootstrap );
			hideWI( workInstruction, inBootstrap );

			String uniqueString = Ecn4Util.getUniqueString( );
			String taskId = Ecn4Util.getUniqueTaskId( uniqueString, BROADCAST_MESSAGE_GROUP );
			ITaskScheduler taskScheduler = context.getTaskScheduler( );
			taskScheduler.addTask( new AbstractTask( taskId, BROADCAST_MESSAGE_GROUP, "Update Domain Model", -1 )
			{
				@Override
				public void execute()
				{
			        CacheHelper.sleepMillis( 250 );
					showWI( actual, inBootstrap );
				}
			});
			validateDispatch( che, workInstruction, actual, expected, accept, inBootstrap );
			// This pause gives the scheduled task time to recreate the instruction before the next
			// row's getCheAndWI looks it up by key.
			CacheHelper.sleepMillis( 250 );
        }
    }

    /**
     * With the hidden property set to true, a request whose version is one above the stored one,
     * and whose positions carry a trailing blank, must succeed. This is unlike the version checks
     * run earlier with the property set to false.
     */
    private void dispatchSimpleCheckOK(Ecn4Bootstrap inBootstrap) {
    	
    	String fromPosition = "303A01.A"; 
    	String toPosition = "303A03.A";   	
    	String fromPositionWithTrailingBlank = "303A01.A "; 
    	String toPositionWithTrailingBlank = "303A03.A ";   

        String hiddenKey = ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "COM_NAVIS_ECN4_ALLOW_SIMPLE_DISPATCH_CHECKS");
        System.setProperty(hiddenKey, "true");

        WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "303A01.A",
                WorkInstructionKeyHolder.get(-1599022048L), toPosition, inBootstrap.getContext() );

        IDomainObject[] cheAndWi = getCheAndWI("720", inBootstrap);
        Che che = (Che) cheAndWi[0];
        WorkInstruction workInstruction = (WorkInstruction) cheAndWi[1];

        BentoNode requestNode = new BentoNode( "DispatchRequest" );
        requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
        requestNode.addShort("cheId", che.getKey().shortValue());
        requestNode.addString("cheMovePurpose", CheMovePurpose.Unknown.toString());
        requestNode.addBoolean("ManuallyDispatched", false);
        BentoNode wiNode = new BentoNode("workInstruction");
        // Adding 1 makes the sent version differ from the stored one; for example, a stored 2 is
        // sent as 3.
        wiNode.addInteger("workInstructionVersion", workInstruction.getObjectVersion().intValue() + 1);
        wiNode.addInteger("workInstructionPKey", workInstruction.getPkey().intValue());
        wiNode.addString("workInstructionToPosition", toPositionWithTrailingBlank);
        wiNode.addString("workInstructionFromPosition", fromPositionWithTrailingBlank);
        requestNode.addChildNode(wiNode);
        requestNode.addString( "workInstructionNominatedChassis", "" );
        logNode(requestNode, "Bento request");
        IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 1)).getMessage();
        logNode(responseNode, "Bento response");
        assertEquals("DispatchResponse", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse( responseNode );
    }

    private void dispatchConfigurableCheMovePurpose( @NotNull final String inCheMovePurposeString,
    		final boolean inExpectSuccess, final CheMovePurpose inCheMovePurpose,
    		@NotNull final Ecn4Bootstrap inBootstrap ) {
        // Each call starts from getCheAndWI, which drops the assignment made by the previous
        // purpose, so the same instruction can be dispatched once for each CheMovePurpose value.
        IDomainObject[] cheAndWi = getCheAndWI("53", inBootstrap);
        Che che = (Che) cheAndWi[0];
        WorkInstruction workInstruction = (WorkInstruction) cheAndWi[1];


        BentoNode requestNode = new BentoNode( "DispatchRequest" );
        requestNode.addString( "cheNaturalKey", che.getNaturalKey().value() );
        requestNode.addShort( "cheId", che.getKey().shortValue() );
        requestNode.addString( "cheMovePurpose", inCheMovePurposeString );
        requestNode.addBoolean( "ManuallyDispatched", false );
        BentoNode wi1Node = new BentoNode( "workInstruction" );
        wi1Node.addInteger( "workInstructionVersion", workInstruction.getObjectVersion().intValue() );
        wi1Node.addInteger( "workInstructionPKey", workInstruction.getPkey().intValue() );
        // Positions are sent as bin names from StorageIndex.getBinNameForSlot, not as the raw
        // slots the other helpers send.
        String toPosition = workInstruction.getLocSlot() != null ? StorageIndex.getBinNameForSlot( workInstruction.getLocSlot() ) : "";
        String fromPosition = workInstruction.getFromLocSlot() != null ? StorageIndex.getBinNameForSlot( workInstruction.getFromLocSlot() ) : "";
        assert toPosition != null;
        assert fromPosition != null;
        wi1Node.addString( "workInstructionToPosition", toPosition );
        wi1Node.addString( "workInstructionFromPosition", fromPosition );
        requestNode.addChildNode( wi1Node );
        requestNode.addString( "workInstructionNominatedChassis", "" );
        logNode( requestNode, "Bento request" );
        IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor( inBootstrap.getContext() );
        BentoNode responseNode = bentoRequestProcessor.process( BentoNodeEnvelope.fromMessage( requestNode, 1 ) ).getMessage();
        logNode( responseNode, "Bento response" );
        assertEquals( "DispatchResponse", responseNode.getName() );
        if ( inExpectSuccess ) {
            BentoMessageAssert.assertSuccessResponse( responseNode );
            assertEquals( 1, responseNode.getNodesCount() );
            Iterator<BentoNode> nodesIterator = responseNode.getNodesIterator();
            BentoNode dispatchNode = nodesIterator.next();
            assertEquals( "DispatchResult", dispatchNode.getName() );
            BentoMessageAssert.assertSuccessResponse( dispatchNode );
            assertNotNull( dispatchNode.getString( "workAssignmentNaturalKey" ) );
            // The assignment is read from the instruction that getCheAndWI returned before the
            // dispatch, and it must now show the new assignment with the requested purpose.
            WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
            assertNotNull( workAssignment );
            assertEquals( workAssignment.getCheMovePurposeEnum(), inCheMovePurpose );
        } else {
            BentoMessageAssert.assertErrorResponse( responseNode );
        }
    }

	/**
	 * Test the last part of the message only.
	 * @param inChe
	 * @param inWorkInstruction
	 * @param inExpected
	 * @param inActual
	 * @param inAccept
	 * @param inBootstrap
	 */
	private void validateDispatch( Che inChe, WorkInstruction inWorkInstruction,
			int inExpected, int inActual, boolean inAccept, Ecn4Bootstrap inBootstrap )
	{
		// inActual is the version placed in the request; inExpected appears only in the failure
		// message, where it is labelled as the current version.
		BentoNode requestNode = new BentoNode( "DispatchRequest" );
		String cheName = inChe.getNaturalKey().toString();
		short cheid = inChe.getKey().shortValue();
		requestNode.addString( "cheNaturalKey", cheName );
		requestNode.addShort( "cheId", cheid );
		requestNode.addString( "cheMovePurpose", CheMovePurpose.Unknown.toString() );
		requestNode.addBoolean( "ManuallyDispatched", false );
		BentoNode wiNode = new BentoNode( "workInstruction" );
		wiNode.addInteger( "workInstructionVersion", inActual );
		wiNode.addInteger( "workInstructionPKey", inWorkInstruction.getPkey().intValue() );
		String toPosition = inWorkInstruction.getLocSlot() != null ? inWorkInstruction.getLocSlot() : "";
		String fromPosition = inWorkInstruction.getFromLocSlot() != null ? inWorkInstruction.getFromLocSlot() : "";
		assert toPosition != null;
		assert fromPosition != null;
		wiNode.addString( "workInstructionToPosition", toPosition );
		wiNode.addString( "workInstructionFromPosition", fromPosition );
		requestNode.addChildNode( wiNode );
		requestNode.addString( "workInstructionNominatedChassis", "" );
		logNode( requestNode, "Bento request" );
		IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor( inBootstrap.getContext() );
		BentoNode responseNode = bentoRequestProcessor.process( BentoNodeEnvelope.fromMessage( requestNode, 1 ) ).getMessage();
		logNode( responseNode, "Bento response" );
		if ( inAccept ) {
			BentoMessageAssert.assertSuccessResponse(
					String.format( "Current Version: %d, Dispatched Version: %d, should have been accepted but was not", inExpected, inActual ),
					responseNode );
		} else {
			BentoMessageAssert.assertErrorResponse(
					String.format( "Current Version: %d, Dispatched Version: %d, should NOT have been accepted but was", inExpected, inActual ),
					responseNode );
		}
	}

	/**
	 * Inside a write action, sets the _objectVersion field of the current copy to the given value
	 * and stores it through the work instruction mapper. The parameter is named inExpected, but
	 * callers pass whichever version the step needs.
	 */
	private void setWIVersion( WorkInstruction inWorkInstruction, long inExpected, Ecn4Bootstrap inBootstrap )
	{
		AbstractAction< Void > action = new AbstractWriteAction< Void >( inBootstrap.getContext() )
		{
			@Override
			protected void run( @NotNull ActionResult< Void > inResult )
			{
				IEcn4Context context = inBootstrap.getContext();
				WorkInstructionHandler workInstructionHandler =
						new WorkInstructionHandler( context );
				// Update the object version
				WorkInstruction workInstruction = workInstructionHandler.
						getRequiredCurrentVersion( inWorkInstruction );
				// The field is named by a string, so the compiler does not check it against
				// WorkInstruction.
				Ecn4Util.setValue( workInstruction, "_objectVersion", inExpected );
				IWorkInstructionMapper workInstructionMapper = inBootstrap.
						getContext().getWorkInstructionMapper();
				workInstructionMapper.update( workInstruction );
			}
		};
		ActionResult<Void> result = action.execute();
		result.throwExceptionIfExists();
	}

	/**
	 * Recreates the instruction removed by hideWI. It creates a new work execution and then a new
	 * work instruction, both under key -1599022048, for container TEST0000001 in work queue
	 * yard-Admin, with the object version set to inActual.
	 */
	private void showWI( final int inActual, final Ecn4Bootstrap inBootstrap )
	{
		final ContainerHandler containerHandler = new ContainerHandler( inBootstrap.getContext() );
		AbstractAction< Void > action = new AbstractWriteAction<Void>( inBootstrap.getContext() )
		{
			@Override
			protected void run( ActionResult<Void> inResult )
			{
				Container container = containerHandler.
							getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001"));
				assertNotNull( container );
				WorkQueue workQueue = DomainObjectHandlerTestUtil.
						getDomainObjectByNaturalKey( WorkQueueNaturalKey.get( "yard-Admin" ),
								inBootstrap.getContext() );
				assertNotNull( workQueue );
				// The execution is created before the instruction, under the same key that hideWI
				// removed.
				DomainModelTestUtil.createNewWorkExecution( inBootstrap.getContext(), -1599022048L );
				Map< MetafieldId, Object > values = new HashMap< MetafieldId, Object >();
				// Both container fields are given the container's key, and sequence and move
				// number are fixed at 1.
				values.put( WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey() );
				values.put( WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey() );
				values.put( WorkInstructionBizMetafield.SEQUENCE, 1L );
				values.put( WorkInstructionBizMetafield.MOVE_NUMBER, 1.0 );
				values.put( WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey() );
				values.put( XpsObjectSharedBizMetafield.OBJECT_VERSION, (long) inActual );
				DomainModelTestUtil.createNewWorkInstruction( inBootstrap.getContext(), -1599022048L, values );
			}
		};
		ActionResult<Void> result = action.execute();
		result.throwExceptionIfExists();
	}

	/**
	 * Reads the current version once, then removes its work execution and afterwards the
	 * instruction itself, both inside a single write action.
	 */
	private void hideWI( @NotNull final WorkInstruction inWorkInstruction,
						 @NotNull final Ecn4Bootstrap inBootstrap ) {
		IEcn4Context context = inBootstrap.getContext();
		final WorkInstructionHandler workInstructionHandler
				= new WorkInstructionHandler( context );
		AbstractAction< Void > action = new AbstractWriteAction< Void >( inBootstrap.getContext( ) ) {
			@Override
			protected void run( @NotNull ActionResult< Void > inResult ) {
				WorkInstruction workInstruction =
						workInstructionHandler.getRequiredCurrentVersion(
								inWorkInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				IWorkExecutionMapper workExecutionMapper
						= inBootstrap.getContext( ).getWorkExecutionMapper();
				workExecutionMapper.remove( workExecution );
				IWorkInstructionMapper workInstructionMapper
						= inBootstrap.getContext( ).getWorkInstructionMapper( );
				workInstructionMapper.remove( workInstruction );
			}
		};
		ActionResult< Void > result = action.execute( );
		result.throwExceptionIfExists( );
	}

	/**
	 * Nulls the instruction's che work assignment and writes the instruction back through the
	 * mapper. Unlike getCheAndWI, nothing is removed from the che indexer.
	 */
	private void clearAnyExistingDispatch( final WorkInstruction inWorkInstruction,
			 final Ecn4Bootstrap inEcn4Bootstrap ) {
		AbstractAction< Void > action = new AbstractWriteAction<Void>( inEcn4Bootstrap.getContext( ) ) {
			@Override
			protected void run( @NotNull ActionResult< Void > inResult ) {
                IEcn4Context context = inEcn4Bootstrap.getContext();
				WorkInstructionHandler workInstructionHandler
						= new WorkInstructionHandler( context );

				// Get current version of the work instruction.
				WorkInstruction workInstruction	= workInstructionHandler.
							getRequiredCurrentVersion( inWorkInstruction );
				assertNotNull( workInstruction );

				// Remove any dispatch information.
				workInstruction.getWorkExecution( ).setCheWorkAssignment( null );

				// Store the updated work instruction
				IWorkInstructionMapper workInstructionMapper = inEcn4Bootstrap.
						getContext( ).getWorkInstructionMapper( );
				workInstructionMapper.update( workInstruction );
			}
		};
		ActionResult< Void > result = action.execute( );
		result.throwExceptionIfExists( );
	}


	/**
	 * Sends an XML RDT login message with the che id in CHID; the other attribute values are fixed
	 * text.
	 */
	private void loginChe( @NotNull String inChe, @NotNull IEcn4Context inContext ) {
		String loginChe = String.format( "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				"  <che CHID='%s'>" +
				"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>", inChe );
		sendRequest( loginChe, inContext );
		// Extremely important to wait for state TRUCK_UNAVAILABLE before continuing otherwise
		// the wrong state may be captured.
		waitForBroadcastMessageReceived( CheNaturalKey.get( inChe ), StateId.find( "FORM_TRUCK_UNAVAILABLE" ), inContext );
	}


	/**
	 * Sends the availability message from the truck-unavailable form and waits until the che
	 * reaches the truck-idle form, so it should only run after loginChe.
	 */
	private void becomeAvailable ( @NotNull String inChe, @NotNull IEcn4Context inContext ) {
		String availableChe = String.format( "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='%s' TRAL='Y'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
				"  </che>" +
				"</message>", inChe );
		sendRequest( availableChe, inContext );
		waitForBroadcastMessageReceived( CheNaturalKey.get( inChe ), StateId.find( "FORM_TRUCK_IDLE" ), inContext );
	}

	/**
	 * Hands the message to a new XmlRdtRequestProcessor and returns the document of the XmlTree it
	 * builds. It does not wait for any state change, so callers follow it with
	 * waitForBroadcastMessageReceived.
	 */
	@Nullable
	private Document sendRequest( @NotNull String inInputMsg, @NotNull IEcn4Context inContext ) {
		XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor( true, inContext );
		XmlTree xmlTree = xmlRdtRequestProcessor.handleMessage( inInputMsg );
		Document outputMessage = xmlTree.getTreeDocument();
		return outputMessage;
	}

	/**
	 * Looks up the che's state context once and polls its current state through
	 * Ecn4Util.waitForEvent, with the arguments 500 and 30000, until it equals inStateId.
	 */
	private void waitForBroadcastMessageReceived( @NotNull final CheNaturalKey inChe, final @NotNull StateId inStateId,
												  @NotNull final IEcn4Context inContext ) {
		final IStateContext stateContext = XmlRdtHelper.getStateContext( inChe, inContext );
		Ecn4Util.waitForEvent( new IEventCheck() {
			public boolean eventOccured() {
				StateId stateId = stateContext.getCurrentState();
				// Calling equals on the target lets a null current state simply count as not
				// reached yet.
				return inStateId.equals( stateId );
			}
		}, 500, 30000 );
	}

	/**
	 * Used only by logNode, which writes each request and response at info level.
	 */
	private static final Logger LOGGER = Logger.getLogger( DispatchRequestProcessorSaTestSuite.class );

	/**
	 * Group shared by the tasks scheduled in testGateWaitForWI and dispatchDifferentVersions, and
	 * used to build their unique task ids.
	 */
	private static final String BROADCAST_MESSAGE_GROUP = "broadcast-message";

	/**
	 * Converts the node to an XML element, renders it as a string and logs it after the given
	 * label, so each request and response can be read in the log.
	 */
	private static void logNode( @NotNull BentoNode inNode, @NotNull String inMessage ) {
		Element element = inNode.toXmlElement();
		String bentoXml = Ecn4Util.buildString( element );
		LOGGER.info( inMessage + ": " + bentoXml );
	}

}
