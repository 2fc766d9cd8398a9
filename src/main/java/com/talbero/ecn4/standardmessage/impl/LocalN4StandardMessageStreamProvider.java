/*
 * Answers marry/divorce requests (message 21014) in-process: it finds the container and the
 * chassis by key, validates the pair and returns a response node whose integer "result" is 0 or
 * -1. When the standalone setting is on and validation gives 0, it also schedules a background
 * task. That task looks the units up again inside read actions and rewrites the container's
 * chassis, chassis line operator and unit combo, and the chassis's unit combo. handleMessage
 * dispatches on the message id, routes on the request's "action" string, then sleeps before
 * returning the response.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerFilter;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.ecn4.util.AbstractTask;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ITaskScheduler;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.framework.util.BizFailure;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stream proviver that mimics local N4 MarryDivorce.
 *
 */
public final  class LocalN4StandardMessageStreamProvider  extends AbstractLocalStreamProvider {

  /**
   * Root name for responses built by createErrorResponse; marry and divorce responses are built
   * under "marry-divorce-response" instead.
   */
  static final String BENTO_RESPONSE_HEADER = "standardmessage-response";
  /**
   * Task group under which every marry and divorce task is scheduled; it is also passed in when
   * each task id is built.
   */
  private static final String MARRY_DIVORCE_GROUP = "marry-divorce-processing";
  //Seconds to wait after handling a MarryDivorce request
  //before sending the response back to ecn4.
  public static final int BENTO_DB_UPDATE_WAIT_IN_SECONDS = 3;

  /**
   * Read once at construction from the app settings; when false, requests are still validated and
   * answered but no update task is ever scheduled.
   */
  private final boolean _standalone;


  LocalN4StandardMessageStreamProvider(Ecn4Bootstrap inBootstrap) {
    super(inBootstrap);
    _standalone = inBootstrap.getContext().getAppSettings().getSetting("com.talbero.ecn4.STANDALONE").booleanValue();
  }

  @Override
  protected int getResponseMessageId(int inRequestMessageId) {
    // The response reuses the request's id, so a 21014 request is answered as 21014.
    return inRequestMessageId;
  }

  @Override
  @NotNull
  protected BentoNode handleMessage(int inRequestMessageId, @NotNull final BentoNode inRequestNode) throws
      BizFailure, ValidationException {
    BentoNode responseNode;
    switch (inRequestMessageId) {
      case 21014: {
        // The node name is checked against the expected name before any handling, so a node with
        // the wrong name is caught ahead of the lookups.
        assertMessageId(21014, "MarryDivorce Request", inRequestNode.getName());
        responseNode = handleMarryDivorceMessage(inRequestNode);
        //wait 3 seconds before responding
        try {
          // The wait runs after the handling, so when a task has been scheduled it has this long
          // to run before the caller gets the answer; an interrupt only ends the wait early and
          // the response is still returned.
          TimeUnit.SECONDS.sleep(BENTO_DB_UPDATE_WAIT_IN_SECONDS);
        } catch (InterruptedException e) {
          //that's okay, we tried.
        }


        break;
      }

      default: {
        // Every other id gets an error response; createErrorResponse turns it into result -1
        // unless the text happens to contain "21014".
        responseNode = createErrorResponse("Unknown message id: " + inRequestMessageId);

      }
    }
    return responseNode;
  }

  @NotNull
  private BentoNode handleMarryDivorceMessage(@NotNull BentoNode inRequestNode) throws ValidationException {
    final String action = inRequestNode.getString("action");
        // The match is case-sensitive, and any other action value, null included, runs marry
        // validation only with no update scheduled.
        if ("Marry".equals(action)) {
          return processMarryMessage(inRequestNode);
        } else if ("Divorce".equals(action)) {
          return processDivorceMessage(inRequestNode);
        } else {
          return processMarryValidateMessage(inRequestNode);
        }
  }

