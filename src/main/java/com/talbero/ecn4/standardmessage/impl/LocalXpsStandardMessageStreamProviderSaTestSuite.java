/*
 * Exercises LocalXpsStandardMessageStreamProvider end to end. Each test sends Bento request nodes
 * through a BentoHelper, then checks the responses and the WorkInstruction state left in the
 * cache. Each test runs inside a CacheTemplate that supplies an Ecn4Bootstrap. It first sends
 * deliberately incomplete requests that must come back as error responses, then sends a fully
 * populated request built from the first two WorkInstructions in the cache. The swap test compares
 * captured pre-request attributes with re-read objects. The twin-carry test runs inside a read
 * action and checks that the two instructions end up with complementary twin markers. Both tests
 * need at least two WorkInstructions in the loaded data.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.ecn4.util.BentoHelper;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.SharedMessageIds;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"core"})
@SuppressWarnings("ALL")
public class LocalXpsStandardMessageStreamProviderSaTestSuite extends Ecn4TestCase {

    @Test
    public void testSwapWorkInstruction() {
        // The template body is defined here and started by the initAndExecute call at the end of
        // the method.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException {
                // A fresh provider and helper are built from this test's bootstrap. The helper
                // pairs the default shared message id mapper with this provider, and every request
                // below goes through it.
                final AbstractLocalStreamProvider localTbdUnitStreamProvider = new LocalXpsStandardMessageStreamProvider(inBootstrap);
                final BentoHelper bentoHelper = new BentoHelper(SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, localTbdUnitStreamProvider);

                // A setStackStatus request with message id 1 and no fields must be rejected.
                // Because an error is the expected outcome, it runs inside a LoggingSuppressor
                // bound to the provider class.
                new LoggingSuppressor(LocalXpsStandardMessageStreamProvider.class) {
                    protected void execute() throws IOException {
                        final BentoNode request = new BentoNode("setStackStatus");
                        final BentoNode response = bentoHelper.sendAndReceive(request, 1);
                        BentoMessageAssert.assertErrorResponse(response);
                    }
                }.initAndExecute();

                // A swapPosition request with the same id the real swap uses, but with none of the
                // key fields, must also produce an error response.
                new LoggingSuppressor(LocalXpsStandardMessageStreamProvider.class) {
                    protected void execute() throws IOException {
                        final BentoNode request = new BentoNode("swapPosition");
                        final BentoNode response = bentoHelper.sendAndReceive(request, 21008);
                        BentoMessageAssert.assertErrorResponse(response);
                    }
                }.initAndExecute();

                // Swapping needs two distinct instructions, so fewer than two in the cache fails
                // the test before any valid request is sent.
                List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkInstruction.class, inBootstrap.getContext());
                TestCase.assertFalse("There are no workInstructions", workInstructions.size() < 2);

                // The attributes are copied into locals before the request, so the assertions
                // below compare against the pre-swap values rather than whatever the objects hold
                // afterwards.
                final WorkInstruction firstWI = workInstructions.get(0);
                final String firstLocSlot = firstWI.getLocSlot();
                final Character firstTwinWith = firstWI.getTwinWith();
                final Long firstSeq = firstWI.getSequence();

                final WorkInstruction secondWI = workInstructions.get(1);
                final String secondLocSlot = secondWI.getLocSlot();
                final Character secondTwinWith = secondWI.getTwinWith();
                final Long secondSeq = secondWI.getSequence();

                // Each instruction is identified twice: by its P_KEY value as a long and by its
                // natural key rendered with String.valueOf. The numeric suffix 1 or 2 pairs each
                // key with its instruction.
                final BentoNode request = new BentoNode("swapPosition");
                request.addLong("wiPKey1", getKey(firstWI, WorkInstructionBizMetafield.P_KEY));
                request.addString("wiNaturalKey1", String.valueOf(firstWI.getNaturalKey()));
                request.addLong("wiPKey2", getKey(secondWI, WorkInstructionBizMetafield.P_KEY));
                request.addString("wiNaturalKey2", String.valueOf(secondWI.getNaturalKey()));
                // This uses the same message id as the failing request above; only the populated
                // key fields differ.
                final BentoNode response = bentoHelper.sendAndReceive(request, 21008);

                // The response only has to be a success; the actual effect of the swap is verified
                // against the cache below.
                BentoMessageAssert.assertSuccessResponse(response);

                final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inBootstrap.getContext());
                // The test does not read the result immediately. It asks the gate to wait, 10
                // seconds by its arguments, for a WorkInstruction that passes the filter, so a
                // success response alone is not taken as proof that the swap is visible.
                final WorkInstruction updatedSecondWI = gate.waitFor(10, TimeUnit.SECONDS, WorkInstruction.class,
                        new IDomainObjectFilter() {
                            @Override
                            public boolean accept(@NotNull IDomainObject inCandidate) {
                                WorkInstruction wiCandidate = (WorkInstruction) inCandidate;
                                // A match needs both the second instruction's key and the first
                                // instruction's old loc slot. If both instructions already shared
                                // a slot, this matches at once, and a null first slot would throw
                                // here.
                                return wiCandidate.equalsByKey(secondWI) && firstLocSlot.equals(wiCandidate.getLocSlot());
                            }
                        }
                );

                // The first instruction is re-read by key only after the gate returns, so it is
                // checked once the second one already shows the swap.
                final WorkInstruction updatedFirstWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, firstWI.getKey(), inBootstrap.getContext());
                TestCase.assertNotNull(updatedFirstWI);
                // The first instruction must now carry the second's loc slot, twin marker and
                // sequence.
                TestCase.assertEquals(secondLocSlot, updatedFirstWI.getLocSlot());
                TestCase.assertEquals(secondTwinWith, updatedFirstWI.getTwinWith());
                TestCase.assertEquals(secondSeq, updatedFirstWI.getSequence());

                // The result of the gate is used directly, so it is null-checked before comparing
                // it with the first instruction's captured values.
                TestCase.assertNotNull(updatedSecondWI);
                TestCase.assertEquals(firstLocSlot, updatedSecondWI.getLocSlot());
                TestCase.assertEquals(firstTwinWith, updatedSecondWI.getTwinWith());
                TestCase.assertEquals(firstSeq, updatedSecondWI.getSequence());
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testSetTwinCarry() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // The second test runs its body inside an AbstractReadAction on the bootstrap
                // context, and the provider and helper are created inside run.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws IOException {
                        final AbstractLocalStreamProvider localTbdUnitStreamProvider = new LocalXpsStandardMessageStreamProvider(inBootstrap);
                        final BentoHelper bentoHelper = new BentoHelper(SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER, localTbdUnitStreamProvider);

                        // setTwinCarry is rejected when sent with id 1 and no fields.
                        new LoggingSuppressor(LocalXpsStandardMessageStreamProvider.class) {
                            protected void execute() throws IOException {
                                final BentoNode request = new BentoNode("setTwinCarry");
                                final BentoNode response = bentoHelper.sendAndReceive(request, 1);
                                BentoMessageAssert.assertErrorResponse(response);
                            }
                        }.initAndExecute();

                        // setTwinCarry is also rejected when sent with the correct id 21012 but
                        // without the twin flag or keys.
                        new LoggingSuppressor(LocalXpsStandardMessageStreamProvider.class) {
                            protected void execute() throws IOException {
                                final BentoNode request = new BentoNode("setTwinCarry");
                                final BentoNode response = bentoHelper.sendAndReceive(request, 21012);
                                BentoMessageAssert.assertErrorResponse(response);
                            }
                        }.initAndExecute();

                        List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkInstruction.class, inBootstrap.getContext());
                        TestCase.assertFalse("There are no workInstructions", workInstructions.size() < 2);

                        WorkInstruction firstWI = workInstructions.get(0);
                        WorkInstruction secondWI = workInstructions.get(1);

                        // The request reuses the swap layout of two key pairs and adds a twin flag
                        // set to true.
                        BentoNode request = new BentoNode("setTwinCarry");
                        request.addBoolean("twin", true);
                        request.addLong("wiPKey1", getKey(firstWI, WorkInstructionBizMetafield.P_KEY));
                        request.addString("wiNaturalKey1", String.valueOf(firstWI.getNaturalKey()));
                        request.addLong("wiPKey2", getKey(secondWI, WorkInstructionBizMetafield.P_KEY));
                        request.addString("wiNaturalKey2", String.valueOf(secondWI.getNaturalKey()));

                        final BentoNode response = bentoHelper.sendAndReceive(request, 21012);
                        BentoMessageAssert.assertSuccessResponse(response);

                        // Unlike the swap test, both instructions are re-read straight after the
                        // response, with no gate.
                        WorkInstruction updatedFirstWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, firstWI.getKey(), inBootstrap.getContext());
                        TestCase.assertNotNull(updatedFirstWI);
                        WorkInstruction updatedSecondWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, secondWI.getKey(), inBootstrap.getContext());
                        TestCase.assertNotNull(updatedSecondWI);

                        // getTwinWith returns a Character that is unboxed here, so a null marker
                        // throws NullPointerException instead of failing the assertion.
                        char firstTwinChar = updatedFirstWI.getTwinWith();
                        // Either order is accepted, but the second instruction must hold the other
                        // letter of the pair. For example, 'P' on the first requires 'N' on the
                        // second.
                        TestCase.assertTrue((firstTwinChar == 'N' || firstTwinChar == 'P'));

                        if(firstTwinChar == 'N'){
                            TestCase.assertEquals(updatedSecondWI.getTwinWith(), new Character('P'));
                        } else {
                            TestCase.assertEquals(updatedSecondWI.getTwinWith(), new Character('N'));
                        }
                    }
                };
                // throwExceptionIfExists is called on the action's result so that an exception
                // stored there reaches the test.
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    // Reads the metafield and casts it to Long before unboxing. A null value throws
    // NullPointerException and a non-Long value throws ClassCastException, so only key metafields
    // holding a Long should be passed.
    private static long getKey(@NotNull IDomainObject inDomainObject, @NotNull MetafieldId inKey) {
        return (Long) inDomainObject.getValue(inKey);
    }
}
