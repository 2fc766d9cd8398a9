// Stand-in for the cache library's yard model query facade (not served by any registry).
package com.talbero.xpscache.business.model;

import com.talbero.framework.portal.BizRequest;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the business facades answering queries on a yard model; a subclass says where the model of a request
 * comes from.
 */
public abstract class AbstractXpsYardModelQueryFacade {

    /**
     * @return the yard model the request is about
     */
    protected abstract XpsYardModel getYardModel(@NotNull BizRequest inRequest);
}
