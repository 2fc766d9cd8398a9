/*
 * Test bootstrap that turns extensions on and points their directory at build/extensions under the
 * ECN4 home before the normal context start-up. It also registers model resources by adding
 * entries to the model settings map and setting matching system properties.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.util.ECN4UtilSaTestHelper;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.configuration.setting.AppSettings;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class XmlRdtTestBootstrap extends Ecn4TestBootstrap {
  public XmlRdtTestBootstrap(@NotNull final TestConfiguration inTestConfiguration) {
    super(inTestConfiguration);
  }

  /**
   * Each pair in inModelResources is a model name and a resource path. For each pair, a setting
   * named after the model is added, and the system property "<setting>.<model>" is set to the
   * resource path.
   */
  protected List<URL> getResources(@NotNull final AppSettings inAppSettings, @NotNull final String inModel, @NotNull final String[][] inModelResources) {
    String ecn4ModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class, inModel);
    AppSettings modelSettings = inAppSettings.getComponent(ecn4ModelSetting);
    Map<String, AppSetting> settings = (LinkedHashMap) Ecn4Util.getValue(modelSettings, "_settings");

    for (String[] modelResource : inModelResources) {
      String model = modelResource[0];
      String resource = modelResource[1];
      // Removing DEFAULT before putting it again moves it to the end of the LinkedHashMap's
      // insertion order, whereas a plain put would keep its old position.
      if ("DEFAULT".equals(model)) {
        settings.remove(model);
      }
      assert settings != null;
      settings.put(model, new AppSetting(ecn4ModelSetting + "." + model, model, null));
      System.setProperty(ecn4ModelSetting + "." + model, resource);
    }
    File extensionModelFolder = new File("build/extensions");
    // The component is fetched again, so the resources are built from the settings changed above,
    // with relative paths taken against build/extensions.
    return inAppSettings.getComponent(ecn4ModelSetting).toResources(extensionModelFolder);
  }
  protected void setExtensionDirectory() {
    setExtensionDirectory("/build/extensions");
  }
  void setExtensionDirectory(@NotNull String inRelativeExtensionHomePath){
    String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
    // The relative path is appended as is, so it must start with a separator, as
    // "/build/extensions" does.
    String extensionDirectoryPath = ecn4HomePath + inRelativeExtensionHomePath;
    System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
  }
  /**
   * Both properties are set before super.initContext so that the start-up sees them.
   */
  protected void initContext(){
    System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
    setExtensionDirectory();
    super.initContext();
  }
}
