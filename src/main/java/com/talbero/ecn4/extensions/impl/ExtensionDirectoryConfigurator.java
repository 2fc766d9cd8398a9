/*
 * Holds, as a single enum instance, the extension directory path, a lazily built class loader for
 * it and a file-system monitor. The path must be non-blank before the loader is first built or
 * monitoring starts; otherwise an IllegalArgumentException is thrown. reloadExtensionDirectory
 * only drops the loader, so the next getExtensionDirectoryClassLoader builds a new one.
 * closeExtensionClassLoaderJars closes the loader before dropping it.
 */
package com.talbero.ecn4.extensions.impl;

import com.talbero.ecn4.extensions.ExtensionListener;
import com.talbero.ecn4.util.FileSystemMonitor;
import com.talbero.ecn4.util.ResourceLoader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum ExtensionDirectoryConfigurator {
    INSTANCE;

    @Nullable
    public String getExtensionDirectoryPath() {
        return _extensionDirectoryPath;
    }

    public void setExtensionDirectoryPath(@NotNull String inExtensionDirectoryPath) {
        _extensionDirectoryPath = inExtensionDirectoryPath;
    }

    public ExtensionClassLoader getExtensionDirectoryClassLoader() {
        // Built on first use and reused until reload or close drops it.
        if (_classLoader == null) {
            createExtensionDirectoryClassLoader();
        }
        return _classLoader;
    }

    private void createExtensionDirectoryClassLoader() {

        if (StringUtils.isBlank(_extensionDirectoryPath)) {
            throw new IllegalArgumentException(
                    "trying to create classloader for extension directory without setting the extension directory path");
        }

        _classLoader = ResourceLoader.createResourceDirectory(_extensionDirectoryPath);
    }

    public void monitorExtensionDirectory() {
        if (StringUtils.isBlank(_extensionDirectoryPath)) {
            throw new IllegalArgumentException(
                    "trying to monitor extension directory without setting the extension directory path");
        }

        // A new listener is created on each call.
        ExtensionListener extensionListener = new ExtensionListener();
        _fileSystemMonitor.monitor(_extensionDirectoryPath, extensionListener);
    }

    public void stopMonitorExtensionDirectory() {
        _fileSystemMonitor.stopMonitor();
    }

    public void reloadExtensionDirectory() {
        // The old loader is not closed, so its jar handles are left as they are.
        _classLoader = null;
    }

    public void closeExtensionClassLoaderJars() {
        if (_classLoader == null) {
            return;
        }
        _classLoader.close();
        _classLoader = null;
    }

    public void clearExtensionDirectoryPath() {
        // Only the path is cleared; an existing loader stays and is still returned by
        // getExtensionDirectoryClassLoader.
        _extensionDirectoryPath = null;
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("cleared _extensionDirectoryPath"));
        }
    }

    @Nullable
    private String _extensionDirectoryPath;
    private ExtensionClassLoader _classLoader;
    private final FileSystemMonitor _fileSystemMonitor = new FileSystemMonitor();
    private static Logger LOGGER = Logger.getLogger(ExtensionDirectoryConfigurator.class);

}
