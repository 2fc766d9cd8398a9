/*
 * Answers work instruction bypass requests without network traffic. It looks up the work
 * instruction in the model inside a read action and builds the same reply the remote service would
 * give. The instruction is matched by pkey, and its gkey is checked afterwards. A full match
 * yields "NONE"; otherwise the reply text says what failed to match, which RestMessengerUtil logs
 * as an error.
 */
package com.talbero.ecn4.util.restapi.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.rest.beans.ServiceMessage;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Local rest messenger implementation.
 * It doesn't send rest request: it answers from the model as TOS would.
 */
public class LocalRestMessenger extends AbstractRestMessenger {


   @NotNull
   private final IEcn4Context _context;

   private static final Logger LOGGER = Logger.getLogger(LocalRestMessenger.class);


   /**
    * Holds only the context; setByPass answers as TOS does, from the work instructions of the
    * model.
    */
   public LocalRestMessenger(@NotNull IEcn4Context inContext) {
      _context = inContext;
   }

   /**
    * {@inheritDoc} TOS answers NONE when it knows the work instruction (pkey and gkey), otherwise
    * what is wrong.
    */
   @Override
   @Nullable
   public ServiceMessage setByPass(@NotNull final Long inWiPkey, @NotNull Long inWiGkey, @Nullable String inDoResetChe) {
      // The lookup runs inside a read action, and execute returns a result that carries the found
      // value.
      AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(_context) {
         @Override
         protected void run(ActionResult<WorkInstruction> inResult) {
            inResult.setResultValue(new WorkInstructionHandler(_context).getWorkInstructionByFilter(new IWorkInstructionFilter() {
               @Override
               public boolean accept(WorkInstruction inCandidate) {
                  // The filter compares only the pkey, so a pkey match with the wrong gkey can be
                  // reported separately below.
                  return inWiPkey.equals(inCandidate.getPkey());
               }
            }));
         }
      };
      ActionResult<WorkInstruction> result = action.execute();
      result.throwExceptionIfExists();
      WorkInstruction workInstruction = result.getResultValue();
      ServiceMessage serviceMessage = new ServiceMessage();
      // Example: pkey 7 with no match gives "Work instruction with pkey 7 not found". Pkey 7 found
      // with gkey 12 when 13 was asked gives "Work instruction with pkey 7 has gkey 12, not 13".
      if (workInstruction == null) {
         serviceMessage.setValue(String.format("Work instruction with pkey %d not found", inWiPkey));
      } else if (!inWiGkey.equals(workInstruction.getGkey())) {
         serviceMessage.setValue(String.format("Work instruction with pkey %d has gkey %d, not %d", inWiPkey,
               workInstruction.getGkey(), inWiGkey));
      } else {
         serviceMessage.setValue("NONE");
      }
      // The reset flag only appears in this log line and does not change the answer.
      if (LOGGER.isInfoEnabled()) {
         LOGGER.info(String.format("Local TOS bypass of work instruction %d (doResetChe %s): %s", inWiPkey, inDoResetChe,
               serviceMessage.getValue()));
      }
      return serviceMessage;
   }

   @NotNull
   public IEcn4Context getContext() {
      return _context;
   }
}
