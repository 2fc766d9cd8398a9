/*
 * Returns the incoming event untouched, so the message passes through this flow step unchanged.
 */
package com.talbero.ecn4.esb.dbintf.transformers;

import org.apache.log4j.Logger;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;

public class NoOpProcessor implements MessageProcessor {

    static final Logger LOGGER = Logger.getLogger(NoOpProcessor.class);

    @Override
    public MuleEvent process(MuleEvent inEvent) throws MuleException {
        return inEvent;
    }
}
