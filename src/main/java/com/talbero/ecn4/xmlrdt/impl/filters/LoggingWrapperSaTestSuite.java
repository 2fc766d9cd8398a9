/*
 * TestNG tests checking that LoggingWrapper forwards calls to the wrapped filter and returns its
 * results. Each test records an expectation on a strict EasyMock, replays it, calls the wrapper,
 * then verifies that the call was made. setUp builds a new mock and wrapper before each test
 * method, so expectations from one test cannot leak into another.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;

import java.util.Collections;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests for {@link LoggingWrapper}.
 */
@Test(groups = {"core"})
public class LoggingWrapperSaTestSuite extends Ecn4TestCase {
    @Override
    @SuppressWarnings({"ProhibitedExceptionDeclared"})
    @BeforeMethod
    protected void setUp()
            throws Exception {
        super.setUp();
        // A strict mock fails on any unexpected or out-of-order call, and verify fails if an
        // expected call never happened.
        _strictMock = EasyMock.createStrictMock(IJobListFilter.class);
        _loggingWrapper = new LoggingWrapper(_strictMock);
    }


    // The wrapper must return the mock's "mock" unchanged.
    public void testGetName() {
        EasyMock.expect(_strictMock.getName()).andReturn("mock");
        EasyMock.replay(_strictMock);
        assertEquals("mock", _loggingWrapper.getName());
        EasyMock.verify(_strictMock);
    }

    public void testAccept() {
        // accept needs a real Che and WorkInstruction, so this test runs inside a CacheTemplate
        // and uses the first domain object of each type.
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                Che aChe = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
                WorkInstruction aWI = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);
                // The arguments are matched by equals, so the same objects and an empty list must
                // reach the mock.
                EasyMock.expect(_strictMock.accept(aChe, aWI, Collections.emptyList())).andReturn(true);
                EasyMock.replay(_strictMock);
                assertTrue(_loggingWrapper.accept(aChe, aWI, Collections.emptyList()));
                EasyMock.verify(_strictMock);
            }
        };
        template.initAndExecute();
    }

    // Same pattern as testGetName, for the log string.
    public void testToLogString() {
        EasyMock.expect(_strictMock.toLogString()).andReturn("mock");
        EasyMock.replay(_strictMock);
        assertEquals("mock", _loggingWrapper.toLogString());
        EasyMock.verify(_strictMock);
    }

    private IJobListFilter _strictMock;
    private LoggingWrapper _loggingWrapper;
}
