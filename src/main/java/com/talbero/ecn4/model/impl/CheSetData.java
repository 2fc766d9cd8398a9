package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.ICheZoneMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Holds the CHE ids whose zones cover one yard bin, refreshed at most once per 5 second window.
 * Readers see either the old or the new set, never a partly filled one.
 */
class CheSetData
{
	public void updateCheListForBin( @NotNull IXpsYardBin inBin, @NotNull final IEcn4Context inContext )
	{
		// Rebuilds the cached CHE ids for the bin and resets the expiration time.
		ICheZoneMapper cheZoneMapper = inContext.getCheZoneMapper();

		// The filter and the mapping run before the lock is taken, so the mapper call is never
		// made while LOCK_CHE_IDS is held.
		@SuppressWarnings( {"unchecked"} )
		List<Long> ids = Lists.transform(
			cheZoneMapper.getByFilter( new IDomainObjectFilter<CheZone>()
			{
				@Override
				public boolean accept( CheZone inCandidate )
				{// filtering is done in java rather than in the DB, which allows generating debug logs
					// The CHE lookup and position string are built only when trace is on, so the
					// filter costs nothing extra otherwise.
					if ( LOGGER.isTraceEnabled() )
					{
						Che che = new CheHandler( inContext ).getCheByCheID( inCandidate.getCheId() );
						String position = inBin.getUiFullPositionWithTier(EquipBasicLengthEnum.BASIC20, "");
						if ( LOGGER.isTraceEnabled() )
						{
							LOGGER.trace( String.format( "From zone >%s< position %s covered by %s", inCandidate.getNaturalKey(), position, che != null ? che.toLogString() : "" ) );
						}
					}
					return inCandidate.isCoveredBy( inBin );
				}
			}
			), new Function<CheZone, Long>()
		{
			@Override
			public Long apply( @NotNull CheZone inCheZone )
			{
				return inCheZone.getCheId();
			}
		}
		);

		long now = System.currentTimeMillis();

		synchronized( LOCK_CHE_IDS )
		{
			// Expiry is measured from when the query started, not from when it finished, so a slow
			// query shortens the window.
			_cacheExpirationMillis = now + 5000L;
			// Clear and refill happen under one lock, so isCheOnList never sees the set empty
			// halfway through a rebuild.
			_cheIDs.clear();
			_cheIDs.addAll( ids );
		}
	}

	/**
	 * Updates the cache only if needed. The expiration time is read under LOCK_CHE_IDS.
	 */
	public void updateDataIfOld( @NotNull IXpsYardBin inYardBin, @NotNull IEcn4Context inContext )
	{
		long currentTimeMillis = System.currentTimeMillis();

		long cacheExpirationMillis;

		synchronized( LOCK_CHE_IDS )
		{
			cacheExpirationMillis = _cacheExpirationMillis;
		}
		// The first call always rebuilds, because the expiry starts at 0. Two threads can both see
		// an old expiry and both rebuild; the last one to take the lock wins.
		if ( currentTimeMillis > cacheExpirationMillis )
		{
			updateCheListForBin( inYardBin, inContext );
		}
	}

	/**
	 * Quick non-transactional means to check if a specific CHE is in the selected zone...
	 */
	public boolean isCheOnList( @NotNull Che inChe )
	{
		boolean contains;
		synchronized( LOCK_CHE_IDS )
		{
			// Membership is decided by CHE id only. An empty set answers false for every CHE.
			contains = _cheIDs.contains( inChe.getCheId() );
		}
		return contains;
	}

	@NotNull
	@GuardedBy ( "LOCK_CHE_IDS" )
	private final Set<Long> _cheIDs = new HashSet<Long>();
	@NotNull
	private final Object LOCK_CHE_IDS = new Object();
	private long _cacheExpirationMillis;

	private static final Logger LOGGER = Logger.getLogger( CheSetData.class );
}
