/*
 * Builds a DomainModelQueryProvider from a one-entry class list and checks that the query it
 * creates gets the given context, is found by its name, and shows up in the name and class lists.
 */
package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.query.api.IDomainModelQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.testng.annotations.Test;

/**
 * Test suite for the {@link DomainModelQueryProvider}.
 *
 */
@Test(groups = "core")
public class DomainModelQueryProviderSaTestSuite extends Ecn4TestCase {

// -------------------------- OTHER METHODS --------------------------

    /**
     * Test parameter view of the object.
     */
    @Test
    public void testParameters() {
        final Ecn4Context context = createEcn4Context();

        final List<Class<? extends IDomainModelQuery>> queryClasses = new ArrayList<Class<? extends IDomainModelQuery>>();
        queryClasses.add(GenericReadDomainModelQuery.class);
        // createFromClasses passes the context to each class's constructor that takes an
        // IEcn4Context, so the single query created here holds this context.
        final DomainModelQueryProvider queryProvider = DomainModelQueryProvider.createFromClasses(queryClasses, context);

        final IDomainModelQuery query = queryProvider.getQuery("ecn4GenericRead");
        assertSame(context, ((GenericReadDomainModelQuery)query).getContext());
        assertEquals("ecn4GenericRead", query.getName());
        assertSame(query, queryProvider.getQuery("ecn4GenericRead"));
        // getQuery compares each stored query's name with the argument and returns null when none
        // of them match.
        assertNull(queryProvider.getQuery("unknown"));

        // Names are read from the created queries in class-list order, so one class gives exactly
        // one name.
        assertEquals(Arrays.asList("ecn4GenericRead"), queryProvider.getQueryNames());
        assertEquals(1, queryProvider.getQueryClasses().size());
        assertSame(GenericReadDomainModelQuery.class, queryProvider.getQueryClasses().get(0));
    }

}
