/*
 * Checks AbstractService's life cycle and naming through a private subclass whose initService and
 * destroyService hooks only set flags, so each test can see which hooks init and destroy reached.
 * One test walks a single instance through init and then destroy. The other compares an explicitly
 * given name with the derived one.
 */
package com.talbero.ecn4;

import org.testng.annotations.Test;

@Test(groups = {"core"})
public class AbstractServiceSaTestSuite extends Ecn4TestCase {

    @Test
    public void testSetLifeCycleState() {
        // The variable is typed as AbstractService, so each flag check has to cast back to the
        // mock to reach its private fields.
        final AbstractService bootstrapService = new Ecn4MockService();
        assertFalse(bootstrapService.isInitialized());
        assertFalse((((Ecn4MockService) bootstrapService)._initServiceCalled));
        assertFalse((((Ecn4MockService) bootstrapService)._destroyServiceCalled));

        bootstrapService.init();

        assertTrue(bootstrapService.isInitialized());
        assertTrue((((Ecn4MockService) bootstrapService)._initServiceCalled));
        assertFalse((((Ecn4MockService) bootstrapService)._destroyServiceCalled));

        bootstrapService.destroy();

        assertFalse(bootstrapService.isInitialized());
        assertTrue((((Ecn4MockService) bootstrapService)._initServiceCalled));
        assertTrue((((Ecn4MockService) bootstrapService)._destroyServiceCalled));
    }

    @Test
    public void testServiceName() {
        // A nested class's derived name comes from ClassUtils.getShortClassName, which keeps the
        // outer class and turns the $ into a dot, giving
        // AbstractServiceSaTestSuite.Ecn4MockService. This literal must change if either class is
        // renamed.
        final String serviceNameExp = new Ecn4MockService("AbstractServiceSaTestSuite" + ".Ecn4MockService").getName();
        final String serviceNameImp = new Ecn4MockService().getName();
        assertEquals(serviceNameExp, serviceNameImp);
    }

    private static final class Ecn4MockService extends AbstractService {

        private Ecn4MockService() {
            super();
        }

        private Ecn4MockService(String inServiceName) {
            super(inServiceName);
        }

        @Override
        protected void initService() {
            _initServiceCalled = true;
        }

        @Override
        protected void destroyService() {
            _destroyServiceCalled = true;
        }

        private boolean _initServiceCalled;
        private boolean _destroyServiceCalled;
    }
}
