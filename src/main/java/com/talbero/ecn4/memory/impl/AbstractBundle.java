package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.mapper.api.IReferenceResolver;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.util.ISparcsNamingConvention;
import com.talbero.xpscache.IBentoConverter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base bundle tying one table id to a domain class's factory, converter and naming convention.
 * Constructing one also registers the class's outgoing references in a back-reference map that all
 * bundles built with the same map share.
 */
public abstract class AbstractBundle<T extends IDomainObject> implements IBundle<T>
{
  private final int _tableId;
  @NotNull
  private final IDomainObjectFactory<T> _factory;
  @NotNull
  private final IBentoConverter _converter;
  @NotNull
  private final ISparcsNamingConvention<T> _sparcsNamingConvention;
  @Nullable
  private final IBundle<? extends IDomainObject> _componentBundle;
  @NotNull
  private final IReferenceResolver _referenceResolver;
  @NotNull
  private final Map<Class<? extends IDomainObject>, Set<Class<? extends IDomainObject>>> _backReferenceMap;

  /**
   * Constructor
   *
   * @param inTableId                           sparcs table id for table relevant for this domain object
   * @param inFactory                           a domain object factory for the specific domain class this bundle is examining
   * @param inConverter                         a converter between bento nodes and domain objects of the specific type relevant for this bundle
   * @param inSparcsNamingConvention            describes mapping between xps object keys and natural keys
   *                                            for the specific type relevant for our bundle
   * @param inOutClassesBackReferenceMap        used to build the reverse mapping between classes
   *
   */

  public AbstractBundle(int inTableId,
                        @NotNull IDomainObjectFactory<T> inFactory,
                        @NotNull IBentoConverter inConverter,
                        @NotNull ISparcsNamingConvention<T> inSparcsNamingConvention,
                        @NotNull Map<Class<? extends IDomainObject>, Set<Class<? extends IDomainObject>>> inOutClassesBackReferenceMap)


  {
    // Delegates with no component bundle, so getComponentBundle returns null for bundles built
    // this way.
    this(inTableId, inFactory, inConverter, inSparcsNamingConvention, null, inOutClassesBackReferenceMap);
  }

  /**
   * Constructor
   *
   * @param inTableId                           sparcs table id for table relevant for this domain object
   * @param inFactory                           a domain object factory for the specific domain class this bundle is examining
   * @param inConverter                         a converter between bento nodes and domain objects of the specific type relevant for this bundle
   * @param inSparcsNamingConvention            describes mapping between xps object keys and natural keys
   *                                            for the specific type relevant for our bundle
   * @param inComponentBundle                   allows bundle sharing between domain object. if no component bundle
   *                                            exists, a null may be passed
   * @param inOutClassesBackReferenceMap        used to build the reverse mapping between classes

   *
   */
  public AbstractBundle(int inTableId,
                        @NotNull IDomainObjectFactory<T> inFactory,
                        @NotNull IBentoConverter inConverter,
                        @NotNull ISparcsNamingConvention<T> inSparcsNamingConvention,
                        @Nullable IBundle<? extends IDomainObject> inComponentBundle,
                        @NotNull Map<Class<? extends IDomainObject>, Set<Class<? extends IDomainObject>>> inOutClassesBackReferenceMap)


  {
    _tableId = inTableId;
    _factory = inFactory;
    _converter = inConverter;
    _sparcsNamingConvention = inSparcsNamingConvention;
    _componentBundle = inComponentBundle;
    // The map is kept by reference, not copied, because every bundle adds to and reads from the
    // same shared instance.
    _backReferenceMap = inOutClassesBackReferenceMap;
    // Must run after _factory and _backReferenceMap are assigned, since it reads both.
    fillBackReferenceMap();
    // The resolver reads the shared map on each call rather than taking a snapshot. Bundles built
    // later therefore still show up as referring classes.
    _referenceResolver = new IReferenceResolver()
    {
      @Override
      public Set<Class<? extends IDomainObject>> getReferringDomainClasses()
      {
        Class<T> domainObjectClass = _factory.getDomainObjectClass();
        Set<Class<? extends IDomainObject>> referringDomainObjectClasses = _backReferenceMap.get(domainObjectClass);
        // The returned view is read-only but still live: it reflects classes added later by other
        // bundles. An unreferenced class gets an empty set, never null.
        return referringDomainObjectClasses != null ? Collections.unmodifiableSet(referringDomainObjectClasses) : Collections.<Class<? extends IDomainObject>>emptySet();
      }
    };
  }

  /**
   * Records this class as a referrer of every class it references, e.g. if A references B and C, A
   * is added to the sets for B and C. Repeats are absorbed because each value is a set.
   */
  private void fillBackReferenceMap()
  {
    Class<T> domainObjectClass = _factory.getDomainObjectClass();
    Set<Class<? extends IDomainObject>> referencedClasses = _factory.getReferencedDomainObjectClasses();
    for (Class<? extends IDomainObject> referencedClass : referencedClasses)
    {
      Set<Class<? extends IDomainObject>> backReferences = _backReferenceMap.get(referencedClass);
      // The first bundle to reference a class creates its set, and later bundles add to that same
      // set.
      if (backReferences == null) {
        backReferences = new HashSet<Class<? extends IDomainObject>>();
        _backReferenceMap.put(referencedClass, backReferences);

      }
      backReferences.add(domainObjectClass);
    }
  }

  @Override
  public int getTableId()
  {
    return _tableId;
  }

  @Override
  @NotNull
  public IDomainObjectFactory<T> getFactory()
  {
    return _factory;
  }

  @Override
  @NotNull
  public IBentoConverter getConverter()
  {
    return _converter;
  }

  @Override
  @NotNull
  public ISparcsNamingConvention<T> getSparcsNamingConvention()
  {
    return _sparcsNamingConvention;
  }

  @Override
  @Nullable
  public IBundle<? extends IDomainObject> getComponentBundle()
  {
    return _componentBundle;
  }

  @Override
  @NotNull
  public IReferenceResolver getReferenceResolver()
  {
    return _referenceResolver;
  }
}
