/*
 * A point of work entity that turns its stored dispatch mode number into a PowDispatchMode and
 * resolves its five yard crane slots into Che objects through the data provider's mapper. From
 * those it derives whether it is dedicated to one crane and whether it is dispatched externally,
 * and it builds its natural key from its name.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.collect.Sets;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.model.api.IDataProvider;
import com.talbero.ecn4.model.api.IPointOfWork;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NotThreadSafe
public class PointOfWork extends AbstractPointOfWork implements IPointOfWork {

    protected PointOfWork() {}

    @Override
    @Nullable
    public PowDispatchMode getDispatchModeEnum() {
        // Any failure, including a null mode that makes intValue throw, is logged and reported as
        // null instead of being propagated.
        try {
            final Long dispatchMode = getDispatchMode();
            return PowDispatchMode.valueOf(dispatchMode.intValue());
        } catch (Exception e) {
            LOGGER.error("Cannot covert PowDispatchMode integer to PowDispatchMode enumeration constant", e);
            return null;
        }
    }


    @Override
    @NotNull
    public List<Che> getCranes(@NotNull IDataProvider inDataProvider) {
        final ICheMapper cheMapper = inDataProvider.getCheMapper();
        // The set collapses duplicate keys, so a crane named in two slots is fetched and listed
        // once, keys with no matching Che are dropped, and list order follows the set rather than
        // the slot order.
        final Set<Long> craneKeys = Sets.newHashSet(getYardCrane1(), getYardCrane2(), getYardCrane3(), getYardCrane4(), getYardCrane5());
        final List<Che> cranes = new ArrayList<Che>();
        for (Long craneKey : craneKeys) {
            final Che crane = cheMapper.getByKey(craneKey);
            if (crane != null) {
                cranes.add(crane);
            }
        }
        return cranes;
    }


    /**
     * A POW is dedicated when it is covered by only 1 crane.
     *
     * @return true if the POW is dedicated, false otherwise.
     */
    public boolean isDedicatedPow(@NotNull IDataProvider inDataProvider) {
        final List<Che> cranes = getCranes(inDataProvider);
        // Counts distinct resolved cranes, so two slots holding the same crane still make a
        // dedicated POW.
        return cranes.size() == 1;
    }

    @Override
    @NotNull
    public PointOfWorkNaturalKey getNaturalKey() {
        return PointOfWorkNaturalKey.get(getName());
    }

    public boolean isDispatchedExternally() {
        // A null mode from a failed conversion is not contained in the set, so it counts as not
        // external.
        return EnumSet.of(PowDispatchMode.AUTO, PowDispatchMode.A4).contains(getDispatchModeEnum());
    }

    private static final Logger LOGGER = Logger.getLogger(PointOfWork.class);

}
