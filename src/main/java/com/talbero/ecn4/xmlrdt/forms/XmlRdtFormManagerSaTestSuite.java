/*
 * Checks that XmlRdtFormManager.parseDocument turns an XML form model into program objects. Each
 * test builds an XML string and parses it with a builder created from the formModel.xsd schema. It
 * passes the resulting Document, a fresh list and a new context to parseDocument, then inspects
 * what was added to the list. The cases grow step by step: no programs, a program without forms,
 * two forms, fields on a form, and relations nested inside a relation.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.util.Ecn4XmlFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * The suite of tests to test the {@link XmlRdtFormManager}.
 *
 */
@SuppressWarnings({"ProhibitedExceptionDeclared"})
@Test(groups = "xmlrdt")
public class XmlRdtFormManagerSaTestSuite extends Ecn4TestCase {

    // Runs before each test method, so every test gets its own builder and its own empty result
    // list. parseDocument fills the list it is given, so a shared list would make the size
    // assertions count programs left over from earlier tests.
    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        super.setUp();

        // The builder is created with the formModel.xsd schema on the classpath, and
        // createDocument uses it for every parse.
        _builder = Ecn4XmlFactory.createBuilder("classpath:/formModel.xsd");

        _programList = new ArrayList<>();
    }

    @Test
    public void testParseEmptyDocument() throws IOException, JDOMException {

        final Ecn4Context context = createEcn4Context();
        final String xml = "<programs/>";
        final Document document = createDocument(xml);

        // A programs root with no program children must add nothing to the list.
        XmlRdtFormManager.parseDocument(document, _programList, context);
        assertTrue(_programList.isEmpty());
    }

    @Test
    public void testParseNoForms() throws IOException, JDOMException {

        final Ecn4Context context = createEcn4Context();
        final String xml = "" +
                "<programs>" +
                "  <program id='PROG_LOGIN'>" +
                "    <forms/>" +
                "  </program>" +
                "</programs>";

        final Document document = createDocument(xml);

        XmlRdtFormManager.parseDocument(document, _programList, context);

        // An empty forms element still yields one program, carrying its id and an empty form list.
        assertEquals(1, _programList.size());

        final IXmlRdtProgram xmlRdtProgram = _programList.get(0);
        assertEquals("PROG_LOGIN", xmlRdtProgram.getId());
        assertTrue(xmlRdtProgram.getForms().isEmpty());
    }

    @Test
    public void testParseTwoForms() throws IOException, JDOMException {

        final Ecn4Context context = createEcn4Context();
        final String xml = "" +
                "<programs>" +
                "  <program id='PROG_LOGIN'>" +
                "    <forms>" +
                "      <form id='FORM_IDLE' handler='" + A_FORM_HANDLER + "'/>" +
                "      <form id='FORM_UNAVAILABLE' handler='" + A_FORM_HANDLER + "'/>" +
                "    </forms>" +
                "  </program>" +
                "</programs>";

        final Document document = createDocument(xml);

        XmlRdtFormManager.parseDocument(document, _programList, context);

        assertEquals(1, _programList.size());

        final IXmlRdtProgram xmlRdtProgram = _programList.get(0);
        assertEquals("PROG_LOGIN", xmlRdtProgram.getId());

        final List<IXmlRdtForm> allForms = xmlRdtProgram.getForms();

        assertEquals(2, allForms.size());

        // Forms are expected in document order: FORM_IDLE at index 0 and FORM_UNAVAILABLE at index
        // 1.
        assertEquals("FORM_IDLE", allForms.get(0).getId());
        // The handler attribute holds a class name. The test checks only that the resulting
        // handler reports the same name as a newly built AvailabilityXmlRdtFormHandler, not that
        // it is the same object.
        assertEquals(new AvailabilityXmlRdtFormHandler().getName(), allForms.get(0).getHandler().getName());

        assertEquals("FORM_UNAVAILABLE", allForms.get(1).getId());
        assertEquals(new AvailabilityXmlRdtFormHandler().getName(), allForms.get(1).getHandler().getName());
    }

    @Test
    public void testParseTwoFields() throws IOException, JDOMException {
        final Ecn4Context context = createEcn4Context();
        final String xml = "" +
                "<programs>" +
                "  <program id='PROG_LOGIN'>" +
                "    <forms>" +
                "      <form id='FORM_IDLE' handler='" + A_FORM_HANDLER + "'>" +
                "        <fields>" +
                "          <field name='CHID'/>" +
                "          <field name='cheKindEnum'/>" +
                "        </fields>" +
                "      </form>" +
                "    </forms>" +
                "  </program>" +
                "</programs>";

        final Document document = createDocument(xml);

        XmlRdtFormManager.parseDocument(document, _programList, context);

        // The first program and its first form are read without a size check; if parsing produced
        // nothing, get(0) throws IndexOutOfBoundsException and the test fails there.
        final IXmlRdtProgram xmlRdtProgram = _programList.get(0);
        final IXmlRdtForm xmlRdtForm = xmlRdtProgram.getForms().get(0);

        final List<XmlRdtFormField> allFields = xmlRdtForm.getFields();
        assertEquals(2, allFields.size());

        // Field order follows the document: CHID first, cheKindEnum second.
        assertEquals("CHID", allFields.get(0).getName());
        assertEquals("cheKindEnum", allFields.get(1).getName());
    }

    @Test
    public void testParseTwoRelations() throws IOException, JDOMException {

        final Ecn4Context context = createEcn4Context();
        final String xml = "" +
                "<programs>" +
                "  <program id='PROG_LOGIN'>" +
                "    <forms>" +
                "      <form id='FORM_IDLE' handler='" + A_FORM_HANDLER + "'>" +
                "        <relations>" +
                "          <relation ref-entity='Pool'>" +
                "            <fields>" +
                "              <field name='CHID'/>" +
                "            </fields>" +
                "            <relations>" +
                "              <relation ref-entity='PointOfWork' multiple='true' />" +
                "            </relations>" +
                "          </relation>" +
                "        </relations>" +
                "      </form>" +
                "    </forms>" +
                "  </program>" +
                "</programs>";

        final Document document = createDocument(xml);

        XmlRdtFormManager.parseDocument(document, _programList, context);

        final IXmlRdtProgram xmlRdtProgram = _programList.get(0);
        final IXmlRdtForm xmlRdtForm = xmlRdtProgram.getForms().get(0);

        // The form has one top-level relation, to Pool, and the PointOfWork relation sits inside
        // it. The form's own relation list therefore has size 1, and the nesting is checked
        // through getRelations on Pool.
        final List<XmlRdtFormRelation> allRelations = xmlRdtForm.getRelations();
        assertEquals(1, allRelations.size());

        final XmlRdtFormRelation relation_Pool = allRelations.get(0);
        assertEquals("Pool", relation_Pool.getRefEntity());
        // Pool has no multiple attribute, so the parsed relation is expected to report false;
        // PointOfWork sets multiple='true' and is expected to report true.
        assertFalse(relation_Pool.isMultiple());

        assertEquals(1, relation_Pool.getFields().size());
        assertEquals("CHID", relation_Pool.getFields().get(0).getName());

        assertEquals(1, relation_Pool.getRelations().size());
        final XmlRdtFormRelation relation_Pool_PointOfWork = relation_Pool.getRelations().get(0);
        assertEquals("PointOfWork", relation_Pool_PointOfWork.getRefEntity());
        assertTrue(relation_Pool_PointOfWork.isMultiple());
    }

    private Document createDocument(@NotNull final String inDocumenString) throws JDOMException, IOException {
        // Parses the string through the shared builder via a StringReader; parse errors surface as
        // JDOMException, which each test declares and lets fail the test.
        final Document document = _builder.build(new StringReader(inDocumenString));
        return document;
    }

    private SAXBuilder _builder;
    private List<IXmlRdtProgram> _programList;

    // Fully qualified class name placed in each form's handler attribute.
    private static final String A_FORM_HANDLER = "com.talbero.ecn4.xmlrdt.forms.AvailabilityXmlRdtFormHandler";
}
