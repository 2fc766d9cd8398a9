/*
 * Handles a dispatch request message that names a Che and a set of work instructions, and answers
 * with a dispatch response. process wraps handleRequest. handleRequest first copies each requested
 * instruction into a result child of the response. It then makes sure each instruction is present
 * in ECN4 at the expected version, using a direct read, then a simple field comparison, then a
 * timed wait. Finally it hands the collected keys to DispatcherDelegate to build a work
 * assignment. Success writes result 0 at the top level and on every child, while failures write -1
 * and an error-message.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.AbstractWaitForFilter;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.util.BizFailure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DispatchRequestProcessor extends AbstractRequestProcessor {

  /**
   * Node and field names used to read the request and build the response; the result children and
   * the request nodes share the version, key and position field names.
   */
  static final String DISPATCH_REQUEST = "DispatchRequest";
  static final String DISPATCH_RESPONSE = "DispatchResponse";
  static final String WI = "workInstruction";
  static final String WORK_ASSIGNMENT_NATURAL_KEY = "workAssignmentNaturalKey";
  static final String WI_NOMINATED_CHASSIS = "workInstructionNominatedChassis";
  static final String WI_VERSION = "workInstructionVersion";
  static final String DISPATCH_RESULT = "DispatchResult";
  public static final String WI_TO_POSITION = "workInstructionToPosition";
  public static final String WI_FROM_POSITION = "workInstructionFromPosition";

  /**
   * Created by the context constructor or by init(); with the no-arg constructor it stays unset
   * until init() runs, so init() must come before any dispatch.
   */
  @NotNull
  private DispatcherDelegate _dispatcherDelegate;
  public static final String MANUALLY_DISPATCHED = "ManuallyDispatched";

  public DispatchRequestProcessor(@NotNull IEcn4Context inContext) {
    super(inContext);
    _dispatcherDelegate = new DispatcherDelegate(inContext);

  }

  /**
   * Leaves the delegate unset; the caller is expected to call init() once a context is available.
   */
  public DispatchRequestProcessor() {
  }

  @Override
  public void init() {
    _dispatcherDelegate = new DispatcherDelegate(getContext());
  }

  /**
   * Matches the message id that process and getErrorResponse put on their response envelopes.
   */
  @Override
  int getMessageId() {
    return 1;
  }

  @NotNull
  @Override
  public BentoNodeEnvelope process(@NotNull final BentoNodeEnvelope inRequestEnvelope) {
    // Tags log lines for the whole request; handleRequest replaces this value with a Che-specific
    // one and removes it itself, and the finally here removes it again for the paths that skip
    // that inner cleanup.
    MDC.put("ThreadNameDetail", "DispatchRequestProcessor");
    LOGGER.info("Processing dispatch request...");
    try {

      // build the response
      BentoNode requestNode = inRequestEnvelope.getMessage();
      BentoNode responseNode = handleRequest(requestNode);
      BentoNodeEnvelope responseEnvelope = BentoNodeEnvelope.fromMessage(responseNode, 1);
      return responseEnvelope;
    } finally {
      MDC.remove("ThreadNameDetail");
    }
  }

  /**
   * Reduces a work instruction to its to position, from position and nominated chassis, so a
   * dispatched instruction can be accepted when only its version differs from the stored one.
   */
  private class SimpleWorkInstruction
  {

    private SimpleWorkInstruction(@NotNull BentoNode inBentoNode, @Nullable String inNomiatedChassis)
    {
      super();
      // Positions from the request node are trimmed before comparison, so surrounding whitespace
      // in the message does not cause a mismatch.
      _toPosition = inBentoNode.getString(WI_TO_POSITION).trim();
      _fromPosition = inBentoNode.getString(WI_FROM_POSITION).trim();
      _nominatedChassis = inNomiatedChassis;
    }

    private SimpleWorkInstruction(@NotNull WorkInstruction inWorkInstruction)
    {
       // A missing slot on the stored instruction becomes an empty string, so it compares equal to
       // an empty position in the request.
       _toPosition = inWorkInstruction.getLocSlot() != null ? inWorkInstruction.getLocSlot() : "";
       _fromPosition = inWorkInstruction.getFromLocSlot() != null ? inWorkInstruction.getFromLocSlot() : "";
       _nominatedChassis = inWorkInstruction.getAssignedChassId();
    }

    @NotNull
    private final String _toPosition;
    @NotNull
    private final String _fromPosition;
    @Nullable
    private final String _nominatedChassis;

    /**
     * Checks the to position, then the from position, then the chassis, and returns false at the
     * first mismatch, logging only that one difference.
     */
    boolean isEqualTo(@NotNull SimpleWorkInstruction inSimpleWorkInstruction)
    {
      if(!_toPosition.equals(inSimpleWorkInstruction.getToPosition()))
      {
        if(LOGGER.isDebugEnabled())
        {
          LOGGER.debug(String.format("Rejecting dispatch because to positions >%s< >%s< do not match", _toPosition, inSimpleWorkInstruction.getToPosition()));
        }
        return false;
      }

      if (!_fromPosition.equals(inSimpleWorkInstruction.getFromPosition()))
      {
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug(String.format("Rejecting dispatch because from positions >%s< >%s< do not match", _fromPosition, inSimpleWorkInstruction.getFromPosition()));
        }
        return false;
      }

      // Both sides go through getNominatedChassis, so a null chassis on one side and an empty
      // chassis on the other still count as equal.
      if (!getNominatedChassis().equals(inSimpleWorkInstruction.getNominatedChassis()))
      {
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug(String.format("Rejecting dispatch because nominated Chassis  >%s< >%s< do not match", _nominatedChassis, inSimpleWorkInstruction.getNominatedChassis()));
        }
        return false;
      }

      return true;
    }


    /**
     * @return the toPosition
     */
    @NotNull
    final String getToPosition()
    {
      return _toPosition;
    }


    /**
     * @return the fromPosition
     */
    @NotNull
    final String getFromPosition()
    {
      return _fromPosition;
    }


    /**
     * @return the nominatedChassis
     */
    @NotNull
    final String getNominatedChassis()
    {
      return _nominatedChassis != null ? _nominatedChassis : "";
    }
  }


  /**
   * Process the {@link #DISPATCH_REQUEST} node: waits for the dispatched work instructions
   * to arrive in ECN4 and dispatches them onto the Che.
   * The response node carries result 0 on success, -1 with an error-message on failure,
   * and one {@link #DISPATCH_RESULT} child node per requested work instruction.
   *
   * @param inRequestNode - the request
   * @return the response node
   */
  @NotNull
  private BentoNode handleRequest(@NotNull BentoNode inRequestNode) {
    BentoNode dispatchResponse;

    // The response node is created before any parsing so that both error handlers can write their
    // result into it.
    dispatchResponse = new BentoNode(DISPATCH_RESPONSE);
    try {

      CheNaturalKey cheNaturalKey = CheNaturalKey.get(inRequestNode.getString("cheNaturalKey"));
      Boolean isManuallyDispatched = inRequestNode.getBoolean(MANUALLY_DISPATCHED);

      dispatchResponse.addString("cheNaturalKey", cheNaturalKey.value());
      dispatchResponse.addShort("cheId", inRequestNode.getShort("cheId"));
      // Adds one result child per requested instruction; the loop below reads versions and keys
      // from these children instead of the request, and the returned text feeds the log context.
      String workInstructionsLogString = addWorkInstructionsToResponseNode(inRequestNode, dispatchResponse);

      LOGGER.trace("Before Put MDC context");
      MDC.put("ThreadNameDetail", "DispatchRequestProcessor - " + cheNaturalKey + " / " + workInstructionsLogString);
      LOGGER.trace("After Put MDC context");
      try {
        String nominatedChassis = inRequestNode.getString(WI_NOMINATED_CHASSIS);

        // Collects each distinct instruction key once, in request order, for the delegate.
        List<IKeyHolder<WorkInstruction>> workInstructionKeyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        for (BentoNode workInstructionNode : dispatchResponse.getNodes()) {
          long workInstructionVersion = workInstructionNode.getInteger("workInstructionVersion");
          WorkInstructionKeyHolder workInstructionKeyHolder = WorkInstructionKeyHolder.get((long) workInstructionNode.getInteger("workInstructionPKey"));
          WorkInstruction currentWorkInstruction = getCurrentWorkInstruction(workInstructionKeyHolder) ;
          // A key that appears twice in the request is added only for its first occurrence, so the
          // delegate never receives duplicates.
          if (workInstructionKeyHolders.contains(workInstructionKeyHolder))
          {
            if(LOGGER.isDebugEnabled())
            {
              LOGGER.debug(String.format("Skipped adding workinstruction with key >%s< ", workInstructionKeyHolder));
            }

            continue;
          }

          if (currentWorkInstruction != null)
          {
            // An exact version match means the dispatched instruction is already stored, so no
            // wait is needed.
            if (currentWorkInstruction.getObjectVersion() == workInstructionVersion)
            {
              if(LOGGER.isDebugEnabled())
              {
                LOGGER.debug(String.format("Dispatch Success workinstruction with key >%s< already in ECN4", workInstructionKeyHolder));
              }

              workInstructionKeyHolders.add(workInstructionKeyHolder);
              continue;
            }

            // The simple comparison runs only when this setting allows it, with true passed as the
            // fallback value.
            if (getContext().getAppSettings().getSetting(COM_NAVIS_ECN4_ALLOW_SIMPLE_DISPATCH_CHECKS).booleanValue(true))
            {
              SimpleWorkInstruction dispatchedSimpleWorkInstruction = new SimpleWorkInstruction(workInstructionNode, nominatedChassis);
              SimpleWorkInstruction existingSimpleWorkInstruction = new SimpleWorkInstruction(currentWorkInstruction);

              if (dispatchedSimpleWorkInstruction.isEqualTo(existingSimpleWorkInstruction))
              {
                if (LOGGER.isDebugEnabled())
                {
                  LOGGER.debug(String.format("Dispatch Success simple workinstruction with key >%s< already in ECN4", workInstructionKeyHolder));
                }

                workInstructionKeyHolders.add(workInstructionKeyHolder);

                continue;
              }
            }
          }

          // Reached when the instruction is absent, its version differs and the simple check is
          // off or fails; an Ecn4Exception from the wait ends the loop and is turned into an error
          // response below.
          waitForWorkInstruction(workInstructionKeyHolder, workInstructionVersion);
          workInstructionKeyHolders.add(workInstructionKeyHolder);
        }


        // An empty nominated chassis means no chassis, so a null key is passed to the delegate.
        ContainerNaturalKey nominatedChassisNaturalKey = nominatedChassis.isEmpty() ? null : ContainerNaturalKey.get(nominatedChassis);

        String cheMovePurpose = inRequestNode.getString("cheMovePurpose");
        CheMovePurpose waCheMovePurpose = CheMovePurpose.valueOf(cheMovePurpose);

        // The positions for the work assignment come only from the first result child; any later
        // children do not affect them.
        final DoubleValue<String, String> toAndFromPositions = getToAndFromPositions(dispatchResponse.getNodes());

        String toPosition = toAndFromPositions.getFirst();
        String fromPosition = toAndFromPositions.getSecond();

        // Null positions are passed as empty strings, because the full dispatch overload marks
        // both position parameters as not null.
        WorkAssignment workAssignment = dispatch(cheNaturalKey, workInstructionKeyHolders, nominatedChassisNaturalKey,
            waCheMovePurpose, (toPosition != null) ? toPosition : "", (fromPosition != null) ? fromPosition : "",isManuallyDispatched);

        // set WA key to the result nodes
        fillSuccessNodes(dispatchResponse, WORK_ASSIGNMENT_NATURAL_KEY, workAssignment.getNaturalKey().value());
      } catch (Ecn4Exception | RuntimeException t) {
        // Adds a plural "s" to the log message when more than one instruction was requested, e.g.
        // 2 children give "work instructions".
        LOGGER.error(String.format("Error while dispatching work instruction%s %s to Che >%s<: %s", dispatchResponse.getNodes().size() > 1 ? "s" : "",
            workInstructionsLogString, cheNaturalKey, t.getMessage()), t);
        // Uses the exception's message, or its toString when the message is null, so the response
        // always carries some text.
        String info = StringUtils.defaultString(t.getMessage() != null ? t.getMessage() : t.toString());
        return fillErrorResponse(dispatchResponse, info);
  		} finally {
  		  MDC.remove("ThreadNameDetail");
  		}
		} catch (BizFailure t) {
      LOGGER.error(Ecn4Util.buildErrorMessage("Error while processing bento node", t), t);
      dispatchResponse.addInteger("result", -1);
      dispatchResponse.addString("error-message", StringUtils.defaultString(t.getMessage() != null ? t.getMessage() : t.toString()));
      return dispatchResponse;
    }

		
		// Add a 0 status code here (-1 on errors)
		dispatchResponse.addInteger("result", 0);
		LOGGER.info("...successfully processed dispatch request");
		return dispatchResponse;
	}

  
	/**
	 * Reads the to and from positions of the first node in the collection, returning a pair of
	 * empty strings when that first element is null.
	 */
	@NotNull
  private DoubleValue<String, String> getToAndFromPositions(@NotNull final Collection<BentoNode> inNodes) {
    BentoNode firstBentoNode = inNodes.iterator().next();
		if (firstBentoNode == null) {
			return new DoubleValue<String, String>("", "");
		}
		String toPosition = firstBentoNode.getString(WI_TO_POSITION);
		String fromPosition = firstBentoNode.getString(WI_FROM_POSITION);
		return new DoubleValue<String, String>(toPosition, fromPosition);
	}

  /**
   * Fill dispatchResponse with positive results
   */
	private void fillSuccessNodes(@NotNull BentoNode inDispatchResponse, @NotNull String inWorkAssignmentNaturalKey, @NotNull String inValue) {
		// Marks every child as successful and gives each the same work assignment natural key
		// under the given field name.
		for (BentoNode workInstructionNode : inDispatchResponse.getNodes()) {
			workInstructionNode.addInteger("result", 0);
			workInstructionNode.addString(inWorkAssignmentNaturalKey, inValue);
		}
	}

  /**
   *  Fill dispatchResponse and all its result nodes with error info.
   */
	@NotNull
	private BentoNode fillErrorResponse(@NotNull BentoNode inDispatchResponse, @NotNull String inInfo) {
		// The top-level node and every child get the same -1 result and message, so the caller
		// sees one failure for the whole batch.
		inDispatchResponse.addInteger("result", -1);
		inDispatchResponse.addString("error-message", inInfo);
		for (BentoNode workInstructionNode : inDispatchResponse.getNodes()) {
			workInstructionNode.addInteger("result", -1);
			workInstructionNode.addString("error-message", inInfo);
		}
		return inDispatchResponse;
	}

	/**
	 *  Adds a {@link #DISPATCH_RESULT} node to the response for each WI node of the request.
	 *  This method returns a comma-separated list of the WI versions for the MDC.
	 */
  @NotNull
  private String addWorkInstructionsToResponseNode(@NotNull BentoNode inRequestNode, @NotNull BentoNode inOutDispatchResponse) {
		StringBuilder sb = new StringBuilder();
		for (BentoNode workInstructionNode : inRequestNode.getNodes()) {
			// Reads the version, primary key and both positions from each request node; only these
			// fields are copied into the matching result child.
			int workInstructionVersion = workInstructionNode.getInteger(WI_VERSION);
			int workInstructionPKey = workInstructionNode.getInteger("workInstructionPKey");
			String workInstructionToPos = workInstructionNode.getString(WI_TO_POSITION);
      String workInstructionFromPos = workInstructionNode.getString(WI_FROM_POSITION);
			if(LOGGER.isDebugEnabled()) {
			  String xpsWorkInstructionNaturalKey = String.valueOf(workInstructionPKey);
			  LOGGER.debug(String.format("WI >%s:%s< {%d}", xpsWorkInstructionNaturalKey, workInstructionPKey, workInstructionVersion));
    	}
			// Builds the log text as " {version}" entries joined by ", ", e.g. versions 3 and 5
			// give " {3},  {5}".
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(" {").append(workInstructionVersion).append("}");

      BentoNode dispatchResult = inOutDispatchResponse.addNewChildNode(DISPATCH_RESULT);
			dispatchResult.addInteger(WI_VERSION, workInstructionVersion);
			dispatchResult.addInteger("workInstructionPKey", workInstructionPKey);

			dispatchResult.addString(WI_TO_POSITION, workInstructionToPos);
      dispatchResult.addString(WI_FROM_POSITION, workInstructionFromPos);

		}
		String workInstructionsLogString = sb.toString();
		return workInstructionsLogString;
	}


  /**
   * Reads the stored instruction for the key inside a read action and returns it, or null when the
   * handler finds none.
   */
  @Nullable
  private WorkInstruction getCurrentWorkInstruction(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder)
  {
    final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(getContext());
    AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(getContext()) {
      @Override
      protected void run(ActionResult<WorkInstruction> inResult) {
        WorkInstruction workInstruction = workInstructionHandler.get(inWorkInstructionKeyHolder);
        if (workInstruction != null) {
          // Returns the object produced by DomainObjectHandler.replicate rather than the handler's
          // own instance, so the caller reads it outside the action.
          inResult.setResultValue(DomainObjectHandler.replicate(workInstruction, 0));
        } else {
          inResult.setResultValue(null);
        }
      }
    };


    ActionResult<WorkInstruction> actionResult = action.execute();
    // Any exception recorded by the action is raised here, before the result value is read.
    actionResult.throwExceptionIfExists();
    return actionResult.getResultValue();
  }

  /**
   * Accepts an actual version that is equal to the expected one or at most 2 ahead of it. Versions
   * are treated as wrapping after 9, so an actual version lower than the expected one has 10 added
   * before the range check.
   */
  private boolean checkCurrentWIObjectVersion(long inActualWIversion, long inExpectedWIVersion)
  {
    final long maxVersion = 9L;
    // Example: expected 8 and actual 0 gives 0 + 9 + 1 = 10, which lies in 8..10 and passes;
    // expected 3 and actual 6 stays 6, which is above 5 and fails.
    long actualVersion = inActualWIversion < inExpectedWIVersion ? inActualWIversion + maxVersion + 1L : inActualWIversion ;
    final long diffMax = 2L;
    if(actualVersion >= inExpectedWIVersion && actualVersion <= inExpectedWIVersion + diffMax)
    {
      if(LOGGER.isDebugEnabled())
      {
        LOGGER.debug(String.format("Successful dispatch of Expected %d Actual %d(%d)", inExpectedWIVersion, inActualWIversion, actualVersion));
      }
      return true;
    }

    if(LOGGER.isDebugEnabled())
    {
      LOGGER.debug(String.format("Unsuccessful dispatch of Expected %d Actual %d(%d)", inExpectedWIVersion, inActualWIversion, actualVersion));
    }
    return false;
  }


  /**
   * Blocks until a WorkInstruction with this key and an acceptable version passes the gate, or the
   * configured timeout runs out.
   */
  private void waitForWorkInstruction(@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, final long inWorkInstructionVersion)
      throws Ecn4Exception {
    Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(getContext());
    // The timeout comes from the cache update setting, with 5000 milliseconds passed as the
    // fallback value.
    long delay = getContext().getAppSettings().getSetting("com.talbero.ecn4.cache.UPDATE_TIMEOUT").longValue(5000L);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Waiting %d for %s version %d ", delay, inWorkInstructionKeyHolder, inWorkInstructionVersion));
    }
    gate.waitForRequired(delay, TimeUnit.MILLISECONDS, WorkInstruction.class, new AbstractWaitForFilter() {
      @NotNull
      @Override
      public String describe() {
        return String.format("dispatched WorkInstruction >%s< {%d}", inWorkInstructionKeyHolder, inWorkInstructionVersion);
      }

      @Override
      public boolean accept(@NotNull IDomainObject inCandidate) {
        WorkInstruction workInstruction = (WorkInstruction) inCandidate;
        // Candidates for other instructions are ignored without being recorded as rejected.
        if (!workInstruction.getKey().equals(inWorkInstructionKeyHolder.getKey())) {
          return false;
        }
        if(checkCurrentWIObjectVersion(workInstruction.getObjectVersion(), inWorkInstructionVersion))
        {
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...Successfully Received %s", workInstruction.toLogString()));
          }

          return true;
        }

        // A candidate with the right key but an unacceptable version is recorded through reject
        // before returning false.
        reject(inCandidate.toLogString());

        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("Rejecting %s - awaiting version %d received version %d", workInstruction.toLogString(), inWorkInstructionVersion, workInstruction.getObjectVersion()));
        }
        return false;

      }
    }, false);
  }

  /**
   * Convenience overload that dispatches with an unknown move purpose, empty positions and the
   * manual flag set to false.
   */
  @NotNull
  public WorkAssignment dispatch(@NotNull CheNaturalKey inCheNaturalKey,
      @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders, @Nullable ContainerNaturalKey inNominatedChassisNaturalKey)
      throws Ecn4Exception {
    return dispatch(inCheNaturalKey,inKeyHolders, inNominatedChassisNaturalKey, CheMovePurpose.Unknown, "", "",false);
  }


  @NotNull
	public WorkAssignment dispatch(@NotNull CheNaturalKey inCheNaturalKey, 
			@NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders, 
	    @Nullable ContainerNaturalKey inNominatedChassisNaturalKey, @NotNull  CheMovePurpose inCheMovePurpose,
	    @NotNull String inToPosition,
	    @NotNull String inFromPosition,Boolean inManuallyDispatched)
          throws Ecn4Exception {
    // Building the work assignment is left entirely to the delegate; the returned assignment
    // supplies the natural key written into each result child.
    WorkAssignment workAssignment = _dispatcherDelegate.dispatchWorkInstructions(inCheNaturalKey, inKeyHolders, inNominatedChassisNaturalKey, inCheMovePurpose, inToPosition, inFromPosition,inManuallyDispatched);

		return workAssignment;
	}
	
	/**
	 * Builds a failure response with the same top-level result and error-message fields as
	 * handleRequest, but without any per-instruction children.
	 */
	@NotNull
  @Override
  public BentoNodeEnvelope getErrorResponse(@NotNull Throwable inCause) {
    final BentoNode dispatchResponse;
    dispatchResponse = new BentoNode(DISPATCH_RESPONSE);
    dispatchResponse.addInteger("result", -1);
    dispatchResponse.addString("error-message", StringUtils.defaultString(inCause.getMessage() != null ? inCause.getMessage() : inCause.toString()));
    BentoNodeEnvelope errorEnvelope = BentoNodeEnvelope.fromMessage(dispatchResponse, 1);
    return errorEnvelope;
  }

	private static final Logger LOGGER = Logger.getLogger(DispatchRequestProcessor.class);

  /**
   * Settings key read in handleRequest to decide whether the simple field comparison may accept an
   * instruction whose version differs.
   */
  private static final String COM_NAVIS_ECN4_ALLOW_SIMPLE_DISPATCH_CHECKS = "com.talbero.ecn4.ALLOW_SIMPLE_DISPATCH_CHECKS";
}
