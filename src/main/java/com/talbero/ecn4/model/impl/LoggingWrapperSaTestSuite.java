/*
 * Checks that LoggingWrapper passes each call straight to the promoter it wraps. Each test records
 * the expected call on an EasyMock strict mock, switches it to replay, calls the wrapper with the
 * same arguments, and then verifies. Verify fails on a missing, extra or differently argued call.
 * Tests that need a Che or WorkInstruction run inside a CacheTemplate, whose execute receives a
 * bootstrap and takes the first domain object of each type from its context. setUp runs before
 * every method, so each test gets a fresh mock and wrapper.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups = "core")
public class LoggingWrapperSaTestSuite extends Ecn4TestCase {
    private IWorkInstructionPromoter _strictMock;
    private LoggingWrapper _loggingWrapper;

    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        super.setUp();
        // A strict mock also checks call order, and any call not recorded before replay fails at
        // once.
        _strictMock = EasyMock.createStrictMock(IWorkInstructionPromoter.class);
        _loggingWrapper = new LoggingWrapper(_strictMock);
    }

    public void testGetName() {
        // LoggingWrapper does not declare getName itself, so this test shows that the inherited
        // method also reaches the extension.
        EasyMock.expect(_strictMock.getName()).andReturn("mock");
        EasyMock.replay(_strictMock);
        assertEquals("mock", _loggingWrapper.getName());
        EasyMock.verify(_strictMock);
    }

    public void testToLogString() {
        EasyMock.expect(_strictMock.toLogString()).andReturn("mock");
        EasyMock.replay(_strictMock);
        assertEquals("mock", _loggingWrapper.toLogString());
        EasyMock.verify(_strictMock);
    }

    public void testPromoteWorkInstructions() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);
                // A void method is recorded by calling it while the mock is still in record state.
                // The varargs call is recorded with a one-element array holding wi.
                _strictMock.promoteWorkInstructions(che, context, wi);
                EasyMock.replay(_strictMock);
                _loggingWrapper.promoteWorkInstructions(che, context, wi);
                EasyMock.verify(_strictMock);
            }
        };
        // The assertions live inside execute, so the wrapper is exercised only through this call.
        template.initAndExecute();
    }

    public void testIsWorkInstructionPromoted() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                WorkInstruction wi = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);
                // The mock answers false, and the wrapper's answer must match it.
                EasyMock.expect(_strictMock.isWorkInstructionPromoted(wi)).andReturn(false);
                EasyMock.replay(_strictMock);
                TestCase.assertFalse(_loggingWrapper.isWorkInstructionPromoted(wi));
                EasyMock.verify(_strictMock);
            }
        };
        template.initAndExecute();
    }

    public void testIsWorkInstructionPromotedByChe() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);
                // EasyMock matches both arguments by equals, so the wrapper must forward the same
                // Che and WorkInstruction.
                EasyMock.expect(_strictMock.isWorkInstructionPromotedByChe(che, wi)).andReturn(false);
                EasyMock.replay(_strictMock);
                TestCase.assertFalse(_loggingWrapper.isWorkInstructionPromotedByChe(che, wi));
                EasyMock.verify(_strictMock);
            }
        };
        template.initAndExecute();
    }

    public void testClearPromotedWorkInstruction() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                WorkInstruction wi = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);
                // Records the single-instruction clear, which is distinct from the varargs
                // clearPromotedWorkInstructions. If the wrapper called the other overload, verify
                // would fail.
                _strictMock.clearPromotedWorkInstruction(wi);
                EasyMock.replay(_strictMock);
                _loggingWrapper.clearPromotedWorkInstruction(wi);
                EasyMock.verify(_strictMock);
            }
        };
        template.initAndExecute();
    }
}
