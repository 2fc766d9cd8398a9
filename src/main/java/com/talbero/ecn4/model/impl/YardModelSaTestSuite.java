/*
 * Checks two parts of the yard model's contract: how bins are looked up and created by slot name,
 * and which characters the separator pattern inside XpsYardModel accepts. The API test's
 * assertions live in a read action that is built inside the execute body of an anonymous
 * CacheTemplate. The yard model is reached through the bootstrap's context and its storage index
 * manager. The action's result is checked for a recorded exception so that failures inside it fail
 * the test. The separator test reads the pattern string through a test helper and matches sample
 * strings against it.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IStorageIndexManager;
import com.talbero.ecn4.util.ECN4UtilSaTestHelper;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;

import java.util.regex.Pattern;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class YardModelSaTestSuite extends Ecn4TestCase {

    /**
     * Test the most fundamental bin-level APIs of the yard model from a programmatic view.
     */
    @Test
    public void testYardModelApis() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // The assertions sit in run() of a read action, so they execute as that action's
                // work and not directly in the template's execute body.
                final AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        final IEcn4Context context = inBootstrap.getContext();
                        final IStorageIndexManager storageIndexManager = context.getStorageIndexManager();
                        final IXpsYardModel xpsYardModel = storageIndexManager.getYardModel();
                        TestCase.assertNotNull(xpsYardModel);

                        //testing for an unknown slot
                        final IXpsYardBin bin = xpsYardModel.getBin("unknown.slot");
                        // An unknown slot name yields null from getBin; createUnknownBin, used
                        // below, is the separate way to obtain a bin for such a slot.
                        TestCase.assertNull("the yard model should return null for unknown slots", bin);

                        //testing for a slot of length 0: the yard model itself is returned
                        TestCase.assertSame("the yard model should return itself for the non-null slot of length 0",
                                xpsYardModel, xpsYardModel.getBin(""));

                        //testing that unknown bins for the same unknown slot are distinct instances
                        IXpsYardBin unknownBinA = xpsYardModel.createUnknownBin("unknown.slot");
                        // A second call with the same slot name, so the two results can be
                        // compared for identity.
                        IXpsYardBin unknownBinB = xpsYardModel.createUnknownBin("unknown.slot");
                        // assertNotSame checks reference identity, so unknown bins for one slot
                        // must be new objects and callers cannot rely on them being shared.
                        TestCase.assertNotSame("for unknown bins in same slot, the yard model should still return a new instance" +
                                " each time", unknownBinA, unknownBinB);
                    }
                };
                ActionResult<Void> result = action.execute();
                // execute hands back an ActionResult, and this call raises any exception recorded
                // there, so a failure inside run fails the test.
                result.throwExceptionIfExists();
            }
        };
        // Entry point of the template; the yard model assertions above run through the template's
        // execute body.
        template.initAndExecute();
    }

    @Test
    public void testTierSeperatorRegex() {
        // Reads the string held under USER_SEPARATION_REGEX in XpsYardModel through the test
        // helper instead of copying the pattern into the test.
        final String tierSeperatorRegex = ECN4UtilSaTestHelper.getHiddenStringValue(XpsYardModel.class,
                "USER_SEPARATION_REGEX");
        final Pattern regex = Pattern.compile(tierSeperatorRegex);
        // matches() needs the whole input to match, so "." and "-" must each be accepted alone as
        // one full string.
        assertTrue(regex.matcher(".").matches());
        assertTrue(regex.matcher("-").matches());
        // A letter must be rejected, so the pattern does not accept arbitrary single characters.
        assertTrue(!regex.matcher("a").matches());
    }
}
