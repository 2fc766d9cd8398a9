package com.talbero.ecn4.esb.dbintf.api;

public interface IMoveCommandQueueUpdate extends IAscCommandQueueUpdate {
}
