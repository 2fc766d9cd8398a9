/*
 * Watches file-system events through the Commons VFS FileListener callbacks and decides what to do
 * from the base name of the affected file alone. A name ending in .jar or .groovy calls
 * ExtensionManagerFactory.reloadExternalExtensions. That call gets true when a file is created or
 * deleted and false when a file's content changes. A name ending in .properties clears the
 * ResourceBundleLoader cache instead. Any other file is ignored without logging, and the listener
 * keeps no state beyond its logger, so the three callbacks are independent of each other.
 */
package com.talbero.ecn4.extensions;

import com.talbero.ecn4.extensions.impl.ExtensionManagerFactory;

import org.apache.commons.vfs.FileChangeEvent;
import org.apache.commons.vfs.FileListener;
import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileObject;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * extension listener - listens to file change events and reloads the external extensions when a jar or groovy file
 * changes, or clears the resource cache when a properties file changes.
 */
public final class ExtensionListener implements FileListener {

    /**
     * {@inheritDoc}
     */
    public void fileCreated(@NotNull final FileChangeEvent inFileChangeEvent) {
        // The extension check runs first. A base name cannot end in both .jar or .groovy and
        // .properties, so the else branch is reached only by property files.
        FileObject file = inFileChangeEvent.getFile();
        if (hasExtensionJarOrGroovyChanged(file)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("file created event: file >%s<", file));
            }
            ExtensionManagerFactory.reloadExternalExtensions(true);
        } else if (hasResourceBundleChanged(file)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("file created event: file >%s<", file));
            }
            ResourceBundleLoader.INSTANCE.clearResourceCache();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void fileDeleted(@NotNull final FileChangeEvent inFileChangeEvent) {
        FileObject file = inFileChangeEvent.getFile();
        if (hasExtensionJarOrGroovyChanged(file)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("file deleted event: file >%s<", file));
            }
            ExtensionManagerFactory.reloadExternalExtensions(true);
        } else if (hasResourceBundleChanged(file)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("file deleted event: file >%s<", file));
            }
            ResourceBundleLoader.INSTANCE.clearResourceCache();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void fileChanged(@NotNull final FileChangeEvent inFileChangeEvent) {
        FileObject file = inFileChangeEvent.getFile();
        if (hasExtensionJarOrGroovyChanged(file)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("file changed event: file >%s<", inFileChangeEvent.getFile()));
            }
            ExtensionManagerFactory.reloadExternalExtensions(false);
        } else if (hasResourceBundleChanged(file)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("file changed event: file >%s<", file));
            }
            ResourceBundleLoader.INSTANCE.clearResourceCache();
        }
    }

    /**
     * The suffix test is case-sensitive and looks only at the base name. For example, x.groovy
     * matches but x.GROOVY and x.groovy.bak do not, and a .jar appearing elsewhere in the path is
     * not considered.
     */
    private boolean hasExtensionJarOrGroovyChanged(@NotNull final FileObject inFile) {
        FileName fileName = inFile.getName();
        String fileNameString = fileName.getBaseName();
        return fileNameString.endsWith(".jar") || fileNameString.endsWith(".groovy");
    }

    /**
     * Uses the same base-name, case-sensitive suffix rule as the extension check, here for
     * resource bundle files such as labels_de.properties.
     */
    private boolean hasResourceBundleChanged(@NotNull final FileObject inFile) {
        FileName fileName = inFile.getName();
        String fileNameString = fileName.getBaseName();
        return fileNameString.endsWith(".properties");
    }

    private static final Logger LOGGER = Logger.getLogger(ExtensionListener.class);

}
