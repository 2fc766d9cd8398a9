/*
 * Checks that LoggingWrapper forwards calls to the sorter it wraps. setUp builds a fresh EasyMock
 * strict mock and a wrapper around it before each test, so expectations never leak between tests.
 * Each test records expected calls on the mock, switches it to replay, calls the wrapper, and
 * verifies that exactly the recorded calls happened.
 */
package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;

import java.util.Collections;

import org.easymock.EasyMock;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups = "core")
public class LoggingWrapperSaTestSuite extends Ecn4TestCase {

    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        super.setUp();
        _strictMock = EasyMock.createStrictMock(IJobListSorter.class);
        _loggingWrapper = new LoggingWrapper(_strictMock);
    }

    public void testGetName() {
        EasyMock.expect(_strictMock.getName()).andReturn("mock");
        EasyMock.replay(_strictMock);
        assertEquals("mock", _loggingWrapper.getName());
        EasyMock.verify(_strictMock);
    }

    public void testSort() {
        // Sorting an empty list makes no comparisons, so this records no expectations; verify then
        // shows that sorting an empty list through the wrapper forwards nothing to the mock.
        Collections.sort(Collections.<WorkInstruction>emptyList(), _strictMock);
        EasyMock.replay(_strictMock);
        Collections.sort(Collections.<WorkInstruction>emptyList(), _loggingWrapper);
        EasyMock.verify(_strictMock);
    }

    public void testToLogString() {
        EasyMock.expect(_strictMock.toLogString()).andReturn("mock");
        EasyMock.replay(_strictMock);
        assertEquals("mock", _loggingWrapper.toLogString());
        EasyMock.verify(_strictMock);
    }

    private IJobListSorter _strictMock;
    private LoggingWrapper _loggingWrapper;
}
