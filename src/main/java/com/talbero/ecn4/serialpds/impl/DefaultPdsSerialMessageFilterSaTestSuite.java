/*
 * Checks how DefaultPdsSerialMessageFilter turns a serial PDS token, wrapped in an XML-RDT message
 * of type 2630, into a parsed message. Each test wraps a token with getSerialMessage and builds an
 * XmlRdtMessage from it. It then gives the filter the context of the bootstrap passed to a
 * CacheTemplate's execute, looks up a state context for CHE key 720, runs filter on the DOM
 * element and reads the result back through XmlRdtMessage, XmlRdtChe and XmlRdtPosition.
 * Well-formed tokens keep type 2630 and gain an action, spreader position, position name, job
 * position and, for some types, a weight. Malformed, empty, short or unsupported tokens come back
 * as type 2609.
 */
package com.talbero.ecn4.serialpds.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.filters.DefaultPdsSerialMessageFilter;
import com.talbero.ecn4.xmlrdt.filters.api.IMessageFilter;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import java.util.List;

import junit.framework.TestCase;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests for the {@link DefaultPdsSerialMessageFilter}.
 */

@Test(groups = "xmlrdt")
public class DefaultPdsSerialMessageFilterSaTestSuite extends Ecn4TestCase {

  /**
   * Differs from SERIAL_MESSAGE_PDS_LIFT only in its opening character, so the 2609 outcome comes
   * from the opening delimiter alone.
   */
  protected static final String SERIAL_MESSAGE_WRONG_FORMAT = "[011331A07 A21555888ABCDWXYZ}"; // Start with a bracket, not a brace
  /**
   * Wrapped as an empty token attribute; the empty-string test expects a normal result of type
   * 2609.
   */
  protected static final String SERIAL_MESSAGE_EMPTY_STRING = "";
  /**
   * Holds the same leading characters as the lift token but ends after 1555888, dropping the
   * ABCDWXYZ tail.
   */
  protected static final String SERIAL_MESSAGE_INCOMPLETE_STRING = "{011331A07 A21555888}";                     // Missing remainder of token string
  /**
   * Same as the lift token except for the type digit, so only type handling decides the 2609
   * result.
   */
  protected static final String SERIAL_MESSAGE_PDS_UNSUPPORTED_ACTION = "{071331A07 A21555888ABCDWXYZ}";  // message type '7' unsupported
  /**
   * Parsed to action L, spreader 2, position 331A07.A and job position CTR; the space between
   * 331A07 and A becomes the dot in the position name.
   */
  protected static final String SERIAL_MESSAGE_PDS_LIFT = "{011331A07 A21555888ABCDWXYZ}";                    // message type '1', lift
  /**
   * Parsed to action D, spreader 4, position 321A16.2 and job position CTR.
   */
  protected static final String SERIAL_MESSAGE_PDS_DROP = "{021321A16 241555888ABCDWXYZ}";                    // message type '2', drop
  /**
   * Same fields as the lift token, but the last two characters before the brace are AZ, which the
   * tests expect as weight 25.
   */
  protected static final String SERIAL_MESSAGE_PDS_LIFT_WITH_WEIGHT = "{041331A07 A21555888ABCDWXAZ}";                    // message type '4', lift with weight
  /**
   * Carries the drop fields of SERIAL_MESSAGE_PDS_DROP and ends in ZZ, expected as weight 675.
   */
  protected static final String SERIAL_MESSAGE_PDS_DROP_WITH_WEIGHT = "{051321A16 241555888ABCDWXZZ}";                    // message type '5', drop with weight
  /**
   * Parsed to action B, spreader 5, position 303A14.A and job position CTR.
   */
  protected static final String SERIAL_MESSAGE_PDS_POSITION_UPDATE = "{031303A14 A51555888ABCDWXYZ}";        // message type '3', position update
  /**
   * The L in the spreader slot gives spreader position Unknown and job position FWD instead of
   * CTR.
   */
  protected static final String SERIAL_MESSAGE_PDS_POSITION_UPDATE_UNKNOWN_SPREADER = "{031303A14 AL1555888ABCDWXYZ}";        // message type '3', position update with unknown spreader position 'L'
  /**
   * A digit in the spreader slot is kept as the spreader position and gives job position CTR; the
   * AZ tail is weight 25.
   */
  protected static final String SERIAL_MESSAGE_PDS_YARD_MEASURED_WEIGHT_CENTER = "{061331A07 A21555888ABCDWXAZ}";        // message type '6', yard measured weight
  /**
   * L in the spreader slot makes the spreader Unknown and the job position FWD.
   */
  protected static final String SERIAL_MESSAGE_PDS_YARD_MEASURED_WEIGHT_FWD = "{061321A16 2L1555888ABCDWXZZ}";        // yard measured weight with FWD position indication
  /**
   * R in the spreader slot makes the spreader Unknown and the job position AFT; every other
   * character matches the FWD token.
   */
  protected static final String SERIAL_MESSAGE_PDS_YARD_MEASURED_WEIGHT_AFT = "{061321A16 2R1555888ABCDWXZZ}";        // yard measured weight with AFT position indication
  /**
   * Usable only after replaceStartingCharacter swaps the leading newline for a brace; the rest
   * matches the unknown-spreader position update token.
   */
  protected static final String SERIAL_MESSAGE_PDS_TEKLOGIX_FORMAT = "\n031303A14 AL1555888ABCDWXYZ}";        // starts with a '\n' delimiter instead of '{'


