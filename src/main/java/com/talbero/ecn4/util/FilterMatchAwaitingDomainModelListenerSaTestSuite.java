/*
 * Checks the non-deletion path of FilterMatchAwaitingDomainModelListener against a bootstrapped
 * context. It takes the first Che and its CheECState, fires an UPDATE event whose source is that
 * state, and expects the listener to resolve it to the same Che in the Che bundle. The event is
 * delivered before awaitResult is called, so the latch is already open and the one-millisecond
 * timeout never comes into play.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;

import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Stand alone tests related to {@link FilterMatchAwaitingDomainModelListener}.
 */
@Test(groups = "core")
public class FilterMatchAwaitingDomainModelListenerSaTestSuite extends Ecn4TestCase {

    @Test
    public void testAwaitResult() {
        final CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                final IBundle<Che> cheBundle = context.getBundleManager().getBundleByDomainObjectClass(Che.class);
                TestCase.assertNotNull(cheBundle);
                final Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
                final CheECState ecState = che.getCheECState();

                final FilterMatchAwaitingDomainModelListener<Che, Che> listener =
                    new FilterMatchAwaitingDomainModelListener<Che, Che>(
                        false,
                        new IDomainObjectFilter<Che>() {
                            @Override
                            public boolean accept(@NotNull Che inCandidate) {
                                // The filter matches by key, but assertSame later requires the
                                // very same instance to come back.
                                return inCandidate.equalsByKey(che);
                            }
                        },
                        cheBundle,
                        context
                    );

                final AbstractAction<IDomainObject> abstractWriteAction = new AbstractWriteAction<IDomainObject>(context) {
                    @Override
                    protected void run(ActionResult<IDomainObject> inResult) {
                        // The listener is called directly rather than registered, and the source
                        // is the state object rather than the Che, so what gets tested is the
                        // handler's lookup from the state to the Che bundle.
                        listener.domainModelChanged(new DomainModelEvent(ecState, DomainModelEvent.DomainModelEventType.UPDATE, Updater.ECN4));
                        // If the mapping or the filter failed, the latch would stay closed and
                        // this would return null after one millisecond, failing assertSame.
                        final IDomainObject result = listener.awaitResult(1, TimeUnit.MILLISECONDS);
                        TestCase.assertSame(che, result);
                    }
                };
                final ActionResult<IDomainObject> actionResult = abstractWriteAction.execute();
                // Rethrows any exception the action result holds, so a failure recorded inside run
                // reaches the test.
                actionResult.throwExceptionIfExists();
            }
        };

        template.initAndExecute();
    }
}
