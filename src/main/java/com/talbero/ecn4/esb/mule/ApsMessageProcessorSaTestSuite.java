/*
 * Drives the APS OCR flow end to end from a test. It builds OCR event messages (CEDA, CODM, CODC,
 * CODA and, for corrections, CODX) and dispatches them through the Mule client to the OCR
 * endpoint. It then checks that the aggregator's CorrectionEventCorrelator collects them into one
 * group per transaction id. Each scenario sends its messages in a fixed order: after every message
 * but the last, it waits until that message id shows up in the group; after the last, it waits
 * until the correlator reports the group processed. The load, discharge and two correction
 * scenarios run in sequence inside one CacheTemplate execution, each under its own transaction id.
 */
package com.talbero.ecn4.esb.mule;

import com.google.common.collect.Iterables;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4MuleTestCase;
import com.talbero.ecn4.beans.CEDA;
import com.talbero.ecn4.beans.CODA;
import com.talbero.ecn4.beans.CODC;
import com.talbero.ecn4.beans.CODM;
import com.talbero.ecn4.beans.CODX;
import com.talbero.ecn4.beans.CraneContainerPositionType;
import com.talbero.ecn4.beans.CraneContainerScanElemType;
import com.talbero.ecn4.beans.CraneMMScanElemType;
import com.talbero.ecn4.beans.CraneMoveType;
import com.talbero.ecn4.beans.CraneType;
import com.talbero.ecn4.beans.InventoryItemType;
import com.talbero.ecn4.beans.MatchMakerDirectionType;
import com.talbero.ecn4.beans.OCREventMessage;
import com.talbero.ecn4.beans.ObjectFactory;
import com.talbero.ecn4.beans.PlcPositionType;
import com.talbero.ecn4.beans.ScanMatchType;
import com.talbero.ecn4.beans.ScanResultType;
import com.talbero.ecn4.beans.TwistlockStateType;
import com.talbero.ecn4.beans.VesselVoyageType;
import com.talbero.ecn4.ocr.server.aps.ApsAggregator;
import com.talbero.ecn4.ocr.server.aps.CorrectionEventCorrelator;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.DefaultMessageCollection;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.client.MuleClient;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.MuleRegistry;
import org.mule.construct.SimpleFlowConstruct;
import org.mule.endpoint.DefaultInboundEndpoint;
import org.mule.routing.EventGroup;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Concrete Functional Tests for APS OCR message processing.
 */
@Test(groups = "xmlrdt")
public final class ApsMessageProcessorSaTestSuite extends Ecn4MuleTestCase {

  /**
   * {@inheritDoc}
   */
  @Override
  @BeforeMethod
  protected void setUp() throws Exception {
    // The parent setup runs first; the two OCR properties are set afterwards, so they are in place
    // before each test method starts its template.
    super.setUp();
    //
    // enable OCR
    //
    System.setProperty("com.talbero.ecn4.ocr.ENABLED", "true");
    System.setProperty("com.talbero.ecn4.ocr.PROVIDER", "APS");
  }

  /**
   * Tests full APS workflow.
   */
  @Test
  public void testApsMessageWorkflow() {
    // The bootstrap handed to execute is not used; the scenarios reach Mule through MuleUtils
    // instead.
    final CacheTemplate template = new CacheTemplate() {

      /**
       * {@inheritDoc}
       */
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws MuleException {
        // The endpoint name comes from the enum's overridden toString, "ocrEndpoint", and is
        // passed as the address for every dispatch below.
        final String ocrQueue = Ecn4Endpoints.OCR_QUEUE.toString();
        assertVesselLoads(ocrQueue);
        assertVesselDischarges(ocrQueue);
        // Corrections run last and repeat the load and discharge sequences with a ghost id, under
        // transaction ids of their own.
        assertVesselCorrections(ocrQueue);
      }
    };
    template.initAndExecute();
  }

