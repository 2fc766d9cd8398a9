/*
 * JMX management interface for DomainObjectFilterStatistics, exposing formatted per-filter
 * statistics lines, a reset, and its object name string.
 */
package com.talbero.ecn4.mapper.impl;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface DomainObjectFilterStatisticsMBean {
    String MBEAN_NAME = "com.talbero.ecn4.mapper.impl.DomainObjectFilterStatistics:type=Statistics";

    @NotNull
    List<String> statistics();

    void resetAllStatistics();
}
