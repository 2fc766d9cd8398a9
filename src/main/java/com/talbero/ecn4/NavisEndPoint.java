/*
 * Enumerates the endpoints that IEndpointConfigurationManager resolves. Each constant overrides
 * correctionMessage to supply a question hinting at what to check for that endpoint.
 */
package com.talbero.ecn4;

import org.jetbrains.annotations.NotNull;

public enum NavisEndPoint {
    SPARCS_N4_REST_SERVICE {
        @NotNull
        public String correctionMessage() {
            return "Is there a REST Web Service running in N4?";
        }
    },
    SPARCS_N4 {
        @NotNull
        public String correctionMessage() {
            return "Is there a Bento Server background job running in N4 for this yard?";
        }
    },
    XPS {
        @NotNull
        public String correctionMessage() {
            return "Is the XPS server running for this yard?";
        }
    },
    XD {
        @NotNull
        public String correctionMessage() {
            return  "Is the Expert Decker server configured and running for this yard?";
        }
    },
    ECN4 {
        @NotNull
        public String correctionMessage() {
            // ECN4 returns an empty string, so it offers no hint.
            return "";
        }
    };

    @NotNull
    public abstract String correctionMessage();
}
