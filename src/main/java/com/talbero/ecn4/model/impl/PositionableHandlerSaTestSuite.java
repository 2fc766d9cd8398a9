/*
 * Exercises PositionableHandler's position rules through TestNG tests that each build a
 * CacheTemplate, take the IEcn4Context from its bootstrap, and run the checks inside a read or
 * write action whose ActionResult is checked afterwards. The tests cover vessel bay parsing from a
 * slot string, landside transfer zone slot names, preferred and candidate transfer zone blocks per
 * move kind, the men-working flag of a stack, lane checks for a transfer zone block, and the tier
 * appended to a yard position. Setup such as yard block types, stack status rows, move-kind flags
 * and container positions is written into the context before the handler is asked, so each
 * expectation depends on that setup order. Table-driven tests walk an Object array row by row and
 * cast each column back to its type.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.ICarmgTZDecker;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.xpscache.MoveKindAllowedBizMetafield;
import com.talbero.xpscache.StackStatusBizMetafield;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class PositionableHandlerSaTestSuite extends Ecn4TestCase {

    /**
     * Runs eleven slot strings through processVesselBay inside one read action; every row reuses
     * the same container and overwrites its slot.
     */
    @Test
    public void testGetVesselBay() {
        // Unlike the later tests, this template is built with no TestConfiguration argument.
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                AbstractAction<Void> action =
                        new AbstractReadAction<Void>(context) {
                            @Override
                            protected void run(ActionResult<Void> inResult) {

                                // Dotted and undotted forms of the same slot expect the same bay;
                                // for example 19.07.82 and 190782 both give 19. The short undotted
                                // rows pin down less regular results: 9782 must give 97 while 978
                                // must give 9, so any change to the parsing has to keep these
                                // results as well as the dotted ones.
                                String[][] bayStrings = new String[][]{
                                        // vessel slot, expected bay
                                        {"19.07.82", "19"},
                                        {"190782", "19"},
                                        {"9.07.82", "9"},
                                        {"90782", "9"},
                                        {"129.07.82", "129"},
                                        {"1290782", "129"},
                                        {"123.456.789", "123"},
                                        {"123456789", "123"},
                                        {"9.7.82", "9"},
                                        {"9782", "97"},
                                        {"978", "9"},
                                };

                                // Column 0, the slot, goes in as processVesselBay's first argument
                                // and column 1, the expected bay, as its second.
                                for (String[] bayString : bayStrings) {
                                    processVesselBay(bayString[0], bayString[1], context);
                                }
                            }
                        };

                // Every action in this suite ends with this pair of calls, execute and then
                // throwExceptionIfExists on the returned ActionResult; new tests follow the same
                // pattern so results are checked the same way.
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();

            }
        };
        // Each test creates and starts its own CacheTemplate instance; no template is shared
        // between methods.
        template.initAndExecute();
    }

    /**
     * inBay receives the slot string from the table and is written to the container's position,
     * while inSlot receives the expected bay and is compared with the handler's answer.
     */
    private void processVesselBay(@NotNull String inBay, @NotNull String inSlot, @NotNull IEcn4Context inContext) {
        PositionableHandler positionableHandler = new PositionableHandler(inContext);
        // The same first Container the util returns is used on every call, so all rows mutate and
        // read one object; the assert stops the test if the data set holds no container.
        Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, inContext);
        assertNotNull("container should not be 'null'", container);
        ContainerPosition position = container.getPosition();
        // Location type 'V' is set on every call rather than once, so each row starts from the
        // same type whatever the loaded data held.
        position.setLocType('V');
        position.setLocSlot(inBay);
        // The handler is given the whole container, so the expectation only holds if it reads the
        // slot just written to the container's position.
        String calculatedSlot = positionableHandler.getVesselBay(container);
        assertEquals(inSlot, calculatedSlot);
    }

    /**
     * Checks that a landside transfer zone block plus a lane gives a slot with 01 appended, and
     * that blocks of other types are rejected with exact messages.
     */
    @Test
    public void testToTzSlot() {
        // The expected messages below depend on how TestConfiguration.DEFAULT types blocks L27,
        // M27 and W27.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();

                AbstractAction<Void> action =
                        new AbstractReadAction<Void>(context) {
                            @Override
                            protected void run(ActionResult<Void> inResult) {
                                PositionableHandler positionableHandler = new PositionableHandler(context);
                                // L27 with lane A must become L27A01: block, then lane, then 01;
                                // lane B below gives L27B01 the same way.
                                String ltzPosition1 = positionableHandler.toLandSideTZSlot("L27", "A");
                                TestCase.assertEquals("L27A01", ltzPosition1);
                                String ltzPosition2 = positionableHandler.toLandSideTZSlot("L27", "B");
                                TestCase.assertEquals("L27B01", ltzPosition2);
                                // The fail call sits inside the try, but TestCase.fail throws an
                                // AssertionFailedError, which is not a RuntimeException, so the
                                // catch cannot swallow it and a missing exception still fails the
                                // test.
                                try {
                                    positionableHandler.toLandSideTZSlot("M27", "1");
                                    TestCase.fail("Expected an exception for block M27");
                                } catch (RuntimeException exception){
                                    // The message is compared word for word, including the type
                                    // number and name reported for M27, so changing the wording or
                                    // that block's type breaks this check.
                                    TestCase.assertEquals("The block M27 is not a Landside Transfer Zone, instead it is 7 - ASC", exception.getMessage());
                                }
                                try {
                                    positionableHandler.toLandSideTZSlot("W27", "2");
                                    TestCase.fail("Expected an exception for block W27");
                                } catch (RuntimeException exception){
                                    // W27 is checked the same way with its own type text; the lane
                                    // passed for a rejected block does not appear in the expected
                                    // message.
                                    TestCase.assertEquals("The block W27 is not a Landside Transfer Zone, instead it is 5 - Strad", exception.getMessage());
                                }

                            }
                        };

                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();

            }
        };
        template.initAndExecute();
    }

    /**
     * Asks for the single preferred transfer zone block of yard block A under each move kind, and
     * expects null for SHED and 6S.
     */
    @Test
    public void testPreferredCarmgTzblock() {
        // PEELPORT_CARMG is the configuration for the transfer zone, men-working and lane tests;
        // blocks A, B, SHED, 6S, AW and AL are looked up in it.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Both AW and AL get block type 19 in the execute body before the read action is
                // built; the handler's answers below depend on this setup.
                WorkFlowTestUtil.setYardBlockType("AW", 19, context);
                WorkFlowTestUtil.setYardBlockType("AL", 19, context);

                AbstractReadAction<Void> action =
                        new AbstractReadAction<Void>(context) {

                            @Override
                            protected void run(ActionResult<Void> inResult) throws Throwable {
                                IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
                                // RECV, YARD, DSCH, LOAD, RDSC and RLOD expect AL, while DLVR,
                                // SHFT, SHOB and OTHR expect AW.
                                Object[][] testValues = new Object[][]{
                                        //move kind, expected TZ block for block A
                                        {WorkInstructionMoveKind.RECV, "AL"},
                                        {WorkInstructionMoveKind.DLVR, "AW"},
                                        {WorkInstructionMoveKind.SHFT, "AW"},
                                        {WorkInstructionMoveKind.YARD, "AL"},
                                        {WorkInstructionMoveKind.DSCH, "AL"},
                                        {WorkInstructionMoveKind.LOAD, "AL"},
                                        {WorkInstructionMoveKind.SHOB, "AW"},
                                        {WorkInstructionMoveKind.RDSC, "AL"},
                                        {WorkInstructionMoveKind.RLOD, "AL"},
                                        {WorkInstructionMoveKind.OTHR, "AW"}
                                };

                                // A Java assert only runs with assertions enabled; without them a
                                // null yard model shows up as a NullPointerException on the next
                                // line instead.
                                assert xpsYardModel != null;
                                IXpsYardBlock xpsYardBlockA = xpsYardModel.getYardBlock("A");
                                // This test uses SHED as its second block while
                                // testCandidateCarmgTzblock uses B; both are expected to get no
                                // transfer zone block for any move kind.
                                IXpsYardBlock xpsYardBlockB = xpsYardModel.getYardBlock("SHED");
                                IXpsYardBlock xpsYardBlock6S = xpsYardModel.getYardBlock("6S");
                                PositionableHandler positionableHandler = new PositionableHandler(context);
                                for (Object[] outer : testValues) {
                                    WorkInstructionMoveKind moveKindEnum = (WorkInstructionMoveKind) outer[0];
                                    String expectedTzBlockForBlockA = (String) outer[1];

                                    // One handler instance serves all rows and all three blocks,
                                    // so any state it keeps between calls must leave later answers
                                    // unchanged.
                                    String tzBlock = positionableHandler.getPreferredCarmgTzBlockName(moveKindEnum, xpsYardBlockA);
                                    TestCase.assertEquals(expectedTzBlockForBlockA, tzBlock);
                                    String tzBlock2 = positionableHandler.getPreferredCarmgTzBlockName(moveKindEnum, xpsYardBlockB);
                                    // The preferred lookup reports no match as null, whereas the
                                    // candidate lookup in the next test reports it as an empty
                                    // list.
                                    TestCase.assertNull(tzBlock2);
                                    String tzBlock3 = positionableHandler.getPreferredCarmgTzBlockName(moveKindEnum, xpsYardBlock6S);
                                    TestCase.assertNull(tzBlock3);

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
     * Rewrites move-kind flag strings on three rows, then asks for the list of candidate transfer
     * zone blocks of yard block A per move kind and compares its toString, so both the members and
     * their order matter.
     */
    @Test
    public void testCandidateCarmgTzblock() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Same block type setup as testPreferredCarmgTzblock, done before the flag updates
                // and before the action below.
                WorkFlowTestUtil.setYardBlockType("AW", 19, context);
                WorkFlowTestUtil.setYardBlockType("AL", 19, context);

                // AL01 and AL05 get the same ten-flag string; each string has one flag per row of
                // the table below, and the rows that expect AL are exactly those where this string
                // has T.
                DomainModelTestUtil.update(_moveKindAllowedNaturalKeyAL01,
                        Collections.singletonMap(MoveKindAllowedBizMetafield.MOVE_KINDS, "TTFFTTFFTF"), context);

                DomainModelTestUtil.update(_moveKindAllowedNaturalKeyAL05,
                        Collections.singletonMap(MoveKindAllowedBizMetafield.MOVE_KINDS, "TTFFTTFFTF"), context);

                // For AW02 the rows expecting AW likewise match the T positions exactly: RECV,
                // DLVR, SHFT, YARD, SHOB, RDSC and RLOD. Both strings end in F, and OTHR expects
                // an empty list.
                DomainModelTestUtil.update(_moveKindAllowedNaturalKeyAW02,
                        Collections.singletonMap(MoveKindAllowedBizMetafield.MOVE_KINDS, "TTTTFFTTTF"), context);


                AbstractReadAction<Void> action =
                        new AbstractReadAction<Void>(context) {

                            @Override
                            protected void run(ActionResult<Void> inResult) throws Throwable {
                                IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
                                // Where both blocks qualify the list reads [AW, AL], so AW comes
                                // before AL; a change that reorders the candidates fails these
                                // rows even with the same members.
                                Object[][] testValues = new Object[][]{
                                        //move kind, expected TZ blocks for block A
                                        {WorkInstructionMoveKind.RECV, "[AW, AL]"},
                                        {WorkInstructionMoveKind.DLVR, "[AW, AL]"},
                                        {WorkInstructionMoveKind.SHFT, "[AW]"},
                                        {WorkInstructionMoveKind.YARD, "[AW]"},
                                        {WorkInstructionMoveKind.DSCH, "[AL]"},
                                        {WorkInstructionMoveKind.LOAD, "[AL]"},
                                        {WorkInstructionMoveKind.SHOB, "[AW]"},
                                        {WorkInstructionMoveKind.RDSC, "[AW]"},
                                        {WorkInstructionMoveKind.RLOD, "[AW, AL]"},
                                        {WorkInstructionMoveKind.OTHR, "[]"}
                                };

                                assert xpsYardModel != null;
                                IXpsYardBlock xpsYardBlockA = xpsYardModel.getYardBlock("A");
                                IXpsYardBlock xpsYardBlockB = xpsYardModel.getYardBlock("B");
                                IXpsYardBlock xpsYardBlock6S = xpsYardModel.getYardBlock("6S");
                                PositionableHandler positionableHandler = new PositionableHandler(context);
                                for (Object[] outer : testValues) {
                                    WorkInstructionMoveKind moveKindEnum = (WorkInstructionMoveKind) outer[0];
                                    String expectedTzBlockForBlockA = (String) outer[1];

                                    List<String> tzBlock = positionableHandler.getCandidateCarmgTzBlockName(moveKindEnum, xpsYardBlockA);
                                    // Comparing toString output saves building expected lists, and
                                    // relies on the list printing in the bracketed,
                                    // comma-and-space form.
                                    TestCase.assertEquals(expectedTzBlockForBlockA, tzBlock.toString());
                                    List<String> tzBlock2 = positionableHandler.getCandidateCarmgTzBlockName(moveKindEnum, xpsYardBlockB);
                                    // Blocks B and 6S must yield empty lists rather than null,
                                    // since isEmpty is called directly on each result.
                                    TestCase.assertTrue(tzBlock2.isEmpty());
                                    List<String> tzBlock3 = positionableHandler.getCandidateCarmgTzBlockName(moveKindEnum, xpsYardBlock6S);
                                    TestCase.assertTrue(tzBlock3.isEmpty());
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
     * Creates a stack status row for AW01, puts an M in its status chars, and checks that
     * areMenWorking for block AW turns from true to false once the M is removed.
     */
    @Test
    public void testMenWorking() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AW", 19, context);
                WorkFlowTestUtil.setYardBlockType("AL", 19, context);

                // 1212 is only the key used to fetch the row back, so it has to match between
                // createStackStatus and the lookup below.
                final long stackStatusKey = 1212L;
                // The stack name is padded with three trailing spaces to seven characters; the
                // lookup below goes by the key, not by this name.
                createStackStatus(stackStatusKey, "AW01   ", context);
                final StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class,
                        stackStatusKey, context);
                TestCase.assertNotNull(stackStatus);
                // M in the status chars marks men working in the stack
                DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XXXMXX"), context);

                // A write action is used because the status chars are updated again inside run,
                // between the two asserts.
                AbstractWriteAction<Void> abstractWriteAction = new AbstractWriteAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        PositionableHandler positionableHandler = new PositionableHandler(context);
                        // The query names block AW while the status row was created for AW01, so
                        // this true result ties the block to that stack's status.
                        TestCase.assertTrue(positionableHandler.areMenWorking("AW"));
                        // No M left, so no men working
                        DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, "XXXXXX"), context);


                        // The same handler instance is asked again after the update, so the false
                        // result requires areMenWorking to see the new status chars rather than
                        // repeat the first answer.
                        TestCase.assertFalse(positionableHandler.areMenWorking("AW"));
                    }
                };

                ActionResult<Void> actionResult = abstractWriteAction.execute();
                actionResult.throwExceptionIfExists();

            }
        };
        template.initAndExecute();
    }



    /**
     * Fetches the AL transfer zone block through a private CarmgTZDecker method, then checks which
     * lanes getFullUiPositionForLane hands back unchanged for 20 and 40 basic lengths.
     */
    @Test
    public void testGetFullUiPositionForLane() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // Only AL is given block type 19 here, the block the lookup below asks for.
                WorkFlowTestUtil.setYardBlockType("AL", 19, inBootstrap.getContext());



                AbstractAction<Void> action =
                        new AbstractReadAction<Void>(inBootstrap.getContext()) {
                            @Override
                            protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
                                PositionableHandler positionableHandler = new PositionableHandler(inBootstrap.getContext());

                                ICarmgTZDecker carmgTZDecker = new CarmgTZDecker(inBootstrap.getContext());

                                // getTzBlockFromBlockString is reached by reflection and made
                                // accessible, so renaming it or changing its parameters breaks
                                // this test at run time rather than at compile time.
                                Method getTzBlockFromBlockString = Ecn4Util.findMethod(CarmgTZDecker.class, "getTzBlockFromBlockString");
                                getTzBlockFromBlockString.setAccessible(true);
                                AbstractXpsYardBlock tzBlock = null;
                                try {
                                    // Both reflection exceptions are swallowed, leaving tzBlock
                                    // null; the assertNotNull below is then what reports a failed
                                    // lookup, without its cause.
                                    tzBlock = (AbstractXpsYardBlock)getTzBlockFromBlockString.invoke(carmgTZDecker,"AL");
                                } catch (IllegalAccessException | InvocationTargetException ignored) {
                                }

                                TestCase.assertNotNull(tzBlock);

                                boolean isValid = true;
                                boolean isNotValid = false;
                                // Each row holds the basic length, the lane to check and whether
                                // the handler should hand that lane back as is; AL03 and AL04 pass
                                // for both lengths while ALxx and ALzz do not.
                                Object[][] testValues = new Object[][]{
                                        //equipBasicLength,fullLane,is valid
                                        {EquipBasicLengthEnum.BASIC20, "AL03", isValid},
                                        {EquipBasicLengthEnum.BASIC40, "AL03", isValid},
                                        {EquipBasicLengthEnum.BASIC20, "AL04", isValid},
                                        {EquipBasicLengthEnum.BASIC40, "AL04", isValid},
                                        {EquipBasicLengthEnum.BASIC20, "ALxx", isNotValid},
                                        {EquipBasicLengthEnum.BASIC40, "ALzz", isNotValid}
                                };
                                for (Object[] outer : testValues) {
                                    EquipBasicLengthEnum equipBasicLengthEnum = (EquipBasicLengthEnum) outer[0];
                                    String lane = (String) outer[1];
                                    boolean expectedMatch = (boolean) outer[2];
                                    String fullLane = positionableHandler.getFullUiPositionForLane(tzBlock, lane, equipBasicLengthEnum);
                                    // Only equality with the lane is checked: a valid lane must
                                    // come back unchanged, and for an invalid lane any different
                                    // result, including null, satisfies the row.
                                    TestCase.assertEquals(lane.equals(fullLane), expectedMatch);
                                }

                            }
                        };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    /**
     * Stack states for 303A01 that testgetAppendedTierRequired builds before each row; the loop's
     * switch turns each one into container positions.
     */
    private enum TestConfigurations
    {
        StackEmpty,     // There are no containers in the stack
        SingleCont,     // Only one container in the stack
        FullStack,      // 3 Containers, all good
        FloatingCont,   // Container above an empty slot.
        DuplicateCont,  // The position of one container is conflicting with another
    }

    /**
     * Checks getAppendedTierRequired across stack states, the PDS trust parameter and two block
     * types for AG, comparing each returned position string with the expected one.
     */
    @Test
    public void testgetAppendedTierRequired() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();
                AbstractAction<Void> action =
                        new AbstractWriteAction<Void>(context) {

                            @Override
                            protected void run(ActionResult<Void> inResult) throws Ecn4Exception {


                                // Three fixed container keys; the switch moves these same three
                                // containers for every row.
                                ContainerNaturalKey containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
                                ContainerNaturalKey containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
                                ContainerNaturalKey containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
                                // Container 3 is fetched once before the loop and is passed as the
                                // existing container only in the DuplicateCont case.
                                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey3, context);

                                // Reassigned in every branch of the switch, so no row inherits the
                                // previous row's existing container.
                                Container existingContainer = null;
                                final boolean trustPDS = true;
                                final boolean noTrustPDS = false;
                                final boolean isWheeled = true;
                                final boolean isNotWheeled = false;

                                // Non-wheeled rows without trust expect A only when 303A01 is
                                // empty and B in every other state; for example SingleCont with
                                // noTrustPDS turns 303A01.C into 303A01.B. With trust, a given
                                // level comes back as passed, and a bare position gets A when
                                // empty and B otherwise. Every wheeled row expects its input back
                                // unchanged, with or without a level.
                                Object[][] testValues = new Object[][]{
                                        //pPos         TestConfiguration   Trust PDS   Wheeled?    Expected
                                        // Lot is not wheeled
                                        {"303A01",      TestConfigurations.StackEmpty,         trustPDS,       isNotWheeled,    "303A01.A"},     // No level given, so the A level
                                        {"303A01.A",    TestConfigurations.StackEmpty,         trustPDS,       isNotWheeled,    "303A01.A"},
                                        {"303A01.B",    TestConfigurations.StackEmpty,         trustPDS,       isNotWheeled,    "303A01.B"},   // If the PDS says B, trust it
                                        {"303A01.C",    TestConfigurations.StackEmpty,         trustPDS,       isNotWheeled,    "303A01.C"},   // If the PDS says C, trust it
                                        {"303A01",      TestConfigurations.StackEmpty,         noTrustPDS,       isNotWheeled,    "303A01.A"},   // Ignore the PDS and always return with the A level
                                        {"303A01.A",    TestConfigurations.StackEmpty,         noTrustPDS,       isNotWheeled,    "303A01.A"},
                                        {"303A01.B",    TestConfigurations.StackEmpty,         noTrustPDS,       isNotWheeled,    "303A01.A"},   // Ignore the PDS and always return with the A level
                                        {"303A01.C",    TestConfigurations.StackEmpty,         noTrustPDS,       isNotWheeled,    "303A01.A"},   // Ignore the PDS and always return with the A level
                                        {"303A01",      TestConfigurations.SingleCont,         trustPDS,       isNotWheeled,    "303A01.B"},   // No level given, so the B level
                                        {"303A01.A",    TestConfigurations.SingleCont,         trustPDS,       isNotWheeled,    "303A01.A"},
                                        {"303A01.B",    TestConfigurations.SingleCont,         trustPDS,       isNotWheeled,    "303A01.B"},   // If the PDS says B, trust it
                                        {"303A01.C",    TestConfigurations.SingleCont,         trustPDS,       isNotWheeled,    "303A01.C"},   // If the PDS says C, trust it
                                        {"303A01",      TestConfigurations.SingleCont,         noTrustPDS,       isNotWheeled,    "303A01.B"},   // Ignore the PDS and always return with the B level
                                        {"303A01.A",    TestConfigurations.SingleCont,         noTrustPDS,       isNotWheeled,    "303A01.B"},   // Ignore the PDS and always return with the B level
                                        {"303A01.B",    TestConfigurations.SingleCont,         noTrustPDS,       isNotWheeled,    "303A01.B"},   // Ignore the PDS and always return with the B level
                                        {"303A01.C",    TestConfigurations.SingleCont,         noTrustPDS,       isNotWheeled,    "303A01.B"},   // Ignore the PDS and always return with the B level
                                        {"303A01",      TestConfigurations.FullStack,          trustPDS,       isNotWheeled,    "303A01.B"},   // No level given, so the B level
                                        {"303A01.A",    TestConfigurations.FullStack,          trustPDS,       isNotWheeled,    "303A01.A"},   // Trust the PDS, but it doesn't cause us to override to the B level.
                                        {"303A01.B",    TestConfigurations.FullStack,          trustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01.C",    TestConfigurations.FullStack,          trustPDS,       isNotWheeled,    "303A01.C"},
                                        {"303A01",      TestConfigurations.FullStack,          noTrustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01.A",    TestConfigurations.FullStack,          noTrustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01.B",    TestConfigurations.FullStack,          noTrustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01.C",    TestConfigurations.FullStack,          noTrustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01",      TestConfigurations.FloatingCont,       trustPDS,       isNotWheeled,    "303A01.B"},   // No level given, so the B level
                                        {"303A01.A",    TestConfigurations.FloatingCont,       trustPDS,       isNotWheeled,    "303A01.A"},
                                        {"303A01.B",    TestConfigurations.FloatingCont,       trustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01.C",    TestConfigurations.FloatingCont,       trustPDS,       isNotWheeled,    "303A01.C"},
                                        {"303A01",      TestConfigurations.FloatingCont,       noTrustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01.A",    TestConfigurations.FloatingCont,       noTrustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01.B",    TestConfigurations.FloatingCont,       noTrustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01.C",    TestConfigurations.FloatingCont,       noTrustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01",      TestConfigurations.DuplicateCont,      trustPDS,       isNotWheeled,    "303A01.B"},   // No level given, so the B level
                                        {"303A01.A",    TestConfigurations.DuplicateCont,      trustPDS,       isNotWheeled,    "303A01.A"},
                                        {"303A01.B",    TestConfigurations.DuplicateCont,      trustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01.C",    TestConfigurations.DuplicateCont,      trustPDS,       isNotWheeled,    "303A01.C"},
                                        {"303A01",      TestConfigurations.DuplicateCont,      noTrustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01.A",    TestConfigurations.DuplicateCont,      noTrustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01.B",    TestConfigurations.DuplicateCont,      noTrustPDS,       isNotWheeled,    "303A01.B"},
                                        {"303A01.C",    TestConfigurations.DuplicateCont,      noTrustPDS,       isNotWheeled,    "303A01.B"},

                                        // Lot is wheeled
                                        {"303A01.A",    TestConfigurations.StackEmpty,         trustPDS,       isWheeled, "303A01.A"},     // Trust the PDS and give the requested level.
                                        {"303A01.B",    TestConfigurations.StackEmpty,         trustPDS,       isWheeled, "303A01.B"},   // If the PDS says B, trust it
                                        {"303A01.C",    TestConfigurations.StackEmpty,         trustPDS,       isWheeled, "303A01.C"},   // If the PDS says C, trust it
                                        {"303A01",      TestConfigurations.StackEmpty,         noTrustPDS,       isWheeled, "303A01"},   // Ignore the PDS and always return the generic pos
                                        {"303A01",      TestConfigurations.SingleCont,         trustPDS,       isWheeled,    "303A01"},   // Trust the PDS
                                        {"303A01",      TestConfigurations.SingleCont,         noTrustPDS,       isWheeled,    "303A01"},
                                        {"303A01",      TestConfigurations.FullStack,          trustPDS,       isWheeled,    "303A01"},
                                        {"303A01",      TestConfigurations.FullStack,          noTrustPDS,       isWheeled,    "303A01"},
                                        {"303A01",      TestConfigurations.FloatingCont,          trustPDS,       isWheeled,    "303A01"},
                                        {"303A01",      TestConfigurations.FloatingCont,          noTrustPDS,       isWheeled,    "303A01"},
                                        {"303A01",      TestConfigurations.DuplicateCont,      trustPDS,       isWheeled,    "303A01"},
                                        {"303A01",      TestConfigurations.DuplicateCont,      noTrustPDS,       isWheeled,    "303A01"},
                                };

                                // One handler serves all rows, so each row's answer must come from
                                // the positions and parameters written just before it, not from an
                                // earlier call.
                                PositionableHandler positionableHandler = new PositionableHandler(context);
                                for (Object[] outer : testValues) {
                                    String inPPos = (String) outer[0];
                                    TestConfigurations testConfiguration = (TestConfigurations) outer[1];
                                    boolean trustThePDS = (boolean) outer[2];
                                    boolean wheeledLot = (boolean) outer[3];

                                    String expected = (String) outer[4];

                                    // Container positions stay in place from one row to the next,
                                    // so every configuration moves containers 1, 2 and 3
                                    // again. Otherwise the stack under test would keep
                                    // whatever the previous row left there.
                                    switch(testConfiguration){

                                        // Stack 303A01 is kept empty by moving all containers to
                                        // 331A01.
                                        case StackEmpty -> {
                                            // Set two containers, same stack different tier
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey1, "331A01.A", context);
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey2, "331A01.B", context);
                                            // All three containers are parked in 331A01, tiers A
                                            // to C, leaving 303A01 with no container.
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey3, "331A01.C", context);
                                            existingContainer = null;
                                        }
                                        case SingleCont -> {
                                            // One container at the bottom of the stack
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey1, "303A01.A", context);
                                            // Containers 2 and 3 stay parked in 331A01, so only
                                            // tier A of 303A01 is occupied.
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey2, "331A01.B", context);
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey3, "331A01.C", context);
                                            existingContainer = null;
                                        }
                                        case FullStack -> {
                                            // Three containers filling the stack
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey1, "303A01.A", context);
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey2, "303A01.B", context);
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey3, "303A01.C", context);
                                            existingContainer = null;
                                        }
                                        case FloatingCont -> {
                                            // One container at tier B with tier A empty
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey1, "331A01.A", context);
                                            // Only container 2 sits in 303A01, at tier B, while
                                            // containers 1 and 3 are parked in 331A01.
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey2, "303A01.B", context);
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey3, "331A01.C", context);
                                            existingContainer = null;
                                        }
                                        case DuplicateCont -> {
                                            // Three containers in stack, but not in logical locations.
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey1, "303A01.A", context);
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey2, "303A01.B", context);
                                            // Container 3 is given tier A, the same position
                                            // container 1 just received, which produces the
                                            // conflict this state is named for.
                                            DomainModelTestUtil.updateContainerPosition(containerNaturalKey3, "303A01.A", context);
                                            // Only this state passes an existing container: the
                                            // one fetched before the loop, which is also the one
                                            // sharing tier A.
                                            existingContainer = container;
                                        }
                                        // The enum has exactly the five cases above, so the table
                                        // never reaches this branch; it still clears the existing
                                        // container.
                                        default -> existingContainer = null;
                                    }
                                    // Writes the trust setting for every row, under the literal of
                                    // EcParameter.PDS_TRT on shared parameter ECPRM1, as 1 for
                                    // trust and 0 otherwise, before the handler is called.
                                    DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1",EcParameter.PDS_TRT.getLiteral(), trustThePDS ? "1" :"0");
                                    // Wheeled rows give block AG type 3 and leave the stack's last
                                    // tier alone; the others give AG type 6 and set the last tier
                                    // of 303A01 to 2.
                                    if (wheeledLot) {
                                        WorkFlowTestUtil.setYardBlockType("AG", 3,
                                                context);
                                    } else {
                                        WorkFlowTestUtil.setYardBlockType("AG", 6, context);
                                        // Set to level 2 - not full.
                                        WorkFlowTestUtil.setYardStackLastTier("303A01", 2, context);
                                    }
                                    // Every row expects a position, so an Ecn4Exception from
                                    // getAppendedTierRequired ends the action and fails the test.
                                    String returned = positionableHandler.getAppendedTierRequired(inPPos, existingContainer) ;
                                    // The message names the position, stack state and trust
                                    // setting so a failing row can be found in the table; it omits
                                    // the wheeled flag, which matters for rows such as bare 303A01
                                    // with SingleCont, where both variants exist.
                                    TestCase.assertEquals(
                                            String.format("For position %s '%s' %s Expected %s but was %s", inPPos, testConfiguration,
                                                    trustThePDS ? "trust PDS" : "Don't trust PDS",
                                                    expected, returned),
                                            expected, returned);
                                }
                            }
                        };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };
        template.initAndExecute();

    }


    /**
     * Natural keys of the three move-kind rows that testCandidateCarmgTzblock rewrites; as
     * instance fields they are set when the suite object is built, before any test method runs.
     */
    private final MoveKindAllowedNaturalKey _moveKindAllowedNaturalKeyAL01 = MoveKindAllowedNaturalKey.get("AL01");
    private final MoveKindAllowedNaturalKey _moveKindAllowedNaturalKeyAL05 = MoveKindAllowedNaturalKey.get("AL05");
    private final MoveKindAllowedNaturalKey _moveKindAllowedNaturalKeyAW02 = MoveKindAllowedNaturalKey.get("AW02");



}
