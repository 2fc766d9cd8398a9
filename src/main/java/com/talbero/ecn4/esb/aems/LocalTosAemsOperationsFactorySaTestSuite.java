/*
 * Standalone TestNG tests that build an "aems" settings component from an inline XML fragment and
 * hand it to LocalTosAemsOperationsFactory. One test checks that repeated create() calls return
 * the same instance. The other checks that each id in INITIAL_CHE_LIST answers getAscStatus, while
 * an unlisted id is rejected with an AxisFault naming it.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.esb.api.ICheOperations;
import com.talbero.framework.configuration.AppSettingsFactorySaTestSuite;
import com.talbero.framework.configuration.setting.AppSettings;

import java.rmi.RemoteException;

import javax.xml.rpc.holders.LongHolder;

import nl.obbedor.aems.types.holders.Wstype_AscStatusHolder;

import org.apache.axis.AxisFault;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Standalone tests
 *
 */
@Test(groups = {"core"})
public class LocalTosAemsOperationsFactorySaTestSuite extends Ecn4TestCase {

    @Test
    public void testCreate() {
        // Both sleep settings are set to 0 so the operations created here do not pause.
        AppSettings settings = AppSettingsFactorySaTestSuite.createSettingFromFragment("<component name='aems'>" +
                "    <setting name='ASC_STATUS_SLEEP' value='0'/>" +
                "    <setting name='ORDER_STATUS_SLEEP' value='0'/>" +
                "</component>");
        // The fragment is wrapped in a component element, so the factory is given the "aems"
        // component rather than the root settings.
        settings = settings.getComponent("aems");
        LocalTosAemsOperationsFactory operationsFactory = new LocalTosAemsOperationsFactory(settings);
        ICheOperations operation1 = operationsFactory.create();
        assertNotNull(operation1);
        ICheOperations operation2 = operationsFactory.create();
        assertSame(operation1, operation2);     // only creates one
    }

    @Test
    public void testCreateWithCheList() throws RemoteException {
        // The list deliberately mixes spaces around the commas, so the later assertions only pass
        // if each entry is trimmed before use.
        AppSettings settings = AppSettingsFactorySaTestSuite.createSettingFromFragment("<component name='aems'>" +
                "    <setting name='ASC_STATUS_SLEEP' value='0'/>" +
                "    <setting name='ORDER_STATUS_SLEEP' value='0'/>" +
                "    <setting name='INITIAL_CHE_LIST' value='51, 52,53  , 54'/>" +
                "</component>");
        settings = settings.getComponent("aems");
        LocalTosAemsOperationsFactory operationsFactory = new LocalTosAemsOperationsFactory(settings);
        ICheOperations operation1 = operationsFactory.create();
        assertNotNull(operation1);

        // "0" is not in the list, so the lookup is expected to fail.
        assertFalse(isCheDefined(operation1, "0"));
        assertTrue(isCheDefined(operation1, "51"));
        assertTrue(isCheDefined(operation1, "52"));
        assertTrue(isCheDefined(operation1, "53"));
        assertTrue(isCheDefined(operation1, "54"));
    }

    // Treats a successful getAscStatus call as proof that the ASC id is defined. The cast fails if
    // the factory returns another ICheOperations type. An AxisFault must mention the id or
    // assertContains fails the test, and any other RemoteException propagates to the test method.
    private static boolean isCheDefined(@NotNull ICheOperations inOperation, @NotNull String inAscId) throws RemoteException {
        try {
            LocalTosAemsOperations localTosAemsOperations = (LocalTosAemsOperations) inOperation;
            // The numeric arguments are zeros and the holders are fresh, because only whether the
            // call throws matters here.
            localTosAemsOperations.getAscStatus(0L, 0, inAscId, new LongHolder(), new Wstype_AscStatusHolder());
            return true;
        } catch (AxisFault e) {
            assertContains(inAscId, e.getMessage());
            return false;
        }
    }

}
