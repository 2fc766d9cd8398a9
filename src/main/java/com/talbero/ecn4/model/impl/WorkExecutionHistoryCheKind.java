/*
 * Names which CHE role setHistoryChe records: fetch, carry or put.
 */
package com.talbero.ecn4.model.impl;

public enum WorkExecutionHistoryCheKind {
    FETCH,
    CARRY,
    PUT
}
