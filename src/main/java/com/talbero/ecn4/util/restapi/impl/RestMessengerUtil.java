/*
 * Marks a work instruction as bypassed in its work execution, then reports the bypass through the
 * provider set on the context's rest manager. With no provider set, only the local mark happens. A
 * null reply, which RestMessenger returns on failure, ends the method silently. A reply other than
 * "NONE", compared without regard to case, is logged as an error.
 */
package com.talbero.ecn4.util.restapi.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.rest.beans.ServiceMessage;
import com.talbero.ecn4.util.restapi.api.IRestComponentProvider;
import com.talbero.ecn4.util.restapi.api.IRestMessenger;

import org.apache.log4j.Logger;

public class RestMessengerUtil {

   private RestMessengerUtil() {
   }

   public static void setByPassWorkInstruction(WorkInstruction inWorkInstruction, IEcn4Context inContext) {
      WorkExecution workExecution = inWorkInstruction.getWorkExecution();
      // The local mark is set before reporting, so it stays in place even when reporting fails.
      workExecution.setSetBypass(inWorkInstruction, inContext);
      IRestComponentProvider restComponentProvider = inContext.getRestManager().getRestComponentProvider();
      if (restComponentProvider != null) {
         IRestMessenger restMessenger = restComponentProvider.getRestMessenger("/controlRestServices/wi");
         // Passing null for the reset flag means no reset parameter is sent.
         ServiceMessage serviceMessage = restMessenger.setByPass(inWorkInstruction.getPkey(), inWorkInstruction.getGkey(), null);
         if (serviceMessage == null) {
            return;
         }
         if (!"NONE".equalsIgnoreCase(serviceMessage.getValue())) {
            LOGGER.error(String.format("ByPassed work instruction >%s< not posted to N4 correctly: %s",
                  inWorkInstruction.toLogString(), serviceMessage.getValue()));
         } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("ByPassed work instruction >%s< posted to N4 successfully",
                  inWorkInstruction.toLogString()));
         }
      }
   }

   private static final Logger LOGGER = Logger.getLogger(RestMessengerUtil.class);
}
