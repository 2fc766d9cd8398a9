package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.api.IDomainObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks up the current versions of domain objects through the bundle that owns their class, pairs
 * related objects across bundles, and replicates single objects and collections. Each lookup
 * fetches the mapper from the bundle with the held context.
 */
public class DomainObjectHandler {

    @NotNull
    protected final IEcn4Context _context;

    public DomainObjectHandler(@NotNull final IEcn4Context inContext) {
        _context = inContext;
    }

    /**
     * Retrieves the current version of a domain object using its key.
     *
     * @return <code>null</code> if an object based upon the key doesn't exist
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <U extends IDomainObject> U getCurrentVersion(@NotNull U inDomainObject) {
        // The bundle is chosen by the runtime class, so the lookup goes to the bundle registered
        // for that exact class.
        Class<U> domainObjectClass = (Class<U>) inDomainObject.getClass();
        IBundle<U> bundle = _context.getBundleManager().getBundleByDomainObjectClass(domainObjectClass);
        if (bundle == null) {
            // A missing bundle is a caller error and throws. A missing object only logs and
            // returns null.
            throw new IllegalArgumentException("Cannot find bundle for domain object class >" + domainObjectClass + "<");
        }
        IDomainObjectMapper<U> mapper = bundle.getMapper(_context);
        // Only the key is used, so a replica or a stale copy still finds the mapper's own current
        // instance.
        U domainObject = mapper.getByKey(inDomainObject.getKey());
        if (domainObject == null) {
            String shortClassName = ClassUtils.getShortClassName(domainObjectClass);
            String message = shortClassName + " >" + inDomainObject.getNaturalKey() + "< does not exist in mapper";
            LOGGER.warn(message);
        }
        return domainObject;
    }

    /**
     * Retrieves the current version of a domain object using its key.
     *
     * @return The required current version of a domain object.
     * @throws IllegalArgumentException If the current version cannot be found
     */
    @NotNull
    public <U extends IDomainObject> U getRequiredCurrentVersion(@NotNull U inDomainObject) {
        // Adds no lookup of its own: a missing bundle still throws from getCurrentVersion, and
        // only a null result is turned into this exception.
        U domainObject = getCurrentVersion(inDomainObject);
        if (domainObject == null) {
            throw new IllegalArgumentException(String.format("%s >%s< does not exist anymore",
                    inDomainObject.getEntityName(), inDomainObject.getNaturalKey()));
        }
        return domainObject;
    }

    @NotNull
    public <U extends IDomainObject> List<U> getRequiredCurrentVersions(@NotNull List<U> inDomainObjects) {
        // Keeps input order. The first object that no longer exists aborts the whole call, and no
        // partial list is returned.
        List<U> retDomainObjects = new ArrayList<U>();
        for (U u : inDomainObjects) {
            retDomainObjects.add(getRequiredCurrentVersion(u));
        }
        return retDomainObjects;
    }

    /**
     * Returns a domain object that is specified by a natural key.
     *
     * The type parameter <U> is inferred by the class object inClass.
     *
     * @param inNaturalKey Natural key that is used to find a domain object
     * @param inClass The domain object class of the retrieved domain object.
     *                See {@link IDomainObjectFactory#getDomainObjectClass()}.
     * @return The domain object or null if no object was found
     */
    @SuppressWarnings("unchecked")
    @Nullable
    protected <U extends IDomainObject> U getByNaturalKey(@Nullable final AbstractNaturalKey<U> inNaturalKey, @NotNull Class<U> inClass) {
        // A null key or an unregistered class gives null rather than an exception, unlike
        // getCurrentVersion.
        if (inNaturalKey == null) {
            return null;
        }

        IBundle<U> bundle = _context.getBundleManager().getBundleByDomainObjectClass(inClass);
        if (bundle == null) {
            return null;
        }

        IDomainObjectMapper<U> mapper = bundle.getMapper(_context);
        // A linear scan over the mapper that returns the first candidate whose natural key equals
        // the given one. Its cost grows with the bundle size.
        U domainObject = mapper.getFirstByFilter(new IDomainObjectFilter<U>() {
            @Override
            public boolean accept(U inCandidate) {
                // The double cast only gets past generics. The comparison relies on
                // AbstractNaturalKey.equals.
                AbstractNaturalKey<U> naturalKey = (AbstractNaturalKey<U>) (AbstractNaturalKey) inCandidate.getNaturalKey();
                return naturalKey.equals(inNaturalKey);
            }
        });

        return domainObject;
    }

