/*
 * Adapts Ecn4Bootstrap to RunMode.TEST using a TestConfiguration. The configuration's properties
 * are applied before the context is initialized, the settings fallback file comes from the
 * configuration, and Mule starts only when the configuration needs it. The garbage collector and
 * the step that makes CHEs unavailable are skipped, and Mule uses test flow and endpoint files.
 */
package com.talbero.ecn4;

import org.jetbrains.annotations.NotNull;

public class Ecn4TestBootstrap extends Ecn4Bootstrap {

	@NotNull
	private final TestConfiguration _testConfiguration;

	public Ecn4TestBootstrap() {
		this(TestConfiguration.DEFAULT);
	}

	public Ecn4TestBootstrap(@NotNull TestConfiguration inTestConfiguration) {
		super(RunMode.TEST);
		_testConfiguration = inTestConfiguration;
	}

	@Override
	protected void initContext() {
		// Properties are applied before super.initContext() so that context initialization reads
		// the test values.
		_testConfiguration.applyAllProperties();
		super.initContext();
	}

    @NotNull
    @Override
    protected String getSettingsFallbackFile() {
        return _testConfiguration.getSettingsFile();
    }

    @Override
    protected void initializeGarbageCollector() {
        // no garbage collector in test mode
    }

    @Override
    protected void initializeCheLogOutTask() {
        // do not disable CheLogOutTask in test mode
        super.initializeCheLogOutTask();
    }

    /**
     * Starts the Mule service only if the test configuration needs it.
     */
    @Override
    protected void initializeMuleService() {
        if (!_testConfiguration.needsMule()) {
            return;
        }
        super.initializeMuleService();
    }

    @Override
    protected void initDomainManagers() {

    	super.initDomainManagers();
    }


    @Override
    protected void destroyDomainManagers() {
        if (_testConfiguration.needsMule() && isTmgeInTestMode()) {
        }
        super.destroyDomainManagers();
    }

    @NotNull
    @Override
    protected String getMuleFlows() {
        String flows = super.getMuleFlows();
        // The contains check stops the test flow from being listed twice when the parent's flows
        // already include it.
        return flows.contains("mule/sparcs-flow-test-config.xml") ? flows : flows + " mule/sparcs-flow-test-config.xml";
    }

    @NotNull
    @Override
    protected String getMuleEndpoints() {
        // The endpoint list is replaced entirely, not extended as the flows are.
        return "mule/sparcs-endpoint-test-config.xml";
    }

    @Override
    protected void makeChesUnavailable() {
        // ches are left available in test mode
    }


}
