/*
 * Checks that CheECState stores the program type as the enum's ordinal and reads it back, gives
 * null when the stored value does not convert, and strips the qualifier from a stored last
 * position.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.LoggingSuppressor;

import junit.framework.TestCase;

import org.testng.annotations.Test;

@Test(groups = {"core"})
public class CheECStateSaTestSuite extends Ecn4TestCase {

  @Test
  public void testXmlRDTProgramTypeOrdinal() {
    CheECState ecState = new CheECState();
    ecState.setInProgramEnum(XmlRdtProgramType.CHE_CHECKER);
    assertEquals(XmlRdtProgramType.CHE_CHECKER, ecState.getInProgramEnum());
    // The raw stored value must equal the ordinal, because setInProgramEnum writes the ordinal.
    assertEquals(XmlRdtProgramType.CHE_CHECKER.ordinal(), ecState.getInProgram().intValue());
  }

  @Test
  public void testXmlRDTProgramTypeOutOfRangeException() {

    // getInProgramEnum logs an error when conversion fails, so logging for CheECState is
    // suppressed while the null result for the value 27 is checked.
    LoggingSuppressor loggingSuppressor = new LoggingSuppressor(CheECState.class) {

      @Override
      protected void execute() {
        CheECState ecState = new CheECState();
        ecState.setInProgram((long) 27);
        TestCase.assertNull(ecState.getInProgramEnum());
      }
    };
    loggingSuppressor.initAndExecute();
  }

  @Test
  public void testLastPosition() {

    //yard positions
    validateLastPosition("Y:asd.1", "asd.1");
    validateLastPosition("Y:asd.A", "asd.A");
    validateLastPosition("Y:asd.123", "asd.123");
    validateLastPosition("Y:asd", "asd");
    validateLastPosition("Y:ASD.1", "ASD.1");
    validateLastPosition("Y:A.1", "A.1");
    validateLastPosition("Y:a.1", "a.1");
    validateLastPosition("Y:CG1-0", "CG1-0");
    // With nothing after the colon the second group matches empty, so the result is an empty
    // string rather than null.
    validateLastPosition("Y:", "");

    // non-yard position states
    validateLastPosition("I:", "");
    validateLastPosition("IJ:", "");
    // Qualifiers other than Y are stripped too, since the pattern accepts any word characters
    // before the colon.
    validateLastPosition("IJ:k", "k");

    // missing qual should preserve value
    validateLastPosition("asd", "asd");

  }


  //helpers
  private void validateLastPosition(String inLastPositionValue, String inExpectedLastYardPositionString) {
    AbstractCheECState abECState = new CheECState();
    // Writes through setLastPosition rather than setLastYardPosition, so the raw value is stored
    // without a Y: qualifier being added.
    abECState.setLastPosition(inLastPositionValue);
    CheECState cheECState = (CheECState)abECState;
    assertEquals(String.format("Validating %s should be %s", inLastPositionValue,  inExpectedLastYardPositionString), inExpectedLastYardPositionString, cheECState.getLastYardPosition());
  }

}