    /**
     * Given a domain object, retrieve the domain object related to another bundle.
     *
     * If this domain object doesn't have any relationship to the other bundle, this method returns null.
     *
     * @param inSource The source domain object used to retrieve the related one.
     * @param inTargetedBundle The targeted bundle
     * @return The domain object related in the same tree or graph
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <S extends IDomainObject, T extends IDomainObject> IDomainObject getDomainObjectForRelatedBundle(@Nullable S inSource, @NotNull IBundle<T> inTargetedBundle) {
        if (inSource == null) {
            return null;
        }

        Class<T> targetedBundleDomainClass = inTargetedBundle.getFactory().getDomainObjectClass();
        Class<S> sourceDomainClass = (Class<S>) inSource.getClass();

        // Compares the exact runtime class with the bundle's domain class, so a subclass instance
        // falls into the else branch.
        if (targetedBundleDomainClass.equals(sourceDomainClass)) {
            // it's the same
            IDomainObjectMapper<T> mapper = inTargetedBundle.getMapper(_context);
            return mapper.getByKey(inSource.getKey());
        } else {
            // Only these three pairs, in either direction, count as related. Both sides of a pair
            // share the same key, which is why a plain key lookup in the target mapper finds the
            // counterpart. Any other pair returns null.
            if ((sourceDomainClass.equals(Container.class) && targetedBundleDomainClass.equals(ContainerPosition.class)) ||
                    (sourceDomainClass.equals(ContainerPosition.class) && targetedBundleDomainClass.equals(Container.class)) ||
                    (sourceDomainClass.equals(Che.class) && targetedBundleDomainClass.equals(CheECState.class)) ||
                    (sourceDomainClass.equals(CheECState.class) && targetedBundleDomainClass.equals(Che.class)) ||
                    (sourceDomainClass.equals(WorkInstruction.class) && targetedBundleDomainClass.equals(WorkExecution.class)) ||
                    (sourceDomainClass.equals(WorkExecution.class) && targetedBundleDomainClass.equals(WorkInstruction.class))
                ) {
                IDomainObjectMapper<T> mapper = inTargetedBundle.getMapper(_context);
                return mapper.getByKey(inSource.getKey());
            }

            return null;
        }
    }

    @NotNull
    public static <U extends IDomainObject> List<U> replicate(@NotNull List<U> inDomainObjects, int inDepth) {
        List<U> replicates = new ArrayList<U>();
        for (U domainObject : inDomainObjects) {
            U replicate = replicate(domainObject, inDepth);
            replicates.add(replicate);
        }
        return replicates;
    }

    @NotNull
    public static <U extends IDomainObject> Map<Long, List<U>> replicate(@NotNull Map<Long, List<U>> inDomainObjects, int inDepth) {
        // Keys are reused as they stand, and each list is replicated at the same depth.
        Map<Long, List<U>> replicates = new HashMap<Long, List<U>>();
        for (Map.Entry<Long, List<U>> anEntry : inDomainObjects.entrySet()) {
            replicates.put(anEntry.getKey(), replicate(anEntry.getValue(), inDepth));
        }
        return replicates;
    }

    @NotNull
    public static <U extends IDomainObject> Set<U> replicate(@NotNull Set<U> inDomainObjects, int inDepth) {
        // The result is a HashSet, so replicas that compare equal collapse into one, and the
        // result can be smaller than the input.
        Set<U> replicates = new HashSet<U>();
        for (U domainObject : inDomainObjects) {
            U replicate = replicate(domainObject, inDepth);
            replicates.add(replicate);
        }
        return replicates;
    }

    /**
     * convenience method, to make replication easier. Checks for null.
     *
     * @return null only if <code>inDomainObject</code> is null.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <U extends IDomainObject> U replicate(@Nullable U inDomainObject, int inDepth) {
        if (inDomainObject == null) {
            return null;
        }
        // The depth is passed through unchanged. The test shows that depth -1 returns the same
        // instance rather than a copy.
        U replicate = (U) inDomainObject.replicate(inDepth);
        return replicate;
    }

    private static final Logger LOGGER = Logger.getLogger(DomainObjectHandler.class);
}
