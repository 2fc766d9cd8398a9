/*
 * Drives SwapCheckRequestProcessor through three scenarios inside one CacheTemplate run on the
 * default test configuration. The success case runs first and dispatches a work assignment for CHE
 * "54" before sending its request; the two failure cases then run under a LoggingSuppressor
 * covering this class and Dispatcher. Each scenario builds a SwapCheckRequest BentoNode and wraps
 * it in an envelope for the processor. It logs the request and response as XML, then checks the
 * response name and whether the response is a success or an error.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"core"})
public class SwapCheckRequestProcessorSaTestSuite extends Ecn4TestCase {

    @Test
    public void testProcess() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull  final Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                // Runs outside the suppressor, so logging from the expected-good path stays
                // visible; the error scenarios that follow use the same bootstrap context after
                // this dispatch.
                swapCheckOk(inBootstrap);
                // Silences logging from this class and Dispatcher only while the two error
                // scenarios run, since both are expected to produce error responses.
                LoggingSuppressor loggingSuppressor = new LoggingSuppressor(SwapCheckRequestProcessorSaTestSuite.class, Dispatcher.class) {
                    @Override
                    protected void execute() {
                        swapCheckContentNotOk(inBootstrap);
                        swapFormatNotOk(inBootstrap);
                    }
                };
                loggingSuppressor.initAndExecute();
            }
        };
        template.initAndExecute();

    }

    private void swapCheckOk(Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
        // The test data must hold both the CHE with natural key "54" and the work instruction with
        // this key; the assertNotNull checks below fail the test otherwise.
        CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
        IKeyHolder<WorkInstruction> keyHolder = WorkInstructionKeyHolder.get(-1599022048L);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inBootstrap.getContext());
        assertNotNull(che);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);

        // Links the CHE to the work instruction in a new work assignment and dispatches it with
        // the single key holder, passing false as the last argument.
        WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(cheNaturalKey, keyHolder, inBootstrap.getContext());
        EcOperations ecOperations = new EcOperations(inBootstrap.getContext());
        ecOperations.dispatchWorkAssignment(workAssignment, Arrays.asList(keyHolder), false);

        // Re-reads the assignment by its natural key to confirm it is still present after
        // dispatch.
        WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment.getNaturalKey(), inBootstrap.getContext());
        assertNotNull(updatedWorkAssignment);

        BentoNode requestNode = new BentoNode("SwapCheckRequest");
        // Both identifiers are taken from the same loaded CHE, so the request names one CHE
        // consistently.
        requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
        requestNode.addShort("cheId", che.getCheId().shortValue());

        logNode(requestNode, "Bento request");

        IBentoRequestProcessor requestProcessor = new SwapCheckRequestProcessor(inBootstrap.getContext());
        BentoNodeEnvelope response = requestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 4));
        BentoNode responseNode = response.getMessage();

        logNode(responseNode, "Bento response");

        assertEquals("SwapCheckResponse", responseNode.getName());
        // The response name alone is not enough; its payload must also pass the success-response
        // check.
        BentoMessageAssert.assertSuccessResponse(responseNode);
    }

    private void swapCheckContentNotOk(Ecn4Bootstrap inBootstrap) {
        BentoNode requestNode = new BentoNode("SwapCheckRequest");

        // Unlike swapCheckOk, both identifiers are fixed values rather than read from a loaded
        // CHE; the processor must still answer with a SwapCheckResponse, and that response must be
        // an error rather than a thrown exception.
        requestNode.addString("cheNaturalKey", "9999");
        requestNode.addShort("cheId", (short)9999);

        logNode(requestNode, "Bento request");

        IBentoRequestProcessor requestProcessor = new SwapCheckRequestProcessor(inBootstrap.getContext());
        BentoNodeEnvelope response = requestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 4));
        BentoNode responseNode = response.getMessage();

        logNode(responseNode, "Bento response");

        assertEquals("SwapCheckResponse", responseNode.getName());
        BentoMessageAssert.assertErrorResponse(responseNode);

    }

    // Requests an existing CHE but leaves out the cheNaturalKey field. Only the message format
    // differs from the success case, and the expected result is an error response.
    private void swapFormatNotOk(Ecn4Bootstrap inBootstrap) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("54"), inBootstrap.getContext());
        assertNotNull(che);

        BentoNode requestNode = new BentoNode("SwapCheckRequest");
        requestNode.addShort("cheId", che.getCheId().shortValue());
        logNode(requestNode, "Bento request");

        IBentoRequestProcessor requestProcessor = new SwapCheckRequestProcessor(inBootstrap.getContext());
        BentoNodeEnvelope response = requestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 4));
        BentoNode responseNode = response.getMessage();

        logNode(responseNode, "Bento response");

        assertEquals("SwapCheckResponse", responseNode.getName());
        BentoMessageAssert.assertErrorResponse(responseNode);

    }

    // Converts the node to an XML element and logs it at info level after the given label, so
    // every request and response appears in the test log.
    private static void logNode(@NotNull final BentoNode inNode, @NotNull final String inMessage) {
        Element element = inNode.toXmlElement();
        String bentoXml = Ecn4Util.buildString(element);
        LOGGER.info(inMessage + ": " + bentoXml);
    }

    private static final Logger LOGGER = Logger.getLogger(SwapCheckRequestProcessorSaTestSuite.class);
}
