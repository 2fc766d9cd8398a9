/*
 * Indexes cars by their natural key. The static extractor maps each car to exactly one key, and
 * getMapper points the Indexer base at the context's car mapper. The nested Builder creates an
 * instance for a given context.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.CarNaturalKey;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An indexer implementation for associating a domain object of type that
 * represent a car with it natural key
 */
public class CarNaturalKeyIndexer extends Indexer<Car, CarNaturalKey>
{
  @Override
  @NotNull
  public String describe()
  {
    return "indexes Car natural key";
  }

  /**
   * Stateless and shared by all instances. It returns a one-element set, so a car appears under
   * exactly one key.
   */
  private static final IIndexKeyExtractor<Car, CarNaturalKey> INDEX_KEY_EXTRACTOR = new IIndexKeyExtractor<Car, CarNaturalKey>()
  {
    @NotNull
    @Override
    public Set<CarNaturalKey> getKey(@NotNull Car inDomainObject)
    {
      return Collections.singleton(inDomainObject.getNaturalKey());
    }
  };

  public CarNaturalKeyIndexer(@NotNull IEcn4Context inContext)
  {
    // Hands the shared extractor and the context to the Indexer base.
    super(INDEX_KEY_EXTRACTOR, inContext);
  }

  /**
   * Builds a fresh indexer for each context it is given.
   */
  public static class Builder implements IIndexerBuilder
  {
    @Override
    public IIndexer build(@NotNull IEcn4Context inContext)
    {
      return new CarNaturalKeyIndexer(inContext);
    }
  }

  /**
   * Package-private, unlike the public getMapper of the che and container indexers.
   */
  @Override
  @NotNull
  IDomainObjectMapper<Car> getMapper(@NotNull IEcn4Context inContext)
  {
    return inContext.getCarMapper();
  }

  @NotNull
  @Override
  public String getName()
  {
    return NAME;
  }

  /**
   * Derived from the simple class name, so the name is "CarNaturalKeyIndexer". Renaming the class
   * changes it.
   */
  public static final String NAME = CarNaturalKeyIndexer.class.getSimpleName();
}
