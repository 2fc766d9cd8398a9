package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.filters.AbstractJobListFilter;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"core"})
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Adds a transfer zone association between the given stack block and transfer zone block
     */
    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {

        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        // With assertions disabled this check is skipped, and a missing yard model would fail at
        // the next call instead.
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        // The association is added to the yard model's manager for this context, so it affects
        // every later lookup in the same test.
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    /**
     * Unassigns the container of the given work instruction and sets the tbd unit instead
     */
    private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction, @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey,
                                             @NotNull IEcn4Context inContext) {

        // The TBD unit must already exist in the context; the assertion fails fast rather than
        // writing null keys into the work instruction.
        TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
        assertNotNull(tbdUnit);
        Map<MetafieldId, Object> changedValues = new HashMap<>();
        // Clear both container keys before setting the TBD keys, so the work instruction points at
        // the TBD unit alone; the assertions below check exactly that.
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
        // The TBD unit's own gkey and pkey become the work instruction's TBD reference; both come
        // from the unit fetched by its natural key.
        changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
        changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
        DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);
        assertNull(inWorkInstruction.getContainer());
        assertNotNull(inWorkInstruction.getTbd());
    }

    private enum plannedWorkInstructions {
        SingleWI, TwoWISameUnit, TwoWIDifferentUnit
    }

    private class RailPinFilter extends AbstractJobListFilter {

        @Override
        public void init() {
            super.init();
        }

        /**
         * @return - true if rail pins do not prevent dispatch of the work instruction
         */
        @Override
        public boolean accept(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction,
                              @NotNull List<PointOfWork> inPointOfWorkList) {
            // Inverts the rail pin check: a work instruction passes this filter only when its pins
            // do not block dispatch for the given CHE.
            return !inWorkInstruction.doRailPinsPreventDispatch(inChe, getContext());
        }

        @NotNull
        @Override
        public String getName() {
            return "Rail Pin filter";
        }

        @NotNull
        @Override
        public String toLogString() {
            // The log text differs from getName(); code matching on either string must use the
            // exact value.
            return "Rail ping filter";
        }
    }

}
