package nl.obbedor.aems.types.holders;

import javax.xml.rpc.holders.Holder;

import nl.obbedor.aems.types.Wstype_ModuleStatus;

/**
 * Out-parameter holder for a Wstype_ModuleStatus: the operation stores its answer in {@link #value}.
 */
public final class Wstype_ModuleStatusHolder implements Holder {
    /**
     * Public so the caller and the operation share it; it starts null without an argument.
     */
    public Wstype_ModuleStatus value;

    public Wstype_ModuleStatusHolder() {
    }

    public Wstype_ModuleStatusHolder(Wstype_ModuleStatus value) {
        this.value = value;
    }

}
