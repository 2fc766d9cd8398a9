/*
 * Tests that AreaType.forLocType maps a location type and a slot to the expected area type, and
 * that two containers count as adjacent only in neighbouring section rows of the same block,
 * column and tier. Each test builds a CacheTemplate, optionally with a named TestConfiguration,
 * and overrides execute to set up yard block types. It then runs an action whose run method
 * performs the assertions, and the action's result is checked with throwExceptionIfExists. The
 * lookup tests are table driven: each row gives a location type, an expected area type and any
 * number of slots to check against them.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.util.RefIDPosition;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class AreaTypeSaTestSuite extends Ecn4TestCase {

    /**
     * Test the area type for a loc slot without a loc id
     */
    @Test
    public void testForLocType() {
        // Uses the default test configuration, unlike the CARMG and adjacency tests, which name
        // one.
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // Block AF is given block type 3 before any lookup runs, because forLocType takes
                // the yard setup from the same context.
                WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
                // A read action is enough here because the test only queries area types and
                // changes nothing in the model.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // Column 0 is the location type character, column 1 is the expected
                        // AreaType, and every later cell is a slot checked against both. For
                        // example, the YardBlock row checks eight slots, from "303" to "AF211".
                        Object[][] testValues = {
                            {AbstractXpsYardBin.LOC_TYPE_YARD, AreaType.YardLSTZ, "L21A01", "L21", "L21A"},
                            {AbstractXpsYardBin.LOC_TYPE_YARD, AreaType.YardWSTZ, "W21A01.A", "W21", "W21A"},
                            {AbstractXpsYardBin.LOC_TYPE_YARD, AreaType.YardRow, "303A01.A", "303A01", "303A", "M21A01.1"},
                            {AbstractXpsYardBin.LOC_TYPE_YARD, AreaType.YardRowWheeled, "269A01.A", "269A01", "269A"},
                            {AbstractXpsYardBin.LOC_TYPE_YARD, AreaType.YardBlock, "303", "AG", "269", "AF", "K32-1.2", "DPWA", "RL1", "AF211"},
                            {AbstractXpsYardBin.LOC_TYPE_YARD, AreaType.YardRailTZ, "R01-73", "R01"},
                            {AbstractXpsYardBin.LOC_TYPE_TRUCK, AreaType.Grid, "licenseNumber"},
                            {AbstractXpsYardBin.LOC_TYPE_CHE, AreaType.ITV, "701"},
                            {AbstractXpsYardBin.LOC_TYPE_VESSEL, AreaType.Vessel, "10.10.10"}
                        };
                        for (Object[] outer : testValues) {

                            // Casting Object to char unboxes the stored Character; any other type
                            // in column 0 throws ClassCastException.
                            char blockType = (char)outer[0];
                            AreaType areaType = (AreaType)outer[1];
                            // Starts at 2 to skip the location type and expected area type cells,
                            // so a row with no slots asserts nothing.
                            for (int index = 2; index < outer.length; index++) {
                                String slot = (String)outer[index];
                                AreaType returnedAreaType = AreaType.forLocType(blockType, slot, inBootstrap.getContext());
                                // Puts the slot in the message so a failing row shows which slot
                                // broke.
                                TestCase.assertEquals(String.format("For slot %s area types should match", slot), areaType, returnedAreaType);
                            }
                        }
                    }
                };
                // Runs run() inside the action, so the lookups and assertions happen within the
                // bootstrap context.
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };
        // Builds the cache and then calls the execute override above; nothing in the test runs
        // before this call.
        template.initAndExecute();
    }

    /**
     * Test the area types for loc slots in a CARMG yard configuration.
     */
    @Test
    public void testForLocTypeCAMRGTZ() {
        // The CARMG configuration supplies the yard in which these short block names and the
        // transfer zones resolve.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // Both AW and AL get block type 19 before the lookups; under this setup their
                // blocks, rows and stacks are expected to resolve to YardTransTZ.
                WorkFlowTestUtil.setYardBlockType("AW", 19, inBootstrap.getContext());
                WorkFlowTestUtil.setYardBlockType("AL", 19, inBootstrap.getContext());
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // Single-letter blocks such as "A" must come back as YardBlock, while
                        // "A01" and its sub-slots are expected as YardRow.
                        Object[][] testValues = {
                            {AbstractXpsYardBin.LOC_TYPE_YARD, AreaType.YardTransTZ, "AW", "AW01", "AW01A"},
                            {AbstractXpsYardBin.LOC_TYPE_YARD, AreaType.YardTransTZ, "AL", "AL21", "AL01A"},
                            {AbstractXpsYardBin.LOC_TYPE_YARD, AreaType.YardRow, "A01", "A01A", "A01A.1"},
                            {AbstractXpsYardBin.LOC_TYPE_YARD, AreaType.YardBlock, "A", "B", "RAMP", "FITTER", "5X"},
                        };
                        for (Object[] outer : testValues) {

                            char blockType = (char)outer[0];
                            AreaType areaType = (AreaType)outer[1];
                            for (int index = 2; index < outer.length; index++) {
                                String slot = (String)outer[index];
                                AreaType returnedAreaType = AreaType.forLocType(blockType, slot, inBootstrap.getContext());
                                TestCase.assertEquals(String.format("For slot %s area types should match", slot), areaType, returnedAreaType);
                            }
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
     * Test the area type for Rail Stack TZ
     */
    @Test
    public void testStraddleTZAreaType() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // With block R01 set to type 5, the same slots that testForLocType expects as
                // YardRailTZ, "R01-73" and "R01", must come back as YardRailStackTZ.
                WorkFlowTestUtil.setYardBlockType("R01", 5, inBootstrap.getContext());
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Object[][] testValues = {
                            {AbstractXpsYardBin.LOC_TYPE_YARD, AreaType.YardRailStackTZ, "R01-73", "R01"},
                        };
                        for (Object[] outer : testValues) {

                            char blockType = (char)outer[0];
                            AreaType areaType = (AreaType)outer[1];
                            for (int index = 2; index < outer.length; index++) {
                                String slot = (String)outer[index];
                                AreaType returnedAreaType = AreaType.forLocType(blockType, slot, inBootstrap.getContext());
                                TestCase.assertEquals(String.format("For slot %s area types should match", slot), areaType, returnedAreaType);
                            }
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
     * Tests adjacent containers
     */
    @Test
    public void testAdjacentPositions() {
        // The HPC configuration must already contain the two test containers named by
        // CONTAINER_NATURAL_KEY_1 and CONTAINER_NATURAL_KEY_2.
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();

                // A write action is needed because each row moves both containers to new slots
                // before the check.
                AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // Each row is forward slot, aft slot and expected adjacency. Only the
                        // first and last rows expect true; each false row changes one part of the
                        // aft slot from the first row.
                        Object[][] testValues = {
                            {"MC10517.1", "MC10317.1", Boolean.TRUE},
                            {"MC10517.1", "MC10317.2", Boolean.FALSE},
                            {"MC10517.1", "MC10318.1", Boolean.FALSE},
                            {"MC10517.1", "MB10317.1", Boolean.FALSE},
                            {"MC10517.1", "MC10417.1", Boolean.FALSE},
                            {"MC10117.1", "MC10317.1", Boolean.TRUE}};
                        Container fwdContainer;
                        Container aftContainer;
                        for (Object[] testValue : testValues) {
                            String fwdContainerSlot = (String)testValue[0];
                            String aftContainerSlot = (String)testValue[1];
                            Boolean checkVal = (Boolean)testValue[2];

                            // Both containers are fetched again on every row and asserted present,
                            // so a missing test container fails here rather than in the position
                            // lookup.
                            fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, context);
                            TestCase.assertNotNull(fwdContainer);
                            aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, context);
                            TestCase.assertNotNull(aftContainer);

                            // Both containers are moved before isAdjacentPositions reads their
                            // slots, so each row is judged only on its own two slots.
                            DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, fwdContainerSlot, context);
                            DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, aftContainerSlot, context);

                            TestCase.assertEquals(isAdjacentPositions(inBootstrap,
                                    fwdContainer,
                                    aftContainer), checkVal);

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
     * Adjacency is decided in two steps. First, each container's slot is resolved to its yard
     * stack's section row index. Then a position ref id is built from the container's loc type,
     * loc id, slot and basic length, and parsed to get its block, column and tier. The result is
     * true only when block, column and tier all match and the section row indexes differ by
     * exactly one: indexes 4 and 5 give true, while 4 and 4 or 4 and 6 give false.
     */
    private Boolean isAdjacentPositions(@NotNull final Ecn4Bootstrap inBootstrap,
                                        @NotNull Container inFwdContainer,
                                        @NotNull Container inAftContainer) {
        final IEcn4Context inContext = inBootstrap.getContext();
        IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
        String inFwdContainerSlot = inFwdContainer.getLocSlot();
        String inAftContainerSlot = inAftContainer.getLocSlot();
        // The cast requires each slot's bin to be an XpsYardStack; any other bin type throws
        // ClassCastException.
        int fwdContainerSectRowIndex = ((XpsYardStack)theYard.getBinFromSlot(inFwdContainerSlot)).getParentSection().getSectionRowIndex();
        int aftContainerSectRowIndex = ((XpsYardStack)theYard.getBinFromSlot(inAftContainerSlot)).getParentSection().getSectionRowIndex();

        PositionHandler positionHandler = new PositionHandler(inContext);
        // initializing the position data
        EquipBasicLengthEnum fwdBasicLength = inFwdContainer.getNominalLength(inContext).getBasicLength();
        String fwdLocId = inFwdContainer.getLocId();
        Character fwdLocType = inFwdContainer.getLocType();
        // The ref id depends on the nominal basic length as well as the slot, so the length is
        // read first.
        String fwdPositionRefId = positionHandler.getPositionRefId(fwdLocType, fwdLocId, inFwdContainerSlot, fwdBasicLength);
        RefIDPosition fwdRefId = RefIDPosition.create(fwdPositionRefId);

        String fwdCol = fwdRefId.getColumn();
        String fwdTier = fwdRefId.getTier();
        String fwdContainerBlock = fwdRefId.getBlock();

        // reading the aft container position data
        EquipBasicLengthEnum aftBasicLength = inAftContainer.getNominalLength(inContext).getBasicLength();
        String aftLocId = inAftContainer.getLocId();
        Character aftLocType = inAftContainer.getLocType();
        String aftPositionRefId = positionHandler.getPositionRefId(aftLocType, aftLocId, inAftContainerSlot, aftBasicLength);
        RefIDPosition aftdRefId = RefIDPosition.create(aftPositionRefId);

        String aftCol = aftdRefId.getColumn();
        String aftTier = aftdRefId.getTier();
        String aftContainerBlock = aftdRefId.getBlock();

        // Null checks are needed only on the forward side, because equals on a non-null value
        // returns false for a null aft value.
        if (fwdCol != null && fwdCol.equals(aftCol) && fwdTier != null && fwdTier.equals(aftTier) &&
            fwdContainerBlock != null && fwdContainerBlock.equals(aftContainerBlock)) {
            // Check section row indexes
            int setionIndexDiff = fwdContainerSectRowIndex - aftContainerSectRowIndex;
            // A difference of either sign is accepted, so the forward container may sit in the
            // section row before or after the aft one.
            if (setionIndexDiff == 1 || setionIndexDiff == -1) {
                return true;
            }
        }
        return false;

    }

	/**
	 * These are the natural keys of the two containers that testAdjacentPositions looks up and
	 * moves.
	 */
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");	
    
}
