/*
 * Runs CheResetStafCommand end to end in a bootstrapped cache. It picks the first CHE known to the
 * domain handler, resets it with OUT_OF_SERVICE and an empty request argument, and expects the
 * success text formatted exactly as execute() formats it.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "staf")
public class CheResetStafCommandSaTestSuite  extends Ecn4TestCase {

    @Test
    public void testCheResetCommand() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                // The cast is needed because the helper is given only the Che class and its result
                // must be used as a CheNaturalKey.
                CheNaturalKey cheKey = (CheNaturalKey) DomainObjectHandlerTestUtil.getNaturalKeyOfFirstDomainObject(Che.class, context);
                CheResetStafCommand command = CheResetStafCommand.createCommand(cheKey, CheResetStyle.OUT_OF_SERVICE, "", context);
                String commandResult = command.execute();
                assertEquals(String.format("Che %s reset OK", cheKey), commandResult);
            }
        };
        template.initAndExecute();
    }

}
