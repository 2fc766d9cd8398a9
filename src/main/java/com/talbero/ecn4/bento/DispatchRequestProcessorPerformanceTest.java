/*
 * Performance test that runs the dispatch request processor from many threads at once against a
 * pool of newly built equipment and work records. Before the class runs, setup starts a test
 * context and, in one write action per id, copies a template Che with its state, a template
 * container, and a template work instruction with its work execution into 1000 new records. Each
 * Che and work instruction pair is stored under its id. A data provider hands the pairs out
 * through an atomic counter. Each invocation logs the Che in, makes it available over XML RDT
 * messages, waits for each state change, then sends a Bento DispatchRequest and checks the reply.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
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
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtRequestProcessor;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/**
 * DispatchRequestProcessor performance test.
 */
@Test(groups = "performance")
public final class DispatchRequestProcessorPerformanceTest {

    /**
     * Maps the decimal id string, "1001" through "2000", to a two-element array holding the new
     * Che and then its work instruction; it is filled once in setup and only read afterwards.
     */
    @NotNull private Map<String, IDomainObject[]> _dispatchRequestDataSet;
    /**
     * Next data set key to hand out; getAndIncrement gives each provider call a distinct id even
     * when threads call at once.
     */
    @NotNull private AtomicInteger _uniqueId;
    @NotNull private Ecn4Bootstrap _bootstrap;
    /**
     * Ids are BASE_CHE_ID plus 1 through UNIQUE_DATA_SET_COUNT, so they run from 1001 to 2000.
     */
    private static final int BASE_CHE_ID = 1000;
    private static final int UNIQUE_DATA_SET_COUNT = 1000;



    @BeforeClass
    public void startupEcn4Bootstrap() {
        // The bootstrap must be initialised before createDispatchDataSet, which reads the context
        // from it.
        _bootstrap =  new Ecn4TestBootstrap(TestConfiguration.DEFAULT);
        _bootstrap.init();
        // Starts at 1001 so the first provider call gets the first key stored by
        // createDispatchDataSet.
        _uniqueId = new AtomicInteger(  BASE_CHE_ID + 1 );
        _dispatchRequestDataSet = new HashMap<String, IDomainObject[]>();
        createDispatchDataSet();
    }

    @AfterClass
    public void shutdownEcn4Bootstrap() {
        // Destroys the context first and then drops the stored pairs.
        _bootstrap.destroy();
        _dispatchRequestDataSet.clear();
    }

    /**
     * Runs 100 invocations spread over up to 50 threads, each with its own pair from the data
     * provider.
     */
    @Test( dataProvider = "DispatchRequestDataSetProvider",
           threadPoolSize = 50, invocationCount = 100, sequential = false )
    public void testDispatch( @NotNull IDomainObject[] inDomainObjects ) {
        // The provider must supply exactly the Che at index 0 and the work instruction at index 1.
        Assert.assertEquals( "Invalid domain objects", 2L, inDomainObjects.length );

        IEcn4Context context =  _bootstrap.getContext();
        Che che = (Che) inDomainObjects[0];
        WorkInstruction workInstruction = (WorkInstruction) inDomainObjects[1];

        // The Che must be logged in and then made available, and each step waits for its state,
        // before a dispatch is sent.
        loginChe( che, context );
        becomeAvailable( che, context );

        BentoNode requestNode = new BentoNode( "DispatchRequest" );
        requestNode.addString( "cheNaturalKey", che.getNaturalKey().value() );
        // The Che key was set to the negated id, so negating it again gives the id back, e.g. key
        // -1001 gives cheId 1001, which fits in a short.
        requestNode.addShort( "cheId", (short) -che.getKey().longValue() );
        requestNode.addString( "cheMovePurpose", CheMovePurpose.Unknown.toString() );
        requestNode.addBoolean( "ManuallyDispatched", false );
        BentoNode wi1Node = new BentoNode( "workInstruction" );
        // The work instruction is identified by its key and current object version.
        wi1Node.addInteger( "workInstructionPKey", workInstruction.getKey().intValue() );
        wi1Node.addInteger( "workInstructionVersion", workInstruction.getObjectVersion().intValue() );
        requestNode.addChildNode( wi1Node );
        requestNode.addString( "workInstructionNominatedChassis", "" );

        IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor( context );
        // The request is wrapped in an envelope with id 1 and the reply message is taken back out
        // of the result.
        BentoNode responseNode = bentoRequestProcessor.process( BentoNodeEnvelope.fromMessage( requestNode, 1 ) ).getMessage();
        Assert.assertEquals( "Invalid dispatch response", "DispatchResponse", responseNode.getName() );
        // The reply must be named DispatchResponse and also pass the shared success check.
        BentoMessageAssert.assertSuccessResponse( responseNode );
    }

