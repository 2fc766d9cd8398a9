/*
 * Indexes containers by the key of their container position. The static extractor reads that key
 * from each container, and getMapper points the Indexer base at the context's container mapper.
 * The nested Builder creates an instance per context.
 */
package com.talbero.ecn4.memory.impl;

import com.google.common.collect.ImmutableSet;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.model.impl.Container;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An implementation of an indexer of Container by the key of its container position
 */
public class ContainerByContainerPositionIndexer extends Indexer< Container, Long >
{
  /**
   * Constructor
   *
   * @param inContext context providing the container mapper
   */
  public ContainerByContainerPositionIndexer(@NotNull IEcn4Context inContext)
  {
    // Hands the shared extractor and the context to the Indexer base.
    super(INDEX_KEY_EXTRACTOR, inContext);
  }

  @Override
  @NotNull
  public IDomainObjectMapper< Container > getMapper(@NotNull IEcn4Context inContext)
  {
    // Entries come from the container mapper, so only containers are indexed here.
    return inContext.getContainerMapper();
  }

  @NotNull
  @Override
  public String getName()
  {
    return NAME;
  }

  @NotNull
  @Override
  public String describe()
  {
    return "updates the index of container by container position";
  }

  private static final IIndexKeyExtractor<Container, Long> INDEX_KEY_EXTRACTOR = new IIndexKeyExtractor<Container, Long>()
  {
    @NotNull
    @Override
    public Set<Long> getKey(@NotNull Container inDomainObject)
    {
      // Uses Guava's ImmutableSet.of, which throws NullPointerException on a null element. A null
      // position also throws when getKey is called. Either way, every indexed container needs a
      // position with a non-null key.
      return ImmutableSet.of(inDomainObject.getContainerPosition().getKey());
    }
  };

  /**
   * A fixed name, independent of the class name.
   */
  public static final String NAME = "ContainerByContainerPosition";

  public static class Builder implements IIndexerBuilder
  {
    @Override
    public IIndexer build(@NotNull IEcn4Context inContext)
    {
      // Builds a new indexer for each context it is given.
      return new ContainerByContainerPositionIndexer(inContext);
    }
  }

}
