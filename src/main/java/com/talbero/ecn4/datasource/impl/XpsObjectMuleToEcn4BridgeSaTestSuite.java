/*
 * Checks end to end that domain model messages sent to the client test endpoint reach the
 * in-memory domain model. An EcUser with key 99999 is inserted, renamed to "dna" and then deleted.
 * Before each message a latched listener for the expected event type is attached, and a finally
 * block detaches it, so a failed wait does not leave it registered. After each latch releases, the
 * test reads the EcUser by key to check the model's state.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4MuleTestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.esb.mule.Ecn4Endpoints;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcUser;
import com.talbero.ecn4.model.impl.XpsObjectTestUtil;
import com.talbero.xpscache.EcUserBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.esb.message.ClientHelper;

import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleException;
import org.mule.api.client.MuleClient;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class XpsObjectMuleToEcn4BridgeSaTestSuite
        extends Ecn4MuleTestCase {

    /**
     * The key given to the created user and used for every lookup, so all three stages check the
     * same record.
     */
    private static final long NEW_KEY = 99999L;

    @Test(enabled = true)
    public void testReceiveXpsObject() throws MuleException {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
                    throws InterruptedException, MuleException {
                final IEcn4Context context = inBootstrap.getContext();

                final XpsObject ecUserXpsObject = XpsObjectTestUtil.createNewEcUser(context, NEW_KEY);

                final MuleClient muleClient = MuleUtils.muleClient();
                final ClientHelper clientHelper = new ClientHelper("TEST/SCOPE");

                // The listener is attached before the insert is sent, so an event that arrives
                // quickly is still counted by its latch.
                final DomainModelTestUtil.LatchedEventListener listener = new DomainModelTestUtil.LatchedEventListener(
                        ecUserXpsObject, EnumSet.of(DomainModelEvent.DomainModelEventType.INSERT),
                        context);
                try {
                    listener.attach();

                    clientHelper.insertDomainModel(muleClient, Ecn4Endpoints.CLIENT_TEST_ASYNCH.toString(), ecUserXpsObject);

                    // Waits at most 5 seconds for the INSERT event; a timeout makes await return
                    // false and fails the assertion.
                    TestCase.assertTrue(listener.getLatch().await(5, TimeUnit.SECONDS));
                } finally {
                    listener.detach();
                }
                EcUser ecUser = DomainObjectHandlerTestUtil.getDomainObjectByKey(EcUser.class, NEW_KEY, context);
                TestCase.assertNotNull(ecUser);
                TestCase.assertEquals(new Long(NEW_KEY), ecUser.getKey());


                // The modified object is derived from the original, with only its NAME field set
                // to "dna".
                final XpsObject newEcUserXpsObject = XpsObjectTestUtil.createModifiedXpsObject(context,
                        ecUserXpsObject, Collections.singletonMap(EcUserBizMetafield.NAME, "dna"));

                // The update listener is built from the original object, while the message carries
                // the modified one.
                final DomainModelTestUtil.LatchedEventListener listener1 = new DomainModelTestUtil.LatchedEventListener(
                        ecUserXpsObject, EnumSet.of(DomainModelEvent.DomainModelEventType.UPDATE),
                        context);
                try {
                    listener1.attach();

                    clientHelper.updateDomainModel(muleClient, Ecn4Endpoints.CLIENT_TEST_ASYNCH.toString(), newEcUserXpsObject);

                    TestCase.assertTrue(listener1.getLatch().await(5, TimeUnit.SECONDS));
                } finally {
                    listener1.detach();
                }
                EcUser ecUser1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(EcUser.class, NEW_KEY, context);
                TestCase.assertNotNull(ecUser1);
                TestCase.assertEquals("dna", ecUser1.getName());


                final DomainModelTestUtil.LatchedEventListener listener2 = new DomainModelTestUtil.LatchedEventListener(
                        ecUserXpsObject, EnumSet.of(DomainModelEvent.DomainModelEventType.REMOVE),
                        context);
                try {
                    listener2.attach();

                    // The delete sends only the object's meta(), just as the data source's remove
                    // does.
                    clientHelper.deleteDomainModel(muleClient, Ecn4Endpoints.CLIENT_TEST_ASYNCH.toString(), ecUserXpsObject.meta());

                    TestCase.assertTrue(listener2.getLatch().await(5, TimeUnit.SECONDS));
                } finally {
                    listener2.detach();
                }
                EcUser ecUser2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(EcUser.class, NEW_KEY, context);
                // Once the REMOVE event has fired, a lookup by the same key must find nothing.
                TestCase.assertNull(ecUser2);
            }
        };
        template.initAndExecute();
    }
}
