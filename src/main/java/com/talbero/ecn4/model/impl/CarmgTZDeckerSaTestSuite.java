/*
 * Tests how CarmgTZDecker maps CARMG block positions such as "A03A.1" onto slots of a
 * transfer-zone block such as "AL03", and how it checks slot validity, adjacent slots and the need
 * for an exit. Each test builds its own CacheTemplate for the PEELPORT_CARMG configuration and
 * sets yard block types. It then runs an AbstractReadAction that feeds a table of rows through one
 * decker method and asserts each result. Some rows first change shared state (the AL block's
 * traffic flow and shared parameters under "ECPRM1"), so each row sets what it needs before its
 * call. The private helpers at the end log in and free truck 720 through XML RDT messages for the
 * unoccupied-slot test.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.ICarmgTZDecker;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtRequestProcessor;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneBlock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test methods share no fields; every piece of state they rely on is set inside their own template
 * before the decker is built.
 */
public class CarmgTZDeckerSaTestSuite extends Ecn4TestCase {

    @Test
    public void testFindPositionsInCARMGTZ() {
        // The anonymous execute body does not run here; it runs only when initAndExecute is called
        // at the end of the method, with the cache loaded for the PEELPORT_CARMG configuration.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                // Gives AW, AL and DL block type 19 before the decker is created, so the decker
                // sees these blocks with that type; the DL row in the table below expects DL to be
                // rejected even so, returning the CARMG position unchanged.
                WorkFlowTestUtil.setYardBlockType("AW", 19, inBootstrap.getContext());
                WorkFlowTestUtil.setYardBlockType("AL", 19, inBootstrap.getContext());
                WorkFlowTestUtil.setYardBlockType("DL", 19, inBootstrap.getContext());
                // The decker is only used inside the read action's run method; exceptions raised
                // there, including assertion failures, are kept in the ActionResult and only
                // surface through throwExceptionIfExists below.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        ICarmgTZDecker carmgTZDecker = new CarmgTZDecker(inBootstrap.getContext());
                        //EquipLength, CARMG Pos, TZ Block, expected slot in TZ
                        Object[][] testValues = {
                                {EquipBasicLengthEnum.BASIC20, "A01A.1", "AL", "AL01"},
                                {EquipBasicLengthEnum.BASIC20, "A01A.2", "AL", "AL01"},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "AL", "AL03"},// 1st slot
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "AW", "AW03"},
                                {EquipBasicLengthEnum.BASIC20, "A03", "AW", "A03"},
                                {EquipBasicLengthEnum.BASIC20, "bad", "AW", "bad"},// we don't check validity of the position of CARMG
                                {EquipBasicLengthEnum.BASIC20, "A03A", "AW03", "AW03"},// first slot is already in TZ
                                {EquipBasicLengthEnum.BASIC20, "A03A", "bad", "A03A"},// we don't check validity of the position of TZ
                                {EquipBasicLengthEnum.BASIC20, "A03A", "DL", "A03A"}, // incorrect DL block
                                {EquipBasicLengthEnum.BASIC20, "A02A.1", "AL", "AL02"},
                                {EquipBasicLengthEnum.BASIC40, "A01A.1", "AL", "AL01"},
                                {EquipBasicLengthEnum.BASIC40, "A02A.1", "AL", "AL02"},
                                {EquipBasicLengthEnum.BASIC20, "A01A.1", "A06A.1", "A01A.1"},
                        };
                        // One-based row counter that goes into the failure message, because
                        // several rows share the same position and block (A01A.1 with AL appears
                        // for both BASIC20 and BASIC40).
                        int iteration = 0;
                        //for test values, TEst CARMGPPos and TZ Block Name, find the TZ slots of the TZ for the CARMG PPos
                        for (Object[] outer : testValues) {
                            iteration++;
                            EquipBasicLengthEnum equipBasicLengthEnum = (EquipBasicLengthEnum) outer[0];
                            String cARMGPpos = (String) outer[1];
                            String tzBlockName = (String) outer[2];
                            String expectedTZSlot = (String) outer[3];
                            // Per the table, a block name plus a CARMG position yields the block
                            // name followed by the position's two-digit row: "AL" with "A03A.1"
                            // gives "AL03", and 40-foot rows give the same slot as 20-foot ones.
                            // If the position is not of that form ("A03", "bad"), or the block is
                            // not accepted ("DL", "bad", "A06A.1"), the CARMG position comes back
                            // unchanged. When the block argument is already a slot ("AW03"), that
                            // slot is returned.
                            String actualSlotInTZ = carmgTZDecker.findSlotInCARMGTZ(tzBlockName, cARMGPpos, equipBasicLengthEnum);

                            TestCase.assertEquals(String.format("For CARMG block position %s and TZ %s, expected slot %s but was %s - test run %d",
                                    cARMGPpos, tzBlockName, expectedTZSlot, actualSlotInTZ, iteration), expectedTZSlot, actualSlotInTZ);

                        }
                    }
                };
                // Running the action is what actually executes the row loop above; without
                // throwExceptionIfExists a failing row would go unnoticed.
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testFindPositionForMultipleUnitsInCARMGTZ() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                // Only AW and AL are typed here; DL is not used by this table.
                WorkFlowTestUtil.setYardBlockType("AW", 19, inBootstrap.getContext());
                WorkFlowTestUtil.setYardBlockType("AL", 19, inBootstrap.getContext());

                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        ICarmgTZDecker carmgTZDecker = new CarmgTZDecker(inBootstrap.getContext());

                        // getTzBlockFromBlockString is reached by reflection so the test can hold
                        // the AL block object itself and change its traffic flow for each row. An
                        // exception from invoke is swallowed and leaves tzBlock null.
                        Method getTzBlockFromBlockString = Ecn4Util.findMethod(CarmgTZDecker.class, "getTzBlockFromBlockString");
                        getTzBlockFromBlockString.setAccessible(true);
                        AbstractXpsYardBlock tzBlock = null;
                        try {
                            tzBlock = (AbstractXpsYardBlock) getTzBlockFromBlockString.invoke(carmgTZDecker, "AL");
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            //blocks shall be as expected, exceptions are ignored
                        }

                        // Boolean aliases so the table columns read as labels; endFirst (false) is
                        // used both for a descending block flow and for a truck-end-first lift
                        // order.
                        boolean ascending = true;
                        boolean cabFirst = true;
                        boolean endFirst = false;
                        //CARMG positions, block flow ascending?, lift cab first?, deck row tolerance, needs exit, expected decked slots
                        Object[][] testValues = {
                                //decking two slots in TZ
                                {Arrays.asList("A03A.1", "A01A.1"), ascending, cabFirst, 1, true, Arrays.asList("AL02")},
                                {Arrays.asList("A01A.1", "A03A.1"), ascending, cabFirst, 1, true, Arrays.asList("AL02")},
                                //A05 will be decked into TZ because, the ascending rows is 1, AL01 and AL05 will be returned
                                {Arrays.asList("A05A.1", "A01A.1"), ascending, cabFirst, 1, true, Arrays.asList("AL05", "AL01")},// A01 will be decked into AL01, but A05 will be decked into AL05 since it is one after.
                                {Arrays.asList("A05A.1", "A01A.1"), endFirst, cabFirst, 1, true, Arrays.asList("AL05", "AL01")},// A01 will be decked into AL01, but A05 will be decked into AL05 since it is one after.
                                {Arrays.asList("A05A.1", "A01A.1"), ascending, endFirst, 1, true, Arrays.asList("AL01", "AL05")},
                                {Arrays.asList("A02A.1", "A01A.1"), ascending, cabFirst, 0, true, Arrays.asList("AL02", "AL01")},// A01 will be decked into AL01, and A02 into AL02
                                {Arrays.asList("A02A.1", "A01A.1"), endFirst, cabFirst, 0, true, Arrays.asList("AL02", "AL01")},// A01 will be decked into AL01, and A02 into AL02
                                {Arrays.asList("A02A.1", "A01A.1"), ascending, endFirst, 0, true, Arrays.asList("AL01", "AL02")},// A01 will be decked into AL01, and A02 into AL02
                                {Arrays.asList("A08A.1", "A06A.1", "A03A.1"), ascending, cabFirst, 1, true, Arrays.asList("AL07", "AL03")},// A08 will be decked into AL07, tolerance is 1 so A06 will also be decked into AL07 & A03 into AL03
                                {Arrays.asList("A05A.1", "bad"), ascending, cabFirst, 1, true, Arrays.asList("AL05")},// "bad" CARMG position is wrong so just ignored, Decked A05 will be decked into AL05
                                {Arrays.asList("bad", "A05A.1"), ascending, cabFirst, 1, true, Arrays.asList("AL05")},// "bad" CARMG position is wrong so just ignored, Decked A05 will be decked into AL05
                                {Arrays.asList("bad", "bad"), ascending, cabFirst, 1, true, Arrays.asList("bad", "bad")},// Both CARMG positions are wrong, so they are returned unchanged
                        };
                        //for test values, TEst CARMGPPos and TZ Block Name, find the TZ slots of the TZ for the CARMG PPos
                        for (Object[] outer : testValues) {
                            int i = 0;
                            // Arrays.asList wraps the single list element, so get(0) returns that
                            // list itself. The i++ reads walk the columns in table order, so any
                            // new column must be added in the same position here.
                            List<String> cARMGPos = (List<String>) Arrays.asList(outer[i++]).get(0);

                            boolean blockAscending = (boolean) outer[i++];
                            // Ascending rows use the logical flow and the others the anti-logical
                            // flow. It is set on the same block object before every call, so no
                            // row inherits another row's direction.
                            tzBlock.setTrafficFlow(blockAscending ?
                                    IXpsYardBlock.BLOCK_TRAFFIC_FLOW_LOGICAL : IXpsYardBlock.BLOCK_TRAFFIC_FLOW_ANTI_LOGICAL);

                            boolean liftCabFirst = (boolean) outer[i++];
                            // The cab-first column is stored as "1" or "0" under ECPRM1 before
                            // each call. Per the table it changes the order of the result: A05A.1
                            // and A01A.1 give AL05, AL01 with cab first, but AL01, AL05 with end
                            // first.
                            DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(),
                                    "ECPRM1", EcParameter.TRK_SSQ.getLiteral(), liftCabFirst ? "1" : "0");

                            // The row tolerance is also written as a shared parameter before each
                            // call. With 1, A03 and A01 are both decked into the single slot AL02,
                            // and A08 and A06 both go to AL07 while A03 stays in AL03. With 0, A02
                            // and A01 stay apart as AL02 and AL01.
                            int rowTolerance = (int) outer[i++];
                            DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(),
                                    "ECPRM1", EcParameter.ASC_DRT.getLiteral(), Integer.toString(rowTolerance));
                            // Reading this column also moves i on by one, so the next line reads
                            // the expected-slot column at index 5.
                            boolean needsExit = (boolean) outer[i++];
                            // Same list unwrapping as above; outer[i] is read without incrementing
                            // because it is the last column.
                            List<String> expectedSlots = (List<String>) Arrays.asList(outer[i]).get(0);

                            // Every row uses block AL, BASIC20 and a true flag; only the first
                            // part of the pair, the slot list, is compared. A bad position next to
                            // a valid one is dropped, and two bad positions come back as given.
                            DoubleValue<List<String>, Boolean> deckingResult = carmgTZDecker.findSlotsInCARMGTZ("AL", cARMGPos, EquipBasicLengthEnum.BASIC20, true);
                            List<String> deckedPositions = deckingResult.getFirst();

                            TestCase.assertEquals(String.format("Expected Decking result for %s was %s but calculated value was %s", cARMGPos, expectedSlots, deckedPositions), expectedSlots, deckedPositions);
                        }

                    }
                };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testFindUnOccupiedPositionsInCARMGTZ() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                WorkFlowTestUtil.setYardBlockType("AW", 19, inBootstrap.getContext());
                WorkFlowTestUtil.setYardBlockType("AL", 19, inBootstrap.getContext());

                // Puts container TEST0000001 at AL01.1, so slot AL01 already holds a container
                // when the free slot is looked up.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000001"), "AL01.1", inBootstrap.getContext());

                // The truck must be logged in by prepareTrucks before the availability message is
                // sent, so these two calls keep this order.
                prepareTrucks(inBootstrap.getContext(), "720");
                makeAllTrucksAvailable(inBootstrap.getContext(), "720");

                // The truck record is fetched again here so its EC state can be changed after
                // login.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inBootstrap.getContext());

                CheECState cheECState = che.getCheECState();
                // Writes the private field _lastPosition of the truck's state by name, setting it
                // to "Y:AL02"; the write fails if the field is renamed.
                Ecn4Util.setValue(cheECState, "_lastPosition", "Y:AL02");

                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        ICarmgTZDecker carmgTZDecker = new CarmgTZDecker(inBootstrap.getContext());
                        //EquipLength, CARMG Pos, TZ Block, expected slot in TZ
                        Object[][] testValues = {
                                {EquipBasicLengthEnum.BASIC20, "A01A.1", "AL", "AL01"}
                        };
                        //for test values, TEst CARMGPPos and TZ Block Name, find the TZ slots of the TZ for the CARMG PPos
                        for (Object[] outer : testValues) {
                            EquipBasicLengthEnum equipBasicLengthEnum = (EquipBasicLengthEnum) outer[0];
                            String cARMGPpos = (String) outer[1];
                            String tzBlockName = (String) outer[2];
                            String expectedTZSlot = (String) outer[3];
                            // For this single row the expected free slot is AL01, even with the
                            // container at AL01.1 and the truck last at AL02.
                            String actualSlotInTZ = carmgTZDecker.findUnOccupiedSlotInCARMGTZ(tzBlockName, cARMGPpos, equipBasicLengthEnum);

                            TestCase.assertEquals(String.format("For CARMG block position %s and TZ %s, expected slot %s but was %s", cARMGPpos, tzBlockName, expectedTZSlot, actualSlotInTZ), expectedTZSlot, actualSlotInTZ);

                        }
                    }
                };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testIsPositionValidForCARMGPPos() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                WorkFlowTestUtil.setYardBlockType("AW", 19, inBootstrap.getContext());
                WorkFlowTestUtil.setYardBlockType("AL", 19, inBootstrap.getContext());
                WorkFlowTestUtil.setYardBlockType("DL", 19, inBootstrap.getContext());

                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {

                        // The tolerance of 1 is set before the decker is built and is used by
                        // every row below.
                        DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(),
                                "ECPRM1", EcParameter.ASC_DRT.getLiteral(), Integer.toString(1));

                        // Per the table, for A03A.1 any AL slot within one row of 03 (AL02 to
                        // AL04) is valid, and so is AW03; AL01 is not.
                        ICarmgTZDecker carmgTZDecker = new CarmgTZDecker(inBootstrap.getContext());
                        boolean isValid = true;
                        boolean isNotValid = false;
                        //EquipLength, CARMG Pos, TP slot, expected validity
                        Object[][] testValues = {
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "AL03", isValid},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "AL02", isValid},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "AL04", isValid},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "AL01", isNotValid},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "bad", isNotValid},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "AW03", isValid},// AW block is also under its control when it works in AL mode
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "A03A.1", isNotValid},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "", isNotValid},// blank string is not valid
                                {EquipBasicLengthEnum.BASIC20, "D03A.1", "AL03", isNotValid},// wrong pos
                                {EquipBasicLengthEnum.BASIC20, "bad", "AL04", isNotValid},
                                {EquipBasicLengthEnum.BASIC20, "", "AL04", isNotValid},
                        };
                        for (Object[] outer : testValues) {
                            EquipBasicLengthEnum equipBasicLengthEnum = (EquipBasicLengthEnum) outer[0];
                            String cARMGPpos = (String) outer[1];
                            String tpSlot = (String) outer[2];
                            boolean expectedValidForPosition = (boolean) outer[3];
                            // The slot is the first argument and the CARMG position the second,
                            // the reverse of the column order in the table.
                            boolean actualIsValidForPosition = carmgTZDecker.isSlotValidForCARMGPPos(tpSlot, cARMGPpos, equipBasicLengthEnum);

                            TestCase.assertEquals(String.format("For CARMG block position %s and TP %s, expected to be %s but was %s", cARMGPpos, tpSlot, expectedValidForPosition ? "valid" : "invalid", actualIsValidForPosition ? "valid" : "invalid"), expectedValidForPosition, actualIsValidForPosition);

                        }
                    }
                };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testisUtrRequireExitTPForJob() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                WorkFlowTestUtil.setYardBlockType("AW", 19, inBootstrap.getContext());
                WorkFlowTestUtil.setYardBlockType("AL", 19, inBootstrap.getContext());

                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {

                        // Same tolerance of 1 as in the validity test, set before the decker is
                        // created.
                        DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(),
                                "ECPRM1", EcParameter.ASC_DRT.getLiteral(), Integer.toString(1));


                        ICarmgTZDecker carmgTZDecker = new CarmgTZDecker(inBootstrap.getContext());
                        boolean isValid = true;
                        boolean isNotValid = false;
                        //EquipLength, CARMG Pos, TP slot, expected validity
                        Object[][] testValues = {
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "AL03", isValid},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "AL02", isValid},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "AL04", isValid},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "AL01", isNotValid},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "bad", isNotValid},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "AW03", isValid},// AW block is also under its control when it works in AL mode
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "A03A.1", isNotValid},
                                {EquipBasicLengthEnum.BASIC20, "A03A.1", "", isNotValid},// blank string is not valid
                                {EquipBasicLengthEnum.BASIC20, "bad", "AL04", isNotValid},
                                {EquipBasicLengthEnum.BASIC20, "", "AL04", isNotValid},
                        };
                        for (Object[] outer : testValues) {
                            EquipBasicLengthEnum equipBasicLengthEnum = (EquipBasicLengthEnum) outer[0];
                            String cARMGPpos = (String) outer[1];
                            String tpSlot = (String) outer[2];
                            boolean expectedValidForPosition = (boolean) outer[3];
                            boolean actualIsValidForPosition = carmgTZDecker.isSlotValidForCARMGPPos(tpSlot, cARMGPpos, equipBasicLengthEnum);

                            TestCase.assertEquals(String.format("For CARMG block position %s and TP %s, expected to be %s but was %s", cARMGPpos, tpSlot, expectedValidForPosition ? "valid" : "invalid", actualIsValidForPosition ? "valid" : "invalid"), expectedValidForPosition, actualIsValidForPosition);

                        }
                    }
                };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testAjacentSlotsForCARMG() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                WorkFlowTestUtil.setYardBlockType("AW", 19, inBootstrap.getContext());
                WorkFlowTestUtil.setYardBlockType("AL", 19, inBootstrap.getContext());

                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // Per the table, with flow 'A' the next slot is one row higher and with
                        // 'D' one row lower; asking for the previous slot reverses this, and 'B'
                        // behaves like 'A'. Past either end (AL01 and AL32 here) an empty string
                        // comes back, and an unparseable slot comes back unchanged.
                        ICarmgTZDecker carmgTZDecker = new CarmgTZDecker(inBootstrap.getContext());
                        //TP slot, previous?, drive direction, expected adjacent slot
                        Object[][] testValues = {
                                {"AL03", false, 'A', "AL04"},// next slot when drive to A and the slot is 3
                                {"AL03", false, 'D', "AL02"},// next slot when drive to D and the slot is 3
                                {"AL03", true,  'A', "AL02"},// prev slot when drive to A and the slot is 3
                                {"AL03", true,  'D', "AL04"},// prev slot when drive to D and the slot is 3
                                {"AL03", false, 'B', "AL04"},// next slot when drive to B and the slot in 3th, still AL04
                                {"bad",  false, 'A', "bad"},// when the slot is not valid, it is returned unchanged
                                {"AL32", false, 'A', ""},//last slot - next slot is empty
                                {"AL32", false, 'D', "AL31"},//last slot, next slot when drive to D
                                {"AL32", true,  'A', "AL31"},//calculate previous position
                                {"AL32", true,  'D', ""},//previous position does not exist, returns empty
                                {"AL01", false, 'A', "AL02"},// get next position
                                {"AL01", false, 'D', ""},// get next position, if next position does not exist return empty
                                {"AL01", true,  'A', ""},//get prev position, if prev position does not exist  return empty
                                {"AL01", true,  'D', "AL02"},//get prev position
                        };
                        for (Object[] outer : testValues) {
                            int index = 0;
                            String tpSlot = (String) outer[index++];
                            // Despite the variable name, true in this column asks for the previous
                            // slot and false for the next one.
                            boolean next = (boolean) outer[index++];//false = next, true = prev
                            Character driveDirection = (Character) outer[index++];
                            // The AL block is looked up again for every row and cast to
                            // XpsTransferZoneBlock, so the cast fails if AL is not loaded as a
                            // transfer-zone block.
                            IXpsYardBin tzBlock = Ecn4Util.getBinFromSlot("AL", inBootstrap.getContext());
                            XpsTransferZoneBlock xpsTransferZoneBlock = (XpsTransferZoneBlock) tzBlock;
                            // Here the raw drive-direction character is passed as the flow, unlike
                            // the named flow constants in the multiple-units test.
                            xpsTransferZoneBlock.setTrafficFlow(driveDirection);
                            String expectedSlot = (String) outer[index++];
                            // The call gets only the slot and the flag; the direction reaches it
                            // only through the flow set on the block just above.
                            String ajacentSlot = carmgTZDecker.findAdjacentSlotInCARMGTP(tpSlot, next);

                            TestCase.assertEquals(expectedSlot, ajacentSlot);
                        }
                    }
                };
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testIsExitTZRequired() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                WorkFlowTestUtil.setYardBlockType("AW", 19, inBootstrap.getContext());
                WorkFlowTestUtil.setYardBlockType("AL", 19, inBootstrap.getContext());
                WorkFlowTestUtil.setYardBlockType("DL", 19, inBootstrap.getContext());

                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        ICarmgTZDecker carmgTZDecker = new CarmgTZDecker(inBootstrap.getContext());
                        boolean exitRequired = true;
                        boolean noExitRequired = false;
                        //CARMG Pos, drive direction, TP slot, exit required?
                        Object[][] testValues = {
                                {"A03A.1", 'A', "AL04", exitRequired},// over the boundry
                                {"A03A.1", 'D', "AL04", noExitRequired},// over the boundry
                                {"A03A.1", 'A', "AL02", noExitRequired},// in the boundry
                                {"A03A.1", 'A', "AL03", noExitRequired},
                                {"A03A.1", 'D', "AL03", noExitRequired},
                                {"A03A.1", 'A', "DL03", exitRequired},
                        };
                        for (Object[] outer : testValues) {
                            int index = 0;
                            String carmgPpos = (String) outer[index++];
                            Character driveDirection = (Character) outer[index++];
                            String tpSlot = (String) outer[index++];
                            boolean isExitRequired = (boolean) outer[index++];
                            IXpsYardBin tzBlock = Ecn4Util.getBinFromSlot("AL", inBootstrap.getContext());
                            XpsTransferZoneBlock xpsTransferZoneBlock = (XpsTransferZoneBlock) tzBlock;
                            // The flow is set before the call because isExitRequired is given only
                            // the CARMG position and the slot.
                            xpsTransferZoneBlock.setTrafficFlow(driveDirection);
                            boolean actualExitRequired = carmgTZDecker.isExitRequired(carmgPpos, tpSlot);
                            // The message holds the whole row, including the drive direction,
                            // because the same position and slot can give different answers under
                            // different flows.
                            TestCase.assertEquals(String.format("%s %c %s %s", carmgPpos, driveDirection, tpSlot, isExitRequired ? "exit is required" : "exit is not required"), isExitRequired, actualExitRequired);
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
     * For each id, finds the equipment record and asserts it exists, sets its kind and operating
     * mode to the TRUCK ordinals, and logs it in. The maximum weight is zeroed after login. The
     * fields are written by name through reflection, so the names must match the private fields.
     */
    private void prepareTrucks(IEcn4Context inContext, String... inEqids) {
        for (String eqid : inEqids) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // The ordinal is cast to long because the field is written as a long value.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            this.loginEquipment(eqid, inContext);
            Ecn4Util.setValue(che, "_maximumWeight", 0L);
        }
    }

    private void loginEquipment(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
        // The id is put straight into the XML text, so it must not contain quotes or markup
        // characters; the reply is only checked to be non-null.
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='" + inEqid + "'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
        processRequest(inputMsg, inContext);

    }

    private void makeAllTrucksAvailable(@NotNull IEcn4Context inContext, String... inEqids) {
        for (String eqid : inEqids) {
            // Despite its name, assertBecomeAvailable only sends a message; the one check is the
            // non-null reply asserted in processRequest.
            assertBecomeAvailable(eqid, inContext);
        }
    }

    private void assertBecomeAvailable(@NotNull String inChe, @NotNull IEcn4Context inContext) {
        // Sends the FORM_TRUCK_UNAVAILABLE form with AVAL='A' for the given truck id, again
        // concatenated straight into the XML.
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='" + inChe + "' TRAL='Y'>    <user AVAL='A'/>  </che></message>";
        processRequest(inputMsg, inContext);
    }

    @NotNull
    protected XmlTree processRequest(@Language("XML") @NotNull String inInputMsg, @NotNull IEcn4Context inContext) {
        // A new processor is built for each message with the flag true; the only check made on the
        // result is that handleMessage returned a tree.
        XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(true, inContext);
        XmlTree outputXmlTree = xmlRdtRequestProcessor.handleMessage(inInputMsg);
        assertNotNull(outputXmlTree);
        return outputXmlTree;
    }

}
