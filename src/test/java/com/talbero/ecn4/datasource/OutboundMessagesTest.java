package com.talbero.ecn4.datasource;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import com.talbero.ecn4.Ecn4StartedTestBase;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.geodetic.api.IGeodeticEntity;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.geodetic.impl.GeodeticPosition;
import com.talbero.ecn4.model.api.IStorage;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.model.impl.StackStatusHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.TimeFrame;
import com.talbero.ecn4.model.impl.VesselLoad;
import com.talbero.ecn4.model.impl.WheeledRequestType;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.tbdunit.api.ITbdUnitMerger;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.util.restapi.api.IRestMessenger;
import com.talbero.ecn4.util.restapi.impl.RestMessengerUtil;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Outbound messages and TOS services with the shipped stand-ins (local standard messages, TBD unit merge, REST and
 * geodetic) and the muleTest data source, through which the planning server stand-in pushes the changes it makes.
 */
public class OutboundMessagesTest extends Ecn4StartedTestBase {

    /**
     * These keys are looked up again on every use through wi(), so each read sees the model as the
     * data source last left it.
     */
    private static final long YARD_WI = -1599022048L;
    private static final long STRADDLE_WI = -1000000004L;
    private static final long DISCHARGE_WI = -203975136L;
    private static final long TBD_WI = -1000000006L;

    @Override
    protected void settings(@NotNull Map<String, String> inSettings) {
        inSettings.put("com.talbero.ecn4.datasource.OPERATION", "muleTest");
        inSettings.put("com.talbero.shared.esb.ENABLED", "true");
        inSettings.put("com.talbero.shared.esb.bridge.ADDRESS", "localhost");
    }

    /**
     * Stack status, swap of planned positions, twin carry, EC event and a decking request reach the planning
     * server / decking stand-ins; the swap and the twin carry come back into the model.
     */
    @Test
    public void standardMessagesReachTheStandIns() throws Exception {
        IStandardMessenger messenger = context().getStandardMessageManager().getStandardMessenger();
        messenger.setStackStatus("331", new StackStatusArea("331A06", "331A06", "STATUS", "TEMPBLOCK"), false);
        // Each status is awaited before the next is sent, so the clear is not confused with the
        // block still arriving, and the refused OPEN starts from a cleared stack.
        waitFor(() -> blockedTemporarily("331A06"));
        messenger.setStackStatus("331", new StackStatusArea("331A06", "331A06", "STATUS", "CLEAR"), false);
        waitFor(() -> !blockedTemporarily("331A06"));
        try {
            messenger.setStackStatus("331", new StackStatusArea("331A06", "331A06", "STATUS", "OPEN"), false);
            Assert.fail("a stack status setting the planning server does not know must be refused");
        } catch (ValidationException expected) {
            // refused by the planning server
        }

        // Both slots are read before the swap, because afterwards wi() returns the swapped objects
        // and the old slots are gone.
        String yardSlot = wi(YARD_WI).getLocSlot();
        String straddleSlot = wi(STRADDLE_WI).getLocSlot();
        messenger.swapPlannedPositions(wi(YARD_WI), wi(STRADDLE_WI));
        // Passes only when both jobs have traded places: the yard job now holds the straddle job's
        // old slot and the straddle job holds the yard job's.
        waitFor(() -> straddleSlot.equals(wi(YARD_WI).getLocSlot()) && yardSlot.equals(wi(STRADDLE_WI).getLocSlot()));
        // the stand-in swaps the model's objects at once and then echoes them through the data source; the twin
        // carry below must not start before that echo has been applied, or the echo overwrites its flags
        Thread.sleep(1000);

        messenger.setTwinCarry(wi(YARD_WI), wi(STRADDLE_WI));
        waitFor(() -> Boolean.TRUE.equals(wi(YARD_WI).getTwinIntendedCarry())
                      && Boolean.TRUE.equals(wi(STRADDLE_WI).getTwinIntendedCarry()));

        // Nothing is asserted here; the call only has to return without throwing.
        messenger.vesselLoad(VesselLoad.create(CheNaturalKey.get("32"), "vesselLoad", "VESSEL1", "DPWA", "1234", "load"));

        // the decking service answers an empty stack of the yard (301A01 holds TEST0000005, so 301A02)
        String slot = messenger.sendXDRequestGeneralDecking(Collections.singletonList(container("TEST0000004")), 150L,
                                                            TimeFrame.CURRENT, WheeledRequestType.GROUND, false);
        // The answered slot is the failure message, so a wrong answer shows which slot came back.
        Assert.assertTrue(emptyStack(slot), slot);
    }

