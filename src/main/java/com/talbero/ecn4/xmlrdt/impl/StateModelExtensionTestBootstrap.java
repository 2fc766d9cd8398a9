/*
 * Test bootstrap that points the XML RDT test setup at an extension directory and loads an
 * extension state model alongside the default one, both given as relative paths at construction.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.TestConfiguration;
import com.talbero.framework.configuration.setting.AppSettings;

import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class StateModelExtensionTestBootstrap extends XmlRdtTestBootstrap {

   @NotNull
   private final String _relativeExtensionHomePath;
   @NotNull
   private final String _relativeExtensionStateModelFilePath;

   public StateModelExtensionTestBootstrap(@NotNull TestConfiguration inTestConfiguration, @NotNull String inRelativeExtensionHomePath, @NotNull String inRelativeExtensionStateModelPath) {
      super(inTestConfiguration);
      _relativeExtensionHomePath = inRelativeExtensionHomePath;
      _relativeExtensionStateModelFilePath = inRelativeExtensionStateModelPath;
   }


   @Override
   protected void setExtensionDirectory() {
      setExtensionDirectory(_relativeExtensionHomePath);
   }

   @Override
   protected @NotNull List<URL> getStateModelResources(AppSettings inAppSettings) {
      // The parent's result is not used; the returned list comes only from the table below.
      super.getStateModelResources(inAppSettings);
      // Each row pairs a kind with a location. For the ADD row, an extension path "/ext/model.xml"
      // becomes "/../../ext/model.xml".
      String[][] stateModelResources = new String[][]{
            {"ADD", "/../.." + _relativeExtensionStateModelFilePath},
            {"DEFAULT", "classpath:/xmlrdt/stateModel.xml"}};
      return getResources(inAppSettings, "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES", stateModelResources);
   }
}
