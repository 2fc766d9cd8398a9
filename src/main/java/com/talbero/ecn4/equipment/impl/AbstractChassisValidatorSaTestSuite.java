/*
 * TestNG tests drive the real marryChassis and divorceChassis through an EasyMock partial mock. In
 * the mock, only marry or divorce and getContainerFromKey are replaced, so each error code can be
 * forced without a context or messenger. Each test records a chain of return values and
 * exceptions, switches to replay, then calls the entry point once per link and checks the
 * XmlRdtError id. The calls must come in the same order as the recorded chain.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.easymock.EasyMock;
import org.testng.annotations.Test;

/**
 * Test suite for the error codes returned by marryChassis and divorceChassis.
 * This test uses a partial mock of the validator.
 */
@Test (groups = {"core"} )
public class AbstractChassisValidatorSaTestSuite extends Ecn4TestCase {

    @Test (enabled = true)
    public void testDivorceChassisException() {
        String testLoc = "testLoc";
        ContainerNaturalKey chassisKey = ContainerNaturalKey.get("TESTKEY");
        Container mockContainer = EasyMock.createMock(Container.class);
        Container mockChassis = EasyMock.createMock(Container.class);
        AbstractChassisValidator chassisValidator = EasyMock.createMockBuilder(AbstractChassisValidator.class)
                .addMockedMethod("divorce")
                .addMockedMethod("getContainerFromKey").createMock();
        // andStubReturn makes every lookup return the mock chassis, however many times it is
        // called.
        EasyMock.expect(chassisValidator.getContainerFromKey(chassisKey)).andStubReturn(mockChassis);
        try {
            // Each call to divorce consumes the next recorded answer: true, a ValidationException,
            // an IOException, then false. The four calls below map these to OK, N4_DIVORCE_ERROR,
            // BENTO_SERVER_ERROR and UNKNOWN_CONTAINER. The try block is needed only because
            // divorce declares checked exceptions; in record mode the call does not throw.
            EasyMock.expect(chassisValidator.divorce(mockChassis, mockContainer, testLoc)).andReturn(true)
                    .andThrow(new ValidationException("Test Divorce Validation Error", "TestDescription"))
                    .andThrow(new IOException("Test Divorce IO Error"))
                    .andReturn(false);
        } catch (Exception e) {

        }
        // replay ends recording, and calls after this are checked against the recorded
        // expectations.
        EasyMock.replay(chassisValidator);
        XmlRdtError divorceError;
        // test normal divorce returns OK error code
        divorceError = chassisValidator.divorceChassis(chassisKey, mockContainer, testLoc);
        assertEquals(XmlRdtErrorCode.OK.getId(), divorceError.getId());
        // test ValidationException
        divorceError = chassisValidator.divorceChassis(chassisKey, mockContainer, testLoc);
        assertEquals(XmlRdtErrorCode.N4_DIVORCE_ERROR.getId(), divorceError.getId());
        // test IO exception
        divorceError = chassisValidator.divorceChassis(chassisKey, mockContainer, testLoc);
        assertEquals(XmlRdtErrorCode.BENTO_SERVER_ERROR.getId(), divorceError.getId());
        // test divorce returning false
        divorceError = chassisValidator.divorceChassis(chassisKey, mockContainer, testLoc);
        assertEquals(XmlRdtErrorCode.UNKNOWN_CONTAINER.getId(), divorceError.getId());

    }


    @Test (enabled = true)
    public void testMarryChassisException() {
        String testLoc = "testLoc";
        ContainerNaturalKey chassisKey = ContainerNaturalKey.get("TESTKEY");
        Container mockContainer = EasyMock.createMock(Container.class);
        Container mockChassis = EasyMock.createMock(Container.class);
        List<Container> containerList = Collections.singletonList(mockContainer);
        AbstractChassisValidator chassisValidator = EasyMock.createMockBuilder(AbstractChassisValidator.class)
                .addMockedMethod("marry")
                .addMockedMethod("getContainerFromKey").createMock();
        // The first lookup returns null to reach the INVALID_TRAILER branch, and every later
        // lookup returns the mock chassis.
        EasyMock.expect(chassisValidator.getContainerFromKey(chassisKey)).andReturn(null).andStubReturn(mockChassis);
        try {
            // The chain is recorded for the singleton containerList only, so any call to marry
            // with another list would be unexpected.
            EasyMock.expect(chassisValidator.marry(mockChassis, containerList, testLoc)).andReturn(true)
                    .andThrow(new ValidationException("Test Marriage Validation Error", "TestDescription"))
                    .andThrow(new IOException("Test Marriage IO Error"))
                    .andReturn(false);
        } catch (Exception e) {

        }
        EasyMock.replay(chassisValidator);
        XmlRdtError marryError;
        // test unknown chassis
        marryError = chassisValidator.marryChassis(chassisKey, containerList, testLoc);
        assertEquals(XmlRdtErrorCode.INVALID_TRAILER.getId(), marryError.getId());
        // test empty container list
        marryError = chassisValidator.marryChassis(chassisKey, Collections.emptyList(), testLoc);
        // The empty-list call never reaches marry, so the recorded chain is untouched and the next
        // call still gets its first answer, true.
        assertEquals(XmlRdtErrorCode.UNKNOWN_CONTAINER.getId(), marryError.getId());
        // test normal marry returns OK error code
        marryError = chassisValidator.marryChassis(chassisKey, containerList, testLoc);
        assertEquals(XmlRdtErrorCode.OK.getId(), marryError.getId());
        // test ValidationException
        marryError = chassisValidator.marryChassis(chassisKey, containerList, testLoc);
        assertEquals(XmlRdtErrorCode.N4_MARRY_ERROR.getId(), marryError.getId());
        // test IO exception
        marryError = chassisValidator.marryChassis(chassisKey, containerList, testLoc);
        assertEquals(XmlRdtErrorCode.BENTO_SERVER_ERROR.getId(), marryError.getId());
        // test marry returning false
        marryError = chassisValidator.marryChassis(chassisKey, containerList, testLoc);
        assertEquals(XmlRdtErrorCode.UNKNOWN_CONTAINER.getId(), marryError.getId());

    }

}
