/*
 * Lists the CHE statuses, and each constant overrides getXmlRdtString to give its own text. A
 * status is looked up by ordinal through valueOf(int) or by text through fromXmlRdtString, which
 * ignores case and returns null when no text matches. isActiveChe reports membership in a fixed
 * set of WORKING, WANT_TO_QUIT and REHANDLING.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum CheStatus
{
	/**
	 * Declaration order sets the ordinals that valueOf(int) relies on, so inserting or reordering
	 * constants changes what each index maps to.
	 */
	UNKNOWN
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "Unknown";
		}
	},
	WORKING
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "Working";
		}
	},
	UNAVAILABLE
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "Unavail";
		}
	},
	WANT_TO_QUIT
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "WantToQuit";
		}
	},
	OUT_OF_SERVICE
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "OutOfService";
		}
	},
	ON_BREAK
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "OnBreak";
		}
	},
	OFFLINE_BREAKDOWN
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "OfflineBreakdown";
		}
	},
	OFFLINE_MAINTENANCE
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "OfflineMaintenance";
		}
	},
	OFFLINE_SAFETY
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "OfflineSafety";
		}
	},
	ONLINE_REPAIR
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "OnlineRepair";
		}
	},
	ONLINE_INIT
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "OnlineInit";
		}
	},
	REHANDLING
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "Rehandling";
		}
	},
	MANUAL
	{
		@Override
		@NotNull
		public String getXmlRdtString()
		{
			return "Manual";
		}
	};

	@NotNull
	public abstract String getXmlRdtString();

	@NotNull
	public String getStafString()
	{
		return Ecn4Util.getVerboseToString( this );
	}

	/**
	 * @return the enum value at the given ordinal
	 */
	@NotNull
	public static CheStatus valueOf( int inIndex )
	{
		// With 13 constants, valid indexes run from 0 to 12; any other index throws
		// ArrayIndexOutOfBoundsException from the array access.
		return values()[inIndex];
	}

	@Nullable
	public static CheStatus fromXmlRdtString( @NotNull String inStatus )
	{
		for ( CheStatus cheStatus : CheStatus.values() )
		{
			// The match ignores case, so "working" and "WORKING" both give WORKING; if two texts
			// differed only in case, the first declared constant would win.
			if ( cheStatus.getXmlRdtString().compareToIgnoreCase( inStatus ) == 0 )
			{
				return cheStatus;
			}
		}
		return null;
	}

	private static final Collection<CheStatus> IS_ACTIVE_STATUS =
		EnumSet.of( WORKING, WANT_TO_QUIT, REHANDLING );

	public boolean isActiveChe()
	{
		return IS_ACTIVE_STATUS.contains( this );
	}
}
