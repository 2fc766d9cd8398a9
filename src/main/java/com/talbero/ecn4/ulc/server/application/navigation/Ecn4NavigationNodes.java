/*
 * Defines the ECN4 application's navigation node ids as shared constants, each built by
 * NavigationId.getInstance from a string equal to the constant's own name.
 */
package com.talbero.ecn4.ulc.server.application.navigation;

import com.talbero.framework.ulc.server.application.navigation.NavigationId;

/**
 * Navigation node ids of the ECN4 application.
 *
 */
public abstract class Ecn4NavigationNodes {

	/**
	 * A private constructor in an abstract class stops both instantiation and subclassing from
	 * outside, so the class only holds constants.
	 */
	private Ecn4NavigationNodes() {
	//no instantiate
	}

	// The app navigation node bundle.
	public static final NavigationId	NODE_ECN4_APP					= NavigationId.getInstance("NODE_ECN4_APP");
	// Main navigation nodes.
	public static final NavigationId	NODE_ECN4_CACHE_ENTITIES		= NavigationId.getInstance("NODE_ECN4_CACHE_ENTITIES");
	/**
	 * Every string argument repeats its field name, and a new node id should follow the same
	 * pattern.
	 */
	public static final NavigationId	NODE_DIAGNOSTICS_ECN4			= NavigationId.getInstance("NODE_DIAGNOSTICS_ECN4");
	public static final NavigationId	NODE_CACHE_ADMINISTRATION		= NavigationId.getInstance("NODE_CACHE_ADMINISTRATION");

	public static final NavigationId	NODE_LOAD_YARD_FILE				= NavigationId.getInstance("NODE_LOAD_YARD_FILE");
	public static final NavigationId	NODE_LOAD_SETTINGS_FILE			= NavigationId.getInstance("NODE_LOAD_SETTINGS_FILE");
	public static final NavigationId	NODE_SAVE_OBJ_CACHE				= NavigationId.getInstance("NODE_SAVE_OBJ_CACHE");
	public static final NavigationId	NODE_SAVE_MISC_CACHE			= NavigationId.getInstance("NODE_SAVE_MISC_CACHE");

	public static final NavigationId	NODE_VIEW_YARD_MODEL			= NavigationId.getInstance("NODE_VIEW_YARD_MODEL");
	public static final NavigationId	NODE_VIEW_SCHEDULED_TASK		= NavigationId.getInstance("NODE_VIEW_SCHEDULED_TASK");
	public static final NavigationId	NODE_VIEW_SYSTEM_CONNECTIVITY	= NavigationId.getInstance("NODE_VIEW_SYSTEM_CONNECTIVITY");

}
