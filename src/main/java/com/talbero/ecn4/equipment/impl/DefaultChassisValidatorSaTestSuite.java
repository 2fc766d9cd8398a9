/*
 * Checks the default chassis validator against a table of expected outcomes. Each of six
 * CheAcceptsChassisType values is paired with the equipment types 'K', 'C', 'S' and blank. Each
 * pair is written onto one truck Che and one Container, and the validator's result id is checked
 * against the OK id according to the row's flag. The work runs inside a CacheTemplate whose
 * execute body receives a bootstrapped context. The same two domain objects are changed in place
 * for every row, so each result depends only on that row's values.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IChassisValidator;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.xpscache.constants.CheAcceptsChassisType;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Verify default chassis validator behavior.
 *
 */
public class DefaultChassisValidatorSaTestSuite extends Ecn4TestCase
{
  @Test
  public void testIsChassisValidForChe()
  {
    // The anonymous template supplies the test body, and initAndExecute at the end starts it with
    // a bootstrap.
    CacheTemplate template = new CacheTemplate()
    {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
      {
        final IEcn4Context ecn4Context = inBootstrap.getContext();
        IExtensionManager<IChassisValidator> chassisValidationManager
          = ecn4Context.getExtensionManagerRegistry().getChassisValidationManager();
        // The validator under test is whatever the chassis validation manager returns as its
        // default for this context.
        IChassisValidator chassisValidator = chassisValidationManager.getDefault(ecn4Context);

        //get a dummy tt from template

        Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, ecn4Context);
        // The Che is forced to be a truck by storing the TRUCK ordinal as a long in its kind
        // field, so the chassis rules apply to it.
        Ecn4Util.setValue(che, "_cheKind", ((long)CheKind.TRUCK.ordinal()));
        Container chassis = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, ecn4Context);
        // These two starting values are overwritten on the first pass through the loop, so they
        // only set up a valid state before the loop starts.
        Ecn4Util.setValue(che, "_allowedChassisKinds", ((long) CheAcceptsChassisType.ANY.ordinal()));
        Ecn4Util.setValue(chassis, "_qEquipmentType", 'K');

        /**
         * The testValues for the matrix we test.
         * First member is the truck parameter value
         * Second is the chassis parameter value
         * and third is true if the truck can hook the chassis AKA if that combo allowed
         */
        final Object[][] testValues = {
          {CheAcceptsChassisType.ANY,                    'K', true},
          {CheAcceptsChassisType.ANY,                    'C', true},
          {CheAcceptsChassisType.ANY,                    'S', true},
          {CheAcceptsChassisType.ANY,                    ' ', true},
          {CheAcceptsChassisType.NONE,                   'K', false},
          {CheAcceptsChassisType.NONE,                   'C', false},
          {CheAcceptsChassisType.NONE,                   'S', false},
          {CheAcceptsChassisType.NONE,                   ' ', false},
          {CheAcceptsChassisType.BOMBCARTS_ONLY,         'K', true},
          {CheAcceptsChassisType.BOMBCARTS_ONLY,         'C', true},
          {CheAcceptsChassisType.BOMBCARTS_ONLY,         'S', false},
          {CheAcceptsChassisType.BOMBCARTS_ONLY,         ' ', true},
          {CheAcceptsChassisType.CHASSIS_ONLY,           'K', true},
          {CheAcceptsChassisType.CHASSIS_ONLY,           'C', true},
          {CheAcceptsChassisType.CHASSIS_ONLY,           'S', false},
          {CheAcceptsChassisType.CHASSIS_ONLY,           ' ', true},
          {CheAcceptsChassisType.CASSETTES_ONLY,         'K', false},
          {CheAcceptsChassisType.CASSETTES_ONLY,         'C', false},
          {CheAcceptsChassisType.CASSETTES_ONLY,         'S', true},
          {CheAcceptsChassisType.CASSETTES_ONLY,         ' ', true},
          {CheAcceptsChassisType.BOMBCARTS_AND_CHASSIS,  'K', true},
          {CheAcceptsChassisType.BOMBCARTS_AND_CHASSIS,  'C', true},
          {CheAcceptsChassisType.BOMBCARTS_AND_CHASSIS,  'S', false},
          {CheAcceptsChassisType.BOMBCARTS_AND_CHASSIS,  ' ', true}
        };
        // Each row holds the accept type, the equipment type and the expected flag, in that order.
        // Under this table, blank is allowed for every type except NONE. For example, the row
        // {BOMBCARTS_ONLY, 'S', false} stores BOMBCARTS_ONLY's ordinal and 'S' and expects a
        // result other than OK.
        for (Object[] testValue : testValues)
        {
          CheAcceptsChassisType cheAcceptsChassisType = (CheAcceptsChassisType)testValue[0];
          // The casts unbox the row's Character and Boolean, so every row must keep these exact
          // wrapper types.
          char qEquipType = (Character)testValue[1];
          boolean isAlllowed = (Boolean)testValue[2];
          Ecn4Util.setValue(che, "_allowedChassisKinds", ((long) cheAcceptsChassisType.ordinal()));
          Ecn4Util.setValue(chassis, "_qEquipmentType", qEquipType);

          // The validator receives the chassis by its natural key and the Che as an object, so
          // both changed fields must already be set at this point.
          XmlRdtError retVal = chassisValidator.isChassisValidForChe(chassis.getNaturalKey(), che);

          if(isAlllowed)
          {
             // The message names the accept type and the equipment type, so a failing row can be
             // identified.
             TestCase.assertEquals(
               String.format("For %s was not allowed but should be eqtyp %c", cheAcceptsChassisType, qEquipType),
                 XmlRdtErrorCode.OK.getId(), retVal.getId());
          }
          else
          {
             TestCase.assertNotSame(
                 String.format("For %s was allowed but should not eqtyp %c", cheAcceptsChassisType, qEquipType),
                 XmlRdtErrorCode.OK.getId(), Integer.valueOf(retVal.getId()));
          }

        }

        //test all value for both : - ANY ; NONE, CHASSIS_ONLY, CASSETTES_ONLY, BOMBCARTS_ONLY,
        // BOMBCARTS_AND_CHASSIS
        // and kind of chassis: empty (valid?), K, C, S
      }
    };
    template.initAndExecute();
  }
}