    /**
     * TOS passes the marry validation of a container without a line operator to a chassis that has one.
     */
    @Test
    public void marryValidationPassesAContainerWithoutLineOperator() throws Exception {
        // A null value clears the line operator; the wait puts the change in the model before the
        // validator reads it.
        planningServerUpdate(Container.class, container("TEST0000002"), ContainerArgoBizMetafield.LINE_OPERATOR, null);
        waitFor(() -> container("TEST0000002").getLineOperator() == null);
        // the chassis validator asks this inside an action, as TOS is answered from the model
        AbstractReadAction<Boolean> action = new AbstractReadAction<Boolean>(context()) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                // Any exception is stored in the result instead of thrown, so
                // throwExceptionIfExists rethrows it on the test thread.
                try {
                    inResult.setResultValue(context().getStandardMessageManager().getStandardMessenger()
                        .sendMarryDivorceValidationMsg(container("TEST0000002").getKey(), container("CHS0000001").getKey()));
                } catch (Exception e) {
                    inResult.setException(e);
                }
            }
        };
        ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        Assert.assertTrue(result.getResultValue());
    }

    /**
     * The TBD unit merge validates and substitutes against TOS, which compares the line operators, and moves the
     * TBD unit's work instruction to the container through the planning server; a container of another line operator
     * (pushed by the planning server) is refused.
     */
    @Test
    public void tbdUnitMergeIsValidatedByLineOperator() throws Exception {
        ITbdUnitMerger merger = context().getTbdUnitManager().getTbdUnitMerger();
        TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD0000001"), context());
        merger.validate(tbdUnit, container("TEST0000006"));
        merger.substitute(tbdUnit, container("TEST0000006"));

        // the TBD unit's job (-1000000006 in the seed) moves to the container
        WorkInstruction merged = merger.moveWorkInstruction(tbdUnit, container("TEST0000006"));
        // The job keeps its key: the same work instruction now points at the container, and no new
        // one is made.
        Assert.assertEquals(merged.getKey().longValue(), TBD_WI);
        Assert.assertEquals(wi(TBD_WI).getContainer().getEquipmentId(), "TEST0000006");

        planningServerUpdate(Container.class, container("TEST0000005"), ContainerArgoBizMetafield.LINE_OPERATOR, "MAERSK");
        waitFor(() -> "MAERSK".equals(container("TEST0000005").getLineOperator()));
        try {
            merger.validate(tbdUnit, container("TEST0000005"));
            Assert.fail("a merge across line operators must be refused");
        } catch (Exception expected) {
            // String.valueOf turns a null message into "null", so an exception without a message
            // fails this check instead of throwing here.
            Assert.assertTrue(String.valueOf(expected.getMessage()).contains("LINE_OPPERATORS_ARE_NOT_SAME"),
                              String.valueOf(expected.getMessage()));
        }
    }

    /**
     * The work instruction bypass is answered by the TOS stand-in from the work instructions it knows; a bin
     * mapped to a geodetic position is found by that position.
     */
    @Test
    public void restBypassAndGeodeticLookup() throws Exception {
        IRestMessenger rest = context().getRestManager().getRestComponentProvider().getRestMessenger("/controlRestServices/wi");
        WorkInstruction workInstruction = wi(DISCHARGE_WI);
        Assert.assertEquals(rest.setByPass(workInstruction.getPkey(), workInstruction.getGkey(), null).getValue(), "NONE");
        Assert.assertNotEquals(rest.setByPass(4711L, 4711L, null).getValue(), "NONE");
        // This is a write action, because marking the work instruction bypassed changes the model.
        AbstractWriteAction<Void> bypass = new AbstractWriteAction<Void>(context()) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                RestMessengerUtil.setByPassWorkInstruction(workInstruction, context());
            }
        };
        bypass.execute().throwExceptionIfExists();
        Assert.assertEquals(wi(DISCHARGE_WI).getSuspendState(), Character.valueOf('B'));

        IGeodeticMessenger geodetic = context().getGeodeticManager().getGeodeticMessenger();
        Assert.assertTrue(geodetic.addBinMapping("48.1234", "128.3342", "260", "245.5", "0", "0", "0", null, "331A04", null, true));
        // The query leaves the bin name empty, so the single hit can only come from the
        // coordinates given to addBinMapping.
        Collection<IGeodeticEntity> bins = geodetic.getBins(GeodeticPosition.create(
                "48.1234", "128.3342", "260", "245.5", "0", "0", "0", null, "", true, false), 100);
        Assert.assertEquals(bins.size(), 1);
        Assert.assertEquals(bins.iterator().next().getEntityKey(), "331A04");
    }

    /**
     * The slot must name a stack; any other bin fails the cast.
     */
    private boolean blockedTemporarily(String inSlot) {
        AbstractReadAction<Boolean> action = new AbstractReadAction<Boolean>(context()) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                IXpsYardBin bin = context().getStorageIndexManager().getYardModel().getBinFromSlot(inSlot);
                inResult.setResultValue(new StackStatusHandler(context()).isBlockedTemporarily((IXpsYardStack) bin));
            }
        };
        ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * A slot that is not a stack, or names no bin, counts as not empty; a stack without storage
     * counts as empty.
     */
    private boolean emptyStack(String inSlot) {
        AbstractReadAction<Boolean> action = new AbstractReadAction<Boolean>(context()) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                IXpsYardBin bin = context().getStorageIndexManager().getYardModel().getBinFromSlot(inSlot);
                IStorage storage = context().getStorageIndexManager().getStorageIndex().getStorage(bin);
                inResult.setResultValue(bin instanceof IXpsYardStack && (storage == null || storage.isEmpty()));
            }
        };
        ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    private WorkInstruction wi(long inKey) {
        return DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inKey, context());
    }

    private Container container(String inId) {
        return DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inId), context());
    }
}
