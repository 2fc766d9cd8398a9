package com.talbero.ecn4.xmlrdt.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class represents the XmlRdt avail type.
 */
public enum XmlRdtAvailType 
{
	/**
	 * Use to inform host that operator wants to login.
	 * In XML contained in "type" attribute of "avail" element.
	 */
	LOGIN("L"),
    /**
	 * Use to inform host that operator wants to logout.
	 * In XML contained in "type" attribute of "avail" element.
	 */
	LOGOUT("X"),
    /**
	 * Use to inform host that operator wants to become unavailable.
	 * In XML contained in "type" attribute of "avail" element.
	 */
	BECOME_UNAVAILABLE("U"),
    /**
	 * Use to inform host that operator wants to become unavailable canceling all jobs.
	 * In XML contained in "type" attribute of "avail" element.
	 */
	BECOME_UNAVAILABLE_CANCEL_JOBS("Z"),
	/**
	 * Use to inform host that operator wants to become available.
	 * In XML contained in "type" attribute of "avail" element.
	 */
	BECOME_AVAILABLE("A");

	@NotNull
	private final String _type;
	
	/**
	 * Each code, e.g. "L" for LOGIN, is the exact value of the type attribute of the avail
	 * element.
	 */
	private XmlRdtAvailType(@NotNull final String inType)
	{
		_type = inType;
	}
    
	/**
	 * Return the type.
	 * 
	 * @return the type
	 */
	@NotNull
	public String getType()
    {
    	return _type;
    }
	
	/**
     * Return the XML string for an avail type.
     *
     * @return XML string for an avail type
     */
	@NotNull
    public String getXmlRdtString()
    {
        return _type;
    }

    /**
     * Get the avail type, given a type string obtained from parsing the XML RDT.
     * @param inXmlRdtString input string to convert, usually obtained from XML RDT
     * @return the availtype
     */
    @Nullable
    public static XmlRdtAvailType fromXmlRdtString(@Nullable final String inXmlRdtString)
    {
    	// values() returns a fresh array on each call; the loop scans it in declaration order.
    	final XmlRdtAvailType[] xmlRdtAvailTypes = XmlRdtAvailType.values();
    	
    	for (final XmlRdtAvailType xmlRdtAvailType : xmlRdtAvailTypes)
    	{
	        // Matching is exact and case-sensitive; null or an unknown code returns null rather
	        // than throwing.
	        if (xmlRdtAvailType.getXmlRdtString().equals(inXmlRdtString))
	        {
	        	return xmlRdtAvailType;
	        }
    	}
		
	    return null;
    }
}
