/*
 * Checks SharedParameterHandler against the EC parameters loaded by a CacheTemplate bootstrap. The
 * lookups run inside a read action built on the bootstrap's context. The expected numbers cover
 * the raw Integer lookup and the boolean and character views.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class SharedParameterHandlerSaTestSuite extends TestCase {

	@Test
	public void testGetEcParameter() {
		final CacheTemplate template = new CacheTemplate() {
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				final AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
					protected void run(ActionResult<Void> inResult) {
						final SharedParameterHandler parameterHandler = new SharedParameterHandler(
								inBootstrap.getContext());

						// The expected values depend on the parameter data the bootstrap loads. A
						// value of -1 is returned as it is, not read as a flag.
						assertEquals(Integer.valueOf(-1), parameterHandler.getEcParameter(EcParameter.CHE_OUT));
						assertEquals(Integer.valueOf(1), parameterHandler.getEcParameter(EcParameter.PRIME_2));
						assertTrue(parameterHandler.getEcParameterAsBoolean(EcParameter.PRIME_2));
						assertEquals(Integer.valueOf(83), parameterHandler.getEcParameter(EcParameter.CHE_RFP));
						// The same stored 83 is read here as a character and gives 'S'.
						assertEquals(Character.valueOf('S'), parameterHandler.getEcParameterAsCharacter(EcParameter.CHE_RFP));
						assertEquals(Integer.valueOf(1), parameterHandler.getEcParameter(EcParameter.GEN_SLQ));
						assertTrue(parameterHandler.getEcParameterAsBoolean(EcParameter.GEN_SLQ));
						// Zero is expected as a stored value here, not as a missing value turned
						// into a default.
						assertEquals(Integer.valueOf(0), parameterHandler.getEcParameter(EcParameter.GEN_SWT));
					}
				};

				final ActionResult<Void> actionResult = action.execute();
				// Checking the result after execute means an exception it holds is rethrown here
				// and fails the test.
				actionResult.throwExceptionIfExists();
			}
		};
		template.initAndExecute();
	}

}
