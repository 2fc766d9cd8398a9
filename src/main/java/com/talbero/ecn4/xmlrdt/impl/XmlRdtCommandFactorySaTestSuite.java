/*
 * Drives XmlRdtCommandFactory.createCommand with raw XML messages inside one CacheTemplate run.
 * Each valid case checks the type string, the matching XmlRdtMessageType constant, the formId and
 * the concrete command class. Each invalid case expects createCommand to throw: the try blocks
 * accept any Exception and treat a normal return as a test failure.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommand;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtCommandFactory;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;

/**
 * At class level this TestNG annotation makes each public method of the class a test in the
 * xmlrdt2 group.
 */
@Test(groups = "xmlrdt2")
public class XmlRdtCommandFactorySaTestSuite extends Ecn4TestCase {

    @Test
    public void testCreateCommand() {

        // The checks run inside execute, which receives the bootstrap whose context is handed to
        // every createCommand call below.
        CacheTemplate template = new CacheTemplate() {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                // One factory instance serves every case, including the cases after expected
                // failures, so a throwing call must not spoil later ones.
                IXmlRdtCommandFactory commandFactory = new XmlRdtCommandFactory();
                String message;

                // this message should raise exception
                message = "<message type='8888' MSID='4'><che CHID='720' action='C'/></message>";
                // The body is the same che element as in the 2509 case further down, so the
                // out-of-range type 8888 is what this call is expected to fail on.
                try {
                    commandFactory.createCommand(message, inBootstrap.getContext());
                    // fail throws an AssertionFailedError, which is an Error and not an Exception,
                    // so the catch below does not swallow it and a normal return still fails the
                    // test.
                    TestCase.fail("Should fail if messageType is out of range");
                } catch (Exception x) {
                    // ok
                }

                // create XmlRdtCommand2409
                String testMessageType2 = "2409";
                // This is a yard-location message whose position child carries PPOS. The root has
                // no formId attribute, so the command is expected to report a null form id.
                message = "<message type='2409' MSID='4'><yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                        "    <position PPOS='W04A01.1'/>\n" +
                        "</yardlocation>\n" +
                        "</message>";
                IXmlRdtCommand command;
                command = commandFactory.createCommand(message, inBootstrap.getContext());
                TestCase.assertNotNull(command);
                TestCase.assertEquals(testMessageType2, command.getMessageType());
                TestCase.assertEquals(XmlRdtMessageType.TYPE_2409, command.getMessageTypeEnum());
                TestCase.assertNull(command.getFormId());
                TestCase.assertEquals(true, command instanceof XmlRdtCommand2409);


                // create XmlRdtCommand2509
                String testMessageType2509 = "2509";
                message = "<message type='2509' MSID='4'><che CHID='720' action='C'/></message>";
                command = commandFactory.createCommand(message, inBootstrap.getContext());
                TestCase.assertNotNull(command);
                TestCase.assertEquals(testMessageType2509, command.getMessageType());
                TestCase.assertEquals(XmlRdtMessageType.TYPE_2509, command.getMessageTypeEnum());
                TestCase.assertNull(command.getFormId());
                TestCase.assertEquals(true, command instanceof XmlRdtCommand2509);

                // create XmlRdtCommand2709
                String testMessageType2709 = "2709";
                // CHID is present but empty, yet a command is still expected, so an empty CHID on
                // che must not block creation for type 2709.
                message = "<message type='2709' MSID='4'><che CHID=''  TRKL='LIC123' action='Park'/></message>";
                command = commandFactory.createCommand(message, inBootstrap.getContext());
                // These checks use org.junit.Assert instead of junit.framework.TestCase. Both
                // throw on a mismatch, so the outcome is the same.
                Assert.assertNotNull(command);
                Assert.assertEquals(testMessageType2709, command.getMessageType());
                Assert.assertEquals(XmlRdtMessageType.TYPE_2709, command.getMessageTypeEnum());
                Assert.assertNull(command.getFormId());
                Assert.assertEquals(true, command instanceof XmlRdtCommand2709);

                // this should be state machine
                String testMessageType3 = "2632";
                // 2632 is listed in XmlRdtCommandStateMachine.MESSAGE_TO_STATE_MACHINE, and the
                // expected result is a state machine command instead of a type-specific class.
                message = "<message type='2632' MSID='4'><che SPOS='T' CHID='720'><user AVAL='L' PGRM='CHE' LOGN='1234'></user></che></message>";
                command = commandFactory.createCommand(message, inBootstrap.getContext());
                TestCase.assertNotNull(command);
                TestCase.assertEquals(testMessageType3, command.getMessageType());
                TestCase.assertEquals(XmlRdtMessageType.TYPE_2632, command.getMessageTypeEnum());
                TestCase.assertNull(command.getFormId());
                TestCase.assertEquals(true, command instanceof XmlRdtCommandStateMachine);

                String testFormId4 = "FORM_LOGIN";
                String testMessageType4 = "2632";
                // This is the same message as the previous case plus formId='FORM_LOGIN'.
                // getFormId must now return that value while the type and the class stay the same.
                message = "<message formId='FORM_LOGIN' type='2632' MSID='4'><che SPOS='T' CHID='720'><user AVAL='L' PGRM='CHE' LOGN='1234'></user></che></message>";
                command = commandFactory.createCommand(message, inBootstrap.getContext());
                TestCase.assertNotNull(command);
                TestCase.assertEquals(testFormId4, command.getFormId());
                TestCase.assertEquals(testMessageType4, command.getMessageType());
                TestCase.assertEquals(XmlRdtMessageType.TYPE_2632, command.getMessageTypeEnum());
                TestCase.assertEquals(true, command instanceof XmlRdtCommandStateMachine);

                // this should raise exception
                // A formId on a message type that is not CHE specific must be rejected, even when
                // the body is well formed.
                message = "<message formId='FORM_LOGIN' type='2509' MSID='4'><che SPOS='T' CHID='720'><user AVAL='L' PGRM='CHE' LOGN='1234'></user></che></message>";
                try {
                    command = commandFactory.createCommand(message, inBootstrap.getContext());
                    TestCase.fail("Should fail if formId is present and message type is CHE-unspecific");
                } catch (Exception x) {
                    // ok
                }

                // this one also should raise exception
                message = "<message MSID='4'><che SPOS='T' CHID='720'><user AVAL='L' PGRM='CHE' LOGN='1234'></user></che></message>";
                // The root carries only MSID, so there is neither a type nor a formId to choose a
                // command from, and the call must throw.
                try {
                    command = commandFactory.createCommand(message, inBootstrap.getContext());
                    TestCase.fail("Should fail if formId and type are missing");
                } catch (Exception x) {
                    // ok
                }
            }
        };
        // Hands control to the template, since every assertion sits in the execute body above.
        template.initAndExecute();
    }

}
