/*
 * Lists the XML RDT message type codes and gives each one five flags: its direction, whether it is
 * tied to a specific CHE, and whether it may carry a formId. Each constant overrides toString to
 * return its bare four-digit code, and getXmlRdtString returns that code. fromXmlRdtString goes
 * the other way by adding "TYPE_" and looking the name up with valueOf. The round trip works only
 * because every constant is named "TYPE_" followed by exactly the code its toString returns. All
 * twelve constants are inbound only, with isFromRdtToEcn4 true. 2409 and 2509 are the only
 * CHE-unspecific types, and 2409, 2509 and 2535 are the only ones that disallow a formId.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Possible XML Rdt message types.
 */
public enum XmlRdtMessageType {
    /**
     * Each constant body is an anonymous subclass that must implement all five abstract flag
     * methods. This one is inbound, CHE-unspecific and takes no formId.
     */
    TYPE_2409 {
        // Without this override, toString would return the constant name "TYPE_2409", and
        // getXmlRdtString would give that instead of the bare code.
        @Override
        public String toString() {
            return "2409";
        }

        @Override
        boolean isFromEcn4ToRdt() {
            return false;
        }

        @Override
        boolean isFromRdtToEcn4() {
            return true;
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
     * Has the same flag set as TYPE_2409.
     */
    TYPE_2509 {
        @Override
        public String toString() {
            return "2509";
        }

        @Override
        boolean isFromEcn4ToRdt() {
            return false;
        }

        @Override
        boolean isFromRdtToEcn4() {
            return true;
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
     * CHE-specific like all the constants after it, but unlike them it disallows a formId.
     */
    TYPE_2535 {
        @Override
        public String toString() {
            return "2535";
        }

        @Override
        boolean isFromEcn4ToRdt() {
            return false;
        }

        @Override
        boolean isFromRdtToEcn4() {
            return true;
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
    /**
     * From here to the end of the enum, every constant has the same flags: inbound, CHE-specific
     * and formId allowed.
     */
    TYPE_2609 {
        @Override
        public String toString() {
            return "2609";
        }

        @Override
        boolean isFromEcn4ToRdt() {
            return false;
        }

        @Override
        boolean isFromRdtToEcn4() {
            return true;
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
            return true;
        }
    },
    TYPE_2630 {
        @Override
        public String toString() {
            return "2630";
        }

        @Override
        boolean isFromEcn4ToRdt() {
            return false;
        }

        @Override
        boolean isFromRdtToEcn4() {
            return true;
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
            return true;
        }

    },
    TYPE_2631 {
        @Override
        public String toString() {
            return "2631";
        }

        @Override
        boolean isFromEcn4ToRdt() {
            return false;
        }

        @Override
        boolean isFromRdtToEcn4() {
            return true;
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
            return true;
        }
    },
    TYPE_2632 {
        @Override
        public String toString() {
            return "2632";
        }

        @Override
        boolean isFromEcn4ToRdt() {
            return false;
        }

        @Override
        boolean isFromRdtToEcn4() {
            return true;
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
            return true;
        }

    },
    TYPE_2633 {
        @Override
        public String toString() {
            return "2633";
        }

        @Override
        boolean isFromEcn4ToRdt() {
            return false;
        }

        @Override
        boolean isFromRdtToEcn4() {
            return true;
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
            return true;
        }

    },
    TYPE_2635 {
        @Override
        public String toString() {
            return "2635";
        }

        @Override
        boolean isFromEcn4ToRdt() {
            return false;
        }

        @Override
        boolean isFromRdtToEcn4() {
            return true;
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
            return true;
        }

    },
    TYPE_2709 {
        @Override
        public String toString() {
            return "2709";
        }

        @Override
        boolean isFromEcn4ToRdt() {
            return false;
        }

        @Override
        boolean isFromRdtToEcn4() {
            return true;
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
            return true;
        }

    },
    TYPE_2724 {
        @Override
        public String toString() {
            return "2724";
        }

        @Override
        boolean isFromEcn4ToRdt() {
            return false;
        }

        @Override
        boolean isFromRdtToEcn4() {
            return true;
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
            return true;
        }

    },
    TYPE_2727 {
        @Override
        public String toString() {
            return "2727";
        }

        @Override
        boolean isFromEcn4ToRdt() {
            return false;
        }

        @Override
        boolean isFromRdtToEcn4() {
            return true;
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
            return true;
        }

    };

    /**
     * Delegates to the per-constant toString override, so TYPE_2630 yields "2630" rather than its
     * enum name.
     */
    @NotNull
    public String getXmlRdtString() {
        return toString();
    }

    /**
     * Package-private, so only code in this package can query the direction flags. In every
     * constant this flag and isFromRdtToEcn4 hold opposite values.
     */
    abstract boolean isFromEcn4ToRdt();

    abstract boolean isFromRdtToEcn4();

    /**
     * Every constant returns opposite values for isCheSpecific and isCheUnspecific, so exactly one
     * of them is true.
     */
    abstract boolean isCheSpecific();

    abstract boolean isCheUnspecific();

    /**
     * True for every constant except TYPE_2409, TYPE_2509 and TYPE_2535.
     */
    abstract boolean isFormIdAllowed();

    /**
     * For example, "2630" becomes valueOf("TYPE_2630") and returns TYPE_2630. A code with no
     * constant, such as "1509", makes valueOf throw IllegalArgumentException. The input is not
     * trimmed, so " 2630" fails the same way, and a null input becomes "TYPE_null", which also
     * throws.
     */
    @NotNull
    public static XmlRdtMessageType fromXmlRdtString(@NotNull String inXmlRdtString) throws IllegalArgumentException {
        return valueOf("TYPE_" + inXmlRdtString);
    }
}