    @DataProvider( name = "DispatchRequestDataSetProvider" )
    private Object[][] getUniqueDispatchDataSet() {
        // Each call takes the next counter value as the map key, e.g. the first call reads "1001",
        // and returns it as a single row with one argument.
        String dataSetKey = String.valueOf( _uniqueId.getAndIncrement() );
        IDomainObject[] domainObjects = _dispatchRequestDataSet.get( dataSetKey );
        Object[][] dispatchDataSet = {
            {
                domainObjects
            }
        };

        return dispatchDataSet;
    }

    private void createDispatchDataSet() {
        IEcn4Context context = _bootstrap.getContext();

        // One write action per id, from 1001 to 2000; uniqueId is final so the anonymous action
        // can capture it.
        for( int index = 1; index <= UNIQUE_DATA_SET_COUNT; ++index ) {
            final int uniqueId = BASE_CHE_ID + index;
            AbstractAction<IDomainObject[]> action = new AbstractWriteAction<IDomainObject[]>( context ) {
                   @Override
                   protected void run(ActionResult<IDomainObject[]> inResult) {
                       CheHandler cheHandler = new CheHandler( context );
                       ContainerHandler containerHandler = new ContainerHandler( context );
                       WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler( context );

                       // Every new record is copied from the same template Che, container and work
                       // instruction looked up here.
                       Che che = cheHandler.getCheByNaturalKey( CheNaturalKey.get( "53" ) );
                       Assert.assertNotNull( "Invalid Che", che );

                       // Keys are negative, e.g. id 1001 gives -1001, so the _uKey becomes
                       // "CheECState:-1001" and "Che:-1001".
                       long negUniqueId = uniqueId * -1L;
                       // The same time-based gKey is given to the Che state and the Che built from
                       // it.
                       long gkey = System.currentTimeMillis();
                       CheECState cheECState = che.getCheECState();
                       Assert.assertNotNull( "Invalid Che State", cheECState );
                       // The copy of the state gets its own key, pKey and uKey before it is added.
                       IDomainObject newCheState = cheECState.replicate( 0 );
                       Ecn4Util.setValue( newCheState, "_key", negUniqueId );
                       Ecn4Util.setValue( newCheState, "_uKey", "CheECState:" + String.valueOf( negUniqueId ) );
                       Ecn4Util.setValue( newCheState, "_gKey", gkey );
                       Ecn4Util.setValue( newCheState, "_pKey", negUniqueId );
                       Ecn4Util.setValue( newCheState, "_entityName", String.valueOf( negUniqueId ) );
                       Ecn4Util.setValue( newCheState, "_replicated", false );

                       ICheECStateMapper cheECStateMapper = context.getCheECStateMapper();
                       // The state is added before the Che, which refers to it through
                       // _cheECStatePkey and _cheECStateRef.
                       cheECStateMapper.add( (CheECState) newCheState, Updater.ECN4 );

                       IDomainObject newChe = che.replicate( 0 );
                       Ecn4Util.setValue( newChe, "_key", negUniqueId );
                       // The Che id is the positive id, which testDispatch also derives from the
                       // negated key.
                       Ecn4Util.setValue( newChe, "_cheId", (long) uniqueId );
                       Ecn4Util.setValue( newChe, "_uKey", "Che:" + String.valueOf( negUniqueId ) );
                       Ecn4Util.setValue( newChe, "_gKey", gkey );
                       Ecn4Util.setValue( newChe, "_pKey", negUniqueId );
                       Ecn4Util.setValue( newChe, "_cheECStatePkey", negUniqueId );
                       // Short and entity names become e.g. "Test1001".
                       Ecn4Util.setValue( newChe, "_shortName", "Test" + String.valueOf( uniqueId ) );
                       Ecn4Util.setValue( newChe, "_entityName", "Test" + String.valueOf( uniqueId ) );
                       Ecn4Util.setValue( newChe, "_replicated", false );
                       Ecn4Util.setValue( newChe, "_cheKind", (long) CheKind.RMG.ordinal() );
                       Ecn4Util.setValue( newChe, "_cheECStateRef", newCheState );

                       ICheMapper cheMapper = context.getCheMapper();
                       cheMapper.add( (Che) newChe, Updater.ECN4 );

                       Container container = containerHandler.getContainerByNaturalKey( ContainerNaturalKey.get( "TEST0000001" ) );
                       Assert.assertNotNull( "Invalid Container", container );

                       IDomainObject newContainer = container.replicate( 0 );
                       // Unlike the other records, the container key is the positive id, and its
                       // equipment id is e.g. "TEST0001001".
                       Ecn4Util.setValue( newContainer, "_key", (long) uniqueId );
                       Ecn4Util.setValue( newContainer, "_equipmentId", "TEST000" + uniqueId );
                       Ecn4Util.setValue( newContainer, "_replicated", false );
                       IContainerMapper containerMapper = context.getContainerMapper();
                       containerMapper.add( (Container) newContainer, Updater.ECN4 );

                       WorkInstruction workInstruction = workInstructionHandler.get( WorkInstructionKeyHolder.get( -1599022048L ) );
                       Assert.assertNotNull( "Invalid WorkInstruction", workInstruction );

                       WorkExecution workExecution = workInstruction.getWorkExecution();
                       // The work execution copy is added before the work instruction that points
                       // to it through _workExecutionRef.
                       IDomainObject newWorkExecution = workExecution.replicate( 0 );
                       IWorkExecutionMapper workExecutionMapper = context.getWorkExecutionMapper();
                       Ecn4Util.setValue( newWorkExecution, "_key", negUniqueId );
                       // Both the work execution and the work instruction use the positive id as
                       // gKey and the negated id as key and pKey.
                       Ecn4Util.setValue( newWorkExecution, "_gKey", (long) uniqueId );
                       Ecn4Util.setValue( newWorkExecution, "_pKey", negUniqueId );
                       Ecn4Util.setValue( newWorkExecution, "_uKey", "WorkExecution:" + String.valueOf( negUniqueId ) );
                       Ecn4Util.setValue( newWorkExecution, "_replicated", false );
                       workExecutionMapper.add( (WorkExecution) newWorkExecution, Updater.ECN4 );

                       IDomainObject newWorkInstruction = workInstruction.replicate( 0 );
                       IWorkInstructionMapper workInstructionMapper = context.getWorkInstructionMapper();
                       Ecn4Util.setValue( newWorkInstruction, "_key", negUniqueId );
                       Ecn4Util.setValue( newWorkInstruction, "_gKey", (long) uniqueId );
                       Ecn4Util.setValue( newWorkInstruction, "_pKey", negUniqueId );
                       Ecn4Util.setValue( newWorkInstruction, "_uKey", "WorkInstruction:" + String.valueOf( negUniqueId ) );
                       // The new work instruction is tied to the new container and work execution
                       // rather than to the template's.
                       Ecn4Util.setValue( newWorkInstruction, "_containerRef", newContainer );
                       Ecn4Util.setValue( newWorkInstruction, "_workExecutionRef", newWorkExecution );
                       Ecn4Util.setValue( newWorkInstruction, "_replicated", false );

                       workInstructionMapper.add( (WorkInstruction) newWorkInstruction, Updater.ECN4 );

                       // The pair is returned in the order testDispatch expects: Che first, work
                       // instruction second.
                       inResult.setResultValue( new IDomainObject[]{ newChe, newWorkInstruction } );
                   }
               };

            ActionResult<IDomainObject[]> result = action.execute();
            // Any failure inside the write action is rethrown here, so setup stops instead of
            // storing a partial pair.
            result.throwExceptionIfExists();

            IDomainObject[] domainObjects = result.getResultValue();
            Assert.assertNotNull( domainObjects );

            // Stored under the same decimal id string the provider later builds from its counter.
            _dispatchRequestDataSet.put( String.valueOf( uniqueId ), domainObjects );
        }
    }

