/*
 * Tests for LocalTosAemsOperations, which answers the AEMS web-service calls from state it keeps
 * across calls on one instance. One group stores containers by position (setDbStack/getDbStack)
 * and finds them by id (getDbContainer). Another keeps ASC and module status that callers read
 * with sequence numbers, and another runs jobs that ascOrder registers and getOrderStatus advances
 * one status per call, optionally redirected by setExceptionalStateTransition. Most tests build a
 * fresh instance without a yard model; one runs inside a CacheTemplate bootstrap to check
 * positions against a yard model. The helper processOrder drives an order step by step and checks
 * the crane position on the way, and the static clone* helpers are checked to return deep copies.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.rpc.holders.LongHolder;
import javax.xml.rpc.holders.StringHolder;

import nl.obbedor.aems.types.Wstype_Area;
import nl.obbedor.aems.types.Wstype_ContainerData;
import nl.obbedor.aems.types.Wstype_DetectedDevice;
import nl.obbedor.aems.types.Wstype_Device;
import nl.obbedor.aems.types.Wstype_ModuleAreaStatus;
import nl.obbedor.aems.types.Wstype_ModuleStatus;
import nl.obbedor.aems.types.Wstype_Order;
import nl.obbedor.aems.types.Wstype_Result;
import nl.obbedor.aems.types.Wstype_TEAreaType;
import nl.obbedor.aems.types.Wstype_TEAscOperationalStatus;
import nl.obbedor.aems.types.Wstype_TECraneStatus;
import nl.obbedor.aems.types.Wstype_TEDetectDirection;
import nl.obbedor.aems.types.Wstype_TEDetectOrientation;
import nl.obbedor.aems.types.Wstype_TEDeviceType;
import nl.obbedor.aems.types.Wstype_TEDoorDirection;
import nl.obbedor.aems.types.Wstype_TEOrderStatus;
import nl.obbedor.aems.types.Wstype_TETechnicalStatus;
import nl.obbedor.aems.types.holders.Wstype_AscStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_ContainerDataHolder;
import nl.obbedor.aems.types.holders.Wstype_ModuleStatusHolder;
import nl.obbedor.aems.types.holders.Wstype_OrderProgressHolder;
import nl.obbedor.aems.types.holders.Wstype_ResultHolder;

import org.apache.axis.AxisFault;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The class-level TestNG annotation puts every public method into the core group; the private
 * helpers further down are not run as tests.
 */
@Test(groups = {"core"})
public class LocalTosAemsOperationsSaTestSuite extends Ecn4TestCase {

  // cloneContainer is expected to return a separate object that is still equal by value to its
  // input.
  @Test
  public void testCloneContainer() {

    Wstype_ContainerData original = new Wstype_ContainerData("id", 20, 35, 10, Wstype_TEDoorDirection.Land);

    Wstype_ContainerData result = LocalTosAemsOperations.cloneContainer(original);

    // Checked before equality, because assertEquals alone would also pass if the same reference
    // came back.
    assertNotSame(original, result);
    assertEquals(original, result);
  }

