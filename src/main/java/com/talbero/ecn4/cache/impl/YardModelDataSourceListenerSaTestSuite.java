/*
 * Runs the cache against a Mule test data source, pushes a yard file through it as the bridge
 * would, and checks that the context's yard model is replaced. It starts from a model named
 * Antwerp Gateway, reads dpwa_yard.nyd from the classpath, waits, and then expects a different
 * model object.
 */
package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.framework.configuration.setting.AppSettingsFactory;
import com.talbero.xpscache.util.CacheHelper;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * System tests for {@link YardModelDataSourceListener}.
 *
 */
@Test
(
    groups = "core"
)
public class YardModelDataSourceListenerSaTestSuite extends Ecn4TestCase {

    private static final String DPWA_YARD_PATH = "classpath:/yards/dpwa_yard.nyd";

    @org.testng.annotations.Test(groups="stable")
    public void testUpdatesToYardModelUponChangesSentByBridge() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(
                @NotNull
                Ecn4Bootstrap inBootstrap
            ) throws IOException {
                // The cast holds only for the DEFAULT_MULE_TEST configuration; mockPutFile belongs
                // to this test data source.
                MuleTestDataSource dataSource = (MuleTestDataSource)inBootstrap.getDataSource();

                IEcn4Context context = inBootstrap.getContext();
                IXpsYardModel initialYardModel = DomainObjectHandlerTestUtil.getYardModel(context);

                TestCase.assertNotNull(initialYardModel);

                String yardModelName = initialYardModel.getYardName();
                TestCase.assertEquals("Antwerp Gateway" , yardModelName);

                File yardFile = AppSettingsFactory.getFile(DPWA_YARD_PATH);
                byte[]  yardFileBytes = FileUtils.readFileToByteArray(yardFile);

                // Sends the raw file bytes as a yard model change, which reaches
                // YardModelDataSourceListener as an event.
                dataSource.mockPutFile(yardFileBytes);

                // The pushed file is handled asynchronously, so the test waits a fixed time before
                // reading the model back.
                CacheHelper.sleep(5);

                IXpsYardModel updatedYardModel = DomainObjectHandlerTestUtil.getYardModel(context);

                TestCase.assertNotNull(updatedYardModel);
                //check if the changes underlying map is same or not.
                TestCase.assertNotSame(initialYardModel ,updatedYardModel);
            }
        };

        template.initAndExecute();
    }
}
