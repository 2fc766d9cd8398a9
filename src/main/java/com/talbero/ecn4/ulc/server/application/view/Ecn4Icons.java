package com.talbero.ecn4.ulc.server.application.view;

/**
 * Holds no icons yet; it only reserves the type and blocks instantiation.
 */
public abstract class Ecn4Icons {

	/**
	 * Private to prevent instantiation.
	 */
	private Ecn4Icons() {
	//no instantiate
	}

}
