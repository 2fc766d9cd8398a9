/*
 * Indexes ches by che id. The static extractor gives each che a single id key, and getMapper
 * points the Indexer base at the context's che mapper. The nested Builder creates an instance per
 * context.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.model.impl.Che;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An implementation of an indexer of Che by Che id
 */
public class CheIdIndexer extends Indexer< Che, Long >
{
  public CheIdIndexer(@NotNull IEcn4Context inContext)
  {
    super(INDEX_KEY_EXTRACTOR, inContext);
  }

  @Override
  @NotNull
  public IDomainObjectMapper< Che > getMapper(@NotNull IEcn4Context inContext)
  {
    // Draws from the same che mapper as the natural-key indexer, but keys the entries differently.
    return inContext.getCheMapper();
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
    return "updates the index of che by id";
  }

  /**
   * Stateless and shared. A one-element set means each che is indexed under exactly one id.
   */
  private static final IIndexKeyExtractor<Che, Long> INDEX_KEY_EXTRACTOR = new IIndexKeyExtractor<Che, Long>()
  {
    @NotNull
    @Override
    public Set<Long> getKey(@NotNull Che inDomainObject)
    {
      return Collections.singleton(inDomainObject.getCheId());
    }
  };

  /**
   * A fixed string, so it stays stable if the class is renamed.
   */
  public static final String NAME = "CheById";

  public static class Builder implements IIndexerBuilder
  {
    @Override
    public IIndexer build(@NotNull IEcn4Context inContext)
    {
      // Builds a new indexer for each context it is given.
      return new CheIdIndexer(inContext);
    }
  }

}
