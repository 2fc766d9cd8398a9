package nl.obbedor.aems.types.holders;

import javax.xml.rpc.holders.Holder;

import nl.obbedor.aems.types.Wstype_AscStatus;

/**
 * Out-parameter holder for a Wstype_AscStatus: the operation stores its answer in {@link #value}.
 */
public final class Wstype_AscStatusHolder implements Holder {
    /**
     * Null after the no-argument constructor until the operation fills it in.
     */
    public Wstype_AscStatus value;

    public Wstype_AscStatusHolder() {
    }

    public Wstype_AscStatusHolder(Wstype_AscStatus value) {
        this.value = value;
    }

}
