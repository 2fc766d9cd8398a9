/*
 * Checks that LoggingWrapper forwards getName, toLogString and createResponse to the wrapped
 * handler and returns exactly what it returns. Each test records expectations on a strict mock,
 * replays it, calls the wrapper, and then verifies the mock. The verify step fails if a call is
 * missing, unexpected or out of order.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;

import org.easymock.EasyMock;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test(groups = "core")
public class LoggingWrapperSaTestSuite extends Ecn4TestCase
{
    @Override
    @BeforeMethod
    protected void setUp() throws Exception
    {
        // A fresh strict mock and wrapper are built before every test method, so expectations
        // never leak between tests.
        super.setUp();
        _strictMock = EasyMock.createStrictMock(IXmlRdtFormHandler.class);
        _loggingWrapper = new LoggingWrapper(_strictMock);
    }
    
    public void testGetName()
    {
        EasyMock.expect(_strictMock.getName()).andReturn("mock");
        EasyMock.replay(_strictMock);
        assertEquals("mock", _loggingWrapper.getName());
        EasyMock.verify(_strictMock);
    }
    
    public void testToLogString()
    {
        EasyMock.expect(_strictMock.toLogString()).andReturn("mock");
        EasyMock.replay(_strictMock);
        assertEquals("mock", _loggingWrapper.toLogString());
        EasyMock.verify(_strictMock);
    }
    
    public void testCreateResponse()
            throws XmlRdtException
    {
        Ecn4Context context = createEcn4Context();
        // Nice mocks for the form and the document builder accept any incidental calls with
        // default answers, so only the handler's calls are checked strictly.
        IXmlRdtForm xmlRdtForm = EasyMock.createNiceMock(IXmlRdtForm.class);
        XmlTree.IDocumentBuilder documentBuilder = EasyMock.createNiceMock(XmlTree.IDocumentBuilder.class);
        XmlTree xmlTree = new XmlTree("", documentBuilder);
        CheNaturalKey cheNaturalKey = CheNaturalKey.get("aChe");
        
        EasyMock.expect(_strictMock.createResponse(cheNaturalKey, "701", false, xmlRdtForm, context)).andReturn(xmlTree);
        EasyMock.replay(_strictMock, xmlRdtForm, documentBuilder);
        // assertSame proves the wrapper returns the delegate's own XmlTree instance, and the
        // expectation proves it passed all five arguments through unchanged.
        assertSame(xmlTree, _loggingWrapper.createResponse(cheNaturalKey, "701", false, xmlRdtForm, context));
        EasyMock.verify(_strictMock, xmlRdtForm, documentBuilder);
    }
    
    private IXmlRdtFormHandler _strictMock;
    private LoggingWrapper _loggingWrapper;
}
