package com.talbero.ecn4.esb.mule.persistence;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;
import org.mule.api.transformer.wire.WireFormat;
import org.mule.util.queue.QueuePersistenceStrategy;

/**
 * Allows for the delegation of queue persistence activities to an external object which may (or may not) store, remove or restore
 * files based on the information given via the Mule Ecn4 message queue.
 */
public interface IQueuePersistenceStrategy {

    /**
     * Returns the id that load and remove later accept for the same queue.
     */
    @NotNull
    Object store(@NotNull File inFileStore, @NotNull String inQueue, @NotNull Object inObject,
                 @NotNull WireFormat inSerializer, @NotNull MuleContext inMuleContext) throws IOException;


    @NotNull
    Object load(@NotNull File inFileStore, @NotNull String inQueue, @NotNull Object inObjectId,
                @NotNull WireFormat inSerializer) throws IOException;

    void remove(@NotNull File inFileStore, @NotNull String inQueue, @NotNull Object inObjectId) throws IOException;

    /**
     * Implementations may refuse this. FilePersistenceStrategy always throws
     * UnsupportedOperationException.
     */
    void removeAll(@NotNull File inFileStore, @NotNull String inQueue, @NotNull Object inObjectId) throws IOException;

    /**
     * Appends one holder per persisted message found under inQueue to inMsgs. Here inQueue is a
     * directory, unlike the String queue names used by the other methods.
     */
    void restoreFiles(@NotNull File inFileStore, @NotNull File inQueue,
                      @NotNull List<QueuePersistenceStrategy.Holder> inMsgs)
            throws IOException, ClassNotFoundException;

}
