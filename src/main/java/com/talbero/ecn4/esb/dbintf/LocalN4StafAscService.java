/*
 * Local ASC service variant that keeps the test database and registry setup of LocalAscService. It
 * skips the N4 REST node status and points the area status and transfer point endpoints at the
 * non-test Mule configurations. The data source getter is not overridden, so the test data source
 * from the parent still applies.
 */
package com.talbero.ecn4.esb.dbintf;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.impl.IAscServiceBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Local ASC service that uses the non-test dbintf endpoint configurations
 * and does not register the N4 REST node.
 *
 */
public class LocalN4StafAscService extends LocalAscService {
    public LocalN4StafAscService(@NotNull IEcn4Context inContext,
                                 @NotNull ICheOperationsFactory inCheOperationsFactory,
                                 @NotNull AscDomainModelEventListener inDomainModelEventListener,
                                 @NotNull AscOrderProcessor inNotifier,
                                 @NotNull IAscServiceBuilder inBuilder) {
        super(inContext, inCheOperationsFactory, inDomainModelEventListener, inNotifier, inBuilder);
    }

    /**
     * Left empty so initService neither starts the N4 REST node nor sets its ACTIVE status.
     */
    @Override
    protected void initRestWebServiceApiNode() {
    }
    @Override
    protected ImmutableList<String> getDbintfTransferPointStatusEndpointsConfig() {
        // Returns a new list on each call, unlike the constant lists the parent returns.
        return ImmutableList.of(
                "mule/dbintf/transfer-point-endpoints.xml");
    }

    @Override
    protected ImmutableList<String> getDbintfAreaStatusEndpointsConfig() {
        return ImmutableList.of(
                "mule/dbintf/area-status-endpoints.xml");
    }
}
