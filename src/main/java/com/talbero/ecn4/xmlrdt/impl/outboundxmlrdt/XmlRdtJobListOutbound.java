/*
 * Holds the jobs of one joblist element as an immutable list built once in the constructor, and
 * exposes the positions of all those jobs as one flat list through the IXmlRdtItemList contract.
 */
package com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dto that corresponds to ELEMENT_NAME element of an outbound XML RDT message. The element represents
 * a JOB_LIST that is part of an RDT message.
 */

@SuppressWarnings("PackageVisibleField")
public class XmlRdtJobListOutbound extends AbstractXmlRdtMessage implements IXmlRdtItemList {


    @Nullable
    public static XmlRdtJobListOutbound create(@Nullable Element inElement) {
        // A missing joblist child reaches here as null and yields null rather than an empty list,
        // so holders must null-check.
        XmlRdtJobListOutbound xmlRdtJobListOutbound =
                inElement == null ? null : new XmlRdtJobListOutbound(inElement);
        return xmlRdtJobListOutbound;
    }

    private XmlRdtJobListOutbound(@NotNull Element inElement) {
        super(inElement);

        // Lists.transform only gives a lazy view; ImmutableList.copyOf runs the job factory once
        // per job child and keeps the results, so later reads do not re-parse the XML, and no
        // children gives an empty list.
        _jobs = ImmutableList.copyOf(Lists.transform(inElement.getChildren(XmlRdtJobOutbound.ELEMENT_NAME), new Function<Element, XmlRdtJobOutbound>() {
            @Nullable
            public XmlRdtJobOutbound apply(@Nullable Element inJobElement) {
                return XmlRdtJobOutbound.create(inJobElement);
            }
        }));
    }

    @NotNull
    public List<XmlRdtJobOutbound> getJobs() {
        return _jobs != null ? Collections.unmodifiableList(_jobs) : Collections.<XmlRdtJobOutbound>emptyList();
    }

    @NotNull
    public List<XmlRdtPositionOutbound> getPositions() {
        List<XmlRdtPositionOutbound> positions = new ArrayList<XmlRdtPositionOutbound>();

        // Positions are appended job by job in document order, so two jobs with positions [A] and
        // [B, C] give [A, B, C]; no jobs gives an empty list.
        for (XmlRdtJobOutbound job : getJobs()) {
            positions.addAll(job.getPositions());
        }

        return positions;
    }

//---------------

    @Nullable
    private final List<XmlRdtJobOutbound> _jobs;

//---------------

    @NonNls
    final static String ELEMENT_NAME = "joblist";
}
