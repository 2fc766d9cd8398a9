/*
 * Loads form models from XML resources checked against formModel.xsd into an unmodifiable list of
 * programs, then answers lookups by program id or form id. Parsing descends from program to forms
 * to form, and each form gets its fields and relations. Relations may nest further relations and
 * are parsed recursively. Each form's handler instance comes from the context's form handler
 * extension manager, looked up by the form's handler attribute. Lookups scan the programs in load
 * order and return the first match or null.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.extensions.impl.XmlRdtFormHandlerManager;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.Ecn4XmlFactory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlRdtFormManager implements IXmlRdtFormManager {

    /**
     * Resources are read in list order, and their programs are appended in that order. Any failure
     * while reading or parsing one resource, handler lookup included, is logged and rethrown as a
     * RuntimeException, so one bad resource aborts the whole load.
     */
    @NotNull
    public static XmlRdtFormManager createFromResources(@NotNull final List<URL> inFormModelResources,
                                                        @NotNull final IEcn4Context inContext) {

        final List<IXmlRdtProgram> programs = new ArrayList<>();
        final SAXBuilder builder = Ecn4XmlFactory.createBuilder("classpath:/formModel.xsd");
        for (URL formModelResource : inFormModelResources) {
            final Document document;
            try {
                document = builder.build(formModelResource);
                parseDocument(document, programs, inContext);
            } catch (Exception e) {
                final String message = "Cannot read form model resources";
                LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
                throw new RuntimeException(message, e);
            }
        }
        final XmlRdtFormManager formManager = create(programs);
        return formManager;
    }

    /**
     * Appends a program for each program child of the root element, in document order, to the
     * caller's list rather than replacing its content.
     */
    static void parseDocument(@NotNull final Document inDocument,
                              @NotNull final List<IXmlRdtProgram> inOutPrograms,
                              @NotNull final IEcn4Context inContext) {
        final List<Element> programElements = inDocument.getRootElement().getChildren("program");
        for (Element programElement : programElements) {
            final IXmlRdtProgram program = parseProgram(programElement, inContext);
            inOutPrograms.add(program);
        }
    }

    @NotNull
    private static IXmlRdtProgram parseProgram(@NotNull final Element inProgramElement,
                                               @NotNull final IEcn4Context inContext) {
        final String id = inProgramElement.getAttributeValue("id");
        // A program without a forms child gets an empty, immutable form list.
        final List<IXmlRdtForm> forms = parseForms(inProgramElement.getChild("forms"), inContext);
        final IXmlRdtProgram program = new XmlRdtProgram(id, forms);
        return program;
    }

    @NotNull
    private static List<IXmlRdtForm> parseForms(@Nullable final Element inFormsElement, @NotNull final IEcn4Context inContext) {
        if (inFormsElement == null) {
            return Collections.emptyList();
        }
        // The handler manager is fetched once per forms element. Each form's handler attribute is
        // then resolved through it with a freshly created initializer.
        final IExtensionManagerRegistry managerRegistry = inContext.getExtensionManagerRegistry();
        final IExtensionManager<IXmlRdtFormHandler> formHandlerMgr = managerRegistry.getXmlRdtFormHandlerManager();
        final List<IXmlRdtForm> forms = new ArrayList<>();
        final List<Element> inFormElements = inFormsElement.getChildren("form");
        for (Element formElement : inFormElements) {
            final String id = formElement.getAttributeValue("id");
            final String handlerName = formElement.getAttributeValue("handler");
            final IXmlRdtFormHandler handler = formHandlerMgr.get(handlerName, XmlRdtFormHandlerManager.createInitializer(), inContext);
            final List<XmlRdtFormField> fields = parseFields(formElement.getChild("fields"));
            final List<XmlRdtFormRelation> relations = parseRelations(formElement.getChild("relations"));
            final IXmlRdtForm form = new XmlRdtForm(id, handler, fields, relations);
            forms.add(form);
        }
        return forms;
    }

    @NotNull
    private static List<XmlRdtFormField> parseFields(@Nullable final Element inFieldsElement) {
        if (inFieldsElement == null) {
            return Collections.emptyList();
        }
        final List<XmlRdtFormField> fields = new ArrayList<>();
        final List<Element> fieldElements = inFieldsElement.getChildren("field");
        for (Element fieldElement : fieldElements) {
            final String name = fieldElement.getAttributeValue("name");
            final XmlRdtFormField field = new XmlRdtFormField(name);
            fields.add(field);
        }
        return fields;
    }

    @NotNull
    private static List<XmlRdtFormRelation> parseRelations(@Nullable final Element inRelationsElement) {
        if (inRelationsElement == null) {
            return Collections.emptyList();
        }
        final List<XmlRdtFormRelation> relations = new ArrayList<>();
        final List<Element> relationElements = inRelationsElement.getChildren("relation");
        for (Element relationElement : relationElements) {
            final String refEntity = relationElement.getAttributeValue("ref-entity");
            // Boolean.parseBoolean gives false for a missing attribute and for any value other
            // than "true" in any letter case. For example, "TRUE" gives true, while "yes" gives
            // false.
            final boolean multiple = Boolean.parseBoolean(relationElement.getAttributeValue("multiple"));
            final List<XmlRdtFormField> fieldList = parseFields(relationElement.getChild("fields"));
            // Nested relations recurse to any depth. A missing fields or relations child yields an
            // empty list.
            final List<XmlRdtFormRelation> relationList = parseRelations(relationElement.getChild("relations"));
            final XmlRdtFormRelation relation = new XmlRdtFormRelation(refEntity, multiple, fieldList, relationList);
            relations.add(relation);
        }
        return relations;
    }

    /**
     * The constructor copies the given list, so changes to it after creation are not seen.
     */
    @NotNull
    public static XmlRdtFormManager create(@NotNull List<IXmlRdtProgram> inPrograms) {
        XmlRdtFormManager formManager = new XmlRdtFormManager(inPrograms);
        return formManager;
    }

    private XmlRdtFormManager(@NotNull List<IXmlRdtProgram> inPrograms) {
        _programs = Collections.unmodifiableList(new ArrayList<>(inPrograms));
    }

    @Override
    @NotNull
    public List<IXmlRdtProgram> getAllPrograms() {

        return _programs;
    }

    @Override
    @Nullable
    public IXmlRdtProgram getProgram(@Nullable String inProgramId) {
        // The argument is compared through equals on each program id in turn. A null argument
        // therefore matches no program, and the method returns null.
        for (IXmlRdtProgram program : _programs) {
            if (program.getId().equals(inProgramId)) {
                return program;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public IXmlRdtForm getForm(@Nullable String inFormId) {

        // Forms of all programs are searched in load order. If a form id appears in two programs,
        // the form from the earlier program is returned.
        for (IXmlRdtProgram program : _programs) {
            final List<IXmlRdtForm> forms = program.getForms();
            for (IXmlRdtForm form : forms) {
                if (form.getId().equals(inFormId)) {
                    return form;
                }
            }
        }
        return null;
    }

    /**
     * Set once in the constructor as an unmodifiable copy and returned as is by getAllPrograms.
     */
    @NotNull
    private final List<IXmlRdtProgram> _programs;

    private static final Logger LOGGER = Logger.getLogger(XmlRdtFormManager.class);
}
