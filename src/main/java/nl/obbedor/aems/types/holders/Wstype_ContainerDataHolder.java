package nl.obbedor.aems.types.holders;

import javax.xml.rpc.holders.Holder;

import nl.obbedor.aems.types.Wstype_ContainerData;

/**
 * Out-parameter holder for a Wstype_ContainerData: the operation stores its answer in {@link #value}.
 */
public final class Wstype_ContainerDataHolder implements Holder {
    /**
     * Read this after the call; it stays null unless the operation sets it.
     */
    public Wstype_ContainerData value;

    public Wstype_ContainerDataHolder() {
    }

    public Wstype_ContainerDataHolder(Wstype_ContainerData value) {
        this.value = value;
    }

}
