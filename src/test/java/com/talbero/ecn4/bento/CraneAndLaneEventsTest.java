/*
 * Sends crane EC events under id 20010 and one exchange-lane update under id 21220 through
 * BentoTestBase.send. It then checks the work execution read from the model and the EC events
 * recorded for crane K32. EC events are not read back from the model. Instead, a listener
 * registered on the EC event mapper once the program has started collects inserted events into a
 * list shared by all tests of the class. The list is not cleared between tests, so counts per
 * container add up in priority order.
 */
package com.talbero.ecn4.bento;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Crane EC events (Bento 20010) from quay crane K32, sent over TCP as the planning server does, update the
 * work of the containers they name and are recorded as EC events of the crane. Exchange-lane updates (21220).
 */
public class CraneAndLaneEventsTest extends BentoTestBase {

    /**
     * Key of the work instruction the discharge of TEST0000002 is expected to update.
     */
    private static final long DSCH_WI = -203975136L;

    @Test(priority = 1)
    public void vesselDischargeToTheCraneLaneMakesTheBoxReadyToCarry() throws Exception {
        BentoNode response = send(20010, event("vesselDischarge", subject("TEST0000002").addString("eventLane", "1")));

        Assert.assertEquals(response.getName(), "response");
        Assert.assertEquals(response.getInteger("result"), 0, response.getString("error-message", ""));
        WorkExecution workExecution = read(c -> byKey(WorkInstruction.class, DSCH_WI).getWorkExecution());
        // Discharge to lane 1 by K32 is expected to leave the box ready to carry, with the crane
        // lane and the fetching crane taken from the event.
        Assert.assertEquals(workExecution.getMoveStageEnum(), WorkExecutionMoveStage.CARRY_READY);
        Assert.assertEquals(workExecution.getCraneLane(), Long.valueOf(1));
        Assert.assertEquals(workExecution.getFetchCheName(), "K32");
        List<EcEvent> events = eventsOfK32For("TEST0000002");
        Assert.assertEquals(events.size(), 1);
        Assert.assertEquals(events.get(0).getTypeDescription(), "QCPL");
    }

    @Test(priority = 2)
    public void vesselLoadAndShiftOnBoardAreRecordedAsCraneEvents() throws Exception {
        BentoNode load = send(20010, event("vesselLoad", subject("TEST0000003").addString("eventLocSlot", "340284")));
        Assert.assertEquals(load.getInteger("result"), 0, load.getString("error-message", ""));
        Assert.assertEquals(eventsOfK32For("TEST0000003").size(), 1);
        Assert.assertEquals(eventsOfK32For("TEST0000003").get(0).getTypeDescription(), "QCFL");

        BentoNode shift = send(20010, event("vesselShiftOnBoard", subject("TEST0000003").addString("eventLocSlot", "340284")));
        Assert.assertEquals(shift.getInteger("result"), 0, shift.getString("error-message", ""));
        // The count is cumulative: one event from the load plus one from the shift gives 2 for
        // TEST0000003.
        Assert.assertEquals(eventsOfK32For("TEST0000003").size(), 2);
    }

    @Test(priority = 3)
    public void dischargeOfAnUnknownBoxIsRejected() throws Exception {
        // NOSUCHBOX1 names no container, so the event is refused with result -1.
        BentoNode response = send(20010, event("railDischarge", subject("NOSUCHBOX1").addString("eventLane", "1")));

        Assert.assertEquals(response.getInteger("result"), -1);
        Assert.assertEquals(response.getString("error-message"), "Equipment >NOSUCHBOX1< is not a container.");
    }

    @Test(priority = 4)
    public void exchangeLaneUpdateIsPassedOverWithoutTheAscTransferPoints() throws Exception {
        BentoNode response = send(21220, new BentoNode("exch-lane-update-request").addLong("tranGkey", 77L)
            .addLong("exchLaneWiPkey", DSCH_WI).addString("exchangeLaneId", "TZ01"));

        // The shipped ASC operation has no transfer point table, so the request is answered without touching the work.
        Assert.assertEquals(response.getName(), "exch-lane-update-response");
        Assert.assertEquals(response.getInteger("result"), 0);
        Assert.assertFalse(response.hasAttribute("exchLaneWiPkey"));
    }

    /**
     * EC events are not kept in the model: they pass through the EC event mapper on their way to the planning server.
     */
    @BeforeClass(dependsOnMethods = "startEcn4")
    public void listenToEcEvents() {
        // Registered only after startEcn4 has run, because the listener attaches to the running
        // program's EC event mapper.
        context().getEcEventMapper().addDomainModelListener(new IDomainModelEventListener() {
            @Override
            public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
                // Only inserts are collected; any other event type from the mapper is ignored.
                if (inEvent.getType() == DomainModelEvent.DomainModelEventType.INSERT) {
                    LOGGER.info("EC event " + inEvent.getSource());
                    _ecEvents.add((EcEvent) inEvent.getSource());
                }
            }

            @Override
            public void attach() {
            }

            @Override
            public void detach() {
            }

            @NotNull
            @Override
            public String describe() {
                return "EC events of the test";
            }
        });
    }

    @NotNull
    private List<EcEvent> eventsOfK32For(@NotNull String inContainer) {
        List<EcEvent> events = new ArrayList<EcEvent>();
        for (EcEvent event : _ecEvents) {
            // Keeps only the events of crane K32 for the given unit; all others stay in the list
            // but are not counted.
            if ("K32".equals(event.getCheName()) && inContainer.equals(event.getUnitIdName())) {
                events.add(event);
            }
        }
        return events;
    }

    /**
     * A copy-on-write list lets eventsOfK32For iterate over a snapshot while the listener adds
     * events.
     */
    private final List<EcEvent> _ecEvents = new CopyOnWriteArrayList<EcEvent>();

    @NotNull
    private static BentoNode subject(@NotNull String inContainer) {
        return new BentoNode("eventSubject").addString("eventEquipment", inContainer);
    }

    @NotNull
    private static BentoNode event(@NotNull String inType, @NotNull BentoNode inSubject) {
        BentoNode event = new BentoNode("EcEvent");
        event.addString("eventType", inType);
        // Stamped with the current time; eventUser and eventChe are fixed, so every event sent by
        // this class comes from crane K32.
        event.addInstant("eventTime", new Date());
        event.addString("eventUser", "1234");
        event.addString("eventChe", "K32");
        // The subject node goes under an eventSubjects child, one subject per event.
        event.addNewChildNode("eventSubjects").addChildNode(inSubject);
        return event;
    }
}
