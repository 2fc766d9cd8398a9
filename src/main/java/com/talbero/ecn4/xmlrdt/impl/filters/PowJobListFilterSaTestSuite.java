/*
 * Checks that the Pow job-list filter accepts or rejects one receive move for CHE 720 as the
 * filter's user parameter and the K32 point of work change. In one cache template run, the test
 * prepares the move, creates a CHE zone and initialises the filter on the context. It then calls
 * the filter four times through testAccept, which wraps each call in a read action. Between calls
 * only the user parameter or, through changePow, K32's dispatch mode and the yard-Admin queue's
 * shift change, so each assert depends on the mutations made before it.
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
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class PowJobListFilterSaTestSuite extends Ecn4TestCase {

    private static final Logger LOGGER = Logger.getLogger(PowJobListFilterSaTestSuite.class);

    /**
     * Container moved by prepareMove in the test below.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * Fixed shift key that changePow writes into the work queue's first related shift.
     */
    private static final Long WORK_SHIFT_KEY = -822820071L;
    /**
     * Key holder handed to prepareMove; the test then fetches the created work instruction by its
     * key.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    /**
     * Work queue that changePow updates; it is looked up by natural key at call time.
     */
    private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
    /**
     * The point of work named both by the "K32" user parameter and by changePow.
     */
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");

    @Test
    public void testPowJobListFilterAccept() {
        // The anonymous template only supplies execute; nothing inside it runs until
        // initAndExecute is called at the end of the method.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override

            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Creates the move for TEST0000001 between the two position strings under key
                // holder 1, so wi1 can be fetched by that key just below.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "331A04.C", context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                TestCase.assertNotNull(che);
                // Stays empty for every accept call, so the filter is never given candidate points
                // of work.
                List<PointOfWork> pointOfWorkList = new ArrayList<>();

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(wi1);

                // Both the SEL and ORD ranges cover rows 301 to 304 and columns 15 to 18, and
                // CHE_ID is 50. All values are Long literals.
                Map<MetafieldId,Object> values = new HashMap<>();
                values.put(CheZoneBizMetafield.CHE_ID, 50L);
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);

                DomainModelTestUtil.createNewCheZone(values, context);

                // The context is set and init is called before getName and any accept call, and
                // this one instance is reused for all four checks.
                PowJobListFilter filter = new PowJobListFilter();
                filter.setContext(context);
                filter.init();

                TestCase.assertEquals("filter name wrong", "Pow", filter.getName());

                // The move kind is written as the enum's name string, before any accept call, so
                // all four checks see a RECV move.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.RECV.name()), context);

                // Without a user parameter the move is accepted
                TestCase.assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

                // With the unassigned pool the move is accepted
                filter.setUserParameter("UNASSIGNED");
                TestCase.assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

                // With pow K32 the move is rejected
                filter.setUserParameter("K32");
                // setUserParameter replaces the earlier "UNASSIGNED" value on the same filter
                // instance, so only K32 applies here.
                TestCase.assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

                // After switching K32 to manual dispatch the move is accepted
                changePow(che, context);
                TestCase.assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));
            }
        };
        // Runs the template; every assert inside execute fires during this call.
        template.initAndExecute();
    }

    /**
     * Sets K32's dispatch mode to MANUAL, stored as the enum ordinal widened to long, then sets
     * the yard-Admin queue's first related shift to WORK_SHIFT_KEY. Both writes land before the
     * last accept call, and that call is expected to flip from reject to accept.
     */
    private void changePow(@NotNull Che inChe, @NotNull IEcn4Context inContext) {
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY,
                inContext);
        assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork,
                Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
        assert workQueue != null;
        DomainModelTestUtil.update(workQueue,
                Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, WORK_SHIFT_KEY), inContext);
    }
    /**
     * Runs accept inside a read action and returns its Boolean. The result and its value are
     * asserted non-null before unboxing, so a missing value fails the test instead of throwing on
     * return.
     */
    private boolean testAccept(@NotNull final Che inChe,
                               @NotNull final WorkInstruction inWorkInstruction,
                               @NotNull final List<PointOfWork> inPointOfWorkList,
                               @NotNull final PowJobListFilter inTestFilter,
                               @NotNull IEcn4Context inContext) {
        // The anonymous action captures the final parameters; run stores the filter's verdict in
        // the result that execute hands back.
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                inResult.setResultValue(inTestFilter.accept(inChe, inWorkInstruction, inPointOfWorkList));
            }
        };
        ActionResult<Boolean> actionResult = readAction.execute();
        assertNotNull(actionResult);
        assertNotNull(actionResult.getResultValue());
        return actionResult.getResultValue();
    }
}
