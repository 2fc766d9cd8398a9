package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.ICarMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CarMapper maps domain objects of type {@link Car} in an in-memory domain object store.
 */
public final class CarMapper extends AbstractDomainObjectMapper<Car> implements ICarMapper {

    /**
     * Creates a {@code CarMapper} with the given {@code IEcn4Context} and {@code IAccessProtector}.
     *
     * @param inContext   the {@link IEcn4Context} to use
     * @param inProtector the {@link IAccessProtector} to use
     */
    public CarMapper(@NotNull IEcn4Context inContext, @NotNull IAccessProtector inProtector) {
        super(new MemoryDomainObjectStore<Car>(), inContext, inProtector);
    }

    /**
     * Adds the given {@code inDomainObject} to the map for the {@link Updater#ECN4}.
     * <p/>
     * The mapper will protect the access to the domain objects if an access protector is set for
     * this mapper.
     *
     * @param inDomainObject the {@code Car} object to add
     * @throws java.lang.IllegalArgumentException if an object is already stored with the given key
     * @throws java.lang.NullPointerException     if {@code inDomainObject} is null
     */
    @Override
    public void add(@NotNull Car inDomainObject) {
        add(inDomainObject, Updater.ECN4);
    }

    /**
     * Updates the given {@code inDomainObject} to the map for the {@link Updater#ECN4}.
     * <p/>
     * The mapper will protect the access to the domain objects if an access protector is set for
     * this mapper.
     *
     * @param inDomainObject the {@code Car} object to update
     * @throws java.lang.NullPointerException if {@code inDomainObject} is null
     */
    @Override
    public void update(@NotNull Car inDomainObject) {
        update(inDomainObject, Updater.ECN4);
    }

    /**
     * Removes the given {@code inDomainObject} from the map for the {@link Updater#ECN4}.
     * <p/>
     * The mapper will protect the access to the domain objects if an access protector is set for
     * this mapper.
     *
     * @param inDomainObject the {@code Car} object to remove
     * @throws java.lang.NullPointerException if {@code inDomainObject} is null
     */
    @Override
    public void remove(@NotNull Car inDomainObject) {
        remove(inDomainObject, Updater.ECN4);
    }

    /**
     * Removes the domain object with the given {@code inKey} from the map for the {@link Updater#ECN4}.
     * <p/>
     * The mapper will protect the access to the domain objects if an access protector is set for
     * this mapper.
     *
     * @param inKey the key of the domain object to remove
     */
    @Override
    public void removeByKey(@Nullable Long inKey) {
        removeByKey(inKey, Updater.ECN4);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Originator getOwner() {
        // The owner is resolved by name on every call; valueOf throws if no constant has this
        // name.
        return Originator.valueOf("XPS");
    }
}