  private void assertVesselLoads(@NotNull final String inOcrQueue) throws MuleException {
    // Transaction id "12345LOAD"; with both ghost ids null the CODA itself closes the group and no
    // CODX is sent.
    final String transactionId = "12345" + "LOAD";
    assertVesselLoads(transactionId, null, null, inOcrQueue);
  }

  /**
   * Sends one load sequence for a transaction: CEDA with twistlock unlocked, CODM, CODC, CEDA
   * locked, then a CODA for a LOAD move with twistlock locked. It uses message ids "1" to "5", and
   * "6" for a CODX. Message ids repeat across transactions, but each wait only looks inside the
   * group for its own transaction id.
   */
  private void assertVesselLoads(@NotNull final String inTransactionId, @Nullable final String inContainerGhostId,
                                 @Nullable final String inMatchMakerGhostId,
                                 @NotNull final String inOcrQueue) throws MuleException {
    // Every dispatch below checks this same correlator for the group keyed by inTransactionId.
    final CorrectionEventCorrelator eventCorrelator = eventCorrelatorCallback();
    final CEDA cedaUnlock = ceda("1", inTransactionId, TwistlockStateType.UNLOCKED);
    dispatch(cedaUnlock, inTransactionId, eventCorrelator, inOcrQueue);
    final CODM codm = codm("2", inTransactionId);
    dispatch(codm, inTransactionId, eventCorrelator, inOcrQueue);
    final CODC codc = codc("3", inTransactionId);
    dispatch(codc, inTransactionId, eventCorrelator, inOcrQueue);
    final CEDA cedaLock = ceda("4", inTransactionId, TwistlockStateType.LOCKED);
    dispatch(cedaLock, inTransactionId, eventCorrelator, inOcrQueue);
    final CODA coda = coda("5", inTransactionId, CraneMoveType.LOAD, TwistlockStateType.LOCKED, inContainerGhostId, inMatchMakerGhostId);
    // A non-blank ghost id in either argument makes this a correction. For example,
    // inContainerGhostId "ABC-Ghost" gives true, so the CODA joins the group like the earlier
    // messages and a CODX built from the same ghost ids becomes the last message.
    final boolean processCorrectionGroup = !StringUtils.isBlank(inContainerGhostId) || !StringUtils.isBlank(inMatchMakerGhostId);
    if (processCorrectionGroup) {
      dispatch(coda, inTransactionId, eventCorrelator, inOcrQueue);
      final CODX codx = codx("6", inTransactionId, inContainerGhostId, inMatchMakerGhostId);
      dispatchAggregationTrigger(codx, inTransactionId, eventCorrelator, inOcrQueue);
    } else {
      // Without a ghost id the CODA is the last message; dispatchAggregationTrigger does not wait
      // for it to join the group, only for the group to be processed.
      dispatchAggregationTrigger(coda, inTransactionId, eventCorrelator, inOcrQueue);
    }
  }

  private void assertVesselDischarges(@NotNull final String inOcrQueue) throws MuleException {
    // Transaction id "12345Discharge"; no ghost ids, so no CODX is sent.
    final String transactionId = "12345" + "Discharge";
    assertVesselDischarges(transactionId, null, null, inOcrQueue);
  }

  private void assertVesselCorrections(@NotNull final String inOcrQueue) throws MuleException {
    final String correctionLoadTransactionId = "12345" + "LOAD-Correction";
    // Container ghost id only: the CODA's container scan carries "ABC-Ghost" instead of a number,
    // and the CODX correction is typed CONTAINER.
    assertVesselLoads(correctionLoadTransactionId, "ABC-Ghost", null, inOcrQueue);

    final String correctionDischargeTransactionId = "12345" + "Discharge-Correction";
    // Match-maker ghost id only: the match-maker scan carries "CDE-Ghost" and the CODX correction
    // is typed MATCH_MAKER. Passing both ghost ids would make codx throw IllegalArgumentException.
    assertVesselDischarges(correctionDischargeTransactionId, null, "CDE-Ghost", inOcrQueue);
  }