  /**
   * Filter under test; null outside a test method. The assert statements that check it in each
   * test run only when the JVM has assertions enabled.
   */
  @Nullable
  private IMessageFilter _pdsSerialMessageFilter;

  /**
   * Runs before every test method, so no filter state, such as the context given through
   * setContext, carries from one test to the next. super.setUp runs first so the base case is
   * ready before the filter exists.
   */
  @Override
  @BeforeMethod
  public void setUp() throws Exception {
    super.setUp();
    _pdsSerialMessageFilter = new DefaultPdsSerialMessageFilter();
  }

  /**
   * Releases the filter before the base class tears down, reversing the order used in setUp.
   */
  @Override
  @AfterMethod
  public void tearDown() throws Exception {
    _pdsSerialMessageFilter = null;
    super.tearDown();
  }

  /**
   * Pins the two-character weight field before the closing brace for types 4, 5 and 6. It also
   * checks that types 1, 2 and 3 leave the weight null even when that field holds letters.
   */
  @Test
  public void testMeasuredWeight() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        // setContext must come before filter; this one filter and the state context below serve
        // every token checked in this method.
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        // The state context is looked up once for CHE natural key 720 and reused by every
        // assertion that follows.
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);

        // the last two characters of the token carry the container weight
        TestCase.assertEquals("0", getXmlRdtPositions(getSerialMessage("{041331A07 A21555888ABCDWXAA}"), stateContext).get(0).getContainerWeight());
        // Type 6 decodes the weight the same way as type 4: AA gives 0 in both.
        TestCase.assertEquals("0", getXmlRdtPositions(getSerialMessage("{061331A07 A21555888ABCDWXAA}"), stateContext).get(0).getContainerWeight());

        // AZ gives 25 and ZZ gives 675. The uppercase pairs asserted here fit reading A to Z as 0
        // to 25 in base 26, e.g. ZZ = 25*26 + 25 = 675.
        TestCase.assertEquals("25", getXmlRdtPositions(getSerialMessage("{041331A07 A21555888ABCDWXAZ}"), stateContext).get(0).getContainerWeight());
        TestCase.assertEquals("675", getXmlRdtPositions(getSerialMessage("{041331A07 A21555888ABCDWXZZ}"), stateContext).get(0).getContainerWeight());

        // AR gives 17 for both type 6 and type 4, so the decoding does not depend on which of the
        // two types carries it.
        TestCase.assertEquals("17", getXmlRdtPositions(getSerialMessage("{061331A07 A21555888ABCDWXAR}"), stateContext).get(0).getContainerWeight());
        TestCase.assertEquals("17", getXmlRdtPositions(getSerialMessage("{041331A07 A21555888ABCDWXAR}"), stateContext).get(0).getContainerWeight());

        // AY gives 24, one below the AZ case.
        TestCase.assertEquals("24", getXmlRdtPositions(getSerialMessage("{041331A07 A21555888ABCDWXAY}"), stateContext).get(0).getContainerWeight());
        // With a space in the pair only the letter counts: space A gives 0, space B gives 1 and C
        // space gives 2, whichever side the space is on.
        TestCase.assertEquals("0", getXmlRdtPositions(getSerialMessage("{051331A07 A21555888ABCDWX A}"), stateContext).get(0).getContainerWeight());
        TestCase.assertEquals("1", getXmlRdtPositions(getSerialMessage("{051331A07 A21555888ABCDWX B}"), stateContext).get(0).getContainerWeight());
        TestCase.assertEquals("2", getXmlRdtPositions(getSerialMessage("{051331A07 A21555888ABCDWXC }"), stateContext).get(0).getContainerWeight());
        // ZA gives 650, that is 25*26 with a zero low digit.
        TestCase.assertEquals("650", getXmlRdtPositions(getSerialMessage("{051331A07 A21555888ABCDWXZA}"), stateContext).get(0).getContainerWeight());
        // A lowercase first letter makes the whole pair decode to 0 even though the second letter
        // is Z.
        TestCase.assertEquals("0", getXmlRdtPositions(getSerialMessage("{051331A07 A21555888ABCDWXaZ}"), stateContext).get(0).getContainerWeight());
        // message types without weight leave the container weight unset
        TestCase.assertNull(getXmlRdtPositions(getSerialMessage("{031331A07 A21555888ABCDWXZZ}"), stateContext).get(0).getContainerWeight());

        // Type 2 also leaves the weight null despite the DZ tail.
        TestCase.assertNull(getXmlRdtPositions(getSerialMessage("{021331A07 A21555888ABCDWXDZ}"), stateContext).get(0).getContainerWeight());

        // Type 1 likewise leaves the weight null, matching the plain lift test, which checks no
        // weight.
        TestCase.assertNull(getXmlRdtPositions(getSerialMessage("{011331A07 A21555888ABCDWXDZ}"), stateContext).get(0).getContainerWeight());
      }

      // Runs one message through the same create, filter and re-create path that the other tests
      // spell out inline, and returns the positions of the resulting CHE. inToken is the full XML
      // built by getSerialMessage, not the bare token. Callers read only index 0, so a result with
      // no positions would raise IndexOutOfBoundsException.
      private List<XmlRdtPosition> getXmlRdtPositions(String inToken, IStateContext inStateContext) throws StateMachineException {
        XmlRdtMessage message = XmlRdtMessage.create(inToken);
        assert _pdsSerialMessageFilter != null;
        // The returned element is parsed back into an XmlRdtMessage so the assertions read the
        // filtered fields rather than the raw DOM.
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), inStateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        return xmlRdtChe.getPositions();
      }
    };
    // Starts the template; the assertions above run inside the overridden execute with the
    // bootstrap it receives.
    template.initAndExecute();
  }

  /**
   * Checks a plain lift: MSID 2, type 2630 and CHID 300 survive the filter, and the token yields
   * action L, spreader 2 and a CTR position.
   */
  @Test
  public void testParseSerialMessagePdsLift() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_PDS_LIFT);
        // create parses only the wrapper; the token is still a raw attribute here and is
        // interpreted by filter alone.
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        // As in every test, setContext precedes filter and uses the context of the bootstrap
        // passed to execute.
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        // MSID and type come from the wrapper built by getSerialMessage; the type stays 2630 only
        // when the token parses.
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2630", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
        TestCase.assertEquals("L", xmlRdtChe.getAction());
        TestCase.assertEquals("2", xmlRdtChe.getSpreaderPosition());
        List<XmlRdtPosition> xmlRdtPosition = xmlRdtChe.getPositions();
        // The token's space-separated position becomes the dotted name 331A07.A.
        TestCase.assertEquals("331A07.A", xmlRdtPosition.get(0).getPositionName());
        TestCase.assertEquals("CTR", xmlRdtPosition.get(0).getJobPosition());
      }
    };
    template.initAndExecute();
  }

  /**
   * Same as the lift test plus the AZ tail, which must come out as weight 25. The action stays L,
   * so type 4 maps to the same action as type 1.
   */
  @Test
  public void testParseSerialMessagePdsLiftWithWeight() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_PDS_LIFT_WITH_WEIGHT);
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2630", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
        TestCase.assertEquals("L", xmlRdtChe.getAction());
        TestCase.assertEquals("2", xmlRdtChe.getSpreaderPosition());
        List<XmlRdtPosition> xmlRdtPosition = xmlRdtChe.getPositions();
        TestCase.assertEquals("331A07.A", xmlRdtPosition.get(0).getPositionName());
        TestCase.assertEquals("CTR", xmlRdtPosition.get(0).getJobPosition());
        TestCase.assertEquals("25", xmlRdtPosition.get(0).getContainerWeight());
      }
    };
    template.initAndExecute();
  }

  /**
   * Type 2 maps to action D; the spreader digit 4 and position 321A16.2 come from the token.
   */
  @Test
  public void testParseSerialMessagePdsDrop() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_PDS_DROP);
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2630", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
        TestCase.assertEquals("D", xmlRdtChe.getAction());
        TestCase.assertEquals("4", xmlRdtChe.getSpreaderPosition());
        List<XmlRdtPosition> xmlRdtPosition = xmlRdtChe.getPositions();
        TestCase.assertEquals("321A16.2", xmlRdtPosition.get(0).getPositionName());
        TestCase.assertEquals("CTR", xmlRdtPosition.get(0).getJobPosition());
      }
    };
    template.initAndExecute();
  }

  /**
   * Type 5 keeps action D and adds weight 675 from the ZZ tail.
   */
  @Test
  public void testParseSerialMessagePdsDropWithWeight() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_PDS_DROP_WITH_WEIGHT);
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2630", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
        TestCase.assertEquals("D", xmlRdtChe.getAction());
        TestCase.assertEquals("4", xmlRdtChe.getSpreaderPosition());
        List<XmlRdtPosition> xmlRdtPosition = xmlRdtChe.getPositions();
        TestCase.assertEquals("321A16.2", xmlRdtPosition.get(0).getPositionName());
        TestCase.assertEquals("CTR", xmlRdtPosition.get(0).getJobPosition());
        TestCase.assertEquals("675", xmlRdtPosition.get(0).getContainerWeight());
      }
    };
    template.initAndExecute();
  }

  /**
   * Type 3 maps to action B; no weight is checked here, and testMeasuredWeight shows type 3 leaves
   * it null.
   */
  @Test
  public void testParseSerialMessagePdsPositionUpdate() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_PDS_POSITION_UPDATE);
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2630", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
        TestCase.assertEquals("B", xmlRdtChe.getAction());
        TestCase.assertEquals("5", xmlRdtChe.getSpreaderPosition());
        List<XmlRdtPosition> xmlRdtPosition = xmlRdtChe.getPositions();
        TestCase.assertEquals("303A14.A", xmlRdtPosition.get(0).getPositionName());
        TestCase.assertEquals("CTR", xmlRdtPosition.get(0).getJobPosition());
      }
    };
    template.initAndExecute();
  }

  /**
   * Type 6 maps to action Y; with digit 2 in the spreader slot, the spreader stays 2 and the job
   * position is CTR.
   */
  @Test
  public void testParseSerialMessageYardMeasuredWeight() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_PDS_YARD_MEASURED_WEIGHT_CENTER);
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2630", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
        TestCase.assertEquals("Y", xmlRdtChe.getAction());
        TestCase.assertEquals("2", xmlRdtChe.getSpreaderPosition());
        List<XmlRdtPosition> xmlRdtPosition = xmlRdtChe.getPositions();
        TestCase.assertEquals("331A07.A", xmlRdtPosition.get(0).getPositionName());
        TestCase.assertEquals("CTR", xmlRdtPosition.get(0).getJobPosition());
        TestCase.assertEquals("25", xmlRdtPosition.get(0).getContainerWeight());
      }
    };
    template.initAndExecute();
  }

  /**
   * With R in the spreader slot, a type 6 token gives spreader Unknown and job position AFT while
   * keeping weight 675.
   */
  @Test
  public void testParseSerialMessageYardMeasuredWeightAft() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_PDS_YARD_MEASURED_WEIGHT_AFT);
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2630", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
        TestCase.assertEquals("Y", xmlRdtChe.getAction());
        TestCase.assertEquals("Unknown", xmlRdtChe.getSpreaderPosition());
        List<XmlRdtPosition> xmlRdtPosition = xmlRdtChe.getPositions();
        TestCase.assertEquals("321A16.2", xmlRdtPosition.get(0).getPositionName());
        TestCase.assertEquals("AFT", xmlRdtPosition.get(0).getJobPosition());
        TestCase.assertEquals("675", xmlRdtPosition.get(0).getContainerWeight());
      }
    };
    template.initAndExecute();
  }


  /**
   * Counterpart of the AFT test with L in the spreader slot: spreader Unknown and job position
   * FWD.
   */
  @Test
  public void testParseSerialMessageYardMeasuredWeightFwd() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_PDS_YARD_MEASURED_WEIGHT_FWD);
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2630", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
        TestCase.assertEquals("Y", xmlRdtChe.getAction());
        TestCase.assertEquals("Unknown", xmlRdtChe.getSpreaderPosition());
        List<XmlRdtPosition> xmlRdtPosition = xmlRdtChe.getPositions();
        TestCase.assertEquals("321A16.2", xmlRdtPosition.get(0).getPositionName());
        TestCase.assertEquals("FWD", xmlRdtPosition.get(0).getJobPosition());
        TestCase.assertEquals("675", xmlRdtPosition.get(0).getContainerWeight());
      }
    };
    template.initAndExecute();
  }


  /**
   * A type 3 token with L gives spreader Unknown and job position FWD, the same mapping the type 6
   * FWD case shows.
   */
  @Test
  public void testParseSerialMessagePdsUnknownSpreaderPosition() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_PDS_POSITION_UPDATE_UNKNOWN_SPREADER); // Must contain 'L' as spreader position
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2630", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
        TestCase.assertEquals("B", xmlRdtChe.getAction());
        TestCase.assertEquals("Unknown", xmlRdtChe.getSpreaderPosition()); // Spreader position L, in this case unknown, will be set
        List<XmlRdtPosition> xmlRdtPosition = xmlRdtChe.getPositions();
        TestCase.assertEquals("303A14.A", xmlRdtPosition.get(0).getPositionName());
        // The L sets the job position to FWD rather than the CTR seen with a digit.
        TestCase.assertEquals("FWD", xmlRdtPosition.get(0).getJobPosition());
      }
    };
    template.initAndExecute();
  }

  /**
   * Feeds the newline-led token through replaceStartingCharacter first. After the swap it equals
   * SERIAL_MESSAGE_PDS_POSITION_UPDATE_UNKNOWN_SPREADER, so it must give the same results.
   */
  @Test
  public void testParseSerialMessagePdsTeklogixFormat() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(replaceStartingCharacter(SERIAL_MESSAGE_PDS_TEKLOGIX_FORMAT)); // leading delimiter is replaced by '{'
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2630", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
        TestCase.assertEquals("B", xmlRdtChe.getAction());
        TestCase.assertEquals("Unknown", xmlRdtChe.getSpreaderPosition()); // Spreader position L, in this case unknown, will be set
        List<XmlRdtPosition> xmlRdtPosition = xmlRdtChe.getPositions();
        TestCase.assertEquals("303A14.A", xmlRdtPosition.get(0).getPositionName());
        TestCase.assertEquals("FWD", xmlRdtPosition.get(0).getJobPosition());
      }
    };
    template.initAndExecute();
  }

  /**
   * Type 7 is not handled: the filter rewrites the message type to 2609 while MSID 2 and CHID 300
   * survive; no action or positions are checked.
   */
  @Test
  public void testParseSerialMessagePdsUnsupportedAction() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_PDS_UNSUPPORTED_ACTION);
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        // 2609 replaces the 2630 set by getSerialMessage, marking the token as rejected.
        TestCase.assertEquals("2609", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
      }
    };
    template.initAndExecute();
  }

  /**
   * A token cut short after 1555888 is rejected the same way, giving type 2609.
   */
  @Test
  public void testParseSerialMessageIncompleteString() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_INCOMPLETE_STRING);
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2609", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
      }
    };
    template.initAndExecute();
  }

  /**
   * The test expects a normal result of type 2609, so filter must not throw for an empty token.
   */
  @Test
  public void testParseSerialMessageEmptyString() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_EMPTY_STRING);
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2609", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
      }
    };
    template.initAndExecute();
  }

  /**
   * A token opening with a square bracket instead of a brace is rejected as type 2609, even though
   * every later character matches the lift token.
   */
  @Test
  public void testParseSerialMessageWrongFormat() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        String serialXmlRdtMessage = getSerialMessage(SERIAL_MESSAGE_WRONG_FORMAT);
        XmlRdtMessage message = XmlRdtMessage.create(serialXmlRdtMessage);
        assert _pdsSerialMessageFilter != null;
        IEcn4Context context = inBootstrap.getContext();
        _pdsSerialMessageFilter.setContext(context);
        IStateContext stateContext = XmlRdtHelper.getStateContext(CheNaturalKey.get("720"), context);
        Element result = _pdsSerialMessageFilter.filter(message.toDomElement(), stateContext);
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(result);
        TestCase.assertEquals("2", xmlRdtMessage.getMessageId());
        TestCase.assertEquals("2609", xmlRdtMessage.getMessageType());
        XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assert xmlRdtChe != null;
        TestCase.assertEquals("300", xmlRdtChe.getCheId().value());
      }
    };
    template.initAndExecute();
  }

  /**
   * Wraps a token in a fixed message with MSID 2, type 2630 and CHE 300 with action Pds; every
   * assertion on MSID, type and CHID traces back to this wrapper.
   */
  @NotNull
  private String getSerialMessage(String inSerialString) {
    // The token is inserted as-is inside single quotes, so it must not contain a single quote, a
    // less-than sign or an ampersand. A raw newline in an attribute value is normalized to a space
    // by a conforming XML parser, and a backspace is not a legal XML 1.0 character.
    String serialXmlrdtMessage = "<message MSID='2' type='2630'>" +
            "   <che CHID='300' action='Pds'>" +
            "       <pds token='" + inSerialString + "'/>" +
            "   </che>" +
            "</message>";
    return serialXmlrdtMessage;
  }

  /**
   * Turns a token led by a backspace or newline into one led by a brace. The length check keeps an
   * empty string from reaching charAt(0), which would throw StringIndexOutOfBoundsException.
   */
  private String replaceStartingCharacter(String inSerialString) {
    if (inSerialString.length() > 0 && (inSerialString.charAt(0) == '\b' || inSerialString.charAt(0)=='\n')) {
      // Both replace calls act on the whole string, so any later backspace or newline also becomes
      // a brace; a leading newline before 031303A14 AL1555888ABCDWXYZ} gives {031303A14
      // AL1555888ABCDWXYZ}.
      String replacedSerialString = inSerialString.replace('\b', '{').replace('\n', '{');
      return replacedSerialString;
    }
    // Any other first character, such as a brace or square bracket, leaves the string untouched,
    // inner newlines included.
    return inSerialString;
  }
}
