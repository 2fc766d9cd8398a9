/*
 * Wraps a parsed 'work' XML element and builds a job object from each of its 'job' children at
 * construction, so later reads never go back to the element. Instances come only from create,
 * which turns a null element into a null result. Positions are gathered on demand by walking the
 * jobs in document order and joining each job's positions.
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
 * Represents 'work' element.
 */
public class XmlRdtWorkOutbound extends AbstractXmlRdtMessage implements IXmlRdtItemList {

    @Nullable
    private final List<XmlRdtJobOutbound> _jobs;

    @NonNls
    final static String ELEMENT_NAME = "work";


    @Nullable
    public static XmlRdtWorkOutbound create(@Nullable Element inElement) {
        XmlRdtWorkOutbound xmlRdtWorkOutbound = inElement == null ? null : new XmlRdtWorkOutbound(inElement);
        return xmlRdtWorkOutbound;
    }

    private XmlRdtWorkOutbound(@NotNull Element inElement) {
        super(inElement);
        // Lists.transform only gives a lazy view, so copyOf is what forces every job to be built
        // once here rather than on each read.
        _jobs = ImmutableList.copyOf(Lists.transform(inElement.getChildren("job"), new Function<Element, XmlRdtJobOutbound>() {
            @Nullable
            @Override
            public XmlRdtJobOutbound apply(@Nullable Element inJobElement) {
                return XmlRdtJobOutbound.create(inJobElement);
            }
        }));
    }

    @NotNull
    public List<XmlRdtJobOutbound> getJobs() {
        return _jobs != null ? Collections.unmodifiableList(_jobs) : Collections.<XmlRdtJobOutbound>emptyList();
    }

    @Override
    @NotNull
    public List<XmlRdtPositionOutbound> getPositions() {
        // A new mutable list is built on each call, so callers can change it without touching the
        // jobs; for example, jobs with 2 and 3 positions give a list of 5 in job order.
        List<XmlRdtPositionOutbound> positions = new ArrayList<>();
        for (XmlRdtJobOutbound job : getJobs()) {
            positions.addAll(job.getPositions());
        }
        return positions;
    }
}