    private void loginChe( @NotNull Che inChe, @NotNull IEcn4Context inContext  ) {
        // Login message for the Che, addressed by its natural key through CHID, with AVAL='L'.
        String loginChe =
            String.format(
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='%s'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>", inChe.getNaturalKey().value() );

        sendRequest( loginChe, inContext );
        // After login the Che's state context is expected to reach FORM_UNAVAILABLE.
        waitForBroadcastMessageReceived( inChe.getNaturalKey(), StateId.find( "FORM_UNAVAILABLE" ), inContext );
    }

    private void becomeAvailable( @NotNull Che inChe, @NotNull IEcn4Context inContext ) {
        // Follows the login by sending AVAL='A' from the FORM_UNAVAILABLE form, after which the
        // Che is expected to reach FORM_IDLE.
        String availableChe =
            String.format(
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='%s'>" +
                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                    "  </che>" +
                    "</message>", inChe.getNaturalKey().value() );

        sendRequest( availableChe, inContext );
        waitForBroadcastMessageReceived( inChe.getNaturalKey(), StateId.find( "FORM_IDLE" ), inContext );
    }

    @Nullable
    private Document sendRequest( @NotNull String inInputMsg, @NotNull IEcn4Context inContext ) {
        // A new processor is built for each message; the returned document is not used by its
        // callers.
        XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor( true, inContext );

        XmlTree xmlTree = xmlRdtRequestProcessor.handleMessage( inInputMsg );
        Document outputMessage = xmlTree.getTreeDocument();

        return outputMessage;
    }

    private void waitForBroadcastMessageReceived( @NotNull final CheNaturalKey inChe,
                                                  @NotNull final StateId inStateId, @NotNull final IEcn4Context inContext )
    {
        // The state context is looked up once and then read again on each check.
        final IStateContext stateContext = XmlRdtHelper.getStateContext( inChe, inContext );

        // The check reads the Che's current state on each call and is true only when it equals the
        // wanted state, so a null current state counts as not yet reached.
        Ecn4Util.waitForEvent( new IEventCheck() {
                                   @Override
                                   public boolean eventOccured() {
                                       StateId stateId = stateContext.getCurrentState();
                                       return inStateId.equals( stateId );
                                   }
                               },
                               500L, 30000L);
    }
}
