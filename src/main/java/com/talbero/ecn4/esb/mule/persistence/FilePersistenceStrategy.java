/*
 * Stores queue entries as one file per entry under a directory per queue, naming each file by a
 * fresh UUID that also serves as the entry id. store writes through the given wire format and
 * returns the id, which load and remove turn back into the same path, while restoreFiles walks a
 * directory recursively to rebuild queue and id pairs from the file paths. Mule serialization
 * errors are rethrown as IOException with the original as cause.
 */
package com.talbero.ecn4.esb.mule.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.transformer.wire.WireFormat;
import org.mule.util.FileUtils;
import org.mule.util.UUID;
import org.mule.util.file.DeleteException;
import org.mule.util.queue.QueuePersistenceStrategy;

/**
 * Basic file persistence: each stored object is written as a '.msg' file within a directory named after its queue.
 */
public final class FilePersistenceStrategy implements IQueuePersistenceStrategy {

    @NotNull
    @Override
    public Object store(@NotNull File inFileStore, @NotNull String inQueue, @NotNull Object inObject,
                        @NotNull WireFormat inSerializer, @NotNull MuleContext inMuleContext) throws IOException {
        String id = UUID.getUUID();
        // For store /data, queue q1 and id abc the file is /data/q1/abc.msg.
        String filename = inQueue + File.separator + id + ".msg";
        File file = FileUtils.newFile(inFileStore, filename);
        if (!file.getParentFile().exists()) {
            // createStoreDirectory is synchronized and checks for existence again, so two stores
            // creating the same queue directory at once do not fail.
            PersistenceUtils.createStoreDirectory(file.getParentFile());
        }
        OutputStream out = new FileOutputStream(file);
        try {
            inSerializer.write(out, inObject, inMuleContext.getConfiguration().getDefaultEncoding());
        } catch (MuleException e) {
            IOException iox = new IOException();
            iox.initCause(e);
            throw iox;
        } finally {
            out.close();
        }
        return id;
    }

    @Override
    @NotNull
    public Object load(@NotNull File inFileStore, @NotNull String inQueue, @NotNull Object inObjectId,
                       @NotNull WireFormat serializer) throws IOException {
        String fileName = inQueue + File.separator + inObjectId + ".msg";
        File file = FileUtils.newFile(inFileStore, fileName);
        // A missing entry fails here with FileNotFoundException before any reading.
        InputStream in = new FileInputStream(file);
        try {
            Object object = serializer.read(in);
            return object;
        } catch (MuleException e) {
            IOException iox = new IOException(e.getDetailedMessage());
            iox.initCause(e);
            throw iox;
        } finally {
            in.close();
        }
    }

    @Override
    public void remove(@NotNull File inFileStore, @NotNull String inQueue, @NotNull Object inObjectId) throws IOException {
        String fileName = inQueue + File.separator + inObjectId + ".msg";
        File file = FileUtils.newFile(inFileStore, fileName);
        // Both a failed delete and a missing file are errors, so removing the same id twice throws
        // on the second call.
        if (file.exists()) {
            if (!file.delete()) {
                throw new DeleteException(file);
            }
        } else {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
    }

    @Override
    public void removeAll(@NotNull File inFileStore, @NotNull String inQueue, @NotNull Object inObjectId) {
        throw new UnsupportedOperationException("Not supported for basic file persistence");
    }

    @Override
    public void restoreFiles(@NotNull File inFileStore, @NotNull File inQueue,
                             @NotNull List<QueuePersistenceStrategy.Holder> inMsgs) throws IOException, ClassNotFoundException {
        File[] files = inQueue.listFiles();
        if (files == null) {
            return;
        }
        // Sorting gives a stable name order for the walk and so for the holders added.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                restoreFiles(inFileStore, file, inMsgs);
            } else if (file.getName().endsWith(".msg")) {
                String id = file.getCanonicalPath();
                // Strips the store path plus one separator and the extension: store /data and file
                // /data/q1/abc.msg leave q1/abc, which is split below into queue q1 and id abc;
                // canonical paths on both sides keep the prefix lengths in step.
                id = id.substring(inFileStore.getCanonicalPath().length() + 1, id.length() - ".msg".length());
                String queue = id.substring(0, id.indexOf(File.separator));
                id = id.substring(queue.length() + 1);
                inMsgs.add(new QueuePersistenceStrategyDelegate.HolderImpl(queue, id));
            }
        }
    }
}
