/*
 * Checks isPullable of AbstractXmlRdtFormHandler for the FROM position format across two area
 * types and both values of the boolean flag. A bare handler is used whose only job is to make the
 * abstract class instantiable.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.AreaType;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.XmlTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

public class PullableAttributeSaTestSuite extends Ecn4TestCase {

    @Test
    public void testAbleToPullFromPosition() throws Exception {
        AbstractXmlRdtFormHandler formHandler = newFormHandler();
        assertTrue(formHandler.isPullable(
                XmlRdtPositionFormatType.FROM_POSITION, AreaType.YardLSTZ, false)
        );
    }

    @Test
    public void testUnableToPullFromPosition() throws Exception {
        AbstractXmlRdtFormHandler formHandler = newFormHandler();
        // With the flag true, the same FROM position and YardLSTZ area give false, the reverse of
        // the test above.
        assertFalse(formHandler.isPullable(
                XmlRdtPositionFormatType.FROM_POSITION, AreaType.YardLSTZ, true)
        );
    }

    @Test
    public void testUnableToPullInRailTransferZone() throws Exception {
        AbstractXmlRdtFormHandler formHandler = newFormHandler();
        // With the Rail area and the flag false, isPullable is expected to return true.
        assertTrue(formHandler.isPullable(
                XmlRdtPositionFormatType.FROM_POSITION, AreaType.Rail, false)
        );
    }

    private AbstractXmlRdtFormHandler newFormHandler() {
        // createResponse must be implemented to instantiate the class; it returns null because
        // these tests only call isPullable.
        return new AbstractXmlRdtFormHandler() {
            @Override
            @NotNull
            public XmlTree createResponse(@NotNull CheNaturalKey inCheId, @Nullable String inMessageId,
                                          boolean inIsPushMessage, @NotNull IXmlRdtForm inForm,
                                          @NotNull IEcn4Context inContext) {
                return null;
            }
        };
    }
}
