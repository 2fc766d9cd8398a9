package nl.obbedor.aems.types.holders;

import javax.xml.rpc.holders.Holder;

import nl.obbedor.aems.types.Wstype_OrderProgress;

/**
 * Out-parameter holder for a Wstype_OrderProgress: the operation stores its answer in {@link #value}.
 */
public final class Wstype_OrderProgressHolder implements Holder {
    /**
     * Starts null with the no-argument constructor; the call writes its answer here.
     */
    public Wstype_OrderProgress value;

    public Wstype_OrderProgressHolder() {
    }

    public Wstype_OrderProgressHolder(Wstype_OrderProgress value) {
        this.value = value;
    }

}
