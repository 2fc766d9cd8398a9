/*
 * Supplies the yard model to the abstract XPS yard-model query facade by reading it from the
 * incoming request's query parameters.
 */
package com.talbero.ecn4.business.model;

import com.talbero.ecn4.ECN4BizFailureException;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.query.FinderQuery;
import com.talbero.xpscache.XpscacheBizMetafield;
import com.talbero.xpscache.business.model.AbstractXpsYardModelQueryFacade;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class YardModelQueryFacade extends AbstractXpsYardModelQueryFacade {

	protected XpsYardModel getYardModel(@NotNull final BizRequest inRequest) {
		// The data query must be a FinderQuery and its YRDM parameter a list of yard models;
		// another type throws ClassCastException at these casts, and an empty list makes get(0)
		// throw IndexOutOfBoundsException. Only the first model is returned.
		FinderQuery query = (FinderQuery) inRequest.getDataQuery();
		List<XpsYardModel> yardModels = (ArrayList<XpsYardModel>)query.getQueryParameter(XpscacheBizMetafield.YRDM.getFieldId());
		return yardModels.get(0);
	}

	public void getYardFile(@NotNull BizRequest inRequest, @NotNull BizResponse inOutResponse) {
		throw ECN4BizFailureException.create("getYardFile() not implemented");
	}

	public void reloadYardModel(@NotNull BizRequest inRequest, @NotNull BizResponse inOutResponse) {
		throw ECN4BizFailureException.create("reloadYardModel() not implemented");
	}

}
