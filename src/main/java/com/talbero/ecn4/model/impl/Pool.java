/*
 * A pool entity that finds its points of work by scanning all POWs through the provider's mapper
 * and keeping those it owns, and that builds its natural key from its name.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.mapper.api.IPointOfWorkFilter;
import com.talbero.ecn4.mapper.api.IPointOfWorkMapper;
import com.talbero.ecn4.model.api.IDataProvider;
import com.talbero.ecn4.model.api.IPool;

import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.jetbrains.annotations.NotNull;

@NotThreadSafe
public class Pool extends AbstractPool implements IPool {

    protected Pool() {}

    @Override
    @NotNull
    public List<PointOfWork> getPointOfWorks(@NotNull IDataProvider inDataProvider) {
        final IPointOfWorkMapper powMapper = inDataProvider.getPointOfWorkMapper();
        final List<PointOfWork> pows = powMapper.getByFilter(new IPointOfWorkFilter() {
            @Override
            public boolean accept(@NotNull PointOfWork inCandidate) {
                final Pool pool = inCandidate.getOwnerPool();
                // POWs with no owner pool are excluded, and ownership is matched on the pool key,
                // not on object identity.
                return pool != null && pool.getKey().equals(Pool.this.getKey());
            }
        });
        return pows;
    }

    @Override
    @NotNull
    public PoolNaturalKey getNaturalKey() {
        return PoolNaturalKey.get(getName());
    }
}
