/*
 * Looks up TbdUnit objects through the context's TbdUnit mapper: by a filter the caller supplies,
 * by a natural key through the inherited lookup, or by a list of keys. clearIsConsideredByChe
 * finds the units whose considering Che has a given natural key, clears that link and writes each
 * unit back through the mapper.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.ITbdUnitFilter;
import com.talbero.ecn4.mapper.api.ITbdUnitMapper;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TbdUnitHandler extends DomainObjectHandler {
    public TbdUnitHandler(@NotNull IEcn4Context inContext) {
        super(inContext);
    }

    @Nullable
    public TbdUnit getTbdUnitByFilter(@NotNull ITbdUnitFilter inFilter) {
        ITbdUnitMapper tbdUnitMapper = _context.getTbdUnitMapper();
        TbdUnit tbdUnit = tbdUnitMapper.getFirstByFilter(inFilter);
        return tbdUnit;
    }

    @Nullable
    public TbdUnit getTbdUnitByNaturalKey(@Nullable TbdUnitNaturalKey inNaturalKey) {
        TbdUnit tbdUnit = getByNaturalKey(inNaturalKey, TbdUnit.class);
        return tbdUnit;
    }

    @NotNull
    public List<TbdUnit> getTbdUnitsByNaturalKeys(@NotNull final List<TbdUnitNaturalKey> inNaturalKeys) {
        final List<TbdUnit> tbdUnits = _context.getTbdUnitMapper().getByFilter(new ITbdUnitFilter() {
            @Override
            public boolean accept(TbdUnit inCandidate) {
                // Scans the whole key list for each candidate, so the cost grows with units times
                // keys.
                return inNaturalKeys.contains(inCandidate.getNaturalKey());
            }
        });
        return tbdUnits;
    }

    public void clearIsConsideredByChe(@NotNull final CheNaturalKey inCheNaturalKey) {
        ITbdUnitMapper tbdUnitMapper = _context.getTbdUnitMapper();
        List<TbdUnit> tbdUnits = tbdUnitMapper.getByFilter(new ITbdUnitFilter() {
            @Override
            public boolean accept(TbdUnit inCandidate) {
                Che consideredByChe = inCandidate.getConsideredByChe();
                return consideredByChe != null && inCheNaturalKey.equals(consideredByChe.getNaturalKey());
            }
        });
        for (TbdUnit tbdUnit : tbdUnits) {
            Che consideredByChe = tbdUnit.getConsideredByChe();
            // Repeats the filter's test, so a unit is cleared only if it still points at that Che.
            if (consideredByChe != null && inCheNaturalKey.equals(consideredByChe.getNaturalKey())) {
                // Null is never rejected by setIsConsideredByChe, unlike a TT Che, so this always
                // clears the link.
                tbdUnit.setIsConsideredByChe(null);
                // Writes the cleared unit back through the mapper.
                tbdUnitMapper.update(tbdUnit);
            }
        }
    }
}
