package com.talbero.ecn4.cache.api;

import org.jetbrains.annotations.NotNull;

/**
 * Provides methods to translate between xps-cache table ids and their corresponding table names.
 */
public interface ICacheTableManager {

    /**
     * Attempts to return the id of the given xps-cache table
     *
     * @param inTableName the table name
     * @return the table's id
     */
    int getTableId(@NotNull String inTableName);

    /**
     * Attempts to return the name of the given xps-cache table
     *
     * @param inTableId the table id
     * @return the table's name
     */
    @NotNull
    String getTableName(int inTableId);

}
