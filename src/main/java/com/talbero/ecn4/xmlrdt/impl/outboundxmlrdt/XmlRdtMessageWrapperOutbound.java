/*
 * Offers query methods over one parsed outbound message without copying it; every method reads
 * through to the wrapped message on each call. Positions come from the che across all its
 * children, while jobs come from only one source, the work child if present, otherwise the
 * joblist.
 */
package com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A helper class giving access to the data of an outbound RDT message.
 */

public class XmlRdtMessageWrapperOutbound {

    public XmlRdtMessageWrapperOutbound(@NotNull XmlRdtMessageOutbound inOutboundMessage) {
        _outboundMessage = inOutboundMessage;
    }

    //--------------------
    @NotNull
    public XmlRdtMessageOutbound getOutboundMessage() {
        return _outboundMessage;
    }

    //--------------------
    /**
     * @return all the positions specified in the outbound message
     */
    @Nullable
    public List<XmlRdtPositionOutbound> getPositions() {

        XmlRdtCheOutbound che = getOutboundMessage().getChe();
        if (che != null) {
            return che.getPositions();
        }

        // With no che this returns null, whereas getJobs and getContainerIds return an empty list
        // in the same case.
        return null;
    }

    //--------------------

    @NotNull
    public List<XmlRdtJobOutbound> getJobs() {
        XmlRdtCheOutbound xmlRdtChe = getOutboundMessage().getChe();
        if (xmlRdtChe == null) {
            return Collections.emptyList();
        }

        // The work child takes precedence: when both work and joblist exist, the joblist's jobs
        // are not returned here, although getPositions still includes the positions of both.
        XmlRdtWorkOutbound xmlrdtWork = xmlRdtChe.getXmlRdtWorkOutbound();
        if (xmlrdtWork != null) {
            return xmlrdtWork.getJobs();
        }

        XmlRdtJobListOutbound xmlrdtJoblist = xmlRdtChe.getXmlRdtJobListOutbound();
        if (xmlrdtJoblist != null) {
            return xmlrdtJoblist.getJobs();
        }

        return Collections.emptyList();
    }

    //--------------------
    @NotNull
    public List<ContainerNaturalKey> getContainerIds() {

        // Container ids follow the job order of getJobs. Example: job A with container EQID X, job
        // B with neither container nor tbdunit, and job C with EQID Y give keys for X then Y.
        List<XmlRdtJobOutbound> jobs = getJobs();
        // A job without a container or tbdunit has no id to give and is left out.
        return ImmutableList.copyOf(Iterables.transform(Iterables.filter(jobs, inJob -> inJob.getContainer() != null),
                new Function<XmlRdtJobOutbound, ContainerNaturalKey>() {
            @Override
            public ContainerNaturalKey apply(@NotNull XmlRdtJobOutbound inJob) {
                XmlRdtContainerOutbound container = inJob.getContainer();
                @NotNull String eqid = container.getEqId();
                return ContainerNaturalKey.get(eqid);
            }
        }));
    }

    @Nullable
    public String getFormId() {
        XmlRdtMessageOutbound xmlRdtMessage = getOutboundMessage();
        return xmlRdtMessage.getFormId();
    }

    //--------------------
    @NotNull
    private final XmlRdtMessageOutbound _outboundMessage;

}
