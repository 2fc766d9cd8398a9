// Stand-in for the maker's framework finder query (not served by any registry).
package com.talbero.framework.portal.query;

import org.jetbrains.annotations.NotNull;

/**
 * A query handled by a named finder method; the parameters are the finder's arguments.
 */
public class FinderQuery extends DataQuery {

    public FinderQuery(@NotNull final String inEntityName, @NotNull final String inFinderName) {
        super(inEntityName);
        _finderName = inFinderName;
    }

    @NotNull
    public String getFinderName() {
        return _finderName;
    }

    @NotNull
    private final String _finderName;
}
