/*
 * Tests the processor that handles a last-known-position request for a CHE, by sending request
 * nodes to it directly and checking the response and the stored yard position. Each test runs in a
 * CacheTemplate; the position tests also run inside one write action, where a table of rows is
 * replayed against CHE 720. Each row first resets the stored position to "MAIN", then sends the
 * new position and compares the stored result with the expected one. Some rows first give the CHE
 * a current work assignment through a dispatch helper. That assignment is never removed, so it
 * stays for every later row in the same loop.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IWorkShiftFilter;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class LastKnownPositionRequestProcessorSaTestSuite extends Ecn4TestCase {

  /**
   * Covers the two request forms that must produce an error response: an unknown CHE, and an empty
   * position.
   */
  @Test
  public void testMessageFormAndResponse() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        assertBadChe(inBootstrap);
        assertNoLastKnowPosition(inBootstrap);
      }

    };
    template.initAndExecute();
  }

  @Test
  public void testLastKnownPosition() {
    CacheTemplate template = new CacheTemplate() {
      // Each row holds the expected stored position, the reported position, and whether a work
      // assignment must exist first. An expected "MAIN" means the report was not taken over,
      // because each row resets the position to "MAIN" before sending.
      final Object[][] testValues = new Object[][]{

          {"303A", "303A01.A", false},
          {"301A", "301A", false},
          {"303A", "303A01.Z", false},
          {"Q3", "Q3043", false},
          {"301A", "301A01.", false},
          {"MAIN", "Q304", false},
          {"Q3", "Q3", false},
          {"MAIN", "K31", false},
          {"MAIN", "K31-0", false},
          {"MAIN", "TIP", false},
          {"MAIN", "INVALID", false},
          {"EC", "EC", false},
          {"MAIN", "303A01.A", true}, // with an assigned WA the reported position is not taken over

      };

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
            TestCase.assertNotNull(che);
            // The rows share one action and one CHE, so state left by a row carries into the next.
            // The only work-assignment row is the last one, so every earlier row runs without an
            // assignment.
            for (Object[] outer : testValues) {
              String expectedPosition = (String) outer[0];
              String newPosition = (String) outer[1];
              boolean isNeedWA = (Boolean) outer[2];

              //RESET LAST AND LAST KWOWN POSITION
              che.getCheECState().setLastYardPosition("MAIN");
              if (isNeedWA) {
                dispatchWorkAssignmentIfNotExist(context, CHE_720_NK);
              }
              assertLastKnowPosition(newPosition, expectedPosition, context);
            }
          }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }

    };
    template.initAndExecute();
  }

  @Test
  public void testLastKnownPositionByCheKind() {
    CacheTemplate template = new CacheTemplate() {
      // The fourth column sets the CHE kind for the row. The five rows without an assignment must
      // come before the rows that dispatch one. After the first dispatch the assignment persists,
      // so a row marked false placed later would still run with an assignment.
      final Object[][] testValues = new Object[][]{

          {"303A", "303A01.A", false, CheKind.TRUCK},
          {"303A", "303A01.A", false, CheKind.STRAD},
          {"303A", "303A01.A", false, CheKind.AGV},
          {"303A", "303A01.A", false, CheKind.ASC},
          {"303A01.A", "303A01.A", false, CheKind.RTG},

          {"MAIN", "303A01.A", true, CheKind.TRUCK},
          {"MAIN", "303A01.A", true, CheKind.STRAD},
          {"MAIN", "303A01.A", true, CheKind.AGV},
          {"303A01.A", "303A01.A", true, CheKind.RTG},

      };

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
            TestCase.assertNotNull(che);
            for (Object[] outer : testValues) {
              String expectedPosition = (String) outer[0];
              String newPosition = (String) outer[1];
              boolean isNeedWA = (Boolean) outer[2];
              CheKind cheKind = (CheKind) outer[3];

              //Change che kind
              Ecn4Util.setValue(che, "_cheKind", (long) cheKind.ordinal());
              //RESET LAST AND LAST KWOWN POSITION
              che.getCheECState().setLastYardPosition("MAIN");
              if (isNeedWA) {
                dispatchWorkAssignmentIfNotExist(context, CHE_720_NK);
              }
              assertLastKnowPosition(newPosition, expectedPosition, context);
            }
          }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }

    };
    template.initAndExecute();
  }


  /**
   * Sends a request for CHE "720" with cheId 50 in an envelope with id 7, then checks that the
   * response is named LastKnownPositionResponse and reports success. The CHE is looked up before
   * the request is processed, and its EC state is read afterwards to get the stored position.
   */
  private void assertLastKnowPosition(String inNewLastKnownPosition, String inExpectedLastKnownPosition, IEcn4Context
      inContext) {
    //FIND EXISTING CHE
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(che);

    //QUERY
    BentoNode requestNode = new BentoNode("LastKnownPositionRequest");
    requestNode.addString("cheNaturalKey", "720");
    requestNode.addShort("cheId", (short) 50);
    requestNode.addString("lastKnownPosition", inNewLastKnownPosition);
    logNode(requestNode, "Bento request");

    //RESPOND
    IBentoRequestProcessor bentoRequestProcessor = new LastKnownPositionRequestProcessor(inContext);
    BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 7))
        .getMessage();
    logNode(responseNode, "Bento response");
    assertEquals("LastKnownPositionResponse", responseNode.getName());
    BentoMessageAssert.assertSuccessResponse(responseNode);

    //IS POSITION SAVED?
    String actualPosition = che.getCheECState().getLastYardPosition();
    ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
    cheECStateMapper.getByKey(che.getKey());
    assertNotNull(actualPosition);
    assertEquals(String.format("New last known position is >%s< Expected  is >%s< but actual >%s<",
            inNewLastKnownPosition, inExpectedLastKnownPosition, actualPosition),
        inExpectedLastKnownPosition, actualPosition);
  }

  /**
   * Gives the CHE a current work assignment only when it has none, so repeated calls in one loop
   * dispatch at most once. The assignment's first work instruction must have a queue. That queue
   * is tied to the first work shift owned by point of work K31 before the dispatch.
   */
  private void dispatchWorkAssignmentIfNotExist(IEcn4Context inContext, CheNaturalKey inCheNaturalKey)
      throws Ecn4Exception {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(che);

    //DISPATCH
    if (che.getCurrentWorkAssignment(inContext) == null) {
      IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(Long.valueOf(-1599022048));
      WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(inCheNaturalKey, wiKeyHolder,
          inContext);
      WorkInstruction wi = workAssignment.getFirstWorkInstruction(inContext);
      assertNotNull(wi);
      WorkQueue wq = wi.getQueue();
      assertNotNull(wq);

      PointOfWork pointOfWork = (DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POW_K31_NK, inContext));
      assertNotNull(pointOfWork);
      IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
      // Picks the first shift whose owner point of work has the same key as K31. The assertion
      // below fails if no such shift exists.
      WorkShift workShift = workShiftMapper.getFirstByFilter(new IWorkShiftFilter() {
        @Override
        public boolean accept(WorkShift inCandidate) {
          return pointOfWork.equalsByKey(inCandidate.getOwnerPow());
        }
      });
      assertNotNull(workShift);

      // Sets the queue's first related shift to that shift's key before the assignment is
      // dispatched.
      DomainModelTestUtil.update(wq, Collections
          .singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()),
          inContext);

      EcOperations operations = new EcOperations(inContext);
      operations.dispatchWorkAssignment(workAssignment, Arrays.asList(wiKeyHolder), false);

      // Looks the assignment up again by natural key after dispatch, to check that it can still be
      // found.
      WorkAssignment updatedWorkAssignment = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(workAssignment
          .getNaturalKey(), inContext);
      assertNotNull(updatedWorkAssignment);
    }
  }


  /**
   * An unknown CHE natural key must produce a response with the response name and an error result.
   */
  private void assertBadChe(@NotNull Ecn4Bootstrap inBootstrap) {
    //QUERY
    BentoNode requestNode = new BentoNode("LastKnownPositionRequest");
    requestNode.addString("cheNaturalKey", "InvalidChe");
    requestNode.addShort("cheId", (short) 9999);
    requestNode.addString("lastKnownPosition", "331A04.C");
    logNode(requestNode, "Bento request");

    //EXPECT
    IBentoRequestProcessor bentoRequestProcessor = new LastKnownPositionRequestProcessor(
        inBootstrap.getContext());
    BentoNode responseNode = bentoRequestProcessor.process(
        BentoNodeEnvelope.fromMessage(requestNode, 7)).getMessage();
    logNode(responseNode, "Bento response");
    assertEquals("LastKnownPositionResponse", responseNode.getName());
    BentoMessageAssert.assertErrorResponse(responseNode);
  }

  /**
   * With an empty lastKnownPosition for an existing CHE, the processor must still answer with the
   * response name and an error result.
   */
  private void assertNoLastKnowPosition(@NotNull Ecn4Bootstrap inBootstrap) {
    //QUERY
    BentoNode requestNode = new BentoNode("LastKnownPositionResponse");
    requestNode.addString("cheNaturalKey", "720");
    requestNode.addShort("cheId", (short) 50);
    requestNode.addString("lastKnownPosition", "");
    logNode(requestNode, "Bento request");

    //EXPECT
    IBentoRequestProcessor bentoRequestProcessor = new LastKnownPositionRequestProcessor(
        inBootstrap.getContext());
    BentoNode responseNode = bentoRequestProcessor.process(
        BentoNodeEnvelope.fromMessage(requestNode, 7)).getMessage();
    logNode(responseNode, "Bento response");
    assertEquals("LastKnownPositionResponse", responseNode.getName());
    BentoMessageAssert.assertErrorResponse(responseNode);
  }

  /**
   * Converts the node to a JDOM element and logs its XML string at info level.
   */
  private static void logNode(@NotNull BentoNode inNode, @NotNull String inMessage) {
    Element element = inNode.toXmlElement();
    String bentoXml = Ecn4Util.buildString(element);
    LOGGER.info(inMessage + ": " + bentoXml);
  }

  private static final Logger LOGGER = Logger.getLogger(LastKnownPositionRequestProcessorSaTestSuite.class);

  private static final CheNaturalKey CHE_720_NK = CheNaturalKey.get("720");
  private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
}
