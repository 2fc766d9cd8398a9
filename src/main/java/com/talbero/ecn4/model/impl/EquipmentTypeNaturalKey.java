/*
 * Wraps a string key as the natural key of an EquipmentType; callers build it only through the
 * static get method, which makes a new instance on each call.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * NaturalKey for domain object EquipmentType.
 */

public final class EquipmentTypeNaturalKey
	extends AbstractNaturalKey<EquipmentType>
	{
		/**
		 * Private, so every key is created through get.
		 */
		private EquipmentTypeNaturalKey( @NotNull String inKey )
		{
			super( inKey );
		}


		@Override
		@NotNull
	   	public Class<EquipmentType> getDomainObjectClass()
	    {
			return EquipmentType.class;
		}
		
		
		@NotNull
		public static EquipmentTypeNaturalKey get( @NotNull String inKey )
		{
			EquipmentTypeNaturalKey value = new EquipmentTypeNaturalKey( inKey );
			return value;
		}
	
	}
