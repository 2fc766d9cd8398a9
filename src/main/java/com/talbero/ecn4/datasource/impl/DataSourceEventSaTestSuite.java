/*
 * Tests the getters of DataSourceEvent and offers static factories that build insert, update and
 * delete events around two shared XpsObject fixtures for other tests. Both fixtures are built in
 * static initialization. The delete fixture is marked deleted before any factory can return it.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.ecn4.cache.impl.Originators;
import com.talbero.ecn4.datasource.api.EventKind;
import com.talbero.ecn4.datasource.api.IDataSourceEvent;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;

import junit.framework.TestCase;

import org.testng.annotations.Test;

@Test(groups = "core")
public class DataSourceEventSaTestSuite extends TestCase {

    @Test
    public void testGetters() {

        IDataSourceEvent unit = new DataSourceEvent(EventKind.insert, XPS_OBJECT.getCacheKey(), null, XPS_OBJECT);

        assertEquals(EventKind.insert, unit.getEventKind());
        assertNull(unit.getOldValue());
        // The event hands back the same fixture instance it was built with, so equality here does
        // not depend on how XpsObject defines equals.
        assertEquals(XPS_OBJECT, unit.getNewValue());
    }

    public static IDataSourceEvent createInsertEvent() {
        return new DataSourceEvent(EventKind.insert, XPS_OBJECT.getCacheKey(), null, XPS_OBJECT);
    }

    public static IDataSourceEvent createUpdateEvent() {
        return new DataSourceEvent(EventKind.update, XPS_OBJECT.getCacheKey(), XPS_OBJECT, XPS_OBJECT);
    }

    public static IDataSourceEvent createDeleteEvent() {
        // A delete carries the deleted-marked object as the old value and null as the new value,
        // the mirror of an insert.
        return new DataSourceEvent(EventKind.delete, XPS_OBJECT.getCacheKey(), DELETED_XPS_OBJECT, null);
    }

    private static final XpsObject XPS_OBJECT = new XpsObject
            (new XpsObjectMetadata(Originators.NOT_ECN4, "", "", 1L, 11, -1L, "", 0), 0);
    private static final XpsObject DELETED_XPS_OBJECT = new XpsObject
            (new XpsObjectMetadata(Originators.NOT_ECN4, "", "", 1L, 11, -1L, "", 0), 0);
    static {
        // This mutates a static fixture that every createDeleteEvent caller shares.
        DELETED_XPS_OBJECT.markDeleted();
    }

}
