package nl.obbedor.aems.types.holders;

import javax.xml.rpc.holders.Holder;

import nl.obbedor.aems.types.Wstype_Result;

/**
 * Out-parameter holder for a Wstype_Result: the operation stores its answer in {@link #value}.
 */
public final class Wstype_ResultHolder implements Holder {
    /**
     * Null until it is set by the constructor argument or the operation.
     */
    public Wstype_Result value;

    public Wstype_ResultHolder() {
    }

    public Wstype_ResultHolder(Wstype_Result value) {
        this.value = value;
    }

}
