package com.talbero.ecn4;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang.ClassUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This provides the base class for most services used in ECN4. The initial call to <code>init</code> or
 * the first call to <code>destroy</code> are thread safe per instance to ensure that
 * {@link #initService()} and {@link #destroyService()} get fired only once per instance.
 * Subsequent calls to improperly match init / destroy will throw an {@link IllegalStateException}. Note
 * that calls to
 * {@link #init()} or {@link #destroy()} are not reentrant, so that initializing or destroying the same
 * object from different threads is not supported.
 */
@NotThreadSafe
public abstract class AbstractService implements IService {

    /**
     * Constructor with service name derived from implementation class name.
     * The derived service name is simply the short class name.
     */
    protected AbstractService() {
        // getClass() gives the runtime subclass. For a nested class the short name keeps the outer
        // class, e.g. "AbstractServiceSaTestSuite.Ecn4MockService", which the test suite checks.
        this._serviceName = ClassUtils.getShortClassName(getClass());
        this._isInitialized = false;
    }

    /**
     * Constructor with specified service name.
     */
    protected AbstractService(@NotNull String inServiceName) {
        this._serviceName = inServiceName;
        this._isInitialized = false;
    }

    @Override
    public void init() {
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("Starting " + _serviceName + " service initialization...");
        }
        // The flag is set under the lock before initService runs, so a second init throws even
        // while the first is still running. If initService throws, the service stays marked
        // initialized.
        synchronized(this) {
            if(_isInitialized) {
                throw new IllegalStateException(_serviceName + " initializing has happened already");
            } else {
                _isInitialized = true;
            }
        }
        // initService and postInit run outside the lock, so other threads are not blocked during a
        // slow initialization.
        initService();
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("...finished " + _serviceName + " service initialization");
        }
        // postInit runs only after initService returns normally. The default does nothing.
        postInit();
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("...finished " + _serviceName + " service post initialization");
        }
    }

    protected void postInit() {
    }

    protected abstract void initService();

    @Override
    public void destroy() {
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("Starting " + _serviceName + " service destruction...");
        }

        // The flag is cleared before destroyService, so the service counts as uninitialized even
        // if destroyService throws, and init may be called again.
        synchronized(this) {
            if(!_isInitialized) {
                throw new IllegalStateException(_serviceName + " initializing has not happened yet");
            } else {
                _isInitialized = false;
            }
        }

        destroyService();

        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("...finished " + _serviceName + " service destruction");
        }
    }

    protected abstract void destroyService();

    @Override
    @NotNull
    public String getName() {
        return _serviceName;
    }

    @Override
    public boolean isInitialized() {
        // Reading under the same lock makes a flag change from another thread visible.
        synchronized(this) {
            return _isInitialized;
        }
    }

    @NotNull
    private final String _serviceName;
    @GuardedBy("this")
    private boolean _isInitialized;

    private static final Logger LOGGER = Logger.getLogger(AbstractService.class);
}