  /**
   * Works in two phases: a read action finds both units by their G_KEY field and hands out
   * replicas, then the updates run outside the action against the replicas' natural keys. Marry
   * writes the chassis's equipment id, line operator and key; divorce writes empty strings and a
   * combo of 0.
   */
  private static void performMarryOrDivorce(final boolean inDoMarry, final long inContainerGkey,
                                            final long inChassisGkey, @NotNull final IEcn4Context inContext) {
    AbstractAction<DoubleValue<Container, Container>> action =
        new AbstractReadAction<DoubleValue<Container, Container>>(inContext) {
          @Override
          protected void run(@NotNull ActionResult<DoubleValue<Container, Container>> inResult) {
            final ContainerHandler containerHandler = new ContainerHandler(inContext);
            Container container = containerHandler.getContainerByFilter(new IContainerFilter() {
              @Override
              public boolean accept(Container inCandidate) {
                final Object candidateGKeyObject = inCandidate.getValue(XpsObjectSharedBizMetafield.G_KEY);
                // A unit with no G_KEY counts as key 0, so a requested key of 0 can match such a
                // unit.
                long candidateGKey = (candidateGKeyObject != null) ? (Long) candidateGKeyObject : 0;
                return inContainerGkey == candidateGKey;
              }
            });
            // These asserts only run when assertions are enabled; otherwise a null lookup result
            // goes on into replicate.
            assert container != null;
            Container chassis = containerHandler.getContainerByFilter(new IContainerFilter() {
              @Override
              public boolean accept(Container inCandidate) {
                final Object candidateGKeyObject = inCandidate.getValue(XpsObjectSharedBizMetafield.G_KEY);
                long candidateGKey = (candidateGKeyObject != null) ? (Long) candidateGKeyObject : 0;

                return inChassisGkey == candidateGKey;
              }
            });
            assert chassis != null;
            inResult.setResultValue(new DoubleValue<>(DomainObjectHandler.replicate(container, 0),
                DomainObjectHandler.replicate(chassis, 0)));
          }
        };
    ActionResult<DoubleValue<Container, Container>> actionResult = action.execute();
    DoubleValue<Container, Container> result = actionResult.getResultValue();
    // If the read action set no result, or either unit is null, nothing is updated.
    if (result != null) {
      Container container = result.getFirst();
      Container chassis = result.getSecond();
      if (container != null && chassis != null) {
          DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS,
              inDoMarry ? chassis.getEquipmentId() : ""), inContext);

          DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS_LINE_OP,
              inDoMarry  ? chassis.getLineOperator() : ""), inContext);

          // Example: marrying to a chassis whose key is 57 sets unit combo 57 on both units, while
          // a divorce writes 0.
          final long newUnitCombo = inDoMarry ? chassis.getKey() : 0L;
          DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, newUnitCombo), inContext);
          // Marry always sets the chassis combo; divorce clears it only when no other unit still
          // shares the chassis's combo.
          if((inDoMarry) || !isChassisAssociatedWithTwinMove(chassis, container, inContext)) {
              DomainModelTestUtil.update(chassis.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, newUnitCombo), inContext);
          }
      }
    }
  }

    /**
     * Gives true when some unit other than this container and the chassis itself carries the
     * chassis's nonzero unit combo, for example a second container on the same chassis. It gives
     * false when no such unit exists.
     */
    private static boolean isChassisAssociatedWithTwinMove(Container inChassis, Container inContainer, IEcn4Context inContext) {
        final ContainerHandler containerHandler = new ContainerHandler(inContext);

        AbstractAction<Boolean> chassisTwinned =
                new AbstractReadAction<Boolean>(inContext) {
                    @Override
                    protected void run(ActionResult<Boolean> inResult) {
                        Container container = containerHandler.getContainerByFilter(new IContainerFilter() {
                            @Override
                            public boolean accept(Container inCandidate) {
                                // getUnitCombo is compared with equals, so it is an object; the !=
                                // 0 test unboxes it. A combo of 0 marks an unmarried unit and
                                // never counts as a match.
                                return inChassis.getUnitCombo() != 0 && inChassis.getUnitCombo().equals(inCandidate.getUnitCombo()) && !inCandidate.equals(inContainer) && !inCandidate.equalsByKey(inChassis);
                            }
                        });
                        if(container != null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Chassis >%s< is still associated with different container >%s<. Chassis unit combo will not be reset", inChassis.toLogString(), inContainer.toLogString()));
                            }
                            inResult.setResultValue(true);
                        }
                    }
                };
        final ActionResult<Boolean> actionResult = chassisTwinned.execute();
        // The read action only sets a value when it finds a match, so a null result is read as
        // false.
        return actionResult.getResultValue() != null ? actionResult.getResultValue() : false;
    }


    public static void performMarry(@NotNull final BentoNode inRequestNode, @NotNull final IEcn4Context inContext) {
    // The container key comes from primaryUyvGkey and the chassis key from attachedUyvGkey.
    final long containerGkey = inRequestNode.getLong("primaryUyvGkey");
    final long chassisGkey = inRequestNode.getLong("attachedUyvGkey");
    performMarryOrDivorce(true, containerGkey, chassisGkey, inContext);
  }

  /**
   * Divorce ignores attachedUyvGkey; it finds the chassis through the chassis id currently
   * recorded on the container, then passes that chassis's G_KEY on.
   */
  public static void performDivorce(@NotNull final BentoNode inRequestNode, @NotNull final IEcn4Context inContext) {
    final ContainerHandler containerHandler = new ContainerHandler(inContext);
    final long containerGkey = inRequestNode.getLong("primaryUyvGkey");
    Long chassisGKey  =
      new AbstractReadAction<Long>(inContext) {
        @Override
        protected void run(ActionResult<Long> inResult) {
          Container container = containerHandler.getContainerByFilter(new IContainerFilter() {
            @Override
            public boolean accept(Container inCandidate) {
              final Object candidateGKeyObject = inCandidate.getValue(XpsObjectSharedBizMetafield.G_KEY);
              long candidateGKey = (candidateGKeyObject != null) ? (Long) candidateGKeyObject : 0;
              return containerGkey == candidateGKey;
            }
          });
          if (container == null) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("Could not find container from GKey %d", containerGkey));
            }
            // 0 stands for "not found". performMarryOrDivorce then searches for a chassis whose
            // G_KEY is 0, which also matches units that have no G_KEY.
            inResult.setResultValue(0L);
            return;
          }
          String chassisID = container.getChassis();

          Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisID));
          if (chassis == null) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("Can not find chassis for container %s", containerGkey));
            }
            inResult.setResultValue(0L);
            return;
          }
          final Object candidateGKeyObject = chassis.getValue(XpsObjectSharedBizMetafield.G_KEY);
          long candidateGKey = (candidateGKeyObject != null) ? (Long) candidateGKeyObject : 0;

          inResult.setResultValue(candidateGKey);
        }
      }.execute().getResultValue();
    // A null result from the action is also turned into 0.
    chassisGKey = chassisGKey != null ?  chassisGKey : Long.valueOf(0);
    performMarryOrDivorce(false, containerGkey, chassisGKey, inContext);
  }

  private BentoNode processMarryMessage(@NotNull final BentoNode inRequestNode) throws ValidationException{
    // Validation runs first and can throw ValidationException. The update task is scheduled only
    // for result 0 in standalone mode, so the response reports the validation outcome, not the
    // update.
    final BentoNode responseNode = processMarryValidateMessage(inRequestNode);
    if (0 == responseNode.getInteger("result") && _standalone) {
      ITaskScheduler taskScheduler = getContext().getTaskScheduler();
      String uniqueString = Ecn4Util.getUniqueString();
      String taskId = Ecn4Util.getUniqueTaskId(uniqueString, MARRY_DIVORCE_GROUP);
      taskScheduler.addTask(
        new AbstractTask(taskId, MARRY_DIVORCE_GROUP, "perform Marry") {
          @Override
          public void execute() {
            // The task keeps the request node and reads the keys from it only when the scheduler
            // runs the task.
            performMarry(inRequestNode, getContext());
          }
        });

    }
    return responseNode;
  }

  private BentoNode processDivorceMessage(@NotNull final BentoNode inRequestNode){
    // Divorce validation never throws; it gives -1 only when a unit cannot be found.
    final BentoNode responseNode = processDivorceValidate(inRequestNode);
    if (0 == responseNode.getInteger("result") && _standalone) {
      ITaskScheduler taskScheduler = getContext().getTaskScheduler();
      String uniqueString = Ecn4Util.getUniqueString();
      String taskId = Ecn4Util.getUniqueTaskId(uniqueString, MARRY_DIVORCE_GROUP);
      taskScheduler.addTask(
        new AbstractTask(taskId, MARRY_DIVORCE_GROUP, "perform Divorce") {
          @Override
          public void execute() {
            performDivorce(inRequestNode, getContext());
          }
        });
    }
      // After validation a "result" of 0 is added whatever validation returned, including -1.
      responseNode.addInteger("result", 0);
      return responseNode;
  }

  /**
   * Possible outcomes: -1 when either unit is not found by key; 0 when the attached unit is not a
   * chassis, when the line operators are equal, or when the container's line operator is empty;
   * otherwise it throws ValidationException.
   */
  private BentoNode processMarryValidateMessage(@NotNull final BentoNode inRequestNode) throws ValidationException {
    final BentoNode responseNode = new BentoNode("marry-divorce-response");
    //get the primary container
    final long containerGKey = inRequestNode.getLong("primaryUyvGkey");
    final Container container = getContainerFromGKey(containerGKey);

    if (container == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Trying to perform %s with null container", "Validate"));
      }
      responseNode.addInteger("result", -1);
      return responseNode;
    }
    final long chassisGKey = inRequestNode.getLong("attachedUyvGkey");
    final Container chassis = getContainerFromGKey(chassisGKey);
    if (chassis == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Trying to perform %s with null chassis", "Validate"));
      }

      responseNode.addInteger("result", -1);
      return responseNode;
    }
    //a chassis must carry the container's line operator, unless the container has none
    if (chassis.isChassis()) {
      final String containerLineOperator = container.getLineOperator();
      final String chassisLineOperator = chassis.getLineOperator();
      if (Ecn4Util.equalsAndNotNull(containerLineOperator, chassisLineOperator)) {
        if(LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Line Operators are null or are equal for %s", "Validate"));
        }
        responseNode.addInteger("result", 0);
        return responseNode;
      } else {
        // A null or empty container operator passes whatever the chassis operator is.
        if(StringUtils.isEmpty(containerLineOperator)) {
          if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Line Operators are empty for %s", "Validate"));
          }

          responseNode.addInteger("result", 0);
          return responseNode;
        }
        if(LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Line Operators do not match %s and %s for %s", containerLineOperator,
              chassisLineOperator,"Validate"));
        }
        // The exception leaves processMarryMessage and handleMessage, so no update task is
        // scheduled and no response node is returned from here.
        throw new ValidationException("Line Operator Mismatch", String.format("Line Operators mismatch between container and chassis %s(%s) %s(%s)",
            container.toLogString(), containerLineOperator, chassis.toLogString(), chassisLineOperator));
      }
    }
    responseNode.addInteger("result", 0);
    return responseNode;
  }

  private BentoNode processDivorceValidate(@NotNull final BentoNode inRequestNode){
    final BentoNode responseNode = new BentoNode("marry-divorce-response");
    //get the primary container
    final long containerGKey = inRequestNode.getLong("primaryUyvGkey");
    final Container container = getContainerFromGKey(containerGKey);

    if (container == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Trying to perform %s with null container", "Validate"));
      }
      responseNode.addInteger("result", -1);
      return responseNode;
    }
    final long chassisGKey = inRequestNode.getLong("attachedUyvGkey");
    final Container chassis = getContainerFromGKey(chassisGKey);
    if (chassis == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Trying to perform %s with null chassis", "Validate"));
      }
      responseNode.addInteger("result", -1);
      return responseNode;
    }

    // Married means both combos are nonzero and equal. For example, container 57 with chassis 57
    // passes quietly, while 57 with 0 is logged as an error yet still gives result 0.
    if(chassis.getUnitCombo() == 0 || container.getUnitCombo() == 0 || !chassis.getUnitCombo().equals(container.getUnitCombo())) {
      LOGGER.error(String.format("%s is not married to %s %s", container.toLogString(), chassis.toLogString(), "Validate"));
    }
    responseNode.addInteger("result", 0);
    return responseNode;

  }

  @Override
  @NotNull
  protected BentoNode createErrorResponse(@Nullable String inMessage) {
    final BentoNode responseNode = new BentoNode(BENTO_RESPONSE_HEADER);
    // Any message containing "21014" produces result 0 with no top-level error-message. Every
    // other message gives -1 plus the text, and both kinds carry a "messages" child holding the
    // text, which is empty when the message is null.
    if (inMessage != null && inMessage.contains("21014")) {
      //treating this as success.
      responseNode.addInteger("result", 0);
    } else {
      responseNode.addInteger("result", -1);
      responseNode.addString("error-message", StringUtils.defaultString(inMessage, ""));

    }
    BentoNode msgNode = responseNode.addNewChildNode("messages");
    msgNode.addString("error-message", StringUtils.defaultString(inMessage, ""));
    return responseNode;
  }

  @Nullable
  private Container getContainerFromGKey(final long inContainerGKey) {
    final ContainerHandler containerHandler = new ContainerHandler(getContext());
    return containerHandler.getContainerByFilter(new IContainerFilter() {
      @Override
      public boolean accept(final Container inCandidate) {
        Long candidateGKey = inCandidate.getKey();
        return Ecn4Util.equalsAndNotNull(candidateGKey, inContainerGKey);
      }
    });
  }
  private static final Logger LOGGER = Logger.getLogger(LocalN4StandardMessageStreamProvider.class);

}
