/*
 * Watches a directory tree through Commons VFS and forwards change events to a FileListener
 * supplied by the caller. monitor resolves the path, builds a recursive DefaultFileMonitor, starts
 * it and keeps it in a field. stopMonitor later stops that monitor and clears the field, so
 * stopMonitor must follow a successful monitor call.
 */
package com.talbero.ecn4.util;

import org.apache.commons.vfs.FileListener;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.VFS;
import org.apache.commons.vfs.impl.DefaultFileMonitor;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Monitors changes related to a certain directory.
 */
public final class FileSystemMonitor {

    public void monitor(@NotNull String inDirectoryPath, @NotNull FileListener inFileListener) {
        try {
            final FileSystemManager fsManager = VFS.getManager();
            // A resolution failure surfaces as FileSystemException and is rethrown unchecked with
            // the path in the message; start is then never reached.
            final FileObject listendir = fsManager.resolveFile(inDirectoryPath);
            _fileMonitor = new DefaultFileMonitor(inFileListener);
            // The monitor is recursive, so changes in subdirectories reach the listener, not only
            // changes in the top directory.
            _fileMonitor.setRecursive(true);
            _fileMonitor.addFile(listendir);
        } catch (FileSystemException fse) {
            throw new RuntimeException(
                String.format("unexpected exception trying to monitor directory >%s< for changes", inDirectoryPath), fse);
        }

        // DefaultFileMonitor polls on its own thread, so monitor returns as soon as that thread is
        // started.
        _fileMonitor.start();

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Started monitoring directory >%s<...", inDirectoryPath));
        }
    }

    public void stopMonitor() {

        _fileMonitor.stop();
        // Clearing the field lets a later monitor call install a fresh monitor; a second
        // stopMonitor call before that would dereference null.
        _fileMonitor = null;
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("...stopped monitoring directory");
        }
    }
    ///////////////////////
    //   MEMBERS       //
    ///////////////////////
    private DefaultFileMonitor _fileMonitor;

    ///////////////////////////
    //   STATIC          //
    ///////////////////////////
    private static final Logger LOGGER = Logger.getLogger(FileSystemMonitor.class);
}
