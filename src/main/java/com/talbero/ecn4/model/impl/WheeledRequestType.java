package com.talbero.ecn4.model.impl;

/**
 * WheeledRequestType is a typesafe enum indicating the type of container the CHE
 * would like to pick/deposit.
 */
public enum WheeledRequestType {
    /**
     * The constant order fixes each ordinal, so reordering changes any value derived from
     * ordinal().
     */
    EITHER, WHEELED, GROUND;
}
