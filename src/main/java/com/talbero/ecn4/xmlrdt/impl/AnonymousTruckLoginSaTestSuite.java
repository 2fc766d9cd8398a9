/*
 * Runs an anonymous truck login against a state model taken from the anonymousTruckLogin sample
 * extension. An anonymous CacheTemplate subclass supplies a bootstrap that loads that extension
 * and state model. Its execute method first turns CHE 720 into a truck in truck operating mode. It
 * then sends a 2632 login message and checks that the reply moves to the truck-unavailable form.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.util.Ecn4Util;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The tests for testing Anonymous Truck Login.
 * Anonymous login is defined in anonymousTruckLogin/conf/runtime/xmlrdt/anonymousTruckLogin.xml
 *
 */
@SuppressWarnings({"ProhibitedExceptionDeclared"})
public class AnonymousTruckLoginSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final String EXTENSION_PATH = "/../ecn4-extensions/sample/anonymousTruckLogin/";
  private static final String STATEMODEL_PATH = "/../ecn4-extensions/sample/anonymousTruckLogin/conf/runtime/xmlrdt/anonymousTruckLogin.xml";
  private static final String FORM_ID_LOGIN = "FORM_LOGIN";
  private static final String FORM_ID_TRUCK_UNAVAILABLE = "FORM_TRUCK_UNAVAILABLE";
  private static final String MSG_TYPE_2632 = "2632";

  @Test
  public void testLogin() {
    // for anonymous login state model should be under anonymousTruckLogin project
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
        @Override
        protected Ecn4Bootstrap createBootStrap() {
          // The bootstrap is built from the test configuration plus the extension directory and
          // the state model file, both relative paths under the sample extension.
          return new StateModelExtensionTestBootstrap(getTestConfiguration(),
                  EXTENSION_PATH,
                  STATEMODEL_PATH);
        }

        @Override
        protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
          final IEcn4Context context = inBootstrap.getContext();

          // To test anonymous truck log in the truck must be of kind truck and in truck operating mode.
          prepareTrucks(context);

          assertAnonymousLoginEquipment(context);
        }
      private void prepareTrucks(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // Both fields are set to the enum ordinals widened to long, writing the kind and operating
        // mode directly on the loaded Che object.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
      }

      private void assertAnonymousLoginEquipment(IEcn4Context context) throws Exception {
        // The login message is sent with form FORM_LOGIN and MSID 8; it has an empty LOGN
        // attribute and a user in pool UNASSIGNED. The expected reply is a message whose formId is
        // FORM_TRUCK_UNAVAILABLE. The check is called through AnonymousTruckLoginSaTestSuite.this
        // because this code runs inside the anonymous template class.
        String msg = "<message type='" + MSG_TYPE_2632 + "' formId='" + FORM_ID_LOGIN + "' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN=''>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        //Anonymous login
        AnonymousTruckLoginSaTestSuite.this.assertMessageRequestResponseXPath(msg,
                "/message[@formId='" + FORM_ID_TRUCK_UNAVAILABLE + "']", context);
      }
    };
    template.initAndExecute();
  }
}
