/*
 * Standard JMX management interface for Ecn4ServiceStatusDiagnostics, named by the
 * class-name-plus-MBean rule so its methods are exposed; MBEAN_NAME is the object name to register
 * under.
 */
package com.talbero.ecn4.mapper.impl;

import org.jetbrains.annotations.NotNull;

public interface Ecn4ServiceStatusDiagnosticsMBean {

    public String MBEAN_NAME = "com.talbero.ecn4.mapper.impl.Ecn4ServiceStatusDiagnostics:type=ECN4ComponentStatistics";

    public String ecn4BuildVersion();

    public int ping();

    public String fetchEcn4DaemonServiceStatus();

    public String fetchEcn4BentoServerServiceStatus();

    public String fetchXMLRDTServiceStatus();

    public String fetchEcn4ServiceStatusByName( @NotNull final String inServiceName);
}