  /**
   * Mirror of the load sequence for a discharge: CEDA locked, CODC, CEDA unlocked, CODM, then a
   * CODA for a DISCHARGE move with twistlock unlocked. It uses message ids "7" to "11", and "12"
   * for a CODX; the correction branch works as in the load sequence.
   */
  private void assertVesselDischarges(@NotNull final String inTransactionId, @Nullable final String inContainerGhostId,
                                      @Nullable final String inMatchMakerGhostId,
                                      @NotNull final String inOcrQueue) throws MuleException {
    final CorrectionEventCorrelator eventCorrelator = eventCorrelatorCallback();
    final CEDA cedaLock = ceda("7", inTransactionId, TwistlockStateType.LOCKED);
    dispatch(cedaLock, inTransactionId, eventCorrelator, inOcrQueue);
    final CODC codc = codc("8", inTransactionId);
    dispatch(codc, inTransactionId, eventCorrelator, inOcrQueue);
    final CEDA cedaUnlock = ceda("9", inTransactionId, TwistlockStateType.UNLOCKED);
    dispatch(cedaUnlock, inTransactionId, eventCorrelator, inOcrQueue);
    final CODM codm = codm("10", inTransactionId);
    dispatch(codm, inTransactionId, eventCorrelator, inOcrQueue);
    final CODA coda = coda("11", inTransactionId, CraneMoveType.DISCHARGE, TwistlockStateType.UNLOCKED, inContainerGhostId, inMatchMakerGhostId);
    final boolean processCorrectionGroup = !StringUtils.isBlank(inContainerGhostId) || !StringUtils.isBlank(inMatchMakerGhostId);
    if (processCorrectionGroup) {
      dispatch(coda, inTransactionId, eventCorrelator, inOcrQueue);
      final CODX codx = codx("12", inTransactionId, inContainerGhostId, inMatchMakerGhostId);
      dispatchAggregationTrigger(codx, inTransactionId, eventCorrelator, inOcrQueue);
    } else {
      dispatchAggregationTrigger(coda, inTransactionId, eventCorrelator, inOcrQueue);
    }
  }

  /**
   * Sends the message that should complete a group, then blocks until the correlator marks the
   * group for inTransactionId processed; whether this message joined the group is not checked.
   */
  private void dispatchAggregationTrigger(@NotNull final OCREventMessage inOCREventMessage, @NotNull final String inTransactionId,
                                          @NotNull final CorrectionEventCorrelator inEventCorrelatorCallback,
                                          @NotNull final String inOcrQueue) throws MuleException {
    final MuleClient dispatcher = MuleUtils.muleClient();

    dispatcher.dispatch(inOcrQueue, inOCREventMessage, null);
    processMessageGroup(inTransactionId, inEventCorrelatorCallback);
  }

