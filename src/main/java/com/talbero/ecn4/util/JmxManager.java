/*
 * Registers objects with the platform MBean server and tracks the names it added, so destroy can
 * unregister exactly those. registerMBean parses the name, skips names it already holds, displaces
 * any other bean already under that name, and logs each failure rather than throwing. init only
 * raises the flag that isInitialized returns.
 */
package com.talbero.ecn4.util;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.lang.ClassUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Default implementation of {@link IJmxManager} service.
 *
 * @see MBeanServer
 * @see IJmxManager
 */
public class JmxManager implements IJmxManager {

    /**
     * Copy-on-write so destroy can iterate a snapshot while other threads add names.
     */
    private final Set<ObjectName> _registeredMBean = new CopyOnWriteArraySet<ObjectName>();
    private final MBeanServer _mbeanServer = ManagementFactory.getPlatformMBeanServer();
    @NotNull
    private final String _serviceName = ClassUtils.getShortClassName(getClass());
    @GuardedBy("this")
    private boolean _isInitialized;

    @Override
    public void registerMBean(@NotNull final Object inMBean, @NotNull final String inMBeanName) {
        final ObjectName name;
        try {
            name = new ObjectName(inMBeanName);
        }
        catch (MalformedObjectNameException e) {
            // A malformed name is logged and the call ends before the server is touched.
            LOGGER.error(e, e);
            return;
        }
        // A name this instance already registered is refused, so the first bean under it stays in
        // place.
        if (_registeredMBean.contains(name)) {
            LOGGER.error(name + " is alrady registered.");
            return;
        }

        try {

            // A bean put under this name by other code is removed first; otherwise registerMBean
            // would throw InstanceAlreadyExistsException.
            if (_mbeanServer.isRegistered(name)) {
                _mbeanServer.unregisterMBean(name);
            }
            _mbeanServer.registerMBean(inMBean, name);
            // Recorded only after the server accepted the bean, so destroy never tries to remove a
            // failed registration.
            _registeredMBean.add(name);
        }
        catch (InstanceNotFoundException e) {
            LOGGER.error(e, e);
        }
        catch (InstanceAlreadyExistsException e) {
            LOGGER.error(e, e);
        }
        catch (MBeanRegistrationException e) {
            LOGGER.error(e, e);
        }
        catch (NotCompliantMBeanException e) {
            LOGGER.error(e, e);
        }
    }

    @Override
    @NotNull
    public String getName() {
        return _serviceName;
    }

    @Override
    public void init() {
        _isInitialized = true;
    }

    @Override
    public void destroy() {

        for (ObjectName objectName : _registeredMBean) {

            try {
                _mbeanServer.unregisterMBean(objectName);
            }
            catch (InstanceNotFoundException e) {
                LOGGER.error(e, e);
            }
            catch (MBeanRegistrationException e) {
                LOGGER.error(e, e);
            }
        }

        // Cleared after the loop, including names whose unregister failed, so they can be
        // registered again.
        _registeredMBean.clear();
    }

    @Override
    public boolean isInitialized() {
        return _isInitialized;
    }

    private static final Logger LOGGER = Logger.getLogger(JmxManager.class);
}
