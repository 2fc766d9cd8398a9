/*
 * Tests the per-thread owner string kept by TransactionOwner. A plain che id gets a leading slash;
 * a che or its natural key gives "/" plus the full name; a non-blank login name adds "/" and that
 * name. The che-based tests run inside a write action on a cache started from the default test
 * configuration, so the natural-key lookup, which runs its own read action, has a live context to
 * use. Null or unknown input must leave the owner at its empty initial value.
 */
package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

@Test (
    groups = "core"
)
public class TransactionOwnerSaTestSuite extends Ecn4TestCase {

    @Override
    @AfterMethod
    protected void tearDown() throws Exception {
        // Clears this thread's value so the next test on the same thread starts from the empty
        // initial value rather than from whatever this test set.
        TransactionOwner.remove();
        super.tearDown();
    }

    @Test
    public void testSetCheFullName() {
        // Relies on the teardown of any earlier test on this thread having removed the value.
        assertEquals("No user defined", "", TransactionOwner.getOwner());

        TransactionOwner.set("ASC041");

        // The id is stored as given, with a slash in front.
        assertEquals("/ASC041", TransactionOwner.getOwner());
    }

    @Test
    public void testSetCheNaturalKey() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(
                @NotNull
                Ecn4Bootstrap inBootstrap
            ) {
                final IEcn4Context context = inBootstrap.getContext();
                AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(context) {
                    @Override
                    protected void run(
                        @NotNull
                        ActionResult<Void> inResult
                    ) {
                        TestCase.assertEquals("No user defined", "", TransactionOwner.getOwner());

                        // The cast picks the natural-key overload; a null key returns before any
                        // lookup.
                        TransactionOwner.set((CheNaturalKey) null, context);

                        TestCase.assertEquals("No user defined", "", TransactionOwner.getOwner());

                        // An unknown key yields no che, and set(Che) ignores null, so the owner
                        // stays empty.
                        TransactionOwner.set(CheNaturalKey.get("This che must not exist"), context);

                        TestCase.assertEquals("No user defined", "", TransactionOwner.getOwner());

                        Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);

                        TestCase.assertNotNull(che);

                        // With the login name cleared, the expected owner is just "/" plus the
                        // full name.
                        che.getCheECState().setLoginName(null);

                        // For the asserted value to hold, the lookup by key must see the login
                        // name change made on this che in the same write action.
                        TransactionOwner.set(che.getNaturalKey(), context);

                        TestCase.assertEquals(
                            "No user logged in, just the che full name",
                            "/" + che.getFullName(),// just the full name
                            TransactionOwner.getOwner()
                        );

                        // For a che whose full name is ASC041, the owner would now be
                        // /ASC041/Number 2.
                        che.getCheECState().setLoginName("Number 2");

                        TransactionOwner.set(che.getNaturalKey(), context);

                        TestCase.assertEquals(
                            "Che full name and logged in user",
                            "/" + che.getFullName() + "/Number 2", // full name + login name
                            TransactionOwner.getOwner()
                        );
                    }
                };

                ActionResult<Void> actionResult = action.execute();

                // Surfaces any failure recorded while run executed, so an assertion error inside
                // the action fails the test.
                actionResult.throwExceptionIfExists();
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testSetChe() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(
                @NotNull
                Ecn4Bootstrap inBootstrap
            ) {
                final IEcn4Context context = inBootstrap.getContext();
                AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(context) {
                    @Override
                    protected void run(
                        @NotNull
                        ActionResult<Void> inResult
                    ) {
                        TestCase.assertEquals("No user defined", "", TransactionOwner.getOwner());

                        // The cast selects the Che overload, which returns on null without
                        // touching the thread value.
                        TransactionOwner.set((Che) null);

                        TestCase.assertEquals("No user defined", "", TransactionOwner.getOwner());


                        Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);

                        TestCase.assertNotNull(che);

                        che.getCheECState().setLoginName(null);

                        TransactionOwner.set(che);

                        TestCase.assertEquals(
                            "No user logged in, just the che full name",
                            "/" + che.getFullName(),// just the full name
                            TransactionOwner.getOwner()
                        );

                        che.getCheECState().setLoginName("Number 2");

                        TransactionOwner.set(che);

                        TestCase.assertEquals(
                            "Che full name and logged in user",
                            "/" + che.getFullName() + "/Number 2", // full name + login name
                            TransactionOwner.getOwner()
                        );
                    }
                };

                ActionResult<Void> actionResult = action.execute();

                actionResult.throwExceptionIfExists();
            }
        };

        template.initAndExecute();
    }
}
