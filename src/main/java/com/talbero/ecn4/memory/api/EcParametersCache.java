package com.talbero.ecn4.memory.api;

import com.google.common.collect.ImmutableMap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.SharedParameter;
import com.talbero.ecn4.model.impl.SharedParameterHandler;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates an ImmutableMap of common EcParameter values for efficient lookup.
 */
public class EcParametersCache implements IDomainModelEventListener {

    public EcParametersCache ( @NotNull IEcn4Context inContext ) {
        _context = inContext;
    }

    /**
     * Listen to SharedParameter domain events, track when a change occurs to the ECPRM1 SharedParameter record so
     * that we can keep the map up to date.
     *
     * @param inEvent - a domain model change event
     */
    @Override
    public void domainModelChanged ( @NotNull DomainModelEvent inEvent ) {
        // The cast assumes this listener is registered only with the SharedParameter mapper, as
        // attach does.
        SharedParameter sharedParameter = (SharedParameter) inEvent.getSource();
        if ( "ECPRM1".equals( sharedParameter.getId() ) ) {
            loadCache( sharedParameter );
        }
    }

    /**
     * Builds a fresh map and swaps it in whole, so readers of the volatile field see either the
     * old or the new set, never a partial one.
     */
    private void loadCache( @NotNull SharedParameter inSharedParameter ) {
        ImmutableMap.Builder<EcParameter, Integer> parameters = new ImmutableMap.Builder<EcParameter, Integer>();
        Collection<String> nameValuePairsList = inSharedParameter.getParameters();

        // Entries alternate name, value, name, value; for example [A, 5, B, 7] gives two pairs.
        // With assertions off, an odd count makes the second next() throw NoSuchElementException.
        assert ( nameValuePairsList.size() % 2 == 0 )
                : String.format( "Expected even number of strings for name value pairs list: %s",
                nameValuePairsList );

        Iterator<String> stringIterator = nameValuePairsList.iterator();

        while ( stringIterator.hasNext() ) {

            String name = stringIterator.next();
            String value = stringIterator.next();

            // Names that EcParameter does not recognise are skipped rather than failing the load.
            EcParameter ecParameterEnum = EcParameter.fromSparcsLiteral( name );

            if ( ecParameterEnum != null ) {
                // A non-numeric value throws NumberFormatException and leaves the previous cache
                // in place.
                Integer ecParameterValue = Integer.parseInt( value );
                // ImmutableMap.Builder rejects a repeated key when build is called, so the same
                // name listed twice fails the whole load.
                parameters.put( ecParameterEnum, ecParameterValue );
            }
        }

        _cache = parameters.build();
    }

    @Override
    public void attach () {
        // Until attach is called, later changes to the shared parameter are not seen.
        _context.getSharedParameterMapper().addDomainModelListener( this );
    }

    @Override
    public void detach () {
        _context.getSharedParameterMapper().removeDomainModelListener( this );
    }

    @Override
    @NotNull
    public String describe () {
        return "Efficient map access to EcParameter values";
    }

    /**
     * Get the requested EcParameter value.
     *
     * @param inEcParameter The EcParameter corresponding value to get from the cache.
     * @return The cached value of the EcParameter, or null if the parameter is not present in the cache.
     */
    @Nullable
    public Integer get ( @NotNull EcParameter inEcParameter ) {
        // Returns null before init or any load, since the cache starts empty.
        return _cache.get( inEcParameter );
    }

    /**
     * Initialize the cache with the current value of ECPRM1 EcParameter SharedParameter data in the SharedParameter domain model.
     */
    public void init () {
        SharedParameter ecParametersEntry =
                _context.getSharedParameterMapper().getFirstByFilter( SharedParameterHandler.EC_PARAMETERS_FILTER );

        // When no matching entry exists the cache stays as it was, which at startup is empty.
        if ( ecParametersEntry != null ) {
            loadCache( ecParametersEntry );
        }
    }

    /**
     * The map is keyed by {@code EcParameter} instead of {@code String}, so only parameter names known to
     * {@code EcParameter} are kept.
     */
    private volatile Map<EcParameter, Integer> _cache = ImmutableMap.of();
    private final IEcn4Context _context;
}
