/*
 * Holds static helpers that find, check and relocate chassis records and the CHEs linked to them.
 * Most lookups wrap a handler call in an anonymous AbstractReadAction, run it with execute, and
 * return the action's result value, usually passed through replicate with depth 0. The writers use
 * AbstractWriteAction the same way. Drop, pull, jobs and divorce decisions go to the default
 * IChassisValidator taken from the context's extension manager registry. Several position lookups
 * go through getChassisListFromPosition, and updateITVChassisStatusFromPlace reassigns trailer
 * state on the other CHEs sharing a chassis id before giving that chassis to the target state.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IChassisValidator;
import com.talbero.ecn4.equipment.impl.AbstractChassisValidator;
import com.talbero.ecn4.equipment.impl.PullNotAllowedChassisValidator;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.ICheFilter;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Has only static members and no instance state; the logger is the only field, and every method
 * gets what it needs from the IEcn4Context passed in.
 */
public class ChassisOperations {

  private static final Logger LOGGER = Logger.getLogger(ChassisOperations.class);
  /**
   * Gets the minumum needed to identify a chassis that is attached to another ITV.
   *
   * @param inCarryChe
   * @param inChassisNaturalkey
   * @param inContext
   * @return the natural key of another CHE that uses the chassis without merely having it nominated.  Null if
   * no such CHE found.
   * Operates outside of a transaction when called from other classes in this package.<br>
   * Logs all it info at debug level.
   */
  @Nullable
  @SuppressWarnings("unused")
  public static CheNaturalKey otherCheAttachedToChassis(@Nullable Che inCarryChe,
                                                        @NotNull ContainerNaturalKey inChassisNaturalkey,
                                                        @NotNull IEcn4Context inContext) {
    // The filter also receives inCarryChe, which may be null; otherCheNominatedChassis and
    // updateITVChassisStatusFromPlace use the same filter class.
    List<Che> chesWithSameChassisID = inContext.getCheMapper().getByFilter(new CheHandler.FilterForOthersWithSameChassisIdAsUs(inCarryChe, inChassisNaturalkey));
    // This check only ends the method early; an empty list would also fall through the loop to
    // null.
    if (chesWithSameChassisID.isEmpty()) {
      return null;
    }
    for (Che che : chesWithSameChassisID) {
      CheECState ecState = che.getECState();
      HasTrailer trailer = ecState.getHasTrailerEnum();
      // A CHE whose trailer state is HAS_NOMINATED_TRAILER is only logged and skipped. The first
      // CHE in mapper order with any other state wins. For example, states [nominated, specific]
      // return the second CHE's key.
      if (HasTrailer.HAS_NOMINATED_TRAILER.equals(trailer)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Desired chassis %s is nominated for %s", inChassisNaturalkey, che.toLogString()));
        }
      } else { //Then it is in use
        // Every trailer state other than nominated counts as in use here, including states not
        // checked by name.
        return che.getNaturalKey();
      }
    }
    // Reached when every matching CHE only has the chassis nominated.
    return null;
  }

  /**
   * Gets the che with nominated chassis
   *
   * @param inCarryChe
   * @param inChassisNaturalkey
   * @param inContext
   * @return
   */
  @Nullable
  public static CheNaturalKey otherCheNominatedChassis(@Nullable Che inCarryChe,
                                                       @NotNull ContainerNaturalKey inChassisNaturalkey,
                                                       @NotNull IEcn4Context inContext) {
    // Same lookup as otherCheAttachedToChassis, but the test is inverted.
    List<Che> chesWithSameChassisID = inContext.getCheMapper().getByFilter(new CheHandler.FilterForOthersWithSameChassisIdAsUs(inCarryChe, inChassisNaturalkey));
    if (chesWithSameChassisID.isEmpty()) {
      return null;
    }
    for (Che che : chesWithSameChassisID) {
      CheECState ecState = che.getECState();
      HasTrailer trailer = ecState.getHasTrailerEnum();
      // The first CHE with the chassis merely nominated is returned. CHEs holding it in any other
      // state are passed over. For example, states [specific, nominated] return the second CHE's
      // key.
      if (HasTrailer.HAS_NOMINATED_TRAILER.equals(trailer)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Desired chassis %s is nominated for %s", inChassisNaturalkey, che.toLogString()));
        }
        return che.getNaturalKey();
      }
    }
    // Null when no matching CHE has the chassis nominated, even if some CHE uses it.
    return null;
  }

  /**
   * Asks the chassis extension if the plugged in chassis is valid for pull
   *
   * @param inChassisID
   * @param inChe
   * @param inCheWorkInstructions
   * @param inContext
   * @return
   */
  @NotNull
  public static XmlRdtError getValidChassisForPull(@NotNull String inChassisID,
                                                   @NotNull Che inChe,
                                                   @NotNull List<WorkInstruction> inCheWorkInstructions,
                                                   @NotNull IEcn4Context inContext) {
    // The validator is fetched from the registry on each call through getDefault on the chassis
    // validation manager; nothing is cached in this class.
    IExtensionManagerRegistry xmreg = inContext.getExtensionManagerRegistry();
    IExtensionManager<IChassisValidator> chassisValMngr = xmreg.getChassisValidationManager();
    IChassisValidator chassisValidator = chassisValMngr.getDefault(inContext);
    ContainerNaturalKey chassisNaturalKey = ContainerNaturalKey.get(inChassisID);
    // With no work instructions the chassis is checked for a plain pull; otherwise it is checked
    // against the supplied jobs. So an empty list alone decides which validator method gives the
    // answer.
    XmlRdtError xmlRdtError = inCheWorkInstructions.isEmpty() ? chassisValidator.isChassisValidForPull(chassisNaturalKey, inChe) :
            chassisValidator.isChassisValidForJobs(chassisNaturalKey, inChe, inCheWorkInstructions);
    return xmlRdtError;
  }


  /**
   * Determines if the supplied chassis is valid for the supplied Che.
   *
   * @param inChassisID
   * @param inChe
   * @param inContext
   */
  @NotNull
  @SuppressWarnings("unused")
  public static XmlRdtError isChassisValidForChe(@NotNull String inChassisID,
                                                 @NotNull Che inChe,
                                                 @NotNull IEcn4Context inContext) {
    // Same validator lookup as getValidChassisForPull, but no jobs are involved.
    IExtensionManagerRegistry springTAPIEM = inContext.getExtensionManagerRegistry();
    IExtensionManager<IChassisValidator> chassisValidationManager = springTAPIEM.getChassisValidationManager();
    IChassisValidator chassisValidator = chassisValidationManager.getDefault(inContext);
    ContainerNaturalKey chassisNaturalKey = ContainerNaturalKey.get(inChassisID);
    // The answer depends only on the chassis key and the CHE and is returned unchanged.
    return chassisValidator.isChassisValidForChe(chassisNaturalKey, inChe);
  }

  /**
   * Gets the chassis associated with the supplied work instruction if any.
   *
   * @param inWorkInstruction     The work instructions that may have a container with a chassis unit
   * @param inContext
   * @return the relevant Chassis or null if chassis not found or not a container.
   */
  @Nullable
  public static Container getChassisFromCheOrWorkInstruction(@NotNull final WorkInstruction inWorkInstruction, @Nullable final Che inITV, @NotNull final IEcn4Context inContext) {
    // The chassis id is resolved by priority: the ITV's specifically attached chassis, then the
    // chassis married to the work instruction's container, then the chassis assigned on the work
    // instruction. Each later source is read only while the id is still blank.
    String chassisID = null;
    // A null ITV skips the first source, so the work instruction alone decides.
    if (inITV != null) {
      CheECState ecState = inITV.getECState();
      // Only a specific attachment counts; any other trailer state leaves chassisID null so the
      // later sources are tried.
      if (ecState.isAttachedToSpecificTrailer()) {
        chassisID = ecState.getAttachedChassisId();
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Found Che %s has assigned chassis %s", inITV.getFullName(), StringUtils.isNotBlank(chassisID) ? chassisID : "null"));
        }

      }
    }
    // isBlank treats null, empty and whitespace alike, so any of them moves on to the container.
    if (StringUtils.isBlank(chassisID)) {
      Container container = inWorkInstruction.getContainer();
      // With no container the id becomes an empty string, which still counts as blank for the next
      // step.
      chassisID = container != null ? container.getChassis() : "";
      if (container != null && LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Found %s has married to %s", container.toLogString(), StringUtils.isNotBlank(chassisID) ? chassisID : "no chassis or cassette"));
      }
    }
    // Last fallback is the chassis id assigned on the work instruction itself, which may also be
    // blank.
    if (StringUtils.isBlank(chassisID)) {
      chassisID = inWorkInstruction.getAssignedChassId(); //May be null
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Found %s has %s dispatched by PR-TT", inWorkInstruction.toLogString(), StringUtils.isNotBlank(chassisID) ? chassisID : "no chassis or cassette"));
      }
    }
    // The record is loaded only once some source has produced a non-blank id.
    if (StringUtils.isNotBlank(chassisID)) {
      // Copied into a final local so the anonymous read action can capture it.
      final String chassisIdString = chassisID;
      final ContainerHandler containerHandler = new ContainerHandler(inContext);
      assert chassisID != null;
      // The handler lookup runs inside run, which execute invokes; the result travels back in the
      // ActionResult.
      AbstractReadAction<Container> ra = new AbstractReadAction<Container>(inContext) {
        @Override
        protected void run(ActionResult<Container> inResult) {
          Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisIdString));
          // The handler's container is passed through DomainObjectHandler.replicate with depth 0
          // before being stored as the result.
          inResult.setResultValue(DomainObjectHandler.replicate(chassis, 0));
        }
      };
      // No throwExceptionIfExists call is made here; only the result value is read, and a null
      // value is returned as is.
      ActionResult<Container> actionResult = ra.execute();
      Container chassis = actionResult.getResultValue();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%s found in system ", chassis != null ? chassis.toLogString() : "no chassis or cassette"));
      }
      return chassis;
    }
    // Reached only when all three sources gave a blank id.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("No Chassis associated with %s", inWorkInstruction.toLogString()));
    }
    return null;
  }

  /**
   * Checks if a container requires divorcing from a chassis/cassette and performs the divorce if needed
   */
  public static void divorceContainersIfNeeded(@NotNull List<Container> inContainers, @Nullable String inPosition, @NotNull IEcn4Context inContext) {
    // An empty list is only logged as an error; the loop then does nothing and the method returns
    // normally.
    if (inContainers.isEmpty()) {
      LOGGER.error("No containers found during divorce procecing");
    }
    for (Container container : inContainers) {
      // Null entries are logged and skipped so the remaining containers are still processed.
      if (container == null) {
        LOGGER.error("Found a null containe in the inContainerList");
        continue;
      }
      // Units for which isAContainer is false are skipped before the chassis check.
      if (!container.isAContainer()) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("%s is not a container, no divorce needed", container.toLogString()));
        }
        continue;
      }
      // Only containers with a non-blank chassis id go on to the divorce step.
      if (!doesContainerNeedDivorce(container)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Detected divorce not needed for %s", container.toLogString()));
        }
        continue;
      }
      // The position is read only for the warning below; the divorce itself picks its own
      // position.
      ContainerPosition position = container.getPosition();
      // A container outside the yard loc type is still divorced; this check only adds a warning.
      if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(position.getLocType())) {
        LOGGER.warn(String.format("%s not in yard %s, proceeding with divorce", container.toLogString(), position.toLogString()));
      }
      //May be we need a better check here
      divorceContainerFromChassis(container, inPosition, inContext);
    }
  }


  /**
   * Performs the actual divorce using the plugin
   *
   * @param inContainer  the detached container
   * @param inPosition   the yard position needed for divorce
   * @param inContext    the current context
   */
  public static void divorceContainerFromChassis(@NotNull Container inContainer, @Nullable String inPosition, @NotNull IEcn4Context inContext) {
    // Delegates to the default validator's divorceChassis, keyed by the chassis id stored on the
    // container.
    final IExtensionManager<IChassisValidator> chassisValidationManager = inContext.getExtensionManagerRegistry().getChassisValidationManager();
    final IChassisValidator chassisValidator = chassisValidationManager.getDefault(inContext);
    // Position choice: a non-blank inPosition wins. Otherwise a container whose loc type is the
    // yard type gives its loc slot, and any other container gives an empty string. For example, a
    // blank inPosition and a yard container at slot B12 give B12.
    String position = StringUtils.isNotBlank(inPosition) ? inPosition : AbstractXpsYardBin.LOC_TYPE_YARD.equals(inContainer.getPosition().getLocType()) ? inContainer.getPosition().getLocSlot() : StringUtils.EMPTY;
    assert position != null;
    // The returned error is only logged at debug level. The method returns nothing, so callers
    // such as divorceContainersIfNeeded cannot tell whether the validator refused.
    XmlRdtError error = chassisValidator.divorceChassis(ContainerNaturalKey.get(inContainer.getChassis()), inContainer, position);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Chassis Divorce %d-%s", error.getId(), error.getDescription()));
    }
  }

  /**
   * Checks if a particular container is on a chassis and therefore needs to be divorced
   */
  private static boolean doesContainerNeedDivorce(@NotNull Container inContainer) {
    // Needing a divorce means only that the chassis id is non-blank; the chassis record itself is
    // not looked up.
    String chassisID = inContainer.getChassis();
    if (StringUtils.isBlank(chassisID)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("container: %s has no chassis associated", inContainer.toLogString()));
      }
      return false;
    }
    // Any non-blank id returns true, even one that names no stored chassis.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Detected container %s on chassis %s", inContainer.toLogString(), chassisID));
    }
    return true;
  }

  /**
   * Validates a chassis before dropping the list of containerList onto it
   */
  @SuppressWarnings("unused")
  public static XmlRdtError preDropContainerOntoChassisValidation(@NotNull String inChassisId, @NotNull List<Container> inContainers, @Nullable final Che inCarryChe, @NotNull final AbstractChassisValidator.ValidationType inValidationType, @NotNull IEcn4Context inContext) {
    // Asks the validator only whether the drop is allowed; dropContainerOntoChassis below calls
    // isChassisValidForDropAndMarry instead.
    IExtensionManager<IChassisValidator> chassisValidationManager = inContext.getExtensionManagerRegistry().getChassisValidationManager();

    IChassisValidator chassisValidator = chassisValidationManager.getDefault(inContext);
    // A null inCarryChe is passed on unchanged; the validation type tells the validator which
    // checks to apply.
    XmlRdtError rdtError = chassisValidator.isChassisValidForDrop(ContainerNaturalKey.get(inChassisId), inCarryChe, inContainers, inValidationType);

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("%s Chassis Drop: %s", rdtError.getId(), rdtError.getDescription()));
    }
    return rdtError;
  }

  /**
   * Validates and marries a chassis with containers
   */
  public static XmlRdtError dropContainerOntoChassis(@NotNull String inChassisId, @NotNull List<Container> inContainers,
                                                     @Nullable final Che inCarryChe,
                                                     @NotNull final AbstractChassisValidator.ValidationType inValidationType,
                                                     @NotNull IEcn4Context inContext) {
    // Same validator lookup as preDropContainerOntoChassisValidation.
    IExtensionManager<IChassisValidator> chassisValidationManager = inContext.getExtensionManagerRegistry().getChassisValidationManager();

    IChassisValidator chassisValidator = chassisValidationManager.getDefault(inContext);
    // Differs from the pre-drop check only in the validator method called; the validator decides
    // whether the marriage happens. Both methods log the result at info level and return it
    // unchanged.
    XmlRdtError rdtError = chassisValidator.isChassisValidForDropAndMarry(ContainerNaturalKey.get(inChassisId), inCarryChe, inContainers, inValidationType);

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("%s Chassis Drop: %s", rdtError.getId(), rdtError.getDescription()));
    }
    return rdtError;
  }

  /**
   * gets a replica of a persistent CHE from a natural key.  Returns null if not found
   *
   * @param inCheNaturalKey
   * @param inContext
   * @return
   */
  @Nullable
  public static Che getCheFromNaturalKey(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) {
    // The handler is built outside the action and captured by the anonymous class.
    final CheHandler cheHandler = new CheHandler(inContext);
    AbstractReadAction<Che> ra = new AbstractReadAction<Che>(inContext) {
      @Override
      protected void run(ActionResult<Che> inResult) {
        // A missing CHE sets a null result and logs a warning instead of failing.
        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        if (che == null) {
          inResult.setResultValue(null);
          LOGGER.warn(String.format("Unable to resolve CHE from ID %s", inCheNaturalKey));
        } else {
          inResult.setResultValue((Che) che.replicate(0));
        }
      }
    };
    ActionResult<Che> actionResult = ra.execute();
    // Any exception held in the result is rethrown here before the value is read.
    actionResult.throwExceptionIfExists();
    Che retVal = actionResult.getResultValue();
    return retVal != null ? retVal : null;
  }


  /**
   * obtains the chassis id from a given position
   *
   * @param inPosition
   * @param inContext
   * @return null if chassis not found or if the position is a logical block
   */
  @Nullable
  public static String getChassisIdFromPosition(@NotNull String inPosition, @NotNull IEcn4Context inContext) {
    // Only the first chassis listed for the position is used, so when a slot holds several chassis
    // the others are ignored.
    Container chassisFromPosition = getFirstChassisFromPosition(inPosition, inContext);
    return chassisFromPosition != null ? chassisFromPosition.getEquipmentId() : null;
  }


  /**
   * obtains the chassis from given natural key
   *
   * @param inChassisNaturalKey
   * @param inContext
   * @return null if chassis not found
   */
  @Nullable
  public static Container getContainerFromNaturalKey(@NotNull final ContainerNaturalKey inChassisNaturalKey,
                                                     @NotNull final IEcn4Context inContext) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Processing getContainerFromNaturalKey for %s...", inChassisNaturalKey.toString()));
    }
    // Unlike most lookups here, the ContainerHandler is created inside run.
    AbstractReadAction<Container> ra = new AbstractReadAction<Container>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<Container> inResult) {
        // Building the handler inside run means each call works with a handler created within the
        // action.
        ContainerHandler containerHandler = new ContainerHandler(inContext);
        Container chassis = containerHandler.getContainerByNaturalKey(inChassisNaturalKey);
        if (chassis == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("getContainerFromNaturalKey for %s does NOT EXIST", inChassisNaturalKey.toString()));
          }
          inResult.setResultValue(null);
        } else {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("getContainerFromNaturalKey for %s does EXIST", inChassisNaturalKey.toString()));
          }
          // The container's own replicate is cast back to Container here, rather than going
          // through DomainObjectHandler.
          inResult.setResultValue((Container) chassis.replicate(0));
        }
      }
    };
    // Exceptions held in the result are not rethrown here; only the value is returned.
    ActionResult<Container> actionResult = ra.execute();
    return actionResult.getResultValue();
  }

  /**
   * Walks a yard stack tier by tier in the iterator's downward order and returns the first
   * chassis-like container found, replicated. It returns null when the slot is blank, when its bin
   * cannot be resolved, when the bin is not an XpsYardStack, or when no tier holds a chassis. The
   * PDS_TRT shared parameter decides whether a slot given with a tier must match each unit's own
   * slot exactly.
   */
  @Nullable
  public static Container resolveChassisFromYardLocSlot(@NotNull IEcn4Context inContext, @Nullable String inLocSlot){
    if (StringUtils.isBlank(inLocSlot)) {
      return null;
    }
    // The slot is reduced to its bin name, and the bin lookup uses that name rather than the full
    // slot.
    String locSlotBinName = StorageIndex.getBinNameForSlot(inLocSlot);
    IXpsYardBin locSlotBin = Ecn4Util.getBin(locSlotBinName, inContext);
    if (locSlotBin == null) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("Cannot find chassis because yard bin cannot be resolved for location slot " + inLocSlot);
      }
      return null;
    }

    // Only an XpsYardStack can be walked by tier; any other bin type is reported as a logical
    // block and gives null.
    if (!(locSlotBin instanceof XpsYardStack)) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Cannot find container because the slot %s is a logical block", inLocSlot));
      }
      return null;
    }

    // Whether the requested slot carries a tier matters in the skip rule below.
    boolean locSlotHasTier = XpsYardModel.hasTier(inLocSlot);
    XpsYardStack xpsYardStack = (XpsYardStack) locSlotBin;
    // The iterator is created for Container.class, which the later cast of each positionable
    // relies on.
    StowedTierIterator binIterator = StowedTierIterator.createDownwardIterator(xpsYardStack,
            Container.class, inContext);
    IXpsYardBlock block = xpsYardStack.getBlock();
    List<Container> containers = new ArrayList<>();
    SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(inContext);
    // A missing parameter value counts as false, which turns off the exact-slot rule.
    boolean pdsTRT = Ecn4Util.toPrimitiveDefaultFalse(sharedParameterHandler.getEcParameterAsBoolean(EcParameter.PDS_TRT));
    // The search stops at the first tier that yields any chassis, so tiers further down are never
    // examined once one is found.
    while (binIterator.hasDown()) {
      final List<IPositionable> tierContents = binIterator.down().getContents();
      for (IPositionable positionable : tierContents) {
        final String positionableLocSlot = positionable.getLocSlot();
        IXpsYardBin positionableLocSlotBin = Ecn4Util.getBin(locSlotBinName, inContext);
        if (!locSlotBin.equals(positionableLocSlotBin)) {
          LOGGER.error(String.format("Unable to check tier contents for position %s as the tier iterator is corrupted.",
                  inLocSlot));
          continue;
        }
        if (block == null) {
          LOGGER.error(String.format("invalid block for the location %s.", inLocSlot));
          continue;
        } else if (positionableLocSlot == null) {
          LOGGER.error("invalid location slot");
          continue;
        } else if (locSlotHasTier && !block.isWheeled() && pdsTRT && !positionableLocSlot.equals(inLocSlot)) {
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("LocSlot has tier and block is not wheeled obviously but positionableLocSlot >%s< is not equal to provided loc slot >%s<",
                    positionableLocSlot, inLocSlot));
          }
          continue;
        }
        // Each accepted unit must be both a container and chassis-like to be collected.
        Container equipmentsInLocation = (Container) positionable;
        if (equipmentsInLocation != null && equipmentsInLocation.isAContainer() &&
                equipmentsInLocation.isChassisLike()) {
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("equipment id %s of type chassis found with unit combo %s",
                    equipmentsInLocation.getEquipmentId(), equipmentsInLocation.getUnitCombo()));
          }
          containers.add(DomainObjectHandler.replicate((Container) positionable, 0));
        }
      }
      // Checked after each whole tier, so if one tier holds several chassis the first one added is
      // returned.
      if (!containers.isEmpty()) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("no of equipments %s found in position %s resolved the equipment id %s",
                  containers.size(), locSlotBinName, containers.get(0).getEquipmentId()));
        }
        return containers.get(0);
      }
    }
    // Reached when every tier was scanned without finding a chassis.
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Could not find chassis in slot " + inLocSlot);
    }
    return null;
  }

  /**
   * Ghetto method to see if a given chassis is "laden" in other words, is it carrying a container?
   *
   * @return the laden Chassis
   */
  @Nullable
  public static Container getLadenChassis(@NotNull final String inChassisId, @NotNull final IEcn4Context inContext) {
    // The handler is created once and captured by the read action.
    final ContainerHandler containerHandler = new ContainerHandler(inContext);
    AbstractAction<Container> containerAbstractAction = new AbstractReadAction<Container>(inContext) {
      @Override
      protected void run(ActionResult<Container> inResult) {
        Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(inChassisId));
        if (chassis == null) {
          inResult.setResultValue(null);
        } else { //See if it is laden
          // The units sharing the chassis's unit combo are fetched. Any unit in that group that is
          // not chassis-like makes the chassis laden. For example, a combo holding the chassis and
          // one container returns the chassis; a combo holding only the chassis returns null.
          final List<Container> units = containerHandler.getContainersByUnitCombo(chassis.getUnitCombo(), inContext);
          List<Container> mountedContainers = units.stream().filter(inContainer -> !inContainer.isChassisLike()).collect(Collectors.toList());
          if (mountedContainers.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug(String.format("Chassis %s is not laden/mounted", chassis.toLogString()));
            }
            inResult.setResultValue(null);
          } else {
            // Unlike most lookups here, the handler's object is returned without replicate.
            inResult.setResultValue(chassis);
          }
        }
      }
    };
    ActionResult<Container> actionResult = containerAbstractAction.execute();
    actionResult.throwExceptionIfExists();
    return actionResult.getResultValue();
  }

  /**
   * A method to obtain the chassis if mounted.
   *
   * @param inChassisID the chassis ID we are looking for
   * @return the list of containerList either a mounted container/cassette or an empty list if neither found
   */
  @NotNull
  @SuppressWarnings("unused")
  public static List<Container> getContainersFromChassis(@Nullable final String inChassisID, @NotNull IEcn4Context inContext) {
    // A blank id returns an empty list without running any action.
    if (StringUtils.isBlank(inChassisID)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Can not get Container from null chassis");
      }
      return Collections.emptyList();
    }
    final ContainerHandler containerHandler = new ContainerHandler(inContext);
    final AbstractReadAction<List<Container>> cba = new AbstractReadAction<List<Container>>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<List<Container>> inResult) {
        //Simplified search
        Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(inChassisID));

        if (chassis == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Could not find chassis from %s", inChassisID));
          }
          // A null result here is turned into an empty list after execute.
          inResult.setResultValue(null);
          return;
        }
        // The related containers are whatever the handler reports for this chassis, returned as
        // they come.
        inResult.setResultValue(containerHandler.getRelatedContainers(chassis, inContext));
      }
    };

    // No throwExceptionIfExists call is made, so only the value is inspected.
    ActionResult<List<Container>> actionResult = cba.execute();
    List<Container> retList = actionResult.getResultValue();
    //Forcing any other layer to check for null value is error prone ,hence better to null check here
    return retList == null ? Collections.emptyList() : retList;

  }

  /**
   * Generates a map of equipment id to chassis id
   *
   * @param inChassisIDs
   * @param inContext
   * @return returns either a map of container natural keys to chassis id or container natural keys from chassis id
   */
  @NotNull
  public static Map<ContainerNaturalKey, String> getMapOfContainerIDsToChassisIDs(@NotNull final Set<String> inChassisIDs, @NotNull IEcn4Context inContext) {
    // If a container is linked to several of the given chassis ids, the id iterated last
    // overwrites the earlier ones, so the set's iteration order decides which id is kept.
    Map<ContainerNaturalKey, String> containerList = new HashMap<>();
    for (final String chassisId : inChassisIDs) {
      // Each id runs its own read action through getContainersFromChassis, so n ids cost n
      // separate lookups. Blank ids contribute nothing.
      final Set<ContainerNaturalKey> containerNKs = getContainerNKsFromChassis(chassisId, inContext);
      for (ContainerNaturalKey containerNaturalKey : containerNKs) {
        containerList.put(containerNaturalKey, chassisId);
      }
    }
    return containerList;
  }

  /**
   * generates a map of chassis id to xml rdt positions
   *
   * @param inXmlRdtPositions
   * @return
   */
  @NotNull
  public static Map<String, XmlRdtPosition> getMapOfChassisIdToXmlRdtPosition(@NotNull final List<XmlRdtPosition> inXmlRdtPositions) {
    Map<String, XmlRdtPosition> chassisAndPositionMap = new HashMap<String, XmlRdtPosition>();
    for (XmlRdtPosition position : inXmlRdtPositions) {
      String chassisID = position.getChassisID();
      // Null or blank chassis ids are skipped. For duplicate ids the later position in the list
      // overwrites the earlier one; for example, positions P1 and P2 both naming chassis C1 map C1
      // to P2.
      if (!StringUtils.isNotBlank(chassisID)) {
        continue;
      }
      chassisAndPositionMap.put(chassisID, position);
    }
    return chassisAndPositionMap;
  }


  /**
   * obtains the chassis using a given chassisId
   *
   * @param inChassisId the search key
   * @param inContext   the context for our search
   * @return the equipment matching searching key if found, if not found, null
   */
  @Nullable
  public static Container getAttachedChassis(@NotNull final String inChassisId, @NotNull final IEcn4Context inContext) {
    // Same lookup as getContainerFromNaturalKey, but it uses DomainObjectHandler.replicate and
    // rethrows captured exceptions.
    final ContainerHandler containerHandler = new ContainerHandler(inContext);
    AbstractAction<Container> action = new AbstractReadAction<Container>(inContext) {
      @Override
      protected void run(ActionResult<Container> inResult) {
        Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(inChassisId));
        if (chassis == null) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Couldn't find a chassis with chassisId %s", inChassisId));
          }
          inResult.setResultValue(null);
          return;
        }
        // The replicated record is stored whether or not it is chassis-like; the method does not
        // check the unit kind.
        inResult.setResultValue(DomainObjectHandler.replicate(chassis, 0));
      }
    };
    ActionResult<Container> actionResult = action.execute();
    // Failures inside run surface here as exceptions rather than a null result.
    actionResult.throwExceptionIfExists();
    Container attachedChassis = actionResult.getResultValue();
    return attachedChassis;
  }

  /**
   * Moves a laden chassis and its mounted units to inPosition in the yard through EcOperations
   * inside a write action. It then saves the position of each chassis-like unit that comes back. A
   * null chassis or an empty position returns without acting. The earliest work instruction of the
   * current work assignment version drives the move.
   */
  public static void inventoryLadenChassis(@NotNull final WorkAssignment inWorkAssignment,
                                           @Nullable final Container inChassis,
                                           @Nullable final String inPosition,
                                           @Nullable final LocOrientation inLocOrientation, @Nullable final String inAction, @NotNull final IEcn4Context inContext) {
    if (inChassis == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Unable to update the location of null chassis");
      }
      return;
    }
    // Uses isEmpty, not isBlank, so a whitespace-only position passes this check.
    if (StringUtils.isEmpty(inPosition)) {
      LOGGER.error(String.format("Unable to inventory %s to null position", inChassis.toLogString()));
      return;
    }

    final EcOperations ecOperations = new EcOperations(inContext);
    final CheHandler cheHandler = new CheHandler(inContext);
    AbstractWriteAction<Void> ra = new AbstractWriteAction<Void>(inContext) {

      @Override
      protected void run(ActionResult<Void> inResult) {
        // Re-reads the current version of the work assignment inside the write action instead of
        // using the passed object directly.
        WorkAssignment currentWorkAssignment = cheHandler.getRequiredCurrentVersion(inWorkAssignment);
        WorkInstruction workInstruction = currentWorkAssignment.getEarliestWorkInstruction(inContext);
        // With no work instruction the run body returns early and nothing is inventoried. The
        // method has no return value to report this.
        if (workInstruction == null) {
          LOGGER.error(String.format("Cannot find work instruction for %s", currentWorkAssignment.toLogString()));
          return;
        }

        // A missing yard model also ends the run body quietly after an error log.
        IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();
        if (xpsYardModel == null) {
          LOGGER.error("Cannot find yard model abort position update");
          return;
        }
        String yardCode = xpsYardModel.getYardCode();

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Found yard code %s and yard model %s while updating chassis %s location ", yardCode, xpsYardModel, inChassis.getEquipmentId()));
        }
        // Passes the yard loc type and the yard model's code with the position, orientation and
        // action; the result lists the units EcOperations handled.
        List<IUnit> units = ecOperations.inventoryLadenChassisLocation(currentWorkAssignment, inChassis, workInstruction, AbstractXpsYardBin.LOC_TYPE_YARD, yardCode, inPosition, inLocOrientation, inAction);
        for (IUnit unit : units) {
          Container container = (Container) unit;

          // Each unit is cast to Container, and units that are not chassis-like get no position
          // write here.
          if (!container.isChassisLike()) {
            continue;
          }
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("updating location for laden chassis %s and location as %s ", container.getEquipmentId(), container.getPosition().getLocSlot()));
          }
          IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
          ContainerPosition containerPosition = container.getPosition();
          // The chassis position is persisted through the mapper inside the same write action as
          // the move.
          containerPositionMapper.update(containerPosition);
        }

      }
    };
    ra.execute();
  }

  /**
   * Retrieves the container natural keys from chassis
   *
   * @param inChassisID
   * @param inContext
   * @return empty set in case of errors.  A populated set otherwise
   */
  @NotNull
  public static Set<ContainerNaturalKey> getContainerNKsFromChassis(@Nullable String inChassisID, @NotNull IEcn4Context inContext) {
    // A null or blank id gives an empty list and so an empty set.
    final List<Container> containers = getContainersFromChassis(inChassisID, inContext);
    // Duplicate natural keys collapse into one entry of the set.
    return ImmutableSet.copyOf(Iterables.transform(containers, new Function<Container, ContainerNaturalKey>() {
      @Override
      public ContainerNaturalKey apply(@Nullable Container inContainer) {
        if (inContainer == null) {
          return null;
        }

        return inContainer.getNaturalKey();
      }
    }));
  }

  /**
   * Goes through a number of combinations to obtain the chassis associated with an ASC drop
   *
   * @param inWorkInstruction
   * @param inCarryChe
   * @param inPosition
   * @param inContext
   * @return null if no chassis found.
   */
  @Nullable
  public static Container getChassisForASCDrop(@NotNull WorkInstruction inWorkInstruction, @Nullable Che inCarryChe, @NotNull String inPosition, @NotNull IEcn4Context inContext) {
    // Both sources are always queried. The chassis found at the position takes priority over the
    // one reported by the CHE or work instruction.
    Container reportedChassis = getChassisFromCheOrWorkInstruction(inWorkInstruction, inCarryChe, inContext);
    Container chassisFromPosition = getFirstChassisFromPosition(inPosition, inContext);
    Container chassis = chassisFromPosition != null ? chassisFromPosition : reportedChassis;
    // A mismatch between the two chassis is only logged at info level. For example, reported C1
    // and position C2 return C2; reported C1 and an empty position return C1.
    if (reportedChassis != null && chassisFromPosition != null && !reportedChassis.equalsByKey(chassisFromPosition)) {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Reported %s does not match %s", reportedChassis.toLogString(), chassisFromPosition.toLogString()));
      }
    }
    return chassis;
  }

  /**
   * Gets the work instructions that has the nominated chassis should be unique, return the first one
   *
   * @param inChassis
   * @param inContext
   * @return
   */
  @Nullable
  @SuppressWarnings("unused")
  public static WorkInstruction getWorkInstructionFromNominatedChassis(@NotNull final Container inChassis, @NotNull IEcn4Context inContext) {
    // Returns the match only if it is not complete; a complete match gives null, and no other
    // candidate is searched.
    AbstractReadAction<WorkInstruction> ra = new AbstractReadAction<WorkInstruction>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<WorkInstruction> inResult) {
        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        WorkInstruction workInstruction = workInstructionHandler.getWorkInstructionByFilter(new IWorkInstructionFilter() {
          @Override
          public boolean accept(@NotNull WorkInstruction inCandidate) {
            String assignedChassisId = inCandidate.getAssignedChassId();
            // The comparison ignores case and skips instructions with no assigned chassis id. When
            // several instructions match, the handler decides which one is returned.
            return assignedChassisId != null && assignedChassisId.equalsIgnoreCase(inChassis.getEquipmentId());
          }
        });
        // Only an incomplete instruction is replicated and returned.
        if (workInstruction != null && !workInstruction.isComplete()) {
          inResult.setResultValue(DomainObjectHandler.replicate(workInstruction, 0));
          return;
        }
        inResult.setResultValue(null);
      }
    };
    ActionResult<WorkInstruction> actionResult = ra.execute();
    return actionResult.getResultValue();
  }

  //Same as getFirstChassisFromPosition
  @Deprecated
  @Nullable
  public static Container getChassisFromPosition(@NotNull String inPosition, @NotNull IEcn4Context inContext) {
    return getFirstChassisFromPosition(inPosition, inContext);
  }

  /**
   * Returns the first bare chassis from getBareChassisListFromPosition, or null when that list is
   * empty.
   */
  @Nullable
  public static Container getFirstBareChassisFromPosition(@NotNull String inPosition, @NotNull IEcn4Context inContext) {
    List<Container> chassisList = getBareChassisListFromPosition(inPosition, inContext);
    return chassisList.isEmpty() ? null : chassisList.get(0);
  }

  /**
   * Obtains a list of bare chassis from a given location slot
   *
   * @param inPosition the location that we are looking for a chassis
   * @param inContext  the context we are looking for the chassis
   * @return list of all bare chassis in the given position
   */
  @NotNull
  public static List<Container> getBareChassisListFromPosition(@NotNull final String inPosition, @NotNull final IEcn4Context inContext) {
    final ContainerHandler containerHandler = new ContainerHandler(inContext);
    AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(inContext) {
      @Override
      protected void run(ActionResult<List<Container>> inResult) {
        // Which chassis count as bare is left to the handler's getBareChassisListFromLocSlot; a
        // null result becomes an empty list below.
        inResult.setResultValue(containerHandler.getBareChassisListFromLocSlot(inPosition, inContext));
      }
    };
    ActionResult<List<Container>> actionResult = action.execute();
    List<Container> returnList = actionResult.getResultValue();
    return returnList == null ? Collections.emptyList() : returnList;
  }


  /**
   * Returns the first element in the handler's order. getChassisIdFromPosition and
   * getChassisForASCDrop depend on that order when a slot holds several chassis.
   */
  @Nullable
  public static Container getFirstChassisFromPosition(@NotNull String inPosition, @NotNull IEcn4Context inContext) {
    List<Container> chassisList = getChassisListFromPosition(inPosition, inContext);
    return chassisList.isEmpty() ? null : chassisList.get(0);
  }

  /**
   * Obtains a list of chassis from a given location slot
   *
   * @param inPosition the location that we are looking for a chassis
   * @param inContext  the context we are looking for the chassis
   * @return list of all chassis in the given position
   */
  @NotNull
  public static List<Container> getChassisListFromPosition(@NotNull final String inPosition, @NotNull final IEcn4Context inContext) {
    final ContainerHandler containerHandler = new ContainerHandler(inContext);
    AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<List<Container>> inResult) {
        // Uses getAllChassisListFromLocSlot, the all-chassis counterpart of the bare-only query
        // above.
        inResult.setResultValue(containerHandler.getAllChassisListFromLocSlot(inPosition, inContext));
      }
    };
    ActionResult<List<Container>> actionResult = action.execute();
    List<Container> returnList = actionResult.getResultValue();
    return returnList == null ? Collections.emptyList() : returnList;
  }


  /**
   * Gets a list of ches that are using a given chassis.  This could be a singleton list or empty list Should
   * only be 1
   *
   * @param inCarryChe          the Che that we should ignore.
   * @param inChassisNaturalkey the chassis natural key
   * @param inContext           our context
   * @return the list of CHE natural keys using the same chassis
   */
  @NotNull
  @SuppressWarnings("unused")
  public static List<CheNaturalKey> findOtherCheUsingThisChassis(@NotNull final Che inCarryChe,
                                                                 @NotNull final ContainerNaturalKey inChassisNaturalkey, final IEcn4Context inContext) {
    // The whole mapper query runs inside the read action, and only natural keys leave it.
    AbstractAction<List<CheNaturalKey>> actionResult = new AbstractReadAction<List<CheNaturalKey>>(inContext) {
      @Override
      protected void run(ActionResult<List<CheNaturalKey>> inResult) {
        // Uses the attached-to-same-chassis filter. otherCheAttachedToChassis instead uses the
        // same-chassis-id filter and inspects the trailer state itself.
        List<Che> chesWithSameChassisID = inContext.getCheMapper().getByFilter(new CheHandler.FilterForOthersAttachedToSameChassisIdAsUs(inCarryChe, inChassisNaturalkey));
        List<CheNaturalKey> naturalKeys = ImmutableList.copyOf(Iterables.transform(chesWithSameChassisID, new Function<Che, CheNaturalKey>() {
          @Override
          public CheNaturalKey apply(@Nullable Che inFromChe) {
            if (inFromChe == null) {
              return null;
            }
            return inFromChe.getNaturalKey();
          }
        }));

        inResult.setResultValue(naturalKeys);
      }
    };
    ActionResult<List<CheNaturalKey>> result = actionResult.execute();
    result.throwExceptionIfExists();
    List<CheNaturalKey> retVal = result.getResultValue();
    // A null result is turned into an empty list, so callers never receive null.
    return retVal != null ? retVal : Collections.emptyList();
  }

  /**
   * Filters out non chassis equipment. The unit combo value is only logged.
   *
   * @param inChassis the equipment to check
   * @return a list holding only the given equipment if it is chassis like, otherwise an empty list
   */
  @NotNull
  public static List<Container> validateChassisAndUnitCombo(@NotNull final Container inChassis) {
    // The unit combo and its zero case are only logged at trace level; neither affects the result.
    long unitCombo = inChassis.getUnitCombo();
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Unit combo value %s for the equipment id %s and validate for chassis type %s",
              unitCombo, inChassis.getEquipmentId(), inChassis.isChassisLike()));
    }
    if (unitCombo == 0 && LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("unit combo value found 0 for equipment %s",
              inChassis.getEquipmentId()));
    }
    // The only rule is isChassisLike: a chassis-like unit gives a one-element list [inChassis],
    // and anything else gives an empty list.
    if (!inChassis.isChassisLike()) {
      return Collections.emptyList();
    }
    // Arrays.asList gives a fixed-size list, so callers cannot add to it.
    return Arrays.asList(inChassis);
  }


  /**
   * Updates the chassis location to CIT if it's parent Chassis Handler is TT
   *
   * @param inChe                      truck handler
   * @param inXpsLogicalBlockPurpose   updated chassis block purpose
   * @param inIsPdsRequest
   * @param inContext                 the context
   */
  public static void updateBareChassisLocation(@NotNull Che inChe, @NotNull String inXpsLogicalBlockPurpose, String inChassis,
                                               boolean inIsPdsRequest, @NotNull IEcn4Context inContext) {
    // Created before the kind check.
    final EcOperations ecOperations = new EcOperations(inContext);
    // Only a CHE of TT kind moves the chassis; any other kind returns at once.
    if (!CheKind.isTT(inChe.getCheKind())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Found che %s is not a truck kind and chassis location not updated to logical block CIT", inChe));
      }
      return;
    }
    AbstractReadAction<Container> action = new AbstractReadAction<Container>(inContext) {
      @Override
      protected void run(ActionResult<Container> inResult) {
        ContainerHandler containerHandler = new ContainerHandler(inContext);
        Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(inChassis));

        inResult.setResultValue(DomainObjectHandler.replicate(chassis, 0));
      }
    };
    ActionResult<Container> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    Container chassis = actionResult.getResultValue();
    // A missing chassis skips every inventory call and is only logged at debug level.
    if (chassis != null) {
      List<WorkInstruction> cheWorkInstructions = ecOperations.getCheWorkInstructions(inChe);
      // For a PDS request or an idle job step, one inventory call is made with no work assignment
      // or instruction. Otherwise one call is made per work instruction of the CHE, each with that
      // instruction's ITV work assignment. For example, a busy CHE with two instructions triggers
      // two calls.
      if (inIsPdsRequest || JobStepStatus.IDLE.equals(inChe.getCheECState().getJobStepStateEnum())) {
        ecOperations.inventoryLocationForBareChassis(null, chassis, null, AbstractXpsYardBin.LOC_TYPE_YARD, inXpsLogicalBlockPurpose);
      } else {
        for (WorkInstruction workInstruction : cheWorkInstructions) {
          ecOperations.inventoryLocationForBareChassis(workInstruction.getWorkExecution().getItvWorkAssignment(), chassis, workInstruction, AbstractXpsYardBin.LOC_TYPE_YARD, inXpsLogicalBlockPurpose);
        }
      }
    } else if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Found che %s is not a truck kind and chassis location not updated to logical block CIT", inChe));
    }

  }

  /**
   * Asks the pull validator whether the pulled chassis has a plan for the given CHE
   *
   * @param inChassis the pulled chassis
   * @param inChe     the CHE pulling the chassis
   * @param inContext the context which the action has to continue in
   * @return the validator result, or an INVALID_TRAILER error if the validator gave no result
   */
  @SuppressWarnings("unused")
  public static XmlRdtError getIsTruckPullJobSwappable(@NotNull final Container inChassis,
                                                       @NotNull final Che inChe,
                                                       @NotNull final IEcn4Context inContext) {
    // A new PullNotAllowedChassisValidator is built here rather than taken from the extension
    // registry.
    final PullNotAllowedChassisValidator pullNotAllowedChassisValidator = new PullNotAllowedChassisValidator();

    AbstractAction<XmlRdtError> action = new AbstractReadAction<XmlRdtError>(inContext) {
      @Override
      protected void run(ActionResult<XmlRdtError> inResult) {
        XmlRdtError xmlRdtError = pullNotAllowedChassisValidator.isPulledChassisHasPlan(inChassis, inChe, inContext);
        inResult.setResultValue(xmlRdtError);
      }
    };
    ActionResult<XmlRdtError> result = action.execute();
    result.throwExceptionIfExists();
    // A null validator answer becomes an INVALID_TRAILER error naming the chassis equipment id, so
    // callers always get an error object.
    if (result.getResultValue() == null) {
      XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_TRAILER, null, inChassis.getEquipmentId());
      return xmlRdtError;
    }
    return result.getResultValue();
  }

  /**
   * sets the parked and waiting attribute in CheEcState to false.
   *
   * @param inCheNaturalKey the che which needs its attribute to be changed
   * @param inContext       our context
   */
  public static void resetParkAndWaitCheEcStateAttribute(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) {
    // The CHE is looked up again by key inside the write action, so the caller only supplies a
    // key.
    CheHandler cheHandler = new CheHandler(inContext);
    AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(ActionResult<Void> inResult) throws IllegalArgumentException {
        Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
        if (che == null) {
          throw new IllegalArgumentException(String.format("Resetting parkedAndWaiting attribute in CheECState failed for che %s because it is an invalid truck", inCheNaturalKey.value()));
        }
        CheECState cheECState = che.getCheECState();
        // The mapper update is issued only when the flag was set, so a CHE already cleared causes
        // no write.
        if (cheECState.isParkedAndWaiting()) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Resetting parkAndWait attribute for Che %s to false", inCheNaturalKey.value()));
          }
          cheECState.setParkedAndWaiting(false);
          inContext.getCheECStateMapper().update(cheECState);
        }
      }
    };
    // An unknown CHE raises IllegalArgumentException in run; after execute, any exception held in
    // the result is rethrown.
    ActionResult<Void> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
  }

  /**
   * 1. PDS.POSITION.UPDATE as per requirement we have to update the ITV not work instruction
   * 2. CHE.STATUS.UPDATE set parked_wait status to false
   *
   * @param inCheWorkAssignment - the work assignment that came as the part of the request
   * @param inChe               - the truck whose attached chassis position we have to update to CITC
   * @param inWorkInstruction   - the work Instruction for which we will obtain a Container to get the chassis
   * @param inContext           - the context for our action
   */
  public static void updateChassisPositionAndResetParkedAndWaitingAttribute(@NotNull final WorkAssignment inCheWorkAssignment,
                                                                            @NotNull final Che inChe,
                                                                            @NotNull final WorkInstruction inWorkInstruction,
                                                                            @NotNull final IEcn4Context inContext) {
    // Without an action type for the CHE nothing happens, including the park-and-wait reset.
    XmlRdtActionType actionType = XmlRdtHelper.getActionType(inChe.getNaturalKey(), inContext);
    if (actionType == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Couldn't inventory chassis to CITC at the moment. Che %s doesn't have an action type", inChe.toLogString()));
      }
      return;
    }
    // The unit must exist and be a container; otherwise processing stops before any state changes.
    IUnit unit = inWorkInstruction.getUnit();
    if (unit == null) {
      LOGGER.error(String.format("Cache corruption %s has no unit associated with it", inWorkInstruction));
      return;
    } else if (!unit.isAContainer()) {
      LOGGER.warn(String.format("Cache corruption %s has no unit associated with it", inWorkInstruction));
      return;
    }
    Container container = (Container) unit;
    // The chassis are found through the container's unit combo, keeping only the chassis-like
    // units with that combo.
    List<Container> containers = getChassisForGivenContainer(container, inContext);
    if (containers.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Couldn't find attached chassis for Che %s", inChe.toLogString()));
      }
      return;
    }
    // The first chassis-like unit in handler order is the one inventoried.
    Container chassis = containers.get(0);
    if (LOGGER.isInfoEnabled()){
      LOGGER.info(String.format("Trying to inventory Che %s 's attached chassis %s to CITC",inChe.toLogString(),chassis != null ?chassis.toLogString() : ""));
    }
    //sets the parked and waiting attribute in CheECState to false.
    resetParkAndWaitCheEcStateAttribute(inChe.getNaturalKey(), inContext);
    // Runs after the reset as a separate write action, so the reset is already applied even if
    // this inventory does nothing. The CITC block purpose name is passed as the position and the
    // action type's name as the action.
    inventoryLadenChassis(inCheWorkAssignment, chassis, XpsLogicalBlockPurpose.CITC.name(), null, actionType.getName(), inContext);
    if (LOGGER.isDebugEnabled()){
      LOGGER.debug(String.format("Successfully inventoried Chassis %s to %s",chassis != null ? chassis.toLogString() :"",XpsLogicalBlockPurpose.CITC.name()));
    }
  }

  /**
   * Returns the chassis-like units among all containers sharing inContainer's unit combo, in
   * handler order. The result is empty when no container shares that combo.
   */
  private static @NotNull List<Container> getChassisForGivenContainer(@NotNull final Container inContainer, @NotNull IEcn4Context inContext) {
    final ContainerHandler containerHandler = new ContainerHandler(inContext);
    Long containerUnitCombo = inContainer.getUnitCombo();
    List<Container> containersWithGivenUnitCombo = containerHandler.getContainersByUnitCombo(containerUnitCombo, inContext);
    if (containersWithGivenUnitCombo.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Couldn't find containers with unit combo %s", containerUnitCombo));
      }
      return Collections.emptyList();
    }
    // Copied into a new ArrayList, so the caller gets a list it can change.
    return Lists.newArrayList(Iterables.filter(containersWithGivenUnitCombo, new Predicate<Container>() {
      @Override
      public boolean apply(@NotNull Container inContainer) {
        return inContainer.isChassisLike();
      }
    }));
  }

  /**
   * For chassis swapping operation
   *
   * @param inChassisId
   * @param inContext
   * @return
   */
  @Nullable
  static Che getConnectedItvToAGivenChassisAlreadyAtRailTz(@NotNull final String inChassisId, @NotNull final IEcn4Context inContext) {
    // Only the CHE found by getConnectedItvToAGivenChassis is considered, and it is kept only if
    // the chassis's current loc slot equals the CHE's last yard position.
    Che connectedITV = getConnectedItvToAGivenChassis(inChassisId, inContext);
    if (connectedITV == null)
      return null;
    // The chassis is read again here, separately from the read inside
    // getConnectedItvToAGivenChassis.
    Container chassis = getContainerFromNaturalKey(ContainerNaturalKey.get(inChassisId), inContext);
    if (chassis != null && chassis.isChassisLike()){
      CheECState cheECState = connectedITV.getCheECState();
      final String chassisLocSlot = chassis.getLocSlot(inContext);
      // For example, chassis slot R1 with a last yard position of R1 returns the CHE; a last yard
      // position of R2 returns null. A null chassis slot never matches.
      boolean chassisMatch = chassisLocSlot !=null && chassisLocSlot.equals(cheECState.getLastYardPosition());
      return chassisMatch ? connectedITV : null;
    }else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Chassis not found for id %s ",inChassisId));
      }
      return null;
    }
  }

  /**
   * Returns the connected Itvs is connected and attached to a given chassis
   * @param inChassisId
   * @param inContext
   * @return
   */
  @Nullable
  static Che getConnectedItvToAGivenChassis(@NotNull final String inChassisId, @NotNull final IEcn4Context inContext) {

    AbstractReadAction<Che> action = new AbstractReadAction<Che>(inContext) {
      @Override
      protected void run(ActionResult<Che> inResult) {

        // getContainerFromNaturalKey runs its own read action from within this one. A missing or
        // non-chassis-like unit ends the search with null.
        Container chassis = getContainerFromNaturalKey(ContainerNaturalKey.get(inChassisId), inContext);
        if (chassis == null || !chassis.isChassisLike()) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Chassis Not Found chassis id %s ", inChassisId));
          }
          inResult.setResultValue(null);
          return;
        }

        // A CHE passes only if it is of TT kind, available, has a trailer attached and has an
        // attached chassis id exactly equal to inChassisId, with case counted.
        List<Che> trucks = inContext.getCheMapper().getByFilter(new ICheFilter() {
          @Override
          public boolean accept(@NotNull Che inCandidate) {
            if (!CheKind.isTT(inCandidate.getCheKind())) {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Rejecting Che > %s < as it not an ITV", inCandidate.toLogString()));
              }
              return false;
            }
            final CheECState cheECState = inCandidate.getCheECState();
            if (!cheECState.isAvailable()) {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Rejecting Che %s as itv is  unavailable", inCandidate.toLogString()));
              }
              return false;
            }
            if (!cheECState.isTrailerAttached()) {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Rejecting Che %s as the chassis is either not connected,or che is not on park and wait", inCandidate.toLogString()));
              }
              return false;
            }
            // Compared with equals, unlike the case-ignoring match in
            // getWorkInstructionFromNominatedChassis.
            if (!(inChassisId.equals(cheECState.getAttachedChassisId()))) {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Rejecting Che %s as the chassis %s is not the same as the attached chassis %s", inCandidate.toLogString(), inChassisId, cheECState.getAttachedChassisId()));
              }
              return false;
            }
            return true;
          }
        });
        if (trucks.isEmpty()) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Couldn't find any truck connected to a chassis with a chassis id %s ", inChassisId));
          }
          inResult.setResultValue(null);
          return;
        }
        // If several trucks pass, the first in mapper order is replicated and returned.
        Che truck = trucks.get(0);
        inResult.setResultValue(DomainObjectHandler.replicate(truck, 0));
      }
    };
    ActionResult<Che> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    return actionResult.getResultValue();
  }

  /**
   * Returns the replicated ITV and replicated chassis found in the given position; null if no chassis or more than one
   * chassis is found
   */
  @Nullable
  public static DoubleValue<Che, Container> getChassisAndDispatchedITV(@NotNull final String inPositionName, @NotNull final IEcn4Context inContext) {
    // Returns null when the position holds no chassis.
    List<Container> availableChassis = getChassisListFromPosition(inPositionName, inContext);
    if (availableChassis.isEmpty()) {
      return null; //nothing to do
    }
    // Two or more chassis at the position are logged as an error and treated like none.
    if (availableChassis.size() > 1) {
      LOGGER.error(String.format("More than one (%d) chassis found in >%s<.", availableChassis.size(), inPositionName));
      return null;
    }
    String chassisId = availableChassis.get(0).getEquipmentId();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Returning chassis >%s< from >%s<.", chassisId, inPositionName));
    }
    // The ITV is null when no truck is attached or its last yard position differs from the chassis
    // slot; the chassis is still paired with it.
    final Che itv = getConnectedItvToAGivenChassisAlreadyAtRailTz(chassisId, inContext);
    return new DoubleValue<>(DomainObjectHandler.replicate(itv, 0), DomainObjectHandler.replicate(availableChassis.get(0), 0));
  }

  /**
   * Updates a combination of ITV and its attached chasssis attributes as it is either marrying, divoricng, pulling
   *
   * @param inTargetChe
   * @param inCheECState
   * @param inUnitAndPositions
   */
  public static void updateITVChassisStatusFromPlace(@NotNull Che inTargetChe, @NotNull CheECState inCheECState, @NotNull List<UnitAndPosition> inUnitAndPositions, @NotNull IEcn4Context inContext) {
    // Empty input is logged, and the state is left untouched.
    if (inUnitAndPositions.isEmpty()) {
      LOGGER.error(String.format("Cannot process Chassis status for %s as unitAndPositions is empty", inTargetChe.toLogString()));
      return;
    }
    UnitAndPosition firstUnitAndPosition = inUnitAndPositions.get(0);
    CheHandler cheHandler = new CheHandler(inContext);
    // Only the first unit and position decides the chassis id; later entries are not read.
    String chassisID = cheHandler.getChassisId(firstUnitAndPosition, inTargetChe);
    if (chassisID == null || chassisID.isEmpty()) {
      // With no chassis id, a state not already attached to a specific trailer becomes
      // HAS_A_TRAILER; a specific attachment is left as it is.
      if (!inCheECState.isAttachedToSpecificTrailer()) {
        inCheECState.setHasTrailerEnum(HasTrailer.HAS_A_TRAILER);
      }
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Unable to set Chassis status for %s because chassis is null", inTargetChe.toLogString()));
      }
      return;
    }
    ContainerNaturalKey chassisNaturalKey = ContainerNaturalKey.get(chassisID);
    ContainerHandler containerHandler = new ContainerHandler(inContext);
    // This lookup runs without an action wrapper. Both the chassis and the first container must
    // exist, or nothing changes.
    Container chassis = containerHandler.getContainerByNaturalKey(chassisNaturalKey);
    Container firstContainer = firstUnitAndPosition.getContainer();
    if (firstContainer == null || chassis == null) {
      LOGGER.error(String.format("Unable to Marry Chassis because either container or chassis is null %s", inTargetChe.toLogString()));
      return;
    }
    // Other CHEs holding this chassis id lose it. The first inherits the target's previous chassis
    // as a specific trailer, if there was one; every other gets HAS_A_TRAILER with an empty id.
    List<Che> otherChes = inContext.getCheMapper().getByFilter(new CheHandler.FilterForOthersWithSameChassisIdAsUs(inTargetChe, chassisNaturalKey));
    String oldChassis = inCheECState.getAttachedChassisId();
    ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
    boolean first = true;
    for (Che otherChe : otherChes) {
      CheECState otherCheECState = otherChe.getCheECState();
      // For example, a target that had C1 and now claims C2, held by X and Y: X gets C1 as a
      // specific trailer and Y gets a generic trailer.
      if (first && oldChassis != null && !oldChassis.isEmpty()) {
        otherCheECState.setHasTrailerEnum(HasTrailer.HAS_SPECIFIC_TRAILER);
        otherCheECState.setAttachedChassisId(oldChassis);
      } else {
        otherCheECState.setHasTrailerEnum(HasTrailer.HAS_A_TRAILER);
        otherCheECState.setAttachedChassisId("");
      }
      // Other CHEs' states are written through the mapper here, but inCheECState is only changed
      // in memory and is not saved by this method.
      cheECStateMapper.update(otherCheECState);
      first = false;
    }
    // The target is set last, so the old chassis id read above is captured before it is
    // overwritten.
    inCheECState.setHasTrailerEnum(HasTrailer.HAS_SPECIFIC_TRAILER);
    inCheECState.setAttachedChassisId(chassisID);
  }
}