  /**
   * Sends one message and asserts it was aggregated. The check passes once the group for
   * inTransactionId holds a payload whose msgid equals this message's msgid, so a message id like
   * "1" from an earlier transaction can't satisfy it.
   */
  private void dispatch(@NotNull final OCREventMessage inOCREventMessage, @NotNull final String inTransactionId,
                        @NotNull final CorrectionEventCorrelator inEventCorrelatorCallback,
                        @NotNull final String inOcrQueue) throws MuleException {
    final MuleClient dispatcher = MuleUtils.muleClient();

    dispatcher.dispatch(inOcrQueue, inOCREventMessage, null);

    final boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
      @Override
      public boolean eventOccured() {
        final EventGroup group = inEventCorrelatorCallback.eventGroups(inTransactionId);
        // No group exists until the correlator has received the first message of this transaction,
        // so a null group means keep waiting.
        if (group == null) {
          return false;
        }
        final MuleEvent messageCollectionEvent = group.getMessageCollectionEvent();
        // The group's collected messages come back as one message collection; each payload is cast
        // to OCREventMessage, so a payload of another type would throw ClassCastException.
        final DefaultMessageCollection messages = (DefaultMessageCollection)messageCollectionEvent.getMessage();
        final Object[] payloadList = messages.getPayloadsAsArray();
        for (final Object ocrEventObject : payloadList) {
          final String expectedMessageId = inOCREventMessage.getMsgid();
          final String receivedMessageId = ((OCREventMessage)ocrEventObject).getMsgid();
          if (expectedMessageId.equals(receivedMessageId)) {
            return true;
          }
        }
        return false;
      }
    }, 1000L, 10000L);

    // The failure message prints the OCR message, showing which step of the sequence did not
    // aggregate.
    assertTrue(String.format("did not aggregate message >%s<", inOCREventMessage), success);
  }

  private void processMessageGroup(@NotNull final String inTransactionId, @NotNull final CorrectionEventCorrelator inEventCorrelatorCallback) {
    final boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
      @Override
      public boolean eventOccured() {
        final boolean groupProcessed = inEventCorrelatorCallback.eventGroupProcessed(inTransactionId);
        return groupProcessed;
      }
    }, 1000L, 10000L);

    assertTrue("did not process message group", success);
  }

  /**
   * Reaches the APS aggregator through the registry: flow "ocrFlow" must be a SimpleFlowConstruct
   * whose message source is a DefaultInboundEndpoint holding exactly one message processor, an
   * ApsAggregator. Iterables.getOnlyElement throws NoSuchElementException for an empty list and
   * IllegalArgumentException for more than one element, and any other type fails the casts.
   */
  @NotNull
  private CorrectionEventCorrelator eventCorrelatorCallback() {
    final MuleContext context = MuleUtils.muleContext();
    final MuleRegistry registry = context.getRegistry();
    final SimpleFlowConstruct simpleFlowConstruct = (SimpleFlowConstruct)registry.lookupObject("ocrFlow");
    final DefaultInboundEndpoint messageSource = (DefaultInboundEndpoint)simpleFlowConstruct.getMessageSource();
    final List<MessageProcessor> messageProcessorList = messageSource.getMessageProcessors();
    final ApsAggregator messageProcessor = (ApsAggregator)Iterables.getOnlyElement(messageProcessorList);
    final CorrectionEventCorrelator eventCorrelator = messageProcessor.eventCorrelator();
    return eventCorrelator;
  }

  /**
   * Builds a CEDA with one spreader named "spreaderOne" in the given twistlock state; msgtime is
   * the current time in Date.toString form.
   */
  @NotNull
  private CEDA ceda(@NotNull final String inMessageId, @NotNull final String inTransactionId, @NotNull final TwistlockStateType inTwistlockState) {
    final ObjectFactory objectFactory = new ObjectFactory();
    final CEDA ceda = objectFactory.createCEDA();
    ceda.setMsgid(inMessageId);
    ceda.setTranid(inTransactionId);
    ceda.setMsgtime(new Date().toString());
    final CEDA.Spreader spreaderOne = cedaSpreader(objectFactory, "spreaderOne", inTwistlockState);
    ceda.getSpreader().add(spreaderOne);
    return ceda;
  }

  /**
   * A CODM carries only its message id, transaction id and the current time.
   */
  @NotNull
  private CODM codm(@NotNull final String inMessageId, @NotNull final String inTransactionId) {
    final ObjectFactory objectFactory = new ObjectFactory();
    final CODM codm = objectFactory.createCODM();
    codm.setMsgid(inMessageId);
    codm.setTranid(inTransactionId);
    codm.setMsgtime(new Date().toString());
    return codm;
  }

  /**
   * Like codm, a CODC with only its ids and time set.
   */
  @NotNull
  private CODC codc(@NotNull final String inMessageId, @NotNull final String inTransactionId) {
    final ObjectFactory objectFactory = new ObjectFactory();
    final CODC codc = objectFactory.createCODC();
    codc.setMsgid(inMessageId);
    codc.setTranid(inTransactionId);
    codc.setMsgtime(new Date().toString());
    return codc;
  }

  /**
   * Builds the CODA that closes a plain sequence or precedes the CODX of a correction. It has
   * fixed vessel "VESSEL-1", voyage "VOYAGE-1" and crane "CR01", a move of the given type ending
   * now, and one spreader whose scans take the ghost ids when given.
   */
  @NotNull
  private CODA coda(@NotNull final String inMessageId, @NotNull final String inTransactionId, @NotNull final CraneMoveType inMoveType,
                    @NotNull final TwistlockStateType inTwistlockState, @Nullable final String inContainerGhostId,
                    @Nullable final String inMatchMakerGhostId) {
    final ObjectFactory objectFactory = new ObjectFactory();
    final CODA coda = objectFactory.createCODA();
    coda.setMsgid(inMessageId);
    coda.setTranid(inTransactionId);
    coda.setMsgtime(new Date().toString());
    final VesselVoyageType vesselVoyage = objectFactory.createVesselVoyageType();
    vesselVoyage.setVessel("VESSEL-1");
    vesselVoyage.setVoyage("VOYAGE-1");
    coda.setVesselVoyage(vesselVoyage);
    final CraneType craneType = objectFactory.createCraneType();
    craneType.setName("CR01");
    coda.setCrane(craneType);
    final CODA.Move move = objectFactory.createCODAMove();
    move.setMovetype(inMoveType);
    move.setEndtime(new Date().toString());
    coda.setMove(move);
    //
    // add spreader(s)
    //
    final CODA.Spreader spreader = codaSpreader(objectFactory, "spreaderOne", inTwistlockState, inContainerGhostId,
                                                inMatchMakerGhostId);
    coda.getSpreader().add(spreader);
    return coda;
  }

  /**
   * Builds a CODX with one correction whose type and ghost id follow whichever ghost id is
   * non-blank. ("ABC-Ghost", null) gives CONTAINER with ghost "ABC-Ghost"; (null, "CDE-Ghost")
   * gives MATCH_MAKER with ghost "CDE-Ghost". Both blank or both set throws
   * IllegalArgumentException. Direction, move type and value are fixed.
   */
  @NotNull
  private CODX codx(@NotNull final String inMessageId, @NotNull final String inTransactionId, @Nullable final String inContainerGhostId,
                    @Nullable final String inMatchMakerGhostId) {
    final ObjectFactory objectFactory = new ObjectFactory();
    final CODX codx = objectFactory.createCODX();
    codx.setMsgid(inMessageId);
    codx.setTranid(inTransactionId);
    codx.setMsgtime(new Date().toString());
    final CODX.Correction correction = objectFactory.createCODXCorrection();
    correction.setDirection("north");
    correction.setMovetype("move");
    correction.setValue("abc-123");
    if (!StringUtils.isBlank(inContainerGhostId) && StringUtils.isBlank(inMatchMakerGhostId)) {
      correction.setType(InventoryItemType.CONTAINER);
      correction.setGhostID(inContainerGhostId);
    } else if (StringUtils.isBlank(inContainerGhostId) && !StringUtils.isBlank(inMatchMakerGhostId)) {
      correction.setType(InventoryItemType.MATCH_MAKER);
      correction.setGhostID(inMatchMakerGhostId);
    } else {
      throw new IllegalArgumentException(String.format("do not set both 'container ghost id' >%s< and 'matchmaker ghost id' >%s< "
                                                       + "can't determine correction message type", inContainerGhostId,
                                                       inMatchMakerGhostId));
    }
    codx.getCorrection().add(correction);
    return codx;
  }

  /**
   * Fills a landed spreader state of size "40", weight 4000 and the given twistlock. Adjusted and
   * raw positions get separate PlcPositionType objects holding the same hoist 200 and trolley 400.
   */
  @NotNull
  private CEDA.Spreader cedaSpreader(@NotNull final ObjectFactory inObjectFactory, @NotNull final String inSpreaderName,
                                     @NotNull final TwistlockStateType inTwistlockState) {
    final CEDA.Spreader spreaderOne = inObjectFactory.createCEDASpreader();
    spreaderOne.setName(inSpreaderName);
    spreaderOne.setArea("area");
    final CEDA.Spreader.State cedaSpreaderState = inObjectFactory.createCEDASpreaderState();
    cedaSpreaderState.setLanded(true);
    cedaSpreaderState.setSize("40");
    cedaSpreaderState.setTwistlock(inTwistlockState);
    cedaSpreaderState.setWeight(new BigInteger("4000"));
    // adjusted
    final PlcPositionType adjPositionType = inObjectFactory.createPlcPositionType();
    adjPositionType.setHoist(new BigDecimal("200"));
    adjPositionType.setTrolley(new BigDecimal("400"));
    cedaSpreaderState.setAdjPosition(adjPositionType);
    // raw
    final PlcPositionType rawPositionType = inObjectFactory.createPlcPositionType();
    rawPositionType.setHoist(new BigDecimal("200"));
    rawPositionType.setTrolley(new BigDecimal("400"));
    cedaSpreaderState.setRawPosition(rawPositionType);
    spreaderOne.setState(cedaSpreaderState);
    return spreaderOne;
  }

  /**
   * Builds the CODA spreader with one container scan and one match-maker scan, where a non-blank
   * ghost id replaces that scan's number. With container ghost "ABC-Ghost" the container scan has
   * that ghost id while the match-maker scan keeps number "12345"; without ghost ids the numbers
   * are "1234" and "12345".
   */
  @NotNull
  private CODA.Spreader codaSpreader(@NotNull final ObjectFactory inObjectFactory, @NotNull final String inSpreaderName,
                                     @NotNull final TwistlockStateType inTwistlockState, @Nullable final String inContainerGhostId,
                                     @Nullable final String inMatchMakerGhostId) {
    final CODA.Spreader spreaderOne = inObjectFactory.createCODASpreader();
    spreaderOne.setName(inSpreaderName);
    final CraneContainerScanElemType containerScanOne = inObjectFactory.createCraneContainerScanElemType();
    if (StringUtils.isNotBlank(inContainerGhostId)) {
      containerScanOne.setGhostID(inContainerGhostId);
    } else {
      containerScanOne.setNumber("1234");
    }
    containerScanOne.setConfidence(8L);
    containerScanOne.setExpected(ScanMatchType.EXACT_MATCH);
    containerScanOne.setLength("40");
    containerScanOne.setScantime(new Date().toString());
    containerScanOne.setScan(ScanResultType.FULL_READ);
    containerScanOne.setSizeType("456");
    containerScanOne.setSpreaderPosition(CraneContainerPositionType.LEFT);
    spreaderOne.getContainer().add(containerScanOne);
    //
    // add match maker
    //
    final CraneMMScanElemType matchMakerScan = inObjectFactory.createCraneMMScanElemType();
    if (StringUtils.isNotBlank(inMatchMakerGhostId)) {
      matchMakerScan.setGhostID(inMatchMakerGhostId);
    } else {
      matchMakerScan.setNumber("12345");
    }
    matchMakerScan.setConfidence(9L);
    matchMakerScan.setDirection(MatchMakerDirectionType.LEFT);
    matchMakerScan.setExpected(ScanMatchType.EXACT_MATCH);
    matchMakerScan.setLength("40");
    matchMakerScan.setScan(ScanResultType.FULL_READ);
    matchMakerScan.setScantime(new Date().toString());
    matchMakerScan.setTwistlock(inTwistlockState);
    spreaderOne.getMatchMaker().add(matchMakerScan);
    return spreaderOne;
  }
}
