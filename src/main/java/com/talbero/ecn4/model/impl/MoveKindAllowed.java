package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IAbstractMoveKindAllowed;

import org.jetbrains.annotations.NotNull;

public class MoveKindAllowed extends AbstractMoveKindAllowed implements IAbstractMoveKindAllowed {
    protected MoveKindAllowed() {
    }

    @Override
    @NotNull
    public MoveKindAllowedNaturalKey getNaturalKey() {
        // The natural key is derived only from the bin name.
        return MoveKindAllowedNaturalKey.get(getBinName());
    }

    public boolean getMoveKindAllowedFor(@NotNull WorkInstructionMoveKind inWorkInstructionMoveKind) {
        // Relies on WorkInstructionMoveKind ordinals matching character positions in the move
        // kinds string, so reordering that enum would change which flag each kind reads.
        int kindIndex = inWorkInstructionMoveKind.ordinal();
        // A move is allowed if the flags field is long enough to have a flag for it, and the flag for the move kind is a 'T'.
        return getMoveKinds().length() > kindIndex && getMoveKinds().charAt(kindIndex) == 'T';
    }

}
