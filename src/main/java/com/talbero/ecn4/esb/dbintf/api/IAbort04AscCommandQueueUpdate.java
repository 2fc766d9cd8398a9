/*
 * Adds no members to IAscCommandQueueUpdate; gives this abort update its own type.
 */
package com.talbero.ecn4.esb.dbintf.api;

public interface IAbort04AscCommandQueueUpdate extends IAscCommandQueueUpdate {
}
