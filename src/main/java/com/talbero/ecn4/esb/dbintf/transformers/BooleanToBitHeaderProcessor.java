/*
 * Rewrites selected outbound message properties from boolean text to bit text. The invocation
 * property boolean_headers names them, separated by spaces, and each non-blank one becomes "1"
 * when it equals "true" and "0" otherwise. Blank or absent properties are left as they are and
 * only logged at debug level. The event is returned with its message changed in place.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.PropertyScope;

public class BooleanToBitHeaderProcessor implements MessageProcessor {

    static final Logger LOGGER = Logger.getLogger(BooleanToBitHeaderProcessor.class);

    @Override
    public MuleEvent process(MuleEvent inEvent) throws MuleException {
        MuleMessage message = inEvent.getMessage();

        // A missing boolean_headers property makes this line throw NullPointerException. Splitting
        // on a single space means two spaces in a row yield an empty header name, which is then
        // looked up like any other.
        String[] headers = ((String)message.getProperty("boolean_headers", PropertyScope.INVOCATION)).split(" ");
        for(String header : headers) {
            String currentHeader = (String)message.getProperty(header, PropertyScope.OUTBOUND);
            if(StringUtils.isNotBlank(currentHeader)){
                message.setProperty(header, booleanToBitString(currentHeader), PropertyScope.OUTBOUND);
            }
            else{
                if(LOGGER.isDebugEnabled()){
                    LOGGER.debug(String.format("Received Null Header >%s< property not set at scope %s",
                            currentHeader,
                            PropertyScope.OUTBOUND));
                }
            }
        }

        return inEvent;
    }

    private String booleanToBitString(@NotNull String inCurrentHeader) {
        // Comparison is exact and case-sensitive: "true" gives "1", while "TRUE", "yes" or "1" all
        // give "0".
        return Boolean.TRUE.toString().equals(inCurrentHeader) ? "1" : "0";
    }

}
