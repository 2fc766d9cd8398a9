/*
 * Boots a context from the default test configuration and checks that its query manager's current
 * provider offers a query named "ecn4GenericRead" of type GenericReadDomainModelQuery and returns
 * the same instance on repeated lookups.
 */
package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.query.api.IDomainModelQuery;
import com.talbero.ecn4.query.api.IDomainModelQueryManager;
import com.talbero.ecn4.query.api.IDomainModelQueryProvider;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests the domain model query manager reference implementation.
 *
 */
@Test(groups = "core")
public class DomainModelQueryManagerSaTestSuite extends Ecn4TestCase {

// -------------------------- OTHER METHODS --------------------------

    @Test
    public void testGetGenericReadQuery() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                final IDomainModelQueryManager queryManager = context.getQueryManager();
                // The provider is fetched from the manager at the point of use instead of being
                // kept, as the manager interface asks of its callers.
                final IDomainModelQueryProvider queryProvider = queryManager.getQueryProvider();
                final IDomainModelQuery query = queryProvider.getQuery("ecn4GenericRead");
                TestCase.assertNotNull("generic read query should be available", query);
                TestCase.assertTrue("instance of GenericReadDomainModelQuery expected", query instanceof GenericReadDomainModelQuery);
                // Repeated lookups must give one instance; DomainModelQueryProvider meets this
                // because it creates its queries once in its constructor and only searches that
                // list afterwards.
                TestCase.assertSame("the same query instance should be returned for multiple invocations", query, queryProvider.getQuery("ecn4GenericRead"));
            }
        }.initAndExecute();
    }

}
