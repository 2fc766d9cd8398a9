/*
 * Starts a test bootstrap and the bento server bootstrap on a fixed local port, then talks to the
 * server over raw sockets to check four cases: a dispatch, a corrupt frame, an unknown message id
 * and thirty concurrent clients. Each test sets the dispatcher and port system properties, inits
 * the test bootstrap and then the server bootstrap, and destroys them in reverse order in a
 * finally block. createTestBentoNode builds a request from a Che and a WorkInstruction loaded in a
 * write action. sendRequest frames it with an int size and an int id, and the reply's two header
 * ints are skipped before its BentoNode is parsed. Errors thrown on worker threads go into the
 * shared _errors list, and showErrorList turns them into one failure.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.AcceptSocketServer;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups = {"core"})
public class Ecn4BentoServerBootstrapSaTestSuite extends Ecn4TestCase {

	// Clears errors gathered by an earlier test so showErrorList reports only failures from the
	// current method.
	@Override
    @BeforeMethod
    protected void setUp() throws Exception {
		super.setUp();

		_errors.clear();
	}

	@Test
	public void testAcceptRequest() {

		// We need a custom port for the bento server
        System.setProperty(COM_NAVIS_ECN4_DISPATCHER_ENABLED, "true");
		// Both properties are set before either bootstrap is initialised. sendRequest connects
		// straight to CUSTOM_BENTO_SERVER_PORT, so the server must be listening there.
		System.setProperty(COM_NAVIS_ECN4_BENTO_SERVER_PORT, String.valueOf(CUSTOM_BENTO_SERVER_PORT));

		Ecn4TestBootstrap bootstrap = new Ecn4TestBootstrap(TestConfiguration.DEFAULT);
		bootstrap.init();

		// The server bootstrap is built on the already initialised test bootstrap, so the init
		// order is test bootstrap first, server second.
		Ecn4BentoServerBootstrap bentoServerBootstrap = new Ecn4BentoServerBootstrap(bootstrap);
		bentoServerBootstrap.init();

    IEcn4Context context = bootstrap.getContext();

		try {
			AcceptSocketServer acceptSocketServer = bentoServerBootstrap.getAcceptSocketServer();
			assertNotNull("if system properties are set to enable the dispatcher, accept socket server must be available", acceptSocketServer);

			// No workassignments yet
			List<WorkAssignment> initialWAs = getWorkAssignments(bootstrap);
			// The store must start with no work assignments for the count after the dispatch to
			// mean anything.
			assertEquals(0, initialWAs.size());

			// Perform dispatch
			assertDispatch(bootstrap, "0");

			// Check again for workassignments
			List<WorkAssignment> finalWAs = getWorkAssignments(bootstrap);
			// One successful dispatch must create exactly one assignment, bound to the Che with
			// CHE_NATURAL_KEY.
			assertEquals(1, finalWAs.size());

			WorkAssignment finalWorkAssignment = finalWAs.get(0);
			assertEquals(CHE_NATURAL_KEY, finalWorkAssignment.getChe().getNaturalKey());

			// Load the workinstruction, and check if it contains the workassignment
			WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WI_KEY_HOLDER.getKey(), context);
			assertNotNull(workInstruction);
			// The dispatch must also link the work instruction's execution to the new assignment,
			// so the two natural keys are compared.
			assertEquals(
          finalWorkAssignment.getNaturalKey(),
          workInstruction.getWorkExecution().getCheWorkAssignment().getNaturalKey());
		} finally {
			// The server is torn down before the bootstrap it was built on.
			bentoServerBootstrap.destroy();
			bootstrap.destroy();
		}
	}

	@Test
	public void testCorruptStream() throws IOException {

		// We need a custom port for the bento server
        System.setProperty(COM_NAVIS_ECN4_DISPATCHER_ENABLED, "true");
        System.setProperty(COM_NAVIS_ECN4_BENTO_SERVER_PORT, String.valueOf(CUSTOM_BENTO_SERVER_PORT));

		Ecn4TestBootstrap bootstrap = new Ecn4TestBootstrap(TestConfiguration.DEFAULT);
		bootstrap.init();

		Ecn4BentoServerBootstrap bentoServerBootstrap = new Ecn4BentoServerBootstrap(bootstrap);
		bentoServerBootstrap.init();

		Socket clientSocket = null;
		try {
			AcceptSocketServer acceptSocketServer = bentoServerBootstrap.getAcceptSocketServer();
			assertNotNull(acceptSocketServer);

			// getByName(null) yields the loopback address, so the client reaches the server on
			// this machine.
			InetAddress address = InetAddress.getByName(null);
			clientSocket = new Socket(address, acceptSocketServer.getPort());


      // Send bento request
      DataOutputStream dataOutputStream = new DataOutputStream(clientSocket.getOutputStream());
      dataOutputStream.writeInt(-1);  //  illegal message size
      // Id 1 is the same id sendRequest uses for dispatch, and the assertions below expect a
      // DispatchResponse marked as an error.
      dataOutputStream.writeInt(1);
      dataOutputStream.flush();

      // Read bento response
      BentoNode responseNode = readNodeFromStream(new DataInputStream(clientSocket.getInputStream()));

      assertEquals("DispatchResponse", responseNode.getName());
      BentoMessageAssert.assertErrorResponse(responseNode);

		} finally {
			// Closes the client socket before the server shuts down. A null socket, left when
			// connecting failed, is skipped.
			cleanup(clientSocket);
			bentoServerBootstrap.destroy();
			bootstrap.destroy();
		}
	}

	@Test
	public void testUnsupportedMessage() throws IOException {

		// We need a custom port for the bento server
        System.setProperty(COM_NAVIS_ECN4_DISPATCHER_ENABLED, "true");
        System.setProperty(COM_NAVIS_ECN4_BENTO_SERVER_PORT, String.valueOf(CUSTOM_BENTO_SERVER_PORT));

		Ecn4TestBootstrap bootstrap = new Ecn4TestBootstrap(TestConfiguration.DEFAULT);
		bootstrap.init();

		Ecn4BentoServerBootstrap bentoServerBootstrap = new Ecn4BentoServerBootstrap(bootstrap);
		bentoServerBootstrap.init();

    Socket clientSocket = null;
    try {
      AcceptSocketServer acceptSocketServer = bentoServerBootstrap.getAcceptSocketServer();
      assertNotNull(acceptSocketServer);

      InetAddress address = InetAddress.getByName(null);
      clientSocket = new Socket(address, acceptSocketServer.getPort());

      final Socket clientSocketFinal = clientSocket;
      // The one-element array lets the anonymous LoggingSuppressor hand the reply back, since it
      // can only capture final locals.
      final BentoNode[] responseNode = new BentoNode[1];

      // The send and the read run inside a LoggingSuppressor bound to BentoServerHandler, which is
      // started by initAndExecute below.
      LoggingSuppressor loggingSuppressor = new LoggingSuppressor(BentoServerHandler.class) {
        @Override
        protected void execute() throws Exception {
          // Send bento request
          DataOutputStream dataOutputStream = new DataOutputStream(clientSocketFinal.getOutputStream());
          dataOutputStream.writeInt(-1);   // message size
          dataOutputStream.writeInt(999);  // illegal message id
          dataOutputStream.flush();

          // Read bento response
          responseNode[0] = readNodeFromStream(new DataInputStream(clientSocketFinal.getInputStream()));
        }
      };
      loggingSuppressor.initAndExecute();

      // An unknown id yields an error node named BentoServerResponse, not the DispatchResponse
      // seen in testCorruptStream.
      assertEquals("BentoServerResponse", responseNode[0].getName());
      BentoMessageAssert.assertErrorResponse(responseNode[0]);
		} finally {
			cleanup(clientSocket);
			bentoServerBootstrap.destroy();
			bootstrap.destroy();
		}
	}

	@Test
	public void testParallelClientRequests() throws InterruptedException {

		// We need a custom port for the bento server
        System.setProperty(COM_NAVIS_ECN4_DISPATCHER_ENABLED, "true");
        System.setProperty(COM_NAVIS_ECN4_BENTO_SERVER_PORT, String.valueOf(CUSTOM_BENTO_SERVER_PORT));

	  final Ecn4TestBootstrap bootstrap = new Ecn4TestBootstrap(TestConfiguration.DEFAULT);
		bootstrap.init();

	  final Ecn4BentoServerBootstrap bentoServerBootstrap = new Ecn4BentoServerBootstrap(bootstrap);
		bentoServerBootstrap.init();

    // All thirty clients dispatch the same Che and work instruction, and each is tagged with its
    // loop index for error messages.
    final int nrOfClientThreads = 30;

		try {
			final CountDownLatch latch = new CountDownLatch(nrOfClientThreads);

			for (int i = 0; i < nrOfClientThreads; i++) {
        final int inCount = i;
        Thread thread = new Thread() {
					@Override
                    public void run() {
						try {
							assertDispatch(bootstrap, String.valueOf(inCount));
						} catch (Throwable t) {
							LOGGER.error("Error while asserting dispatch: " + t.getMessage(), t);
							_errors.add(t);
						} finally {
							// Counting down in finally lets the latch reach zero even when a
							// client fails, so the main thread does not wait out the timeout.
							latch.countDown();
						}
					}
				};
				thread.start();
			}

			long start = System.currentTimeMillis();
			// The wait is capped at thirty seconds. On timeout, every thread's stack is appended
			// to the failure message.
			if (!latch.await(30, TimeUnit.SECONDS)) {
				StringBuffer message = new StringBuffer();
				message.append("Work time of all clients took too long: ").append(System.currentTimeMillis() - start).append(" ms.\n");

				dumpAllThreads(message);

				fail(message.toString());
			}
		} finally {
			bentoServerBootstrap.destroy();
			bootstrap.destroy();
		}

		// Runs after both bootstraps are destroyed and fails with every collected stack trace if
		// any client failed.
		showErrorList();
	}

	// Appends each live thread's description, followed by its stack frames one per line.
	private void dumpAllThreads(StringBuffer inMessage) {
			Map<Thread,StackTraceElement[]> map = Thread.getAllStackTraces();
			for (Thread thread : map.keySet()){
				inMessage.append("\n").append(thread.toString()).append(": ").append("\n");
				StackTraceElement[] stackTraceElements = map.get(thread);
				for (StackTraceElement stackTraceElement : stackTraceElements) {
					inMessage.append(stackTraceElement.toString()).append("\n");
				}
			}
    }

	// Returns quietly when no thread failed; otherwise it prints every stored stack trace into one
	// string and fails with it.
	private void showErrorList() {
		if (_errors.isEmpty()) {
			return;
		}

		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		try {
			for (Throwable error : _errors) {
				error.printStackTrace(writer);
			}
		}
		finally {
			writer.close();
		}

		StringBuffer detailsBuffer = stringWriter.getBuffer();
		fail("At least one error occured in a thread during test execution. Error details:\n" + detailsBuffer);
	}

	// Reads all work assignments in a read action and passes them through
	// DomainObjectHandler.replicate with argument 1 before returning them. An exception raised
	// inside the action is rethrown by throwExceptionIfExists, and a null list fails the test.
	private static List<WorkAssignment> getWorkAssignments(@NotNull final Ecn4Bootstrap inBootstrap) {
		AbstractAction<List<WorkAssignment>> action = new AbstractReadAction<List<WorkAssignment>>(inBootstrap.getContext()) {
			@Override
			protected void run(ActionResult<List<WorkAssignment>> inResult) {
				IWorkAssignmentMapper workAssignmentMapper = inBootstrap.getContext().getWorkAssignmentMapper();
				List<WorkAssignment> workAssignments = workAssignmentMapper.getAll();
				inResult.setResultValue(DomainObjectHandler.replicate(workAssignments, 1));
			}
		};
		ActionResult<List<WorkAssignment>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();

		List<WorkAssignment> workAssignments = actionResult.getResultValue();
		assertNotNull(workAssignments);

		return workAssignments;
	}

	// Sends one dispatch request and checks the reply: a successful DispatchResponse with exactly
	// one child, which must be a successful DispatchResult. inThreadNumber only labels error
	// messages.
	private static void assertDispatch(@NotNull final Ecn4Bootstrap inBootstrap, String inThreadNumber) {

		BentoNode requestNode = createTestBentoNode(inBootstrap);
		logNode(requestNode, "Bento request");

		BentoNode responseNode = sendRequest(requestNode, inThreadNumber);
		logNode(responseNode, "Bento response");

		assertEquals("DispatchResponse", responseNode.getName());
    BentoMessageAssert.assertSuccessResponse(responseNode);

		assertEquals(1, responseNode.getNodesCount());

    Iterator<BentoNode> nodesIterator = responseNode.getNodesIterator();
    BentoNode dispatchNode = nodesIterator.next();
    assertEquals("DispatchResult", dispatchNode.getName());
    BentoMessageAssert.assertSuccessResponse(dispatchNode);
	}

	@NotNull
	private static BentoNode createTestBentoNode(@NotNull final Ecn4Bootstrap inBootstrap) {
		AbstractAction<IDomainObject[]> action = new AbstractWriteAction<IDomainObject[]>(inBootstrap.getContext()) {
			@Override
            protected void run(ActionResult<IDomainObject[]> inResult) {
				IEcn4Context context = inBootstrap.getContext();

				CheHandler cheHandler = new CheHandler(context);
				WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

				Che che = cheHandler.getCheByNaturalKey(CHE_NATURAL_KEY);
				assertNotNull(che);

				WorkInstruction workInstruction = workInstructionHandler.get(WI_KEY_HOLDER);
				assertNotNull(workInstruction);

				// The array order is fixed, with the Che at index 0 and the work instruction at 1,
				// to match the casts below.
				inResult.setResultValue(new IDomainObject[] {che.replicate(0), workInstruction.replicate(0)});
			}
		};
		ActionResult<IDomainObject[]> result = action.execute();
		result.throwExceptionIfExists();

    IDomainObject[] cheAndWi = result.getResultValue();
    assertNotNull(cheAndWi);
    
    Che che = (Che) cheAndWi[0];
    WorkInstruction workInstruction = (WorkInstruction) cheAndWi[1];


    BentoNode requestNode = new BentoNode("DispatchRequest");
		requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
		requestNode.addShort("cheId", che.getKey().shortValue());
		requestNode.addString("cheMovePurpose", CheMovePurpose.Unknown.toString());
		requestNode.addBoolean("ManuallyDispatched", false);

		BentoNode wi1Node = new BentoNode("workInstruction");
		wi1Node.addInteger("workInstructionVersion", workInstruction.getObjectVersion().intValue());
		wi1Node.addInteger("workInstructionPKey", workInstruction.getPkey().intValue());
		// A null slot becomes an empty string, so both position fields are always written.
		String toPosition = workInstruction.getLocSlot() != null ? StorageIndex.getBinNameForSlot(workInstruction.getLocSlot()) : "";
		String fromPosition = workInstruction.getFromLocSlot() != null ? StorageIndex.getBinNameForSlot(workInstruction.getFromLocSlot()) : "";
    assert toPosition != null;
    assert fromPosition != null;
    wi1Node.addString("workInstructionToPosition", toPosition);
		wi1Node.addString("workInstructionFromPosition", fromPosition);
		requestNode.addChildNode(wi1Node);
		requestNode.addString("workInstructionNominatedChassis", "");

		return requestNode;
	}

	// Opens a new socket per request, writes the frame, then reads the reply on the same socket.
	// Each failure is rethrown as a RuntimeException whose message names the address, port and
	// thread number.
	private static BentoNode sendRequest(@NotNull BentoNode inRequestNode, String inThreadNumber) {

		Socket socket = null;

		InetAddress address;
		try {
			address = InetAddress.getByName(null);
		} catch (UnknownHostException uhe) {
			// No address exists yet at this point, so null is passed and is appended as "null" in
			// the message.
			StringBuilder message = createErrorMessage("Error getting address for localhost: ", uhe, null, CUSTOM_BENTO_SERVER_PORT, inThreadNumber);
			throw new RuntimeException(message.toString(), uhe);
		}

		try {
			socket = new Socket(address, CUSTOM_BENTO_SERVER_PORT);

			OutputStream outputStream = socket.getOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

			// The frame header is the node's serialized size as an int, then message id 1,
			// followed by the node itself.
			long size = inRequestNode.getSerializedSize();
			dataOutputStream.writeInt((int)size);
			dataOutputStream.writeInt(1);
			inRequestNode.writeToStream(dataOutputStream);
			dataOutputStream.flush();
		} catch (IOException ioe) {
			// The socket is closed here because the read block's finally is never reached after a
			// write failure.
			cleanup(socket);

			StringBuilder message = createErrorMessage("Error writing to stream: ", ioe, address, CUSTOM_BENTO_SERVER_PORT, inThreadNumber);
			throw new RuntimeException(message.toString(), ioe);
		}

		try {
			InputStream inputStream = socket.getInputStream();
			DataInputStream dataInputStream = new DataInputStream(inputStream);

			// The reply's two header ints are read and discarded, mirroring the request header.
			dataInputStream.readInt();
			dataInputStream.readInt();

			BentoNode responseNode = new BentoNode(dataInputStream);
			return responseNode;
		} catch (IOException ioe) {
			StringBuilder message = createErrorMessage("Error reading from stream: ", ioe, address, CUSTOM_BENTO_SERVER_PORT, inThreadNumber);
			throw new RuntimeException(message.toString(), ioe);
		} finally {
			cleanup(socket);
		}
	}

	// Skips the two-int reply header, parses the BentoNode from the rest of the stream and
	// rethrows IO errors unchecked.
	private static BentoNode readNodeFromStream(DataInputStream inStream) {
		try {
      inStream.readInt();
			inStream.readInt();
			BentoNode responseNode = new BentoNode(inStream);
			return responseNode;
		} catch (IOException ioe) {
      throw new RuntimeException("Error deserializing bento node", ioe);
		}
	}

	private static StringBuilder createErrorMessage(@NotNull String inBaseMessage, @NotNull Exception inException, @Nullable InetAddress inAddress, int inPort, String inThreadNumber) {
		StringBuilder message = new StringBuilder();

		message.append(inBaseMessage);
		message.append(inException.getMessage());
		message.append("\n");
		message.append("Address: ");
		message.append(inAddress);
		message.append("\n");
		message.append("Port: ");
		message.append(inPort);
		message.append("\n");
		message.append("Thread Number: ");
		message.append(inThreadNumber);

		return message;
	}

	// A null socket means none was opened. A failed close is rethrown unchecked.
	private static void cleanup(@Nullable Socket inSocket) {
		if (inSocket != null) {
			try {
				inSocket.close();
			}
			catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
		}
	}

	// The XML conversion runs only when INFO is enabled, so quiet runs skip serializing every
	// request and reply.
	private static void logNode(@NotNull BentoNode inNode, @NotNull String inMessage) {
		if (LOGGER.isInfoEnabled()) {
			Element element = inNode.toXmlElement();
			String bentoXml = Ecn4Util.buildString(element);
			LOGGER.info(inMessage + ": " + bentoXml);
		}
	}

	// Synchronized because up to thirty client threads add to it at once; setUp clears it.
	private final List<Throwable> _errors = Collections.synchronizedList(new ArrayList<Throwable>());
	private static final String COM_NAVIS_ECN4_DISPATCHER_ENABLED = "com.talbero.ecn4.dispatcher.ENABLED";
  private static final String COM_NAVIS_ECN4_BENTO_SERVER_PORT = "com.talbero.ecn4.bento.PORT";
	private static final int CUSTOM_BENTO_SERVER_PORT = 13333;

  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("54");
  private static final IKeyHolder<WorkInstruction> WI_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);
	private static final Logger LOGGER = Logger.getLogger(Ecn4BentoServerBootstrapSaTestSuite.class);

}
