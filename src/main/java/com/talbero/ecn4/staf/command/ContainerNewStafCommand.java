/*
 * Copies an existing container under a new equipment id at a new location, then waits for the copy
 * to show up in the domain model. Both factory methods build the command, and the constructor
 * turns the two id strings into container natural keys. execute() runs safeExecute() inside a
 * write action: it looks up the original container, takes one fresh key, and injects a position
 * object and then a container object under that key as data source insert events. After the write
 * action it waits up to five seconds for a container with the new id, returning that id or the
 * wait failure's message.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.AbstractWaitForFilter;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.api.EventKind;
import com.talbero.ecn4.datasource.impl.DataSourceEvent;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerFactory;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPositionFactory;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.IncrementingKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates a new container from an existing container, with a new id and a new location.
 */
public final class ContainerNewStafCommand implements IStafCommand {

    @NotNull
    private final Ecn4Bootstrap _bootstrap;

    @NotNull
    private final ContainerNaturalKey _newContainerId;

    @NotNull
    private final String _newLocType;

    @NotNull
    private final String _newLocId;

    @NotNull
    private final String _newLocSlot;

    @NotNull
    private final ContainerNaturalKey _originalContainerId;

    /**
     * Gives the five positional arguments in the order the list factory reads them.
     */
    @NotNull
    private static final String ARGUMENTS_MISSING_MESSAGE =
            "Argument(s) missing. Syntax is: ContainerNew(newContainerId, locationQualifier, locationCode, locationSlot, oldContainerId)";

    @NotNull
    public static ContainerNewStafCommand createCommand(
            @NotNull String inNewContainerId, @NotNull String inNewLocType,
            @NotNull String inNewLocId, @NotNull String inNewLocSlot,
            @NotNull String inOriginalContainerId, @NotNull Ecn4Bootstrap inBootstrap) {
        ContainerNewStafCommand command = new ContainerNewStafCommand(inNewContainerId, inNewLocType,
                inNewLocId, inNewLocSlot, inOriginalContainerId, inBootstrap);
        return command;
    }

    @NotNull
    public static ContainerNewStafCommand createCommand(
            @NotNull List<String> inParameters, @NotNull Ecn4Bootstrap inBootstrap) {
        // The count must be exactly five, read in the order new id, location type, location id,
        // location slot, original id; fewer or more are rejected before any lookup happens.
        if (inParameters.size() != 5) {
            throw new IllegalArgumentException(ARGUMENTS_MISSING_MESSAGE);
        }

        ContainerNewStafCommand command = new ContainerNewStafCommand(inParameters.get(0), inParameters.get(1),
                inParameters.get(2), inParameters.get(3), inParameters.get(4), inBootstrap);
        return command;
    }

    private ContainerNewStafCommand(
            @NotNull String inNewContainerId, @NotNull String inNewLocType,
            @NotNull String inNewLocId, @NotNull String inNewLocSlot,
            @NotNull String inOriginalContainerId, @NotNull Ecn4Bootstrap inBootstrap) {
        _bootstrap = inBootstrap;
        // Both ids are stored as natural keys so that the lookup in safeExecute() and the equality
        // test in the wait filter compare keys rather than raw strings.
        _newContainerId = ContainerNaturalKey.get(inNewContainerId);
        _newLocType = inNewLocType;
        _newLocId = inNewLocId;
        _newLocSlot = inNewLocSlot;
        _originalContainerId = ContainerNaturalKey.get(inOriginalContainerId);
    }

