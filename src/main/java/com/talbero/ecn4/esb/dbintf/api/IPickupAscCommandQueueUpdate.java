package com.talbero.ecn4.esb.dbintf.api;

public interface IPickupAscCommandQueueUpdate extends IAscCommandQueueUpdate {
}