  // Runs inside a CacheTemplate so the operations object gets a real yard model from the bootstrap
  // context, and position strings are then checked against it as well as for format.
  @Test
  public void testDbStackWithYardModel() {

    // The anonymous template holds the whole test body in execute, which receives the bootstrap
    // whose context supplies the yard model.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

        IXpsYardModel xpsYardModel = DomainObjectHandlerTestUtil.getYardModel(inBootstrap.getContext());

        // Empty ASC and module lists mean no crane or module state is preloaded; only the yard
        // model argument differs from the other constructors used here.
        LocalTosAemsOperations tosAemsOperations = new LocalTosAemsOperations(0, 0, Collections.<String>emptyList(), Collections.<String>emptyList(), xpsYardModel);
        Wstype_ContainerData original = new Wstype_ContainerData("id", 20, 35, 10, Wstype_TEDoorDirection.Land);

        // The six-character "M22d35" passes the length check but is refused with value 2 and info
        // "M22d35, invalid row", so the lowercase character in the row slot is rejected.
        Wstype_Result result = tosAemsOperations.setDbStack("M22d35", original);
        assertEquals(2, result.getValue());
        assertEquals(0, result.getInfoCode());
        assertEquals("M22d35, invalid row", result.getInfo());

        Wstype_ResultHolder resultHolder = new Wstype_ResultHolder();
        Wstype_ContainerDataHolder containerHolder = new Wstype_ContainerDataHolder();
        // "m27" is both lowercase at the front and too short, yet the info reports "invalid type",
        // so the type check runs before the size check; the container holder stays null on every
        // rejection.
        tosAemsOperations.getDbStack("m27", containerHolder, resultHolder);
        assertNull(containerHolder.value);
        assertEquals(2, resultHolder.value.getValue());
        assertEquals(0, resultHolder.value.getInfoCode());
        assertEquals("m27, invalid type", resultHolder.value.getInfo());

        resultHolder = new Wstype_ResultHolder();
        containerHolder = new Wstype_ContainerDataHolder();
        // "M27" has an accepted first letter but only three characters, so it fails with "invalid
        // size", while the six-character strings below get past that check.
        tosAemsOperations.getDbStack("M27", containerHolder, resultHolder);
        assertNull(containerHolder.value);
        assertEquals(2, resultHolder.value.getValue());
        assertEquals(0, resultHolder.value.getInfoCode());
        assertEquals("M27, invalid size", resultHolder.value.getInfo());

        resultHolder = new Wstype_ResultHolder();
        containerHolder = new Wstype_ContainerDataHolder();
        tosAemsOperations.getDbStack("M22d35", containerHolder, resultHolder);
        assertNull(containerHolder.value);
        assertEquals(2, resultHolder.value.getValue());
        assertEquals(0, resultHolder.value.getInfoCode());
        assertEquals("M22d35, invalid row", resultHolder.value.getInfo());

        resultHolder = new Wstype_ResultHolder();
        containerHolder = new Wstype_ContainerDataHolder();
        // "M22D35a" differs from the accepted "M22D35A" only in its last character's case and is
        // refused with "invalid tier".
        tosAemsOperations.getDbStack("M22D35a", containerHolder, resultHolder);
        assertNull(containerHolder.value);
        assertEquals(2, resultHolder.value.getValue());
        assertEquals(0, resultHolder.value.getInfoCode());
        assertEquals("M22D35a, invalid tier", resultHolder.value.getInfo());

        // The well-formed uppercase position is accepted: result 0, no info and no container,
        // because nothing was ever stored there.
        assertEmptyPosition(tosAemsOperations, "M22D35A");
      }
    };
    template.initAndExecute();
  }

  // Round-trips module area status: builds areas from strings, stores them for module "23" and
  // reads them back through getModuleStatus.
  @Test
  public void testSetModuleStatus() throws RemoteException {

    // ASC_ID_0 is preloaded and the yard model is null, so no yard checks apply here.
    LocalTosAemsOperations tosAemsOperations = new LocalTosAemsOperations(0, 0,
            Arrays.asList(ASC_ID_0),
            Collections.<String>emptyList(),
            null);

    List<String> areaStatusArray = Arrays.asList("IZws", "W23A03", "W23B04", "Asc");
    // Only the first element of the created array is compared later, against index 0 of the module
    // status read back.
    Wstype_ModuleAreaStatus[] areaStatus = LocalTosAemsOperations.createModuleAreaStatus(areaStatusArray);
    Wstype_ModuleAreaStatus sentModuleAreaStatus = areaStatus[0];

    tosAemsOperations.setModuleStatus(M_23, areaStatus);

    Wstype_ModuleStatusHolder moduleStatusHolder = new Wstype_ModuleStatusHolder();
    LongHolder inOutNextSequence = new LongHolder(0);
    // A new LongHolder starting at 0 receives the next sequence; the status itself arrives in the
    // holder's value field.
    tosAemsOperations.getModuleStatus(1, 1, M_23, inOutNextSequence, moduleStatusHolder);
    Wstype_ModuleStatus moduleStatus = moduleStatusHolder.value;

    assertNotNull(moduleStatus);

    String returnedModuleID = moduleStatus.getModuleid();
    assertEquals(M_23, returnedModuleID);

    Wstype_ModuleAreaStatus moduleAreaStatus = moduleStatus.getAreaStatus(0);
    assertNotNull(moduleAreaStatus);
    // Relies on value equality of Wstype_ModuleAreaStatus, since the stored area may be a copy.
    assertEquals(sentModuleAreaStatus, moduleAreaStatus);
  }

  // Moves one container id through several positions with the no-argument constructor, which has
  // no yard model; each setDbStack of the same id is expected to empty the previous position.
  @Test
  public void testDbStack() {

    LocalTosAemsOperations tosAemsOperations = new LocalTosAemsOperations();
    Wstype_ContainerData original = new Wstype_ContainerData("id", 20, 35, 10, Wstype_TEDoorDirection.Land);

    // Example: after storing at "M00Z01A" and then at "M00Z01B", getDbStack on "M00Z01A" must
    // report an empty position and "M00Z01B" must return an equal copy.
    Wstype_Result result = tosAemsOperations.setDbStack("M00Z01A", original);
    assertEquals(0, result.getValue());
    assertContainerAtPosition(tosAemsOperations, "M00Z01A", original);

    result = tosAemsOperations.setDbStack("M00Z01B", original);
    assertEquals(0, result.getValue());
    assertEmptyPosition(tosAemsOperations, "M00Z01A");
    assertContainerAtPosition(tosAemsOperations, "M00Z01B", original);

    // Positions starting with W and L are accepted just like M ones, and the move clears the old M
    // position.
    result = tosAemsOperations.setDbStack("W00Z03A", original);
    assertEquals(0, result.getValue());
    assertEmptyPosition(tosAemsOperations, "M00Z01B");
    assertContainerAtPosition(tosAemsOperations, "W00Z03A", original);

    result = tosAemsOperations.setDbStack("L00Z03A", original);
    assertEquals(0, result.getValue());
    assertEmptyPosition(tosAemsOperations, "W00Z03A");
    assertContainerAtPosition(tosAemsOperations, "L00Z03A", original);

    // A container whose id is "DBSTACK=clear" is accepted with result 0 at a position that held
    // nothing before.
    Wstype_ContainerData clearingContainer =
            new Wstype_ContainerData("DBSTACK=clear", 0, 0, 0, Wstype_TEDoorDirection.Unknown);
    result = tosAemsOperations.setDbStack("M00Z02A", clearingContainer);
    assertEquals(0, result.getValue());
    assertEmptyPosition(tosAemsOperations, "M00Z01A");

    Wstype_ContainerData nullPositionContainer = new Wstype_ContainerData("TEST0000001", 20, 3000, 8,
            Wstype_TEDoorDirection.Unknown);
    // A null position is refused with value 3 and info "position", regardless of the container.
    result = tosAemsOperations.setDbStack(null, nullPositionContainer);
    assertEquals(3, result.getValue());
    assertEquals(0, result.getInfoCode());
    assertEquals("position", result.getInfo());

    // A null container at a valid position is accepted with value 0 and no info.
    result = tosAemsOperations.setDbStack("M00Z03A", null);
    assertEquals(0, result.getValue());
    assertNull(result.getInfo());

    Wstype_ContainerData positionContainer = new Wstype_ContainerData("TEST0000002", 20, 3000, 8,
            Wstype_TEDoorDirection.Unknown);
    // Leading letters M, W and L were accepted above; "Y" is refused as "invalid type" with value
    // 2.
    result = tosAemsOperations.setDbStack("Y00Z03A", positionContainer);
    assertEquals(2, result.getValue());
    assertEquals("Y00Z03A, invalid type", result.getInfo());

    Wstype_ResultHolder resultHolder = new Wstype_ResultHolder();
    Wstype_ContainerDataHolder containerHolder = new Wstype_ContainerDataHolder();
    // getDbStack treats a null position the same way setDbStack does: value 3, info "position", no
    // container.
    tosAemsOperations.getDbStack(null, containerHolder, resultHolder);
    assertNull(containerHolder.value);
    assertEquals(3, resultHolder.value.getValue());
    assertEquals(0, resultHolder.value.getInfoCode());
    assertEquals("position", resultHolder.value.getInfo());

    resultHolder = new Wstype_ResultHolder();
    containerHolder = new Wstype_ContainerDataHolder();
    // "Wrong Length" starts with an accepted W, so it passes the type check and fails on size.
    tosAemsOperations.getDbStack("Wrong Length", containerHolder, resultHolder);
    assertNull(containerHolder.value);
    assertEquals(2, resultHolder.value.getValue());
    assertEquals(0, resultHolder.value.getInfoCode());
    assertEquals("Wrong Length, invalid size", resultHolder.value.getInfo());

    resultHolder = new Wstype_ResultHolder();
    containerHolder = new Wstype_ContainerDataHolder();
    // A single letter fails with value 2; the info text is not checked.
    tosAemsOperations.getDbStack("M", containerHolder, resultHolder);
    assertNull(containerHolder.value);
    assertEquals(2, resultHolder.value.getValue());
    assertEquals(0, resultHolder.value.getInfoCode());
  }

  // Stores ten containers and finds each again by id. Example: i = 3 gives id "id3", position
  // "M00B003" and size 23, which the lookup must report back.
  @Test
  public void testGetDbContainer() {
    LocalTosAemsOperations tosAemsOperations = new LocalTosAemsOperations();

    Wstype_ContainerData[] container = new Wstype_ContainerData[10];
    for (int i = 0; i < container.length; i++) {
      container[i] = new Wstype_ContainerData("id" + i, 20 + i, 35 + i, 10 + i, Wstype_TEDoorDirection.Land);
      // The same instance accepts ten different ids at once, so the store holds many containers,
      // one per id.
      tosAemsOperations.setDbStack("M00B00" + i, container[i]);
    }

    for (int i = 0; i < container.length; i++) {
      Wstype_ContainerDataHolder containerDataHolder = new Wstype_ContainerDataHolder();
      Wstype_ResultHolder resultHolder = new Wstype_ResultHolder();
      StringHolder positionHolder = new StringHolder();
      tosAemsOperations.getDbContainer("id" + i, positionHolder, containerDataHolder, resultHolder);
      assertEquals("M00B00" + i, positionHolder.value);
      assertEquals(20 + i, containerDataHolder.value.getSize());
      assertEquals(0, resultHolder.value.getInfoCode());
      assertEquals(0, resultHolder.value.getValue());
    }

    Wstype_ContainerDataHolder containerDataHolder = new Wstype_ContainerDataHolder();
    Wstype_ResultHolder resultHolder = new Wstype_ResultHolder();
    StringHolder positionHolder = new StringHolder();
    // An id that was never stored gives value 5, info "containerid=" plus the id, and leaves both
    // output holders null.
    tosAemsOperations.getDbContainer("non_existing_id", positionHolder, containerDataHolder, resultHolder);
    assertNull(positionHolder.value);
    assertNull(containerDataHolder.value);
    assertEquals(0, resultHolder.value.getInfoCode());
    assertEquals(5, resultHolder.value.getValue());
    assertEquals("containerid=non_existing_id", resultHolder.value.getInfo());

    containerDataHolder = new Wstype_ContainerDataHolder();
    resultHolder = new Wstype_ResultHolder();
    positionHolder = new StringHolder();
    // A null id gives value 3 and info "containerId", with a different spelling from the not-found
    // info.
    tosAemsOperations.getDbContainer(null, positionHolder, containerDataHolder, resultHolder);
    assertNull(positionHolder.value);
    assertNull(containerDataHolder.value);
    assertEquals(0, resultHolder.value.getInfoCode());
    assertEquals(3, resultHolder.value.getValue());
    assertEquals("containerId", resultHolder.value.getInfo());

    containerDataHolder = new Wstype_ContainerDataHolder();
    resultHolder = new Wstype_ResultHolder();
    // All three output holders are required: passing null for any one of them must end in a
    // NullPointerException.
    try {
      tosAemsOperations.getDbContainer("id0", null, containerDataHolder, resultHolder);
      fail("must throw NPE");
    } catch (NullPointerException ex) {
      // testcase
    }
    try {
      tosAemsOperations.getDbContainer("id0", positionHolder, null, resultHolder);
      fail("must throw NPE");
    } catch (NullPointerException ex) {
      // must occur
    }
    try {
      tosAemsOperations.getDbContainer("id0", positionHolder, containerDataHolder, null);
      fail("must throw NPE");
    } catch (NullPointerException ex) {
      // must occur
    }
  }

  // Checks ASC status reads and their sequence handling; ASC_ID_3 comes only from the constructor
  // list, while ASC_ID_1 and ASC_ID_2 are set directly.
  @Test
  public void testGetAscStatus() throws RemoteException {
    LongHolder outNextSequence = new LongHolder();
    Wstype_AscStatusHolder holder = new Wstype_AscStatusHolder();

    LocalTosAemsOperations tosAemsOperations = new LocalTosAemsOperations(0, 0, Arrays.asList(ASC_ID_3), Collections.<String>emptyList());

    tosAemsOperations.setAscStatus(ASC_ID_1, false, Wstype_TEAscOperationalStatus.Undefined, Wstype_TETechnicalStatus.Undefined, Wstype_TECraneStatus.Undefined);
    tosAemsOperations.setAscStatus(ASC_ID_2, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);

    try {
      // ASC_ID_0 is never registered on this instance, so the read must raise an AxisFault naming
      // the ascid before the null holder is ever touched.
      tosAemsOperations.getAscStatus(0, 0, ASC_ID_0, outNextSequence, null);
      fail("getStatus accepts unknown container");
    } catch (AxisFault afe) {
      // testcase
      assertTrue(afe.getMessage().contains("unknown resource : ascid=" + ASC_ID_0));
    }

    // Check
    assertAscStatus(tosAemsOperations, ASC_ID_1, 0, false, Wstype_TEAscOperationalStatus.Undefined, Wstype_TETechnicalStatus.Undefined, Wstype_TECraneStatus.Undefined);
    // An ASC set with true, ManualCrane, Green and Idle must read back with exactly those values.
    assertAscStatus(tosAemsOperations, ASC_ID_2, 0, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);
    // An ASC listed in the constructor without a bracketed state reads back as not assignable with
    // all three statuses Undefined.
    assertAscStatus(tosAemsOperations, ASC_ID_3, 0, false, Wstype_TEAscOperationalStatus.Undefined, Wstype_TETechnicalStatus.Undefined, Wstype_TECraneStatus.Undefined);

    // Outdated
    tosAemsOperations.getAscStatus(1, 0, ASC_ID_1, outNextSequence, holder);
    // Reading ASC_ID_1 with sequence 1 right after its first set yields next sequence 1 and no
    // status, meaning nothing newer exists.
    assertEquals(1, outNextSequence.value);
    assertNull(holder.value);

    // With sequence 10 the status is still returned, so only the current sequence yields an empty
    // answer here, not every larger one.
    assertAscStatus(tosAemsOperations, ASC_ID_1, 10, false, Wstype_TEAscOperationalStatus.Undefined, Wstype_TETechnicalStatus.Undefined, Wstype_TECraneStatus.Undefined);
    tosAemsOperations.setAscStatus(ASC_ID_1, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);
    assertAscStatus(tosAemsOperations, ASC_ID_1, 1, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);
    // After the second setAscStatus, sequence 1 returned the new values and sequence 2 now returns
    // none with next sequence 2, so each update advanced the sequence by one.
    tosAemsOperations.getAscStatus(2, 0, ASC_ID_1, outNextSequence, holder);
    assertEquals(2, outNextSequence.value);
    assertNull(holder.value);

    assertAscStatus(tosAemsOperations, ASC_ID_1, 0, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);
  }

  // ascOrder accepts a job id once: the first call returns 0 with no info, and repeating the same
  // order returns 4 with the job id as info.
  @Test
  public void testAscOrder() {
    LocalTosAemsOperations tosAemsOperations = new LocalTosAemsOperations();

    Wstype_Order order = new Wstype_Order(JOB_ID_0, null, null, null, null, null, null, null, TEU_0, null, null, false);
    Wstype_Result result = tosAemsOperations.ascOrder(order);
    assertEquals(0, result.getValue());
    assertEquals(0, result.getInfoCode());
    assertNull(result.getInfo());

    result = tosAemsOperations.ascOrder(order);
    assertEquals("Job id already defined", 4, result.getValue());
    assertEquals(0, result.getInfoCode());
    assertEquals(JOB_ID_0, result.getInfo());
  }

  // Runs three jobs: one normal, one redirected to Rejected and one to Aborted, plus a fourth
  // after restoring the crane. Exceptional transitions are registered per ASC before the orders
  // exist.
  @Test
  public void testGetOrderStatus() throws RemoteException {
    LongHolder nextSequence = new LongHolder();
    LocalTosAemsOperations tosAemsOperations = new LocalTosAemsOperations();

    tosAemsOperations.setAscStatus(ASC_ID_1, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);
    tosAemsOperations.setAscStatus(ASC_ID_2, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);

    // Each container is stored at its job's pick position so the finished or redirected jobs can
    // move it.
    tosAemsOperations.setDbStack("M25F35A", TEU_0);
    tosAemsOperations.setDbStack("M26F35A", TEU_1);
    tosAemsOperations.setDbStack("M27F35A", TEU_2);

    // For ASC_ID_1, the Picking step is to become Rejected with "M26A00A" as the container
    // position; for ASC_ID_2, DrivingToPick becomes Aborted with the ASC id itself as position.
    tosAemsOperations.setExceptionalStateTransition(ASC_ID_1, Wstype_TEOrderStatus.Picking, Wstype_TEOrderStatus.Rejected, "M26A00A", 0, "");
    tosAemsOperations.setExceptionalStateTransition(ASC_ID_2, Wstype_TEOrderStatus.DrivingToPick, Wstype_TEOrderStatus.Aborted, ASC_ID_2, 0, "");

    Wstype_OrderProgressHolder inOutOrderProgressHolder = new Wstype_OrderProgressHolder();
    // Asking about a job that ascOrder has not registered returns no progress and echoes the given
    // sequence, 5, as the next one.
    tosAemsOperations.getOrderStatus(5, 0, JOB_ID_0, nextSequence, inOutOrderProgressHolder);
    assertEquals(5, nextSequence.value);
    assertNull(inOutOrderProgressHolder.value);

    Wstype_Order job0 = new Wstype_Order(JOB_ID_0, null, ASC_ID_0, "M25F35A", "M25F36A", null, null, null, TEU_0, null, null, false);
    Wstype_Order job1 = new Wstype_Order(JOB_ID_1, null, ASC_ID_1, "M26F35A", "M26F36A", null, null, null, TEU_1, null, null, false);
    Wstype_Order job2 = new Wstype_Order(JOB_ID_2, null, ASC_ID_2, "M27F35A", "M27F36A", null, null, null, TEU_2, null, null, false);
    tosAemsOperations.ascOrder(job0);
    tosAemsOperations.ascOrder(job1);
    tosAemsOperations.ascOrder(job2);

    // A normal job passes all nine statuses, reports no container position when Finished, and
    // leaves the container at its deposit position.
    inOutOrderProgressHolder = processOrder(tosAemsOperations, job0, COMPLETE_ORDER_STATUSES);
    assertEquals(Wstype_TEOrderStatus.Finished, inOutOrderProgressHolder.value.getOrderStatus());
    assertNull(inOutOrderProgressHolder.value.getContainerPosition());
    assertContainerPosition(tosAemsOperations, TEU_0, "M25F36A");

    // Make sure that order is cleaned up
    tosAemsOperations.getOrderStatus(nextSequence.value, 0, JOB_ID_0, nextSequence, inOutOrderProgressHolder);
    // Queried again with the last returned sequence, the finished job gives no progress at all.
    assertNull(inOutOrderProgressHolder.value);

    // Picking is replaced by Rejected, so only three statuses are reported; the ASC stays
    // assignable and the container sits at the transition's position.
    inOutOrderProgressHolder = processOrder(tosAemsOperations, job1,
            Wstype_TEOrderStatus.DrivingToPick,
            Wstype_TEOrderStatus.LoweringToPick,
            Wstype_TEOrderStatus.Rejected);
    assertAscStatus(tosAemsOperations, ASC_ID_1, 0, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);
    assertEquals("M26A00A", inOutOrderProgressHolder.value.getContainerPosition());
    assertContainerPosition(tosAemsOperations, TEU_1, "M26A00A");

    // DrivingToPick is replaced by Aborted on the very first call; the ASC turns unassignable,
    // Offline and Red1 with crane status Idle, and the container position becomes the ASC id.
    inOutOrderProgressHolder = processOrder(tosAemsOperations, job2, Wstype_TEOrderStatus.Aborted);
    assertAscStatus(tosAemsOperations, ASC_ID_2, 0, false, Wstype_TEAscOperationalStatus.Offline, Wstype_TETechnicalStatus.Red1, Wstype_TECraneStatus.Idle);
    assertEquals(ASC_ID_2, inOutOrderProgressHolder.value.getContainerPosition());
    assertContainerPosition(tosAemsOperations, TEU_2, ASC_ID_2);

    // restore asc status
    tosAemsOperations.setAscStatus(ASC_ID_2, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);

    Wstype_Order job3 = new Wstype_Order(JOB_ID_3, null, ASC_ID_2, "M27F35A", "M27F36A", null, null, null, TEU_2, null, null, false);
    tosAemsOperations.ascOrder(job3);

    inOutOrderProgressHolder = processOrder(tosAemsOperations, job3, COMPLETE_ORDER_STATUSES);
    assertEquals(Wstype_TEOrderStatus.Finished, inOutOrderProgressHolder.value.getOrderStatus());
    // job3 picks from "M27F35A" even though the abort had placed TEU_2 at the ASC id; afterwards
    // the pick position is empty and the container is at the deposit.
    assertEmptyPosition(tosAemsOperations, "M27F35A");
    assertNull(inOutOrderProgressHolder.value.getContainerPosition());
    assertContainerPosition(tosAemsOperations, TEU_2, "M27F36A");

    // Make sure that order is cleaned up
    tosAemsOperations.getOrderStatus(nextSequence.value, 0, JOB_ID_3, nextSequence, inOutOrderProgressHolder);
    assertNull(inOutOrderProgressHolder.value);
  }

  // The abort position equals the pick position, so the container must still be found there
  // afterwards.
  @Test
  public void testGetOrderStatusAbortToSamePosition() throws RemoteException {
    LocalTosAemsOperations tosAemsOperations = new LocalTosAemsOperations();

    tosAemsOperations.setAscStatus(ASC_ID_2, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);

    tosAemsOperations.setDbStack("M27F36A", TEU_2);

    // The transition hands back "M27F36A", which is also job3's pick position.
    tosAemsOperations.setExceptionalStateTransition(ASC_ID_2, Wstype_TEOrderStatus.DrivingToPick, Wstype_TEOrderStatus.Aborted, "M27F36A", 0, "");

    // Start Order
    Wstype_Order job3 = new Wstype_Order(JOB_ID_3, null, ASC_ID_2, "M27F36A", "M27F38A", null, null, null, TEU_2, null, null, false);
    tosAemsOperations.ascOrder(job3);

    Wstype_OrderProgressHolder inOutOrderProgressHolder = processOrder(tosAemsOperations, job3, Wstype_TEOrderStatus.Aborted);
    assertAscStatus(tosAemsOperations, ASC_ID_2, 0, false, Wstype_TEAscOperationalStatus.Offline, Wstype_TETechnicalStatus.Red1, Wstype_TECraneStatus.Idle);
    assertEquals("M27F36A", inOutOrderProgressHolder.value.getContainerPosition());
    assertContainerPosition(tosAemsOperations, TEU_2, "M27F36A");
  }

  // Aborts with an empty position string: the container then has no known position and later jobs
  // must still move it to their deposits.
  @Test
  public void testGetOrderStatusWithUnknownPosition() throws RemoteException {
    LocalTosAemsOperations tosAemsOperations = new LocalTosAemsOperations();

    tosAemsOperations.setAscStatus(ASC_ID_1, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);
    tosAemsOperations.setAscStatus(ASC_ID_2, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);

    tosAemsOperations.setDbStack("M25F35A", TEU_1);
    tosAemsOperations.setDbStack("M27F35A", TEU_2);

    // Both ASCs get DrivingToPick→Aborted with "" as position, each set before its job is
    // registered.
    tosAemsOperations.setExceptionalStateTransition(ASC_ID_1, Wstype_TEOrderStatus.DrivingToPick, Wstype_TEOrderStatus.Aborted, "", 0, "");
    Wstype_Order job4 = new Wstype_Order(JOB_ID_4, null, ASC_ID_1, "M25F36A", "M25F37A", null, null, null, TEU_1, null, null, false);
    tosAemsOperations.ascOrder(job4);

    tosAemsOperations.setExceptionalStateTransition(ASC_ID_2, Wstype_TEOrderStatus.DrivingToPick, Wstype_TEOrderStatus.Aborted, "", 0, "");
    Wstype_Order job5 = new Wstype_Order(JOB_ID_5, null, ASC_ID_2, "M27F36A", "M27F38A", null, null, null, TEU_2, null, null, false);
    tosAemsOperations.ascOrder(job5);

    // After the abort the old stack position "M25F35A" is empty, the progress reports "" and a
    // lookup by id gives value 5, the same as for a container that was never stored.
    Wstype_OrderProgressHolder inOutOrderProgressHolder = processOrder(tosAemsOperations, job4, Wstype_TEOrderStatus.Aborted);
    assertEmptyPosition(tosAemsOperations, "M25F35A");
    assertEquals("", inOutOrderProgressHolder.value.getContainerPosition());
    assertUnknownContainerPosition(TEU_1, tosAemsOperations);

    inOutOrderProgressHolder = processOrder(tosAemsOperations, job5, Wstype_TEOrderStatus.Aborted);
    assertEmptyPosition(tosAemsOperations, "M27F35A");
    assertEquals("", inOutOrderProgressHolder.value.getContainerPosition());
    assertUnknownContainerPosition(TEU_2, tosAemsOperations);

    // New jobs on the same ASCs are run without restoring crane status, and the test expects both
    // to pass every status to Finished.
    Wstype_Order job6 = new Wstype_Order(JOB_ID_6, null, ASC_ID_1, "M25F36A", "M25F37A", null, null, null, TEU_1, null, null, false);
    tosAemsOperations.ascOrder(job6);
    Wstype_Order job7 = new Wstype_Order(JOB_ID_7, null, ASC_ID_2, "M27F36A", "M27F38A", null, null, null, TEU_2, null, null, false);
    tosAemsOperations.ascOrder(job7);

    // TEU_1 had no position before job6, yet when Finished it sits at the deposit "M25F37A" and
    // the pick position "M25F36A" reads empty.
    inOutOrderProgressHolder = processOrder(tosAemsOperations, job6, COMPLETE_ORDER_STATUSES);
    assertEquals(Wstype_TEOrderStatus.Finished, inOutOrderProgressHolder.value.getOrderStatus());
    assertEmptyPosition(tosAemsOperations, "M25F36A");
    assertNull(inOutOrderProgressHolder.value.getContainerPosition());
    assertContainerPosition(tosAemsOperations, TEU_1, "M25F37A");

    inOutOrderProgressHolder = processOrder(tosAemsOperations, job7, COMPLETE_ORDER_STATUSES);
    assertEquals(Wstype_TEOrderStatus.Finished, inOutOrderProgressHolder.value.getOrderStatus());
    assertEmptyPosition(tosAemsOperations, "M27F36A");
    assertNull(inOutOrderProgressHolder.value.getContainerPosition());
    assertContainerPosition(tosAemsOperations, TEU_2, "M27F38A");
  }

  // A job whose pick position starts with W runs the full sequence like an M-position job and
  // moves the container to its M deposit.
  @Test
  public void testGetOrderStatusFromWaterside() throws RemoteException {
    LocalTosAemsOperations tosAemsOperations = new LocalTosAemsOperations();

    tosAemsOperations.setAscStatus(ASC_ID_1, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);

    tosAemsOperations.setDbStack("W25A36A", TEU_1);

    Wstype_Order job0 = new Wstype_Order(JOB_ID_0, null, ASC_ID_1, "W25A36A", "M25F37A", null, null, null, TEU_1, null, null, false);
    tosAemsOperations.ascOrder(job0);

    Wstype_OrderProgressHolder inOutOrderProgressHolder = processOrder(tosAemsOperations, job0, COMPLETE_ORDER_STATUSES);
    assertEquals(Wstype_TEOrderStatus.Finished, inOutOrderProgressHolder.value.getOrderStatus());
    assertEmptyPosition(tosAemsOperations, "W25A36A");
    assertNull(inOutOrderProgressHolder.value.getContainerPosition());
    assertContainerPosition(tosAemsOperations, TEU_1, "M25F37A");
  }

  // Deposit "L25A01" has only six characters; once the job is Finished both the pick position and
  // that deposit read as empty through getDbStack.
  @Test
  public void testMoveToLandside() throws RemoteException {
    LocalTosAemsOperations tosAemsOperations = new LocalTosAemsOperations();

  tosAemsOperations.setAscStatus(ASC_ID_1, true, Wstype_TEAscOperationalStatus.ManualCrane, Wstype_TETechnicalStatus.Green, Wstype_TECraneStatus.Idle);
  tosAemsOperations.setDbStack("M25A40A", TEU_1);

  Wstype_Order job0 = new Wstype_Order(JOB_ID_0, null, ASC_ID_1, "M25A40A", "L25A01", null, null, null, TEU_1, null, null, false);
  tosAemsOperations.ascOrder(job0);

  Wstype_OrderProgressHolder inOutOrderProgressHolder = processOrder(tosAemsOperations, job0, COMPLETE_ORDER_STATUSES);
  assertEquals(Wstype_TEOrderStatus.Finished, inOutOrderProgressHolder.value.getOrderStatus());
  assertNull(inOutOrderProgressHolder.value.getContainerPosition());
  assertEmptyPosition(tosAemsOperations, "M25A40A");
  assertEmptyPosition(tosAemsOperations, "L25A01");
}

  // Drives one job through the expected statuses, one getOrderStatus call per status, each passing
  // the previous next-sequence and requiring it to grow by exactly one. Example: fresh holders
  // start at 0, so the nine COMPLETE_ORDER_STATUSES end with next sequence 9 and Finished. It
  // returns the holder with the last progress.
  private Wstype_OrderProgressHolder processOrder(LocalTosAemsOperations inTosAemsOperations, Wstype_Order inJob, Wstype_TEOrderStatus... inOrderStatuses) throws RemoteException {
    LongHolder nextOrderSequence;
    Wstype_OrderProgressHolder inOutOrderProgressHolder = new Wstype_OrderProgressHolder();
    nextOrderSequence = new LongHolder();
    Wstype_AscStatusHolder inOutAscStatusHolder = new Wstype_AscStatusHolder();
    LongHolder nextAscSequence = new LongHolder();
    long previousSequence;
    for (Wstype_TEOrderStatus status : inOrderStatuses) {
        previousSequence = nextOrderSequence.value;
        // Client sequence 0 is passed on every call; only the order sequence carried in
        // nextOrderSequence changes between calls.
        inTosAemsOperations.getOrderStatus(previousSequence, 0, inJob.getJobId(), nextOrderSequence, inOutOrderProgressHolder);
        assertEquals(previousSequence + 1, nextOrderSequence.value);
        // Every progress report must carry the job's id and ASC, a time and an eta, whatever the
        // status.
        assertEquals(inJob.getJobId(), inOutOrderProgressHolder.value.getJobId());
        assertEquals(inJob.getAscid(), inOutOrderProgressHolder.value.getAscid());
        assertEquals(status, inOutOrderProgressHolder.value.getOrderStatus());
        assertNotNull(inOutOrderProgressHolder.value.getTime());
        assertNotNull(inOutOrderProgressHolder.value.getEta());

        // The ASC sequence is tracked in its own holder, separate from the order sequence, because
        // the two are numbered independently.
        inTosAemsOperations.getAscStatus(nextAscSequence.value, 0, inJob.getAscid(), nextAscSequence, inOutAscStatusHolder);
        // Statuses in ORIGIN_STATUS must place the ASC at the pick position and those in
        // DESTINATION_STATUS at the deposit; any other status leaves the position unchecked.
        if (LocalTosAemsOperations.ORIGIN_STATUS.contains(inOutOrderProgressHolder.value.getOrderStatus())) {
          assertEquals(inJob.getPickPosition(), inOutAscStatusHolder.value.getPosition());
        } else if (LocalTosAemsOperations.DESTINATION_STATUS.contains(inOutOrderProgressHolder.value.getOrderStatus())) {
          assertEquals(inJob.getDepositPosition(), inOutAscStatusHolder.value.getPosition());
        }
    }
    return inOutOrderProgressHolder;
  }

  // ASC entries may carry a bracketed initial state, "assignable" or "not assignable" followed by
  // operational, crane and technical status joined by dashes. Empty brackets or an unknown word
  // must raise IllegalArgumentException.
  @Test
  public void testInitialCheList() {

    try {
      // The four-argument constructor is used here; the empty brackets alone must make it throw.
      new LocalTosAemsOperations(
              0, 0,
              Arrays.asList(ASC_ID_0 + "()"),
              null);
      fail("Should not accept empty string");
    } catch (IllegalArgumentException ex) {
      // testcase
    }

    try {
      new LocalTosAemsOperations(
              0, 0,
              Arrays.asList(ASC_ID_0 + "(foo-bar)"),
              Collections.<String>emptyList(),
              null);
      fail("Should not accept unknown state");
    } catch (IllegalArgumentException ex) {
      // testcase
    }

    new LocalTosAemsOperations(
            0, 0,
            Arrays.asList(ASC_ID_0),
            Collections.<String>emptyList(),
            null) {
      // Each anonymous subclass checks the values the constructor passes to setAscStatus for the
      // listed ASC; the checks only take effect when the constructor calls this overridable
      // method.
      public void setAscStatus(@NotNull String inAscId, boolean inIsAssignable, @NotNull Wstype_TEAscOperationalStatus inOperationalStatus, @NotNull Wstype_TETechnicalStatus inTechnicalStatus, @NotNull Wstype_TECraneStatus inCraneStatus) {
        assertEquals(ASC_ID_0, inAscId);
        assertEquals(Wstype_TEAscOperationalStatus.Undefined, inOperationalStatus);
        assertEquals(Wstype_TECraneStatus.Undefined, inCraneStatus);
        assertEquals(Wstype_TETechnicalStatus.Undefined, inTechnicalStatus);
      }
    };

    // In the string the crane status comes before the technical status, while setAscStatus takes
    // the technical status first, so the parser must map each part by position.
    new LocalTosAemsOperations(
            0, 0,
            Arrays.asList(ASC_ID_0 + "(assignable-" + Wstype_TEAscOperationalStatus.ManualRCC + "-" + Wstype_TECraneStatus.WaitingForOtherASC + "-" + Wstype_TETechnicalStatus.Green + ")"),
            Collections.<String>emptyList(),
            null) {
      public void setAscStatus(@NotNull String inAscId, boolean inIsAssignable, @NotNull Wstype_TEAscOperationalStatus inOperationalStatus, @NotNull Wstype_TETechnicalStatus inTechnicalStatus, @NotNull Wstype_TECraneStatus inCraneStatus) {
        assertTrue(inIsAssignable);
        assertEquals(ASC_ID_0, inAscId);
        assertEquals(Wstype_TEAscOperationalStatus.ManualRCC, inOperationalStatus);
        assertEquals(Wstype_TECraneStatus.WaitingForOtherASC, inCraneStatus);
        assertEquals(Wstype_TETechnicalStatus.Green, inTechnicalStatus);
      }
    };

    // The "not assignable" prefix must give false for assignability, with the remaining three
    // parts read in the same order.
    new LocalTosAemsOperations(
            0, 0,
            Arrays.asList(ASC_ID_0 + "(not assignable-" + Wstype_TEAscOperationalStatus.SemiAutomatic + "-" + Wstype_TECraneStatus.Suspended + "-" + Wstype_TETechnicalStatus.Yellow + ")"),
            Collections.<String>emptyList(),
            null) {
      public void setAscStatus(@NotNull String inAscId, boolean inIsAssignable, @NotNull Wstype_TEAscOperationalStatus inOperationalStatus, @NotNull Wstype_TETechnicalStatus inTechnicalStatus, @NotNull Wstype_TECraneStatus inCraneStatus) {
        assertFalse(inIsAssignable);
        assertEquals(ASC_ID_0, inAscId);
        assertEquals(Wstype_TEAscOperationalStatus.SemiAutomatic, inOperationalStatus);
        assertEquals(Wstype_TECraneStatus.Suspended, inCraneStatus);
        assertEquals(Wstype_TETechnicalStatus.Yellow, inTechnicalStatus);
      }
    };
  }

  // Module entries follow the same bracket rules as ASC entries, holding a space-separated area
  // list that is parsed into area statuses.
  @Test
  public void testInitialModuleStatus() throws RemoteException {

    try {
      new LocalTosAemsOperations(
              0, 0,
              Collections.<String>emptyList(),
              Arrays.asList("23()"),
              null);
      fail("Should not accept empty string");
    } catch (IllegalArgumentException ex) {
      // testcase
    }

    try {
      new LocalTosAemsOperations(
              0, 0,
              Collections.<String>emptyList(),
              Arrays.asList("23(foo-bar)"),
              null);
      fail("Should not accept unknown state");
    } catch (IllegalArgumentException ex) {
      // testcase
    }

    LocalTosAemsOperations tosAemsOperations = new LocalTosAemsOperations(
                                                 0, 0,
                                                 Collections.<String>emptyList(),
                                                 Arrays.asList(M_23),
                                                 null);

    LongHolder inOutNextSequence = new LongHolder(0);
    Wstype_ModuleStatusHolder moduleStatusHolder = new Wstype_ModuleStatusHolder();
    // A module listed without brackets is known but has an empty area status array.
    tosAemsOperations.getModuleStatus(0, 0, M_23, inOutNextSequence, moduleStatusHolder);
    Wstype_ModuleStatus moduleStatus = moduleStatusHolder.value;

    assertEquals(0, moduleStatus.getAreaStatus().length);

    // This entry yields three areas; the tokens "Asc Che" written inside the string appear as one
    // element in the list built below.
    tosAemsOperations = new LocalTosAemsOperations(
                                                 0, 0,
                                                 Arrays.asList(ASC_ID_0),
                                                 Arrays.asList(M_23 + "(IZws W23A01 W23D02 Asc Che Module M23A00 M23D00 Asc MPws W23A00 W23D00 Asc)"),
                                                 null);

    moduleStatusHolder = new Wstype_ModuleStatusHolder();
    inOutNextSequence = new LongHolder(0);
    tosAemsOperations.getModuleStatus(1, 1, M_23, inOutNextSequence, moduleStatusHolder);
    moduleStatus = moduleStatusHolder.value;

    assertNotNull(moduleStatus);

    String returnedModuleID = moduleStatus.getModuleid();
    assertEquals(M_23, returnedModuleID);

    assertEquals(3, moduleStatus.getAreaStatus().length);

    Wstype_ModuleAreaStatus firstModuleAreaStatus = moduleStatus.getAreaStatus(0);
    assertNotNull(firstModuleAreaStatus);

    Wstype_ModuleAreaStatus[] testAreaStatus = LocalTosAemsOperations.createModuleAreaStatus(
            Arrays.asList("IZws", "W23A01", "W23D02", "Asc Che", "Module", "M23A00", "M23D00", "Asc", "MPws", "W23A00", "W23D00", "Asc"));
    Wstype_ModuleAreaStatus testModuleAreaStatus = testAreaStatus[0];
    // Only the first parsed area is compared with the list-built one, by value.
    assertEquals(testModuleAreaStatus, firstModuleAreaStatus);
  }

  // cloneDeviceTypes maps null to null and an empty array to a new empty array; its elements must
  // be the same constants.
  @Test
  public void testCloneDeviceTypes() {
    assertNull(LocalTosAemsOperations.cloneDeviceTypes(null));

    Wstype_TEDeviceType[] clonedDeviceTypes = LocalTosAemsOperations.cloneDeviceTypes(new Wstype_TEDeviceType[0]);
    assertNotNull(clonedDeviceTypes);
    assertEquals(0, clonedDeviceTypes.length);

    Wstype_TEDeviceType[] original = new Wstype_TEDeviceType[]{Wstype_TEDeviceType.Che, Wstype_TEDeviceType.Person};
    Wstype_TEDeviceType[] clone = LocalTosAemsOperations.cloneDeviceTypes(original);
    assertEqualsDeviceTypeArrays(original, clone);
  }

  // cloneDevices also maps null to null; each device in the copy must be a new object with the
  // same type and id.
  @Test
  public void testCloneDevices() {
    assertNull(LocalTosAemsOperations.cloneDevices(null));

    Wstype_Device[] clonedDevices = LocalTosAemsOperations.cloneDevices(new Wstype_Device[0]);
    assertNotNull(clonedDevices);
    assertEquals(0, clonedDevices.length);

    Wstype_Device[] original = new Wstype_Device[]{new Wstype_Device(Wstype_TEDeviceType.Truck, "truck"),
            new Wstype_Device(Wstype_TEDeviceType.Asc, "asc")};
    Wstype_Device[] clone = LocalTosAemsOperations.cloneDevices(original);
    assertEqualsDeviceArrays(original, clone);
  }

  // The clone must be deep: area, occupied devices and last detected device are all new objects,
  // while enum-type fields stay the same instances.
  @Test
  public void testCloneModuleAreaStatus() {
    Wstype_ModuleAreaStatus original = new Wstype_ModuleAreaStatus("area1", new Wstype_Area(Wstype_TEAreaType.Module, "5", "10"),
            new Wstype_Device[]{new Wstype_Device(Wstype_TEDeviceType.Truck, "truck")},
            new Wstype_TEDeviceType[]{Wstype_TEDeviceType.Truck},
            new Wstype_DetectedDevice(Wstype_TEDeviceType.Truck, "truck", Wstype_TEDetectDirection.In, Wstype_TEDetectOrientation.Backwards));

    Wstype_ModuleAreaStatus clone = LocalTosAemsOperations.cloneModuleAreaStatus(original);
    assertsModuleAreaStatus(original, clone);
  }

  // Unlike cloneDevices and cloneDeviceTypes, cloneModuleAreaStatuses turns null into an empty
  // array rather than null.
  @Test
  public void testCloneModuleAreaStatuses() {
    assertEquals(0, LocalTosAemsOperations.cloneModuleAreaStatuses(null).length);
    assertEquals(0, LocalTosAemsOperations.cloneModuleAreaStatuses(new Wstype_ModuleAreaStatus[0]).length);

    Wstype_ModuleAreaStatus[] original = new Wstype_ModuleAreaStatus[]{
            new Wstype_ModuleAreaStatus("area1", new Wstype_Area(Wstype_TEAreaType.Module, "5", "10"),
                    new Wstype_Device[]{new Wstype_Device(Wstype_TEDeviceType.Truck, "truck")},
                    new Wstype_TEDeviceType[]{Wstype_TEDeviceType.Truck},
                    new Wstype_DetectedDevice(Wstype_TEDeviceType.Truck, "truck", Wstype_TEDetectDirection.In, Wstype_TEDetectOrientation.Backwards)),
            new Wstype_ModuleAreaStatus("area2", new Wstype_Area(Wstype_TEAreaType.Module, "15", "20"),
                    new Wstype_Device[]{new Wstype_Device(Wstype_TEDeviceType.Che, "che"), new Wstype_Device(Wstype_TEDeviceType.Agv, "agv")},
                    new Wstype_TEDeviceType[]{Wstype_TEDeviceType.Che, Wstype_TEDeviceType.Agv},
                    new Wstype_DetectedDevice(Wstype_TEDeviceType.Person, "person", Wstype_TEDetectDirection.Out, Wstype_TEDetectOrientation.Unknown))
    };
    Wstype_ModuleAreaStatus[] clone = LocalTosAemsOperations.cloneModuleAreaStatuses(original);
    assertNotSame(original, clone);
    assertEquals(original.length, clone.length);
    for (int i = 0; i < original.length; i++) {
      assertsModuleAreaStatus(original[i], clone[i]);
    }
  }

  // The copied area must be a new object with the same type and min and max positions.
  @Test
  public void testCloneArea() {
    Wstype_Area original = new Wstype_Area(Wstype_TEAreaType.Module, "5", "10");
    Wstype_Area clone = LocalTosAemsOperations.cloneArea(original);
    assertEqualsAreaStatus(original, clone);
  }

  // The copied detected device must be a new object with the same type, id, direction and
  // orientation.
  @Test
  public void testCloneDetectedDevice() {
    Wstype_DetectedDevice original = new Wstype_DetectedDevice(Wstype_TEDeviceType.Truck, "truck", Wstype_TEDetectDirection.In, Wstype_TEDetectOrientation.Backwards);
    Wstype_DetectedDevice clone = LocalTosAemsOperations.cloneDetectedDevice(original);
    assertEqualsDetectedDevice(original, clone);
  }

  // --- Static Methods -------------------------------------------------------------------------

  private static void assertAscStatus(LocalTosAemsOperations inTosAemsOperations, String inAscId, long inSequence, boolean inAssignable, Wstype_TEAscOperationalStatus inOperationalStatus, Wstype_TETechnicalStatus inTechnicalStatus, Wstype_TECraneStatus inCraneStatus) throws RemoteException {
    // Reads with the given sequence and client sequence 0 and then dereferences the holder, so it
    // can only be used where that sequence returns a status, never where the current sequence
    // would yield none.
    LongHolder nextSequence = new LongHolder();
    Wstype_AscStatusHolder holder = new Wstype_AscStatusHolder();
    inTosAemsOperations.getAscStatus(inSequence, 0, inAscId, nextSequence, holder);
    assertEquals(inAscId, holder.value.getAscid());
    assertEquals(inAssignable, holder.value.isAssignable());
    assertEquals(inOperationalStatus, holder.value.getOperationalStatus());
    assertEquals(inTechnicalStatus, holder.value.getTechnicalStatus());
    assertEquals(inCraneStatus, holder.value.getCraneStatus());
  }

  // Finds the container by id and requires result 0 with the expected position; the returned
  // container data is not inspected.
  private static void assertContainerPosition(LocalTosAemsOperations inTosAemsOperations, Wstype_ContainerData inContainerData, String inExpectedPosition) {
    Wstype_ContainerDataHolder containerDataHolder = new Wstype_ContainerDataHolder();
    Wstype_ResultHolder resultHolder = new Wstype_ResultHolder();
    StringHolder positionHolder = new StringHolder();
    inTosAemsOperations.getDbContainer(inContainerData.getId(), positionHolder, containerDataHolder, resultHolder);
    assertEquals(0, resultHolder.value.getValue());
    assertEquals(inExpectedPosition, positionHolder.value);
  }

  // Only the result value 5 is checked, the same value testGetDbContainer gets for an id that was
  // never stored; the argument order is reversed from assertContainerPosition.
  private static void assertUnknownContainerPosition(Wstype_ContainerData inContainerData, LocalTosAemsOperations inTosAemsOperations) {
    Wstype_ContainerDataHolder containerDataHolder = new Wstype_ContainerDataHolder();
    Wstype_ResultHolder resultHolder = new Wstype_ResultHolder();
    StringHolder positionHolder = new StringHolder();
    inTosAemsOperations.getDbContainer(inContainerData.getId(), positionHolder, containerDataHolder, resultHolder);
    assertEquals(5, resultHolder.value.getValue());
  }

  // The stored container must come back equal but as a different object, so getDbStack hands out
  // copies of what it stores.
  private static void assertContainerAtPosition(@NotNull LocalTosAemsOperations inTosAemsOperations,
                                                @NotNull String inPosition, @NotNull Wstype_ContainerData inOriginal) {
    Wstype_ContainerDataHolder containerDataHolder = new Wstype_ContainerDataHolder();
    Wstype_ResultHolder resultHolder = new Wstype_ResultHolder();
    inTosAemsOperations.getDbStack(inPosition, containerDataHolder, resultHolder);
    assertEquals(0, resultHolder.value.getValue());
    assertNotSame(inOriginal, containerDataHolder.value);
    assertEquals(inOriginal, containerDataHolder.value);
  }

  // An empty but valid position is reported as result 0, info code 0, no info and no container,
  // unlike a refused position, which gets value 2.
  private static void assertEmptyPosition(@NotNull LocalTosAemsOperations inTosAemsOperations, @NotNull String inPosition) {
    Wstype_ContainerDataHolder containerHolder = new Wstype_ContainerDataHolder();
    Wstype_ResultHolder resultHolder = new Wstype_ResultHolder();
    inTosAemsOperations.getDbStack(inPosition, containerHolder, resultHolder);
    assertNull(containerHolder.value);
    assertEquals(0, resultHolder.value.getValue());
    assertEquals(0, resultHolder.value.getInfoCode());
    assertNull(resultHolder.value.getInfo());
  }

  // Compares every field of two area statuses and requires a distinct object at each level.
  private static void assertsModuleAreaStatus(Wstype_ModuleAreaStatus inExpected, Wstype_ModuleAreaStatus inResult) {
    assertNotSame(inExpected, inResult);
    assertEquals(inExpected.getAreaid(), inResult.getAreaid());
    assertEqualsAreaStatus(inExpected.getArea(), inResult.getArea());
    assertEqualsDeviceArrays(inExpected.getOccupiedDevices(), inResult.getOccupiedDevices());
    assertEqualsDeviceTypeArrays(inExpected.getBlockedDeviceTypes(), inResult.getBlockedDeviceTypes());
    assertEqualsDetectedDevice(inExpected.getLastDetectedDevice(), inResult.getLastDetectedDevice());
  }

  // Area types are compared by identity, the min and max positions by equality.
  private static void assertEqualsAreaStatus(Wstype_Area inExpected, Wstype_Area inResult) {
    assertNotSame(inExpected, inResult);
    assertSame(inExpected.getAreaType(), inResult.getAreaType());
    assertEquals(inExpected.getMaxPosition(), inResult.getMaxPosition());
    assertEquals(inExpected.getMinPosition(), inResult.getMinPosition());
  }

  private static void assertEqualsDetectedDevice(Wstype_DetectedDevice inExpected, Wstype_DetectedDevice inResult) {
    assertNotSame(inExpected, inResult);
    assertSame(inExpected.getType(), inResult.getType());
    assertEquals(inExpected.getId(), inResult.getId());
    assertSame(inExpected.getDirection(), inResult.getDirection());
    assertSame(inExpected.getOrientation(), inResult.getOrientation());
  }

  // Checks only length and element identity; unlike the device check below it allows the same
  // array to be returned.
  private static void assertEqualsDeviceTypeArrays(Wstype_TEDeviceType[] inExpected, Wstype_TEDeviceType[] inResult) {
    assertEquals(inExpected.length, inResult.length);
    for (int i = 0; i < inExpected.length; i++) {
      assertSame(String.valueOf(i), inExpected[i], inResult[i]);
    }
  }

  // Both the array and each device in it must be new objects, while each type is the same constant
  // and each id equal.
  private static void assertEqualsDeviceArrays(Wstype_Device[] inExpected, Wstype_Device[] inResult) {
    assertEquals(inExpected.length, inResult.length);
    assertNotSame(inExpected, inResult);
    for (int i = 0; i < inExpected.length; i++) {
      assertNotSame(inExpected[i], inResult[i]);
      assertSame(String.valueOf(i), inExpected[i].getType(), inResult[i].getType());
      assertEquals(String.valueOf(i), inExpected[i].getId(), inResult[i].getId());
    }
  }

  // --- Attributes -----------------------------------------------------------------------------

  private static final Wstype_ContainerData TEU_0 = new Wstype_ContainerData("TEU_0", 20, 35, 10, Wstype_TEDoorDirection.Land);
  // The TEU fixtures differ only in id, and the helpers look containers up by that id, so each
  // test must store each fixture id at most once per instance.
  private static final Wstype_ContainerData TEU_1 = new Wstype_ContainerData("TEU_1", 20, 35, 10, Wstype_TEDoorDirection.Land);
  private static final Wstype_ContainerData TEU_2 = new Wstype_ContainerData("TEU_2", 20, 35, 10, Wstype_TEDoorDirection.Land);

  // The nine statuses a normal job reports in order from its first query, ending with Finished;
  // processOrder expects exactly one per getOrderStatus call.
  private static final Wstype_TEOrderStatus[] COMPLETE_ORDER_STATUSES = {
          Wstype_TEOrderStatus.DrivingToPick,
          Wstype_TEOrderStatus.LoweringToPick,
          Wstype_TEOrderStatus.Picking,
          Wstype_TEOrderStatus.LiftingAfterPick,
          Wstype_TEOrderStatus.DrivingToDeposit,
          Wstype_TEOrderStatus.LoweringToDeposit,
          Wstype_TEOrderStatus.Depositing,
          Wstype_TEOrderStatus.LiftingAfterDepositing,
          Wstype_TEOrderStatus.Finished
  };

  // ASC_ID_0 is never given to setAscStatus in testGetAscStatus, which makes it the unknown ASC
  // there.
  @NonNls
  private static final String ASC_ID_0 = "DNA0";
  @NonNls
  private static final String ASC_ID_1 = "DNA1";
  @NonNls
  private static final String ASC_ID_2 = "DNA2";
  @NonNls
  private static final String ASC_ID_3 = "DNA3";

  // Job ids must not repeat on one instance, because ascOrder refuses an id that is already
  // defined.
  @NonNls
  private static final String JOB_ID_0 = "dna_0";
  @NonNls
  private static final String JOB_ID_1 = "dna_1";
  @NonNls
  private static final String JOB_ID_2 = "dna_2";
  @NonNls
  private static final String JOB_ID_3 = "dna_3";
  @NonNls
  private static final String JOB_ID_4 = "dna_4";
  @NonNls
  private static final String JOB_ID_5 = "dna_5";
  @NonNls
  private static final String JOB_ID_6 = "dna_6";
  @NonNls
  private static final String JOB_ID_7 = "dna_7";


  // Module id used both bare and with a bracketed area list in the constructor, and as the module
  // for setModuleStatus.
  @NonNls
  private static final String M_23 = "23";

}
