package com.talbero.ecn4.esb.dbintf.api;

public interface ICompleteAscCommandQueueUpdate extends IAscCommandQueueUpdate {
}
