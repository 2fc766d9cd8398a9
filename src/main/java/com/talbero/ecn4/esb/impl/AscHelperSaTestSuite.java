/*
 * Checks AscHelper.getModuleBlocks against the yard model of the default test configuration.
 * Inside a CacheTemplate it loads the model from the bootstrap context, then asserts that some
 * modules are found and that each has block type 7.
 */
package com.talbero.ecn4.esb.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for AscHelper.
 */
@Test(groups = {"core"})
public class AscHelperSaTestSuite extends TestCase {

    @Test
    public void testGetModuleBlocks() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IXpsYardModel xpsYardModel = DomainObjectHandlerTestUtil.getYardModel(inBootstrap.getContext());
                assertNotNull(xpsYardModel);

                final List<IXpsYardBlock> moduleBlocks = AscHelper.getModuleBlocks(xpsYardModel);
                // The non-empty check matters: with an empty list the loop below would pass
                // without checking anything.
                assertFalse(moduleBlocks.isEmpty());
                for (final IXpsYardBlock moduleBlock : moduleBlocks) {
                    assertEquals(7, moduleBlock.getBlockType());
                }
            }
        };
        template.initAndExecute();

    }

}
