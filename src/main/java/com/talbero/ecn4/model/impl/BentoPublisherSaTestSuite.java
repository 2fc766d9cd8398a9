/*
 * Checks that BentoPublisher hands one node to every registered listener, using two strict
 * EasyMock mocks that each expect a single put of that node.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.memory.api.IBentoEventListener;
import com.talbero.ecn4.memory.impl.BentoPublisher;

import org.easymock.EasyMock;
import org.testng.annotations.Test;

@Test(groups = "core")
public class BentoPublisherSaTestSuite extends Ecn4TestCase {
    /**
     * Simple test to ensure that both the output listeners receive the bento node that is put
     */
    @Test
    public void testPublisher() {
        BentoNode bentoNode = new BentoNode("Test");
        IBentoEventListener listener1 = EasyMock.createStrictMock(IBentoEventListener.class);
        // Calling put on the mock before replay records the expected call rather than performing
        // it.
        listener1.put(bentoNode);
        IBentoEventListener listener2 = EasyMock.createStrictMock(IBentoEventListener.class);
        listener2.put(bentoNode);
        // Switches both mocks from recording to checking, so later calls are compared with the
        // recorded ones.
        org.easymock.EasyMock.replay(listener1, listener2);
        BentoPublisher bentoPublisher = new BentoPublisher();
        bentoPublisher.addBentoEventListener(listener1);
        bentoPublisher.addBentoEventListener(listener2);
        bentoPublisher.put(bentoNode);

        // Fails if either listener did not receive exactly the expected put with this node.
        org.easymock.EasyMock.verify(listener1, listener2);
    }
}
