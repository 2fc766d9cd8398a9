/*
 * Exercises the mock bridge end to end through Mule. Each test starts a CacheTemplate and uses a
 * ClientHelper for scope TEST/SCOPE to send a request to the synchronous server endpoint, then
 * checks the reply. One test asks for network node status and the other for the domain-model
 * objects of a single table.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4MuleTestCase;
import com.talbero.ecn4.esb.mule.Ecn4Endpoints;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.esb.message.ClientHelper;

import java.util.Collection;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleException;
import org.mule.api.client.MuleClient;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Test suite for <code>BridgeService</code> class - 
 * stand-alone test.
 *
 */
@Test(groups = {"xmlrdt"})
public class BridgeServiceSaTestSuite extends Ecn4MuleTestCase {
	
	@Override
	@BeforeMethod
	protected void setUp() throws Exception {
		super.setUp();
		// Set after the base setup and before every test method, so each CacheTemplate starts with
		// this property true.
		System.setProperty("com.talbero.shared.esb.ENABLED", "true");
	}
	
	@Test
	public void testGetAllNetworkNodes() throws MuleException {
		CacheTemplate template = new CacheTemplate() {
		@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws MuleException {
				final MuleClient muleClient = MuleUtils.muleClient();
				ClientHelper clientHelper = new ClientHelper("TEST/SCOPE");
	    		Collection<NetworkNode> networkNodes = clientHelper.getNodeStatus(muleClient,  
	    				Ecn4Endpoints.SERVER_SYNCH.toString());
	    		// No node is registered in scope TEST/SCOPE, so the mock bridge answers an empty list.
	    		TestCase.assertTrue(networkNodes.isEmpty());
			}
		};
		// initAndExecute runs the execute body above, and the assertions live inside that body.
		template.initAndExecute();
    }
	
	@Test
	public void testGetAllEcUsers() throws MuleException {
		CacheTemplate template = new CacheTemplate() {
		@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws MuleException {
				final MuleClient muleClient = MuleUtils.muleClient();
				ClientHelper clientHelper = new ClientHelper("TEST/SCOPE");
	    		Collection<XpsObject> objectCache = clientHelper.getDomainModel(muleClient,  
	    				Ecn4Endpoints.SERVER_SYNCH.toString(), 57);
	    		// The expected count of four depends on the data the server loads for table 57;
	    		// changing that data changes the expected size.
	    		TestCase.assertEquals(4, objectCache.size());
			}
		};
		template.initAndExecute();
	}
	
}
