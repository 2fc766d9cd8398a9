/*
 * Tests, in TestNG group core, how a container domain object is cloned and replicated, using the
 * first Container found in a cache context. Each test builds an anonymous CacheTemplate whose
 * execute receives the bootstrap and runs the checks, and initAndExecute starts it. Two helpers
 * share the checks: a clone must copy dates and lists but share the referenced container position,
 * while a deep copy must also copy that position. replicate is checked at depths -1, 0 and 1.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.api.IAbstractContainer;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class AbstractContainerSaTestSuite extends Ecn4TestCase {

    @Test
    public void testClone() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AbstractContainer expected = DomainObjectHandlerTestUtil.getFirstDomainObject( Container.class, inBootstrap.getContext());
                // clone is protected, and this call compiles because the test sits in the same
                // package as the container classes.
                AbstractContainer result = (AbstractContainer) expected.clone();
                assertClone( expected, result );
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testReplicate() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IAbstractContainer expected = DomainObjectHandlerTestUtil.getFirstDomainObject( Container.class, inBootstrap.getContext());
                // A negative depth must return the very same instance, not a copy.
                IAbstractContainer result = (IAbstractContainer) expected.replicate( -1 );
                TestCase.assertSame( expected, result );
                IAbstractContainer expected1 = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, inBootstrap.getContext());
                IAbstractContainer result1 = (IAbstractContainer) expected1.replicate( 0 );
                // Depth 0 must meet the same rules as a plain clone.
                assertClone( expected1, result1 );
                IAbstractContainer expected2 = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, inBootstrap.getContext());
                IAbstractContainer result2 = (IAbstractContainer) expected2.replicate( 1 );
                // Depth 1 must go one level further and copy the directly referenced position.
                assertDeepCopy( expected2, result2 );
            }
        };
        template.initAndExecute();
    }

    private static void assertClone(IAbstractContainer inExpected, IAbstractContainer inResult) {
        assertNotNull( inResult );
        assertNotSame( inExpected, inResult );
        assertNotSame( "Dates are mutable, they must be copied", inExpected.getLastMoveTime(), inResult.getLastMoveTime() );
        assertEquals( inExpected.getLastMoveTime(), inResult.getLastMoveTime() );
        assertNotSame( "Lists are mutable, they must be copied", inExpected.getBundleSlaves(), inResult.getBundleSlaves() );
        // Compares the lists element by element, whereas the deep-copy check uses list equality.
        assertEqualCollectionElements(inExpected.getBundleSlaves(), inResult.getBundleSlaves());
        // A clone must share the position object rather than copy it.
        assertSame( "Referenced domain objects must not be cloned", inExpected.getContainerPosition(), inResult.getContainerPosition() );
    }

    private void assertDeepCopy(IAbstractContainer inExpected, IAbstractContainer inResult) {
        assertNotNull( inResult );
        assertNotSame( inExpected, inResult );
        assertNotSame( "Dates are mutable, they must be copied", inExpected.getLastMoveTime(), inResult.getLastMoveTime() );
        assertEquals( inExpected.getLastMoveTime(), inResult.getLastMoveTime() );
        assertNotSame( "Lists are mutable, they must be copied", inExpected.getBundleSlaves(), inResult.getBundleSlaves() );
        assertEquals( inExpected.getBundleSlaves(), inResult.getBundleSlaves());
        // Here the position must be a different object, the opposite of the rule in assertClone.
        assertNotSame( "Direct referenced domain objects must be cloned", inExpected.getContainerPosition(), inResult.getContainerPosition() );
    }
}
