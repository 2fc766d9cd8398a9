/*
 * A TestNG test that runs RoadMovesJobListFilter against a prepared work instruction inside a
 * CacheTemplate. It updates the instruction's move kind before each check and expects only RECV
 * and DLVR to pass. A second pass uses a new filter and sets user-parameter location prefixes,
 * expecting one to be rejected and two to match the from or to slot. Each accept call goes through
 * testAccept, which runs the filter inside a read action.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * All assertions run inside the template's execute, so they use the bootstrap context that the
 * template sets up.
 */
public class RoadMovesJobListFilterSaTestSuite extends Ecn4TestCase {

    @Test
    public void testRoadMovesJobListFilterAccept() {

        // Build test template with populate execute() method
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                // The same context is used for creating data, for the filter and for every read
                // action.
                final IEcn4Context context = inBootstrap.getContext();

                // Database Population
                // ***********************************************************************************************

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "331A04.C", context);
                // CHE "720" must already exist in the DEFAULT test configuration; the assertion
                // stops the test early if it does not.
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);

                // The point-of-work list passed to every accept call is left empty.
                final List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

                // The instruction is loaded by the key that prepareMove was given, and is then
                // changed in place by the move-kind updates below.
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(wi1);

                // CheZone
                final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                // Creates a CHE zone for CHE_ID 50. Its selection and order ranges are both rows
                // 301 to 304 and columns 15 to 18, and it is created before the filter is
                // initialised or checked.
                values.put(CheZoneBizMetafield.CHE_ID, 50l);
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301l);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304l);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15l);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18l);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301l);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304l);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15l);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18l);
                DomainModelTestUtil.createNewCheZone(values, context);

                // Prepare the filter
                final RoadMovesJobListFilter filter = new RoadMovesJobListFilter();
                // The context is set before init because init passes it on to the inner default
                // filter.
                filter.setContext(context);
                filter.init();
                // This assumes the joblistFilters bundle resolves name.RoadMoves to "Road Moves"
                // for the test locale.
                assertEquals("filter name wrong", "Road Moves", filter.getName());

                // RECV - must pass
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), context);
                // No user parameter is set on this filter, so the RECV and DLVR cases rely on the
                // location step treating the unset value as blank and accepting.
                assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));
                // DLVR - must pass
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), context);
                assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

                // SHFT - must fail
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);
                // From here on, every move kind other than RECV and DLVR is expected to be
                // rejected by isMoveKindAllowed. Each update overwrites the previous kind on the
                // same instruction.
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));
                // YARD - must fail
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));
                // DSCH - must fail
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), context);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));
                // LOAD - must fail
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

                // SHOB - must fail
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHOB.name()), context);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));
                // RDSC - must fail
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), context);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));
                // RLOD - must fail
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), context);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));
                // OTHR - must fail
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.OTHR.name()), context);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

                // The location checks run last and use their own filter, so the user parameters
                // they set cannot affect the move-kind cases above.
                assertByLocation(context);
            }

            private void assertByLocation(IEcn4Context inContext) {
                // Prepare the filter
                final RoadMovesJobListFilter filter = new RoadMovesJobListFilter();
                filter.setContext(inContext);
                filter.init();

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);

                final List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

                // The instruction is reloaded by key, so it reflects the last move-kind update
                // (OTHR) until it is set back to RECV below.
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi1);


                // RECV - location is not matched - don't show.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                // "403" is not a prefix of either slot that prepareMove was given (303A16.A and
                // 331A04.C), so this RECV move is expected to be rejected even though its move
                // kind is allowed.
                filter.setUserParameter("403");
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, inContext));

                // RECV - location is matched with current loc - show.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                // "30" is a case-insensitive prefix of the from slot 303A16.A, so the first slot
                // check accepts.
                filter.setUserParameter("30");
                assertTrue(testAccept(che, wi1, pointOfWorkList, filter, inContext));

                // DLVR - location is matched with intended loc - show.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                // "331" does not prefix 303A16.A but does prefix the to slot 331A04.C, so the
                // second slot check accepts this DLVR move.
                filter.setUserParameter("331");
                assertTrue(testAccept(che, wi1, pointOfWorkList, filter, inContext));
            }
        };

        // Execute template
        template.initAndExecute();
    }

    /**
     * Wraps a single accept call in an AbstractReadAction bound to the given context and returns
     * the Boolean it produces.
     */
    private boolean testAccept(@NotNull final Che inChe,
                               @NotNull final WorkInstruction inWorkInstruction,
                               @NotNull final List<PointOfWork> inPointOfWorkList,
                               @NotNull final RoadMovesJobListFilter inTestFilter,
                               @NotNull final IEcn4Context inContext) {

        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                // The filter's decision becomes the action's result value, and the caller reads it
                // after execute returns.
                inResult.setResultValue(inTestFilter.accept(inChe, inWorkInstruction, inPointOfWorkList));
            }
        };

        final ActionResult<Boolean> actionResult = readAction.execute();
        assertNotNull(actionResult);
        // The null check gives a clear assertion failure, and not a NullPointerException, when the
        // Boolean is unboxed on return.
        assertNotNull(actionResult.getResultValue());
        return actionResult.getResultValue();
    }

    /**
     * Natural key of the container handed to prepareMove.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    /**
     * Key holder whose key identifies the work instruction created by prepareMove and loaded in
     * both test phases.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    private static final PointOfWorkNaturalKey _pointOfWorkK33Key = PointOfWorkNaturalKey.get("K33");
    private static final PointOfWorkNaturalKey _pointOfWorkUnassignedKey = PointOfWorkNaturalKey.get("UNASSIGNED");

    private static final TbdUnitNaturalKey _tbdUnitNaturalKey1 = TbdUnitNaturalKey.get("TBD_000051");
}
