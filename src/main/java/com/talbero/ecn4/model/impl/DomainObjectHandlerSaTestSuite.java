/*
 * Exercises DomainObjectHandler against data loaded through CacheTemplate: each test takes a
 * stored domain object, makes a depth-0 replicate or picks related objects, and checks which
 * stored instance the handler returns. The version tests run inside a write action because they
 * remove the stored WorkInstruction from its mapper partway through, then check that lookup by key
 * reports it missing, either as null or as an IllegalArgumentException. The related-bundle test
 * only reads, so it uses a read action and covers the same-class, paired-class, null and unpaired
 * branches. Each template body runs through initAndExecute.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.api.IDomainObject;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"core"})
public class DomainObjectHandlerSaTestSuite extends Ecn4TestCase {

    @Test
    public void testGetCurrentVersion() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IEcn4Context context = inBootstrap.getContext();

                        WorkInstruction expected = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);
                        // The replicate is a different instance from the stored one, and the
                        // assertions below rely on it keeping the same key, since
                        // getCurrentVersion looks objects up by key.
                        WorkInstruction replicate = DomainObjectHandler.replicate(expected, 0);
                        TestCase.assertNotNull(replicate);
                        TestCase.assertNotSame(expected, replicate);

                        DomainObjectHandler domainObjectHandler = new DomainObjectHandler(context);
                        // getCurrentVersion finds the bundle from the replicate's runtime class
                        // and calls getByKey, so it must return the stored instance rather than
                        // its own argument.
                        WorkInstruction currentVersion = domainObjectHandler.getCurrentVersion(replicate);
                        TestCase.assertNotNull(currentVersion);
                        TestCase.assertNotSame(replicate, currentVersion);
                        TestCase.assertSame(expected, currentVersion);

                        IBundle<WorkInstruction> bundle = context.getBundleManager().getBundleByDomainObjectClass(WorkInstruction.class);
                        TestCase.assertNotNull(bundle);
                        IDomainObjectMapper<WorkInstruction> mapper = bundle.getMapper(context);

                        // Once the stored object is removed, getByKey finds nothing for that key,
                        // and getCurrentVersion then logs a warning and returns null instead of
                        // throwing.
                        mapper.remove(expected, Updater.ECN4);

                        TestCase.assertNull(domainObjectHandler.getCurrentVersion(replicate));
                    }
                };

                // Assertions run inside run(), and throwExceptionIfExists is called so that
                // anything recorded in the result fails this test.
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testGetRequiredCurrentVersion() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IEcn4Context context = inBootstrap.getContext();

                        WorkInstruction expected = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);
                        WorkInstruction replicate = DomainObjectHandler.replicate(expected, 0);
                        TestCase.assertNotNull(replicate);
                        TestCase.assertNotSame(expected, replicate);

                        DomainObjectHandler domainObjectHandler = new DomainObjectHandler(context);
                        // This does the same lookup as getCurrentVersion, but a null result is
                        // turned into an IllegalArgumentException.
                        WorkInstruction currentVersion = domainObjectHandler.getRequiredCurrentVersion(replicate);
                        TestCase.assertNotNull(currentVersion);
                        TestCase.assertNotSame(replicate, currentVersion);
                        TestCase.assertSame(expected, currentVersion);

                        IBundle<WorkInstruction> bundle = context.getBundleManager().getBundleByDomainObjectClass(WorkInstruction.class);
                        TestCase.assertNotNull(bundle);
                        IDomainObjectMapper<WorkInstruction> mapper = bundle.getMapper(context);

                        mapper.remove(expected, Updater.ECN4);
                        // After removal the call must throw, so reaching fail means the null check
                        // in getRequiredCurrentVersion did not fire.
                        try {
                            domainObjectHandler.getRequiredCurrentVersion(replicate);
                            TestCase.fail("retrieving deleted element");
                        } catch (IllegalArgumentException e) {
                            // The thrown message is the entity name, then the natural key, then
                            // "does not exist anymore", so this substring matches it.
                            assertContains("does not exist", e.getMessage());
                        }
                    }
                };

                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testReplicate() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // replicate is static and takes no context, so this test calls it directly without
                // wrapping it in an action.
                WorkInstruction expected = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inBootstrap.getContext());

                // With depth -1 the test expects IDomainObject.replicate to return the same
                // instance, which the static wrapper passes through unchanged apart from the cast.
                WorkInstruction result = DomainObjectHandler.replicate(expected, -1);
                TestCase.assertSame(expected, result);

                // The cast selects the single-object overload, which returns null for null input
                // before calling replicate. An uncast null would be ambiguous among the List, Map
                // and Set overloads.
                TestCase.assertNull(DomainObjectHandler.replicate((IDomainObject) null, 1));
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testGetDomainObjectForRelatedBundle() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractReadAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IEcn4Context context = inBootstrap.getContext();
                        DomainObjectHandler domainObjectHandler = new DomainObjectHandler(context);
                        // container and its related container position
                        Container parent = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);
                        // The test relies on parent and parentsComponent sharing a key, because
                        // the Container/ContainerPosition branch looks up the target by the
                        // source's key.
                        final ContainerPosition parentsComponent = parent.getContainerPosition();
                        // another container position that is not related to the container
                        ContainerPosition otherComponent = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(ContainerPosition.class, new IDomainObjectFilter<ContainerPosition>() {
                            @Override
                            public boolean accept(ContainerPosition inCandidate) {
                                // Skipping the parent's key guarantees a position from a different
                                // pair, which is used below to show that the lookup follows the
                                // source's own key.
                                return !parentsComponent.getKey().equals(inCandidate.getKey());
                            }
                        }, context);

                        // WorkInstruction is not paired with Container or ContainerPosition, so it
                        // drives the branch that returns null.
                        WorkInstruction foreignDomainObject = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);

                        IBundle<Container> parentBundle = context.getBundleManager().getBundleByDomainObjectClass(Container.class);
                        IBundle<ContainerPosition> componentBundle = context.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
                        IBundle<WorkInstruction> foreignBundle = context.getBundleManager().getBundleByDomainObjectClass(WorkInstruction.class);

                        // Cross-class calls go through the Container/ContainerPosition pairing and
                        // same-class calls take the first branch; both end in getByKey with the
                        // source's key.
                        TestCase.assertSame(parent, domainObjectHandler.getDomainObjectForRelatedBundle(parentsComponent, parentBundle));
                        TestCase.assertSame(parent, domainObjectHandler.getDomainObjectForRelatedBundle(parent, parentBundle));
                        TestCase.assertSame(parentsComponent, domainObjectHandler.getDomainObjectForRelatedBundle(parent, componentBundle));
                        TestCase.assertSame(parentsComponent, domainObjectHandler.getDomainObjectForRelatedBundle(parentsComponent, componentBundle));
                        // asking for null
                        TestCase.assertNull(domainObjectHandler.getDomainObjectForRelatedBundle(null, parentBundle));
                        TestCase.assertNull(domainObjectHandler.getDomainObjectForRelatedBundle(null, componentBundle));
                        TestCase.assertNull(domainObjectHandler.getDomainObjectForRelatedBundle(null, foreignBundle));
                        // other tree
                        TestCase.assertNull(domainObjectHandler.getDomainObjectForRelatedBundle(foreignDomainObject, parentBundle));
                        TestCase.assertNull(domainObjectHandler.getDomainObjectForRelatedBundle(foreignDomainObject, componentBundle));
                        // another container position that is not related to parent
                        TestCase.assertNotNull(domainObjectHandler.getDomainObjectForRelatedBundle(otherComponent, parentBundle));
                        TestCase.assertNotSame(parent, domainObjectHandler.getDomainObjectForRelatedBundle(otherComponent, parentBundle));
                    }
                };

                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }
}
