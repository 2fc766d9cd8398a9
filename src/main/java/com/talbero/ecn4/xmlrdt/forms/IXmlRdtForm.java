/*
 * Describes an XML RDT form: its id, its response handler, and its fields and relations, all
 * non-null.
 */
package com.talbero.ecn4.xmlrdt.forms;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IXmlRdtForm
{

	@NotNull
	public String getId();

	@NotNull
	public IXmlRdtFormHandler getHandler();

	@NotNull
	public List<XmlRdtFormField> getFields();

	@NotNull
	public List<XmlRdtFormRelation> getRelations();

}
