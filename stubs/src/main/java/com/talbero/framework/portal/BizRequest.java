// Stand-in for the maker's framework business request (not served by any registry).
package com.talbero.framework.portal;

import com.talbero.framework.portal.query.DataQuery;

import org.jetbrains.annotations.Nullable;

/**
 * A request to a business facade; it may carry a data query.
 */
public class BizRequest {

    public BizRequest() {
    }

    public BizRequest(@Nullable final DataQuery inDataQuery) {
        _dataQuery = inDataQuery;
    }

    @Nullable
    public DataQuery getDataQuery() {
        return _dataQuery;
    }

    public void setDataQuery(@Nullable final DataQuery inDataQuery) {
        _dataQuery = inDataQuery;
    }

    @Nullable
    private DataQuery _dataQuery;
}
