package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Exercises CHE progress updates carrying geodetic data, checking that the yard position and PDS
 * coordinates stored on the CHE's EC state follow each accepted update.
 */
@Test(groups = "xmlrdt")
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

  @Test
  public void testRMGGeodeticCheProgressUpdateWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Fails early if CHE 720 is not already in the cache, before any workflow setup runs.
        prepareData(context);
        WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY ,context);
        // Must run before the progress updates, which rely on this data to map geodetic positions
        // to yard slots and coordinates.
        prepareGeodeticDataWithCartesianPoints(context);

        assertLoginAndBecomeAvailable(context);

        // The three updates run in order on the same CHE: the invalid-update check expects the
        // state left by the second update, so neither can be reordered or dropped alone.
        assertCheProgressUpdate(context);

        assertCheProgressUpdate2(context);

        assertCheProgressUpdateInvalid(context);
      }

      // The CHE must be logged in and available before a progress update reaches FORM_IDLE.
      private void assertLoginAndBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);

        // Sent with AVAL='A' to move the CHE from the unavailable state to available.
        String inputMsg1 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        Document outputMessage1 = sendRequest(inputMsg1, inContext);
        TestCase.assertNotNull(outputMessage1);

        // Resends the login message and expects FORM_IDLE, showing the CHE is now logged in and
        // available.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertCheProgressUpdate(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='ProgressUpdate' SPOS='2'>" +
            "    <position PPOS='' JPOS='CTR'>" +
            "      <geodeticData  Latitude='128.3342' Longitude='48.1234' Height='260' Heading='245.5'/>" +
            "    </position>" +
            "  </che>" +
            "</message>";
        // A progress update does not change the form; the CHE stays in FORM_IDLE.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertNotNull(ecState);
        String yardPos = ecState.getLastYardPosition();
        // The expected slot is the one the geodetic data maps this latitude and longitude to.
        TestCase.assertEquals("331A04.A", yardPos);

        Point3D yardPoint = ecState.getCheLocPDSCoordinates();
        TestCase.assertNotNull(yardPoint);
        // The expected coordinates come from the geodetic data loaded in setup, not from the
        // latitude and longitude in the message, so these values change only if that data changes.
        TestCase.assertEquals(Double.valueOf(11.1), Double.valueOf(yardPoint.getX()));
        TestCase.assertEquals(Double.valueOf(22.2), Double.valueOf(yardPoint.getY()));
        TestCase.assertEquals(Double.valueOf(33.3), Double.valueOf(yardPoint.getZ()));


      }

      private void assertCheProgressUpdate2(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='ProgressUpdate' SPOS='2'>" +
            "    <position PPOS='' JPOS='CTR'>" +
            "      <geodeticData  Latitude='128.3352' Longitude='48.1234' Height='260' Heading='245.5'/>" +
            "    </position>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertNotNull(ecState);
        String yardPos = ecState.getLastYardPosition();
        // Only the latitude differs from the first update (128.3352 against 128.3342), yet that
        // small change must move the CHE to a different slot and point.
        TestCase.assertEquals("303A16.A", yardPos);

        Point3D yardPoint = ecState.getCheLocPDSCoordinates();
        TestCase.assertNotNull(yardPoint);
        // These expected values depend on the geodetic data loaded in setup; changing that data
        // means updating both this check and the invalid-update check.
        TestCase.assertEquals( Double.valueOf(44.4), Double.valueOf(yardPoint.getX()));
        TestCase.assertEquals(Double.valueOf(55.5), Double.valueOf(yardPoint.getY()));
        TestCase.assertEquals(Double.valueOf(66.6), Double.valueOf(yardPoint.getZ()));
      }

      // An out-of-range position must leave the last known yard position unchanged
      private void assertCheProgressUpdateInvalid(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='ProgressUpdate' SPOS='2'>" +
            "    <position PPOS='' JPOS='CTR'>" +
            "      <geodeticData  Latitude='4545.678' Longitude='22.1212' Height='222' Heading='245.5'/>" +
            "    </position>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertNotNull(ecState);
        String yardPos = ecState.getLastYardPosition();
        // The expected slot is still the one from the second update, so a failing position must
        // not overwrite the stored yard position.
        TestCase.assertEquals("303A16.A", yardPos);

        Point3D yardPoint = ecState.getCheLocPDSCoordinates();
        TestCase.assertNotNull(yardPoint);
        // The coordinates also stay at the second update's values; a rejected update must not
        // clear or replace the stored point.
        TestCase.assertEquals( Double.valueOf(44.4), Double.valueOf(yardPoint.getX()));
        TestCase.assertEquals(Double.valueOf(55.5), Double.valueOf(yardPoint.getY()));
        TestCase.assertEquals(Double.valueOf(66.6), Double.valueOf(yardPoint.getZ()));
      }

      // Only asserts that CHE 720 exists; it creates no data.
      private void prepareData(IEcn4Context inContext) {
        Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(che);
      }
    };

    template.initAndExecute();
  }

  /**
   * Same flow as the first test, but with CHE 721 set up through prepareTruck, to check that
   * geodetic updates also work for that CHE.
   */
  @Test
  public void testRMGGeodeticTruckCheProgressUpdateWorkFlow() {
       CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
           IEcn4Context context = inBootstrap.getContext();
           prepareData(context);
           prepareTruck(context,"721");

           // Sets up the RMG workflow for CHE 721, the CHE named in this test's messages.
           WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"),context);
           prepareGeodeticDataWithCartesianPoints(context);

           assertLoginAndBecomeAvailable(context);

           // Only the first, valid update is checked here; the later update and invalid-update
           // checks run only in the first test.
           assertCheProgressUpdate(context);


         }

         private void assertLoginAndBecomeAvailable(IEcn4Context inContext) throws Exception {
           String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
               "  <che CHID='721'>" +
               "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
               "      <pool name='UNASSIGNED'/>" +
               "    </user>" +
               "  </che>" +
               "</message>";

           Document outputMessage = sendRequest(inputMsg, inContext);
           TestCase.assertNotNull(outputMessage);

           String inputMsg1 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
               "  <che CHID='721'>" +
               "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
               "  </che>" +
               "</message>";

           Document outputMessage1 = sendRequest(inputMsg1, inContext);
           TestCase.assertNotNull(outputMessage1);

           assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
         }

         private void assertCheProgressUpdate(IEcn4Context inContext) throws Exception {
           String inputMsg = "<message type='2635' MSID='8'>" +
               "  <che CHID='721' action='ProgressUpdate' SPOS='2'>" +
               "    <position PPOS='' JPOS='CTR'>" +
               "      <geodeticData  Latitude='128.3342' Longitude='48.1234' Height='260' Heading='245.5'/>" +
               "    </position>" +
               "  </che>" +
               "</message>";
           assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

           Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
           TestCase.assertNotNull(che);
           CheECState ecState = che.getECState();
           TestCase.assertNotNull(ecState);
           String yardPos = ecState.getLastYardPosition();
           // This uses the same message as the first test for CHE 720, so it must map to the same
           // slot and coordinates.
           TestCase.assertEquals("331A04.A", yardPos);

           Point3D yardPoint = ecState.getCheLocPDSCoordinates();
           TestCase.assertNotNull(yardPoint);
           TestCase.assertEquals(Double.valueOf(11.1), Double.valueOf(yardPoint.getX()));
           TestCase.assertEquals(Double.valueOf(22.2), Double.valueOf(yardPoint.getY()));
           TestCase.assertEquals(Double.valueOf(33.3), Double.valueOf(yardPoint.getZ()));
         }


         // Checks CHE_NATURAL_KEY (720), not 721, so this test also needs CHE 720 in the cache.
         private void prepareData(IEcn4Context inContext) {
           Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
           TestCase.assertNotNull(che);
         }
       };

       template.initAndExecute();
     }
}
