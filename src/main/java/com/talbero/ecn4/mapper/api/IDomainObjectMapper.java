package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.core.api.IAccessProtectorDependent;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.xpscache.Originator;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Typed access to one kind of domain object, keyed by Long.
 */
public interface IDomainObjectMapper<T extends IDomainObject> extends IAccessProtectorDependent {

    void add(@NotNull T domainObject);

    void update(@NotNull T domainObject);

    void remove(@NotNull T domainObject);

    /**
     * The key is nullable, so callers need not check it before removing.
     */
    void removeByKey(@Nullable Long key);

    /**
     *  As above, but with an explicitly defined object's originator for stamping
     */

    void add(@NotNull T domainObject, @NotNull Updater originatorForStamping);

    /**
     * The updater names the originator stamped on the change instead of the default one.
     */
    void update(@NotNull T domainObject, @NotNull Updater originatorForStamping);

    void remove(@NotNull T domainObject, @NotNull Updater originatorForStamping);

    /**
     * Same as removeByKey above, but stamped with the given originator.
     */
    void removeByKey(@Nullable Long key, @NotNull Updater originatorForStamping);

    @NotNull
    List<T> getAll();

    @NotNull
    List<Long> getAllKeys();

    /**
     * Returns null when the key is null or no object has that key.
     */
    @Nullable
    T getByKey(@Nullable Long key);

    /**
     * Returns null when no object passes the filter.
     */
    @Nullable
    T getFirstByFilter(@NotNull IDomainObjectFilter<T> filter);

    /**
     * Never null; an empty list when nothing passes.
     */
    @NotNull
    List<T> getByFilter(@NotNull IDomainObjectFilter<T> filter);

    /**
     * WARNING: this method runs the filter in parallel over the cores of the machine which may be a problem in some cases
     */
    @Nullable
    T findFirstInParallel(@NotNull IDomainObjectFilter<T> filter);

    /**
     * WARNING: this method runs the filter in parallel over the cores of the machine which may be a problem in some cases
     */
    @NotNull
    List<T> filterInParallel(@NotNull IDomainObjectFilter<T> filter);

    /**
     * The boolean reports whether the listener set actually changed.
     */
    boolean addDomainModelListener(@NotNull IDomainModelEventListener listener);

    boolean removeDomainModelListener(@NotNull IDomainModelEventListener listener);

    /**
     * Never null; an empty array when no listener is registered.
     */
    @NotNull
    IDomainModelEventListener[] getDomainModelListeners();

    @NotNull
    Originator getOwner();


    /**
     * Count of objects currently held.
     */
    int getSize();
}
