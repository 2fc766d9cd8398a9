/*
 * Checks that AemsStatusObserver.processAscStatusChange writes an incoming ASC status message onto
 * a Che's EC state. The test runs twice inside a CacheTemplate, once with assignable true,
 * expecting WORKING, and once with false, expecting UNAVAILABLE. Before each run the first Che's
 * state is set to ON_BREAK, so a passing status check shows the observer changed it. The reloaded
 * Che is then compared field by field with the message.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import nl.obbedor.aems.types.Wstype_AscStatus;
import nl.obbedor.aems.types.Wstype_TEAscOperationalStatus;
import nl.obbedor.aems.types.Wstype_TECraneStatus;
import nl.obbedor.aems.types.Wstype_TETechnicalStatus;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * SA-test suite for {@link AemsStatusObserver}.
 */
@Test(groups = {"core"})
public class AemsAscObserverSaTestSuite extends Ecn4TestCase
{

	/**
	 * Tests Che update
	 */
	@Test
	public void testUpdateDomainModel()
	{
		CacheTemplate template = new CacheTemplate()
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{

				// Both calls use the same first Che, and each call resets its status to ON_BREAK
				// before processing, so the second check does not depend on the outcome of the
				// first.
				assertCheUpdate(inBootstrap, true, CheStatus.WORKING);
				assertCheUpdate(inBootstrap, false, CheStatus.UNAVAILABLE);
			}
		};

		template.initAndExecute();
	}

	private void assertCheUpdate(Ecn4Bootstrap inBootstrap, boolean inAssignable, CheStatus inExpectedCheStatus)
	{
		IEcn4Context context = inBootstrap.getContext();

		Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);

		Map<MetafieldId, Object> updateValue = new HashMap<MetafieldId, Object>();
		// Status and job step are stored as long ordinals; ON_BREAK differs from both expected
		// statuses, so the assertion cannot pass on the starting value alone.
		updateValue.put(CheECStateBizMetafield.CHE_STATUS, (long) CheStatus.ON_BREAK.ordinal());
		updateValue.put(CheECStateBizMetafield.JOB_STEP_STATE, (long) JobStepStatus.EMPTY_AT_SHIP.ordinal());

		DomainModelTestUtil.update(che.getCheECState(), updateValue, context);

		// The key is kept to reload the Che after processing, and the full name is sent as the ASC
		// id, so the message names this Che.
		final Long cheKey = che.getKey();
		final String cheFullName = che.getFullName();

		Wstype_AscStatus status = new Wstype_AscStatus();

		status.setAscid(cheFullName);
		status.setAssignable(inAssignable);
		status.setTechnicalStatus(Wstype_TETechnicalStatus.Undefined);
		status.setOperationalStatus(Wstype_TEAscOperationalStatus.Undefined);
		status.setCraneStatus(Wstype_TECraneStatus.Undefined);
		Calendar lastUpdate = Calendar.getInstance();
		status.setTime(lastUpdate);
		// The stored last position is expected to be this value with a "Y:" prefix, giving
		// "Y:M58D".
		status.setPosition("M58D");

		AemsEcn4OperationsFactory ecn4OperationsFactory = new AemsEcn4OperationsFactory(getSettings(context));
		// The polling interval and timeout arguments are passed as -1 because the test calls
		// processAscStatusChange directly instead of waiting for a polling cycle.
		AemsStatusObserver ascObserver = new AemsStatusObserver(context, ecn4OperationsFactory, -1L, -1);
		ascObserver.processAscStatusChange(status);

		Che cheComparison = DomainObjectHandlerTestUtil.getDomainObjectByKey(Che.class, cheKey, context);

		assertNotNull(cheComparison);
		assertSame(inExpectedCheStatus, cheComparison.getECState().getCheStatusEnum());
		assertEquals(Wstype_TETechnicalStatus.Undefined.toString(), cheComparison.getECState().getAutoCheTechnicalStatus());
		assertEquals(Wstype_TEAscOperationalStatus.Undefined.toString(), cheComparison.getECState().getAutoCheOperationalStatus());
		assertEquals(Wstype_TECraneStatus.Undefined.toString(), cheComparison.getECState().getAutoCheWorkStatus());
		// Last time must equal the Date of the Calendar sent in the message.
		assertEquals(lastUpdate.getTime(), cheComparison.getECState().getLastTime());
		assertEquals("Y:M58D", cheComparison.getECState().getLastPosition());
	}

	private AppSettings getSettings(IEcn4Context inContext)
	{
		// The operations factory takes its settings from the "ecn4.asc.aems" component of the
		// context's app settings.
		AppSettings ascSettings = inContext.getAppSettings().getComponent("ecn4.asc.aems");
		return ascSettings;
	}
}
