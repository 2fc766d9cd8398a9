/*
 * Extension point that builds the XML RDT response for a form. Given the CHE key, an optional pool
 * id, the login state and the form, an implementation returns a non-null XmlTree or throws
 * XmlRdtException.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IXmlRdtFormHandler extends IExtension
{
	@NotNull
	public XmlTree createResponse(
			@NotNull CheNaturalKey inCheId,
			@Nullable String inPoolId,
			boolean inLoggedIn,
			@NotNull IXmlRdtForm inForm,
			@NotNull IEcn4Context inContext)
			throws XmlRdtException;

}