    @Override
    @Nullable
    public String execute() {
        AbstractWriteAction<Void> writeAction = new AbstractWriteAction<Void>(_bootstrap.getContext()) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // Do real work.
                safeExecute();
            }
        };

        ActionResult<Void> result = writeAction.execute();
        // Rethrows any failure raised in safeExecute(), such as an unknown original container, so
        // such failures reach the caller as exceptions instead of a returned message.
        result.throwExceptionIfExists();

        Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(_bootstrap.getContext());
        try {
            // Wait until the new container is present.
            gate.waitForRequired(5L, TimeUnit.SECONDS, Container.class, new AbstractWaitForFilter() {
                @Override
                @NotNull
                public String describe() {
                    return String.format("new container %s", _newContainerId);
                }

                @Override
                public boolean accept(@NotNull IDomainObject inCandidate) {
                    return ((Container) inCandidate).getNaturalKey().equals(_newContainerId);
                }
            }, false);
        } catch (Exception e) {
            // A failed or timed-out wait becomes the returned string rather than an exception,
            // even though both inserts have already been handed on by then.
            return e.getMessage();
        }

        // Return the new container.
        return _newContainerId.value();
    }

    private void safeExecute() {
        ContainerHandler containerHandler = new ContainerHandler(_bootstrap.getContext());

        // Only containers are searched here, so an id that names a different kind of unit counts
        // as unknown.
        Container originalContainer = containerHandler.getContainerByNaturalKey(_originalContainerId);
        if (originalContainer == null) {
            throw new IllegalArgumentException("Unknown container id: " + _originalContainerId);
        }

        // One key is drawn and reused for both the position and the container object.
        long key = getNextAvailableKey();

        ContainerPositionFactory containerPositionFactory = new ContainerPositionFactory();
        // The position is taken from the original container's own position, so all its values
        // except keys and location carry over to the copy.
        XpsObject xpsContainerPosition = containerPositionFactory.asXpsObject(originalContainer.getPosition());
        // The position object is handed on before the container object.
        insert(createUpdatedXpsContainerPositionObject(containerPositionFactory, xpsContainerPosition, key));

        ContainerFactory containerFactory = new ContainerFactory();
        XpsObject xpsContainer = containerFactory.asXpsObject(originalContainer);
        insert(createUpdatedXpsContainerObject(containerFactory, xpsContainer, key));
    }

    /**
     * Hands a new object on like an insert from the planning server, so the domain model adds it.
     */
    private void insert(@NotNull XpsObject inXpsObject) {
        // The event carries the object's own cache key and metadata, so the listener treats it
        // like any other insert.
        _bootstrap.getObjectDataSourceListener().handleInsert(
                new DataSourceEvent(EventKind.insert, inXpsObject.getCacheKey(), inXpsObject.meta(), inXpsObject));
    }

    private long getNextAvailableKey() {
        IContainerMapper containerMapper = _bootstrap.getContext().getContainerMapper();
        List<Long> keys = containerMapper.getAllKeys();
        // Computes a seed one above the largest existing container key. With keys 3, 7 and 5 the
        // generator is seeded with 8; with no containers the -1 fallback seeds it with 0.
        Long maxKey = !keys.isEmpty() ? Collections.max(keys) : Long.valueOf(-1L);
        IncrementingKeyGenerator keyGenerator = new IncrementingKeyGenerator(maxKey + 1L);
        return keyGenerator.nextKey();
    }

    @NotNull
    private XpsObject createUpdatedXpsContainerPositionObject(
            @NotNull ContainerPositionFactory inContainerPositionFactory,
            @NotNull XpsObject inXpsContainerPositionObject, long inKey) {
        Map<MetafieldId, Object> values = inContainerPositionFactory.createValues(inXpsContainerPositionObject);
        // G_KEY and P_KEY both get the new key, replacing the original's values that createValues
        // copied.
        values.put(XpsObjectSharedBizMetafield.G_KEY, inKey);
        values.put(XpsObjectSharedBizMetafield.P_KEY, inKey);
        // Only the first character of the location type is stored, so "ABC" becomes 'A'; an empty
        // location type throws StringIndexOutOfBoundsException here, inside the write action.
        values.put(ContainerPositionBizMetafield.LOC_TYPE, _newLocType.charAt(0));
        values.put(ContainerPositionBizMetafield.LOC_ID, _newLocId);
        values.put(ContainerPositionBizMetafield.LOC_SLOT, _newLocSlot);

        XpsObject xpsContainerPosition = inContainerPositionFactory.createXpsObject(values);
        return xpsContainerPosition;
    }

    @NotNull
    private XpsObject createUpdatedXpsContainerObject(
            @NotNull ContainerFactory inContainerFactory,
            @NotNull XpsObject inXpsContainerObject, long inKey) {
        Map<MetafieldId, Object> values = inContainerFactory.createValues(inXpsContainerObject);
        values.put(XpsObjectSharedBizMetafield.G_KEY, inKey);
        values.put(XpsObjectSharedBizMetafield.P_KEY, inKey);
        // The equipment id is the only business value changed; every other container attribute is
        // copied from the original.
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, _newContainerId.value());

        XpsObject xpsContainer = inContainerFactory.createXpsObject(values);
        return xpsContainer;
    }
}
