/*
 * Test bootstrap that points extension loading at a directory under the ECN4 home by setting a
 * JVM-wide system property.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtTestBootstrap;

import org.jetbrains.annotations.NotNull;

public class ExtensionXmlRdtTestBootstrap extends XmlRdtTestBootstrap {

    ExtensionXmlRdtTestBootstrap(@NotNull final TestConfiguration inTestConfiguration, 
                                 @NotNull final String inExtensionPath){
        super(inTestConfiguration);
        _extensionPath = inExtensionPath;
    }

    @Override
    protected void setExtensionDirectory() {
        String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
        // Plain concatenation is used, so _extensionPath must carry its own leading separator: a
        // home of /x and a path of /ext give /x/ext.
        String extensionDirectoryPath = ecn4HomePath + _extensionPath;
        // The property is JVM-wide and stays set after this bootstrap returns.
        System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
    }

    private final String _extensionPath;
}
