package nl.obbedor.aems.types.holders;

import javax.xml.rpc.holders.Holder;

import nl.obbedor.aems.types.Wstype_RccDeskStatus;

/**
 * Out-parameter holder for a Wstype_RccDeskStatus: the operation stores its answer in {@link #value}.
 */
public final class Wstype_RccDeskStatusHolder implements Holder {
    /**
     * The operation's answer lands here; until then it holds the constructor argument or null.
     */
    public Wstype_RccDeskStatus value;

    public Wstype_RccDeskStatusHolder() {
    }

    public Wstype_RccDeskStatusHolder(Wstype_RccDeskStatus value) {
        this.value = value;
    }

}
