/*
 * Drives VesselMovesJobListFilter.accept inside a CacheTemplate run on the default test
 * configuration. It prepares one move for a container and work instruction, looks up CHE "720",
 * adds a CHE zone, and then repeatedly rewrites the work instruction's move kind and checks
 * whether it is accepted. Every check goes through testAccept, which calls accept inside an
 * AbstractReadAction and unwraps the Boolean. All updates act on the same work instruction, so
 * each assertion sees only the latest move kind: LOAD and SHOB are expected to pass, and RECV,
 * DLVR, SHFT, YARD, DSCH, RDSC, RLOD and OTHR are expected to be rejected.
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

public class VesselMovesJobListFilterSaTestSuite extends Ecn4TestCase {
    @Test
    public void testVesselMovesJobListFilterAccept(){
        // The overridden execute body runs only when initAndExecute is called at the end of the
        // test.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // Links the container key and the work instruction key holder through a move with
                // the two position strings as given; the wi1 lookup below depends on this.
                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "331A04.C", context);

                // CHE "720" must exist in the default configuration, so the assertion stops the
                // test early if it is missing.
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);

                // The same empty list is passed to every accept call, and the filter passes it on
                // to its default filter.
                final List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

                // Found by the key of the same holder passed to prepareMove.
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context );
                assertNotNull(wi1);

                // Adding CheZone to the same system
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                // The zone gets identical selection and order ranges, rows 301 to 304 and columns
                // 15 to 18, for CHE id 50.
                values.put(CheZoneBizMetafield.CHE_ID, 50L);
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                // The zone is created before the filter is built and before any accept call.
                DomainModelTestUtil.createNewCheZone(values, context);

                final VesselMovesJobListFilter filter = new VesselMovesJobListFilter();
                // setContext must come before init, because init passes getContext() on to the
                // internal default filter.
                filter.setContext(context);
                filter.init();

                // The name comes from the resource bundle for the current CHE locale, so this
                // assertion depends on the bundle text for the test's locale.
                assertEquals("filter name wrong", "Vessel Moves", filter.getName());

                    // receive not ok
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.RECV.name()), context);
                // Each update replaces only the MOVE_KIND field, given as the enum name, before
                // the next accept call.
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));


                    // deliver not ok
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.DLVR.name()), context);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

                    // shift not ok
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.SHFT.name()), context);
                // SHFT is a different kind from SHOB, and only SHOB is in the allowed set.
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.YARD.name()), context);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.DSCH.name()), context);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

                // OK

                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.LOAD.name()), context);
                // A true result needs both the default filter and the move kind check to pass, so
                // it also shows the default filter accepts wi1 in this setup.
                assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

                //OK

                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.SHOB.name()), context);
                assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

                // REAR moves not ok

                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.RDSC.name()), context);
                // RDSC and RLOD are not among LOAD, DSCH and SHOB, so the move kind check rejects
                // them.
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.RLOD.name()), context);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.OTHR.name()), context);
                // This is the last update, so wi1 is left with move kind OTHR when the test ends.
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

            }
        };
        // Sets up the bootstrap and then runs execute above.
        template.initAndExecute();

    }

    private boolean testAccept(
            @NotNull final Che inChe,
            @NotNull final WorkInstruction inWorkInstruction,
            @NotNull final List<PointOfWork> inPointOfWorkList,
            @NotNull final VesselMovesJobListFilter inTestFilter,
            @NotNull final IEcn4Context inContext) {

        // accept is run inside an AbstractReadAction, and its answer comes back through the
        // ActionResult.
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                inResult.setResultValue(inTestFilter.accept(inChe, inWorkInstruction, inPointOfWorkList));
            }
        };

        // Both null checks fail the test with an assertion rather than an exception when the
        // Boolean is unboxed.
        ActionResult<Boolean> actionResult = readAction.execute();
        assertNotNull(actionResult);
        assertNotNull(actionResult.getResultValue());

        // Unboxing happens only after the result value has been checked for null.
        return actionResult.getResultValue().booleanValue();
    }

    /**
     * The container that prepareMove links to the first work instruction.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    /**
     * Its key is shared by prepareMove and by the wi1 lookup.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    private static final PointOfWorkNaturalKey _pointOfWorkK33Key = PointOfWorkNaturalKey.get("K33");
    private static final PointOfWorkNaturalKey _pointOfWorkUnassignedKey = PointOfWorkNaturalKey.get("UNASSIGNED");

    private static final TbdUnitNaturalKey _tbdUnitNaturalKey1 = TbdUnitNaturalKey.get("TBD_000051");

}
