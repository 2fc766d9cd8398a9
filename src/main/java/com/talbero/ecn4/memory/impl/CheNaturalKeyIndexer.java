/*
 * Indexes ches by their natural key. The static extractor gives each che a single natural key, and
 * getMapper points the Indexer base at the context's che mapper. The nested Builder creates an
 * instance per context.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * An implementation of an indexer of Che by Che natural key
 */
public class CheNaturalKeyIndexer extends Indexer< Che, CheNaturalKey >
{
  public CheNaturalKeyIndexer(@NotNull IEcn4Context inContext)
  {
    // Hands the shared extractor and the context to the Indexer base.
    super(INDEX_KEY_EXTRACTOR, inContext);
  }

  @Override
  @NotNull
  public IDomainObjectMapper< Che > getMapper(@NotNull IEcn4Context inContext)
  {
    // Uses the same che mapper as CheIdIndexer. The two differ only in the key taken from each
    // che.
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
    return "updates the index of che by natural key";
  }

  private static final IIndexKeyExtractor<Che, CheNaturalKey> INDEX_KEY_EXTRACTOR = new IIndexKeyExtractor<Che, CheNaturalKey>()
  {
    @NotNull
    @Override
    public Set<CheNaturalKey> getKey(@NotNull Che inDomainObject)
    {
      // A one-element set, so each che maps to exactly one natural key.
      return Collections.singleton(inDomainObject.getNaturalKey());
    }
  };

  /**
   * A fixed name, distinct from "CheById", so the two che indexers can be told apart.
   */
  public static final String NAME = "CheByNaturalKey";

  public static class Builder implements IIndexerBuilder
  {
    @Override
    public IIndexer build(@NotNull IEcn4Context inContext)
    {
      // Builds a new indexer for each context it is given.
      return new CheNaturalKeyIndexer(inContext);
    }
  }

}
