/*
 * Enumerates the XmlRdt response message types, with each constant overriding toString to give its
 * four-digit wire code and five flag methods for direction, CHE scope and whether a form id may
 * appear. getXmlRdtString returns that code, and fromXmlRdtString maps a code back by prefixing
 * "TYPE_" and calling valueOf. Every constant returns true from isFromEcn4ToRdt and false from
 * isFromRdtToEcn4, and in each one isCheSpecific is the negation of isCheUnspecific.
 * isFormIdAllowed returns false for all eight constants.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.jetbrains.annotations.NotNull;

public enum XmlRdtResponseMessageType {
  /**
   * The first three constants, 1409, 1509 and 1599, are not tied to a CHE; the five from 1630
   * onward are CHE-specific.
   */
  TYPE_1409 {
	  @Override
    public String toString() {
	    return "1409";
    }
	  
	  @Override
	  boolean isFromEcn4ToRdt() {
	  	return true;
	  }

	  @Override
	  boolean isFromRdtToEcn4() {
	  	return false;
	  }
	  
	  @Override
	  boolean isCheSpecific() {
	  	return false;
	  }
	  
	  @Override
	  boolean isCheUnspecific() {
	  	return true;
	  }
	  
	  @Override
	  boolean isFormIdAllowed() {
	  	return false;
	  }
	  
  },
  TYPE_1509 {
    @Override
    public String toString() {
	    return "1509";
    }
    
    @Override
	  boolean isFromEcn4ToRdt() {
	  	return true;
	  }

	  @Override
	  boolean isFromRdtToEcn4() {
	  	return false;
	  }
	  
	  @Override
	  boolean isCheSpecific() {
	  	return false;
	  }
	  
	  @Override
	  boolean isCheUnspecific() {
	  	return true;
	  }
	  
	  @Override
	  boolean isFormIdAllowed() {
	  	return false;
	  }
	  
  },
  TYPE_1599 {
    @Override
    public String toString() {
	    return "1599";
    }
    
    @Override
	  boolean isFromEcn4ToRdt() {
	  	return true;
	  }

	  @Override
	  boolean isFromRdtToEcn4() {
	  	return false;
	  }
	  
	  @Override
	  boolean isCheSpecific() {
	  	return false;
	  }
	  
	  @Override
	  boolean isCheUnspecific() {
	  	return true;
	  }
	  
	  @Override
	  boolean isFormIdAllowed() {
	  	return false;
	  }
	  
  },
  
  /**
   * From here on every constant reports isCheSpecific true and isCheUnspecific false.
   */
  TYPE_1630 {
    @Override
    public String toString() {
	    return "1630";
    }
    
    @Override
	  boolean isFromEcn4ToRdt() {
	  	return true;
	  }

	  @Override
	  boolean isFromRdtToEcn4() {
	  	return false;
	  }
	  
	  @Override
	  boolean isCheSpecific() {
	  	return true;
	  }
	  
	  @Override
	  boolean isCheUnspecific() {
	  	return false;
	  }
	  
	  @Override
	  boolean isFormIdAllowed() {
	  	return false;
	  }
	  
  },
  
  TYPE_1631 {
    @Override
    public String toString() {
	    return "1631";
    }
    
    @Override
	  boolean isFromEcn4ToRdt() {
	  	return true;
	  }

	  @Override
	  boolean isFromRdtToEcn4() {
	  	return false;
	  }
	  
	  @Override
	  boolean isCheSpecific() {
	  	return true;
	  }
	  
	  @Override
	  boolean isCheUnspecific() {
	  	return false;
	  }
	  
	  @Override
	  boolean isFormIdAllowed() {
	  	return false;
	  }
	  
  },
  
  TYPE_1699 {
    @Override
    public String toString() {
	    return "1699";
    }
    
    @Override
	  boolean isFromEcn4ToRdt() {
	  	return true;
	  }

	  @Override
	  boolean isFromRdtToEcn4() {
	  	return false;
	  }
	  
	  @Override
	  boolean isCheSpecific() {
	  	return true;
	  }
	  
	  @Override
	  boolean isCheUnspecific() {
	  	return false;
	  }
	  
	  @Override
	  boolean isFormIdAllowed() {
	  	return false;
	  }
	  
  },
  
  TYPE_1709 {
    @Override
    public String toString() {
	    return "1709";
    }
    
    @Override
	  boolean isFromEcn4ToRdt() {
	  	return true;
	  }

	  @Override
	  boolean isFromRdtToEcn4() {
	  	return false;
	  }
	  
	  @Override
	  boolean isCheSpecific() {
	  	return true;
	  }
	  
	  @Override
	  boolean isCheUnspecific() {
	  	return false;
	  }
	  
	  @Override
	  boolean isFormIdAllowed() {
	  	return false;
	  }
	  
  },
  
  TYPE_1724 {
    @Override
    public String toString() {
	    return "1724";
    }
    
    @Override
	  boolean isFromEcn4ToRdt() {
	  	return true;
	  }

	  @Override
	  boolean isFromRdtToEcn4() {
	  	return false;
	  }
	  
	  @Override
	  boolean isCheSpecific() {
	  	return true;
	  }
	  
	  @Override
	  boolean isCheUnspecific() {
	  	return false;
	  }
	  
	  @Override
	  boolean isFormIdAllowed() {
	  	return false;
	  }
	  
  };
  
  
  /**
   * Returns the message type as represented in the XmlRdt message.
   * Can be converted back using {@link #fromXmlRdtString(String)}.
   *
   * @return the message type as represented in the XmlRdt message
   */
  @NotNull
  public String getXmlRdtString()
  {
    // Relies on each constant's toString override; the default Enum toString would give
    // "TYPE_1409", which fromXmlRdtString would turn into "TYPE_TYPE_1409" and reject.
    return toString();
  }
  
  /**
   * Declared abstract with package access, so each constant has to state every flag explicitly and
   * only classes in this package can query them.
   */
  abstract boolean isFromEcn4ToRdt();
  
  abstract boolean isFromRdtToEcn4();

  abstract boolean isCheSpecific();
  
  abstract boolean isCheUnspecific();
  
  abstract boolean isFormIdAllowed();

  @NotNull
  public static XmlRdtResponseMessageType fromXmlRdtString(@NotNull String inXmlRdtString) throws IllegalArgumentException
  {
    // For "1630" this looks up TYPE_1630; a code that is not listed here, such as "2630", makes
    // valueOf throw IllegalArgumentException, and a null argument becomes "TYPE_null", which also
    // throws.
    return XmlRdtResponseMessageType.valueOf("TYPE_" + inXmlRdtString);
  }
  

}
