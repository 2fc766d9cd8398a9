/*
 * Builds test bootstraps that load PEEL-specific XML form and state model resources and point the
 * shared yard-file system property at a straddle yard. Both factory methods wrap the
 * TestConfiguration taken from the given CacheTemplate. The no-form-model variant swaps only the
 * form model list for one holding just the DEFAULT entry, so it keeps the PEEL state models and
 * the yard setting from Ecn4PeelTestBootstrap.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.framework.configuration.setting.AppSettings;

import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PeelWorkFlowTestUtil {

    private PeelWorkFlowTestUtil() {
    }


    public static Ecn4Bootstrap getPeelTestBootstrap(@NotNull CacheTemplate inCacheTemplate) {
        return new Ecn4PeelTestBootstrap(inCacheTemplate.getTestConfiguration());
    }

    /**
     * The anonymous subclass overrides only getFormModelResources, so getStateModelResources and
     * initContext still come from Ecn4PeelTestBootstrap.
     */
    public static Ecn4Bootstrap getPeelTestBootstrapNoFormModel(@NotNull CacheTemplate inCacheTemplate) {
        return new Ecn4PeelTestBootstrap(inCacheTemplate.getTestConfiguration()) {
            @Override
            @NotNull
            protected List<URL> getFormModelResources(AppSettings inAppSettings) {
                String[][] formModelResources = {
                        {"DEFAULT", "classpath:/xmlrdt/formModel.xml"}
                };

                return getResources(inAppSettings, "COM_NAVIS_ECN4_XMLRDT_FORM_MODEL_FILES", formModelResources);
            }
        };
    }

    private static class Ecn4PeelTestBootstrap extends XmlRdtTestBootstrap {

        private Ecn4PeelTestBootstrap(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        @Override
        @NotNull
        protected List<URL> getFormModelResources(AppSettings inAppSettings) {
            // Each row pairs a label with a resource location; the rows go to getResources
            // together with the form-model settings key, with PEEL listed before DEFAULT.
            String[][] formModelResources = {
                    {"PEEL", "auto_dispatch_formModel.xml"},
                    {"DEFAULT", "classpath:/xmlrdt/formModel.xml"}
            };

            return getResources(inAppSettings, "COM_NAVIS_ECN4_XMLRDT_FORM_MODEL_FILES", formModelResources);
        }

        @Override
        @NotNull
        protected List<URL> getStateModelResources(AppSettings inAppSettings) {
            // Same layout as the form model table, with two PEEL state model files listed ahead of
            // the DEFAULT classpath state model.
            String[][] stateModelResources = {
                    {"PEEL", "message_filter_state_model.xml"},
                    {"PEEL2", "stateModel_tt_position_update_lane.xml"},
                    {"DEFAULT", "classpath:/xmlrdt/stateModel.xml"},
            };

            return getResources(inAppSettings, "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES", stateModelResources);
        }

        @Override
        protected void initContext() {
            super.initContext();
            // The yard property is written only after the parent's initContext has finished.
            System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/peelport_straddle_yard.nyd");
        }
    }
}
