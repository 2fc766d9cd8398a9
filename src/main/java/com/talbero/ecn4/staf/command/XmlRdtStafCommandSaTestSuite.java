/*
 * Checks that XmlRdtStafCommand takes its output format from the XMLRDT_FORMAT setting, relying on
 * that setting following the system property: "compact" yields COMPACT and "pretty" yields PRETTY.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.util.XmlOutputFormat;

import org.testng.annotations.Test;

@Test(groups = "staf")
public class XmlRdtStafCommandSaTestSuite extends Ecn4TestCase {

    @Test
    public void testCommandSettings() {
        Ecn4Context context = createEcn4Context();
        System.setProperty("com.talbero.ecn4.staf.XMLRDT_FORMAT", "compact");
        XmlRdtStafCommand command = XmlRdtStafCommand.createCommand("<message MSID='10' type='2509' />", context);
        assertSame(XmlOutputFormat.COMPACT, command.getXmlOutputFormat());

        // The format is read at construction, so only commands created after this property change
        // see PRETTY.
        System.setProperty("com.talbero.ecn4.staf.XMLRDT_FORMAT", "pretty");

        XmlRdtStafCommand prettyCommand = XmlRdtStafCommand.createCommand("<message MSID='10' type='2509' />", context);
        assertSame(XmlOutputFormat.PRETTY, prettyCommand.getXmlOutputFormat());

    }
}
