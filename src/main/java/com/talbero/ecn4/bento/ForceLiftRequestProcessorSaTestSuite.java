/*
 * Tests ForceLiftRequestProcessor inside a cache that CacheTemplate sets up with the default test
 * configuration. Each scenario follows the same path: it may load domain objects inside a write
 * action and hand replicas out through the ActionResult. It then builds a ForceLiftRequest
 * BentoNode, passes it to the processor in an envelope, and checks for a ForceLiftResponse that
 * carries an error. logNode writes each request and response to the log as XML so failures can be
 * inspected.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.util.BentoMessageAssert;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class ForceLiftRequestProcessorSaTestSuite extends Ecn4TestCase {

    @Test
    public void testMessageFormAndResponse() {
        // initAndExecute (below) runs this execute with a bootstrap, so both private scenarios
        // share one initialised cache and run in order: bad CHE first, then missing work
        // instruction.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                ForceLiftRequestProcessorSaTestSuite.this.forceLiftBadChe(inBootstrap);
                ForceLiftRequestProcessorSaTestSuite.this.forceLiftNoWI(inBootstrap);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testForceLiftForASC() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                // Handler lookups happen inside a write action, and only the replicas made with
                // replicate(0) leave it through the result. The request below is built from those
                // replicas rather than from objects held by the handlers.
                AbstractAction<IDomainObject[]> action = new AbstractWriteAction<IDomainObject[]>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<IDomainObject[]> inResult) {
                        IEcn4Context context = inBootstrap.getContext();
                        CheHandler cheHandler = new CheHandler(context);
                        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

                        // search for the Che and WI
                        Che che = cheHandler.getCheByNaturalKey(CheNaturalKey.get("53"));
                        TestCase.assertNotNull(che);
                        WorkInstruction workInstruction = workInstructionHandler.get(WorkInstructionKeyHolder.get(-1599022048L));
                        TestCase.assertNotNull(workInstruction);

                        // replicate and return the Che and WI
                        inResult.setResultValue(new IDomainObject[] {che.replicate(0), workInstruction.replicate(0)});
                    }
                };

                ActionResult<IDomainObject[]> result = action.execute();
                // Raises any exception recorded by the action, such as a failed assertNotNull
                // inside run, before the result value is read.
                result.throwExceptionIfExists();

                IDomainObject[] cheAndWi = result.getResultValue();
                TestCase.assertNotNull(cheAndWi);
                // The casts rely on the array order set in run: index 0 is the Che and index 1 is
                // the WorkInstruction.
                Che che = (Che)cheAndWi[0];
                WorkInstruction workInstruction = (WorkInstruction)cheAndWi[1];

                // build Bento request
                BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
                // The CHE key is narrowed to a short because the request carries cheId as a short
                // field, next to the string natural key.
                requestNode.addShort("cheId", che.getKey().shortValue());
                requestNode.addString("workInstructionPKey", workInstruction.getKey().toString());
                requestNode.addString("position", "FWD");
                logNode(requestNode, "Bento request");

                IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inBootstrap.getContext());
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();
                logNode(responseNode, "Bento response");
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                // Unlike the other scenarios, this one checks the exact error text, so a change to
                // the processor's wording for automated equipment breaks this test.
                BentoMessageAssert.assertErrorResponse(responseNode, "request force lift for automated equipment is not supported");
            }
        };
        template.initAndExecute();
    }

    /**
     * Sends a work instruction key that exists, found inside a write action as in the ASC test,
     * together with CHE fields set to 9999. It expects an error response without checking its
     * text.
     */
    private void forceLiftBadChe(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<IDomainObject> action = new AbstractWriteAction<IDomainObject>(inBootstrap.getContext()) {
            @Override
            protected void run(ActionResult<IDomainObject> inResult) {
                IEcn4Context context = inBootstrap.getContext();
                WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

                // search for the WI
                WorkInstruction workInstruction = workInstructionHandler.get(WorkInstructionKeyHolder.get(-1599022048L));
                TestCase.assertNotNull(workInstruction);

                // replicate and return the WI
                IDomainObject replicant = workInstruction.replicate(0);
                inResult.setResultValue(replicant);
            }
        };

        ActionResult<IDomainObject> result = action.execute();
        result.throwExceptionIfExists();

        IDomainObject workInstruction = result.getResultValue();
        assertNotNull(workInstruction);

        // build Bento request
        BentoNode requestNode = new BentoNode("ForceLiftRequest");
        // The natural key and the cheId are both 9999, so the request points at that CHE rather
        // than at one loaded from the cache.
        requestNode.addString("cheNaturalKey", "9999");
        requestNode.addShort("cheId", (short)9999);
        requestNode.addString("workInstructionPKey", workInstruction.getKey().toString());
        requestNode.addString("position", "FWD");
        logNode(requestNode, "Bento request");

        IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();
        logNode(responseNode, "Bento response");
        assertEquals("ForceLiftResponse", responseNode.getName());
        BentoMessageAssert.assertErrorResponse(responseNode);
    }

    /**
     * Sends only the CHE fields, with no workInstructionPKey and no position. No write action is
     * needed here because no domain objects are read.
     */
    private void forceLiftNoWI(@NotNull final Ecn4Bootstrap inBootstrap) {
        // build Bento request
        BentoNode requestNode = new BentoNode("ForceLiftRequest");
        requestNode.addString("cheNaturalKey", "9999");
        requestNode.addShort("cheId", (short)9999);
        logNode(requestNode, "Bento request");

        IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();
        logNode(responseNode, "Bento response");
        assertEquals("ForceLiftResponse", responseNode.getName());
        BentoMessageAssert.assertErrorResponse(responseNode);
    }

    /**
     * Converts the node to a JDOM Element, renders it to a string with Ecn4Util and logs it at
     * info level with the given label in front.
     */
    private static void logNode(@NotNull BentoNode inNode, @NotNull String inMessage) {
        Element element = inNode.toXmlElement();
        String bentoXml = Ecn4Util.buildString(element);
        LOGGER.info(inMessage + ": " + bentoXml);
    }

    private static final Logger LOGGER = Logger.getLogger(ForceLiftRequestProcessorSaTestSuite.class);
}
