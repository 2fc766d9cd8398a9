/*
 * JMX management interface exposing the notifier queue length under a fixed name.
 */
package com.talbero.ecn4.esb.impl;

public interface AscAsynchronousNotifierHandlerMBean {

    String MBEAN_NAME = "com.talbero.ecn4.esb.impl.AscAsynchronousNotifierHandler:type=AscAsynchronousNotifier";

    int getQueueSize();
}
