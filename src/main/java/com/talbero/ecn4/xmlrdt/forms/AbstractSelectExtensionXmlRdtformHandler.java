package com.talbero.ecn4.xmlrdt.forms;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtOptionList;

import java.text.Collator;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractSelectExtensionXmlRdtformHandler extends AbstractXmlRdtFormHandler {

    /**
     * Returns XML response representing an Extension List.
     */
    @NotNull
    @Override
    public XmlTree createResponse(@NotNull final CheNaturalKey inCheId,
                                  @Nullable final String inMessageId,
                                  final boolean inIsPushMessage,
                                  @NotNull final IXmlRdtForm inForm,
                                  @NotNull final IEcn4Context inContext) throws XmlRdtException {

        // The CHE is read inside a read action, and a key with no match ends the request with
        // UNKNOWN_CHE.
        Che che = new AbstractReadAction<Che>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Che> inResult) {
                inResult.setResultValue(new CheHandler(inContext).getCheByNaturalKey(inCheId));
            }
        }.execute().getResultValue();
        if (che == null) {
            throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheId));
        }

        //determine what part of the Extensions list should be sent; controlled by last option message from CHE
        XmlRdtOptionList rdtOptionList = (XmlRdtOptionList) XmlRdtHelper.getStateRequestAttribute(
                inCheId, StateRequestAttributeKey.OPTION_LIST, inContext);
        assert rdtOptionList != null; //if this is push message, should always have option list.
        String pivot = rdtOptionList.getPivot();
        String size = rdtOptionList.getSize();
        //a negative size pages up, anything else pages down
        boolean pageDown = (size == null || !size.trim().startsWith("-"));
        int numberRequested = size == null ? 0 : Math.abs(Integer.parseInt(size.trim()));

        //Message
        Element xmlMessage = createMessage(inForm.getId(), inMessageId, inIsPushMessage);

        //CHE
        Element xmlChe = createChe(che, inContext);
        appendCheToMessage(xmlChe, xmlMessage);

        //Extension Type Option List
        List<IExtension> extensionList = getSortedExtensionList(inContext);

        // Paging works on the sorted list, so the pivot names and the indexes sent out have to
        // agree with that same sort order.
        PaginationRangeCalculator.Range range = getExtensionListRange(extensionList, pivot, numberRequested, pageDown);

        Element optionList = createExtensionTypeOptions(range, extensionList);
        appendOptionListToChe(optionList, xmlChe);

        //Display
        Element displayMsg = createDisplay(che, inContext);
        appendDisplayToChe(displayMsg, xmlChe);

        return new XmlTree(new Document(xmlMessage));

    }

    private static void appendOptionListToChe(@NotNull Element inExtensionTypeOptions, @NotNull Element inXmlChe) {
        inXmlChe.addContent(inExtensionTypeOptions);
    }


    /**
     * Fetches the extensions from the handler specific extension manager, sorted by name
     *
     * @param inContext the ECN4 context
     * @return A sorted list of extensions
     */
    private List<IExtension> getSortedExtensionList(@NotNull final IEcn4Context inContext) {
        //Get the Specific ExtensionManager to use for this handler
        IExtensionManager<? extends IExtension> extensionManager = getExtensionManager(inContext);
        // Copied into a new list so sorting never changes the manager's own collection.
        List<IExtension> extensionList = Lists.newArrayList(extensionManager.getAll(inContext));
        //Sort them by name ignoring case
        final Collator caseInsensitiveCollator = Collator.getInstance(CheLocale.get());
        // PRIMARY strength ignores case and accent differences under the CHE locale, so "abc" and
        // "ABC" sort as equal.
        caseInsensitiveCollator.setStrength(Collator.PRIMARY);
        Collections.sort(extensionList, (inO1, inO2) -> caseInsensitiveCollator.compare(inO1.getName(), inO2.getName()));
        return extensionList;
    }

    @NotNull
    private Element createExtensionTypeOptions(@NotNull final PaginationRangeCalculator.Range inRange, @NotNull List<IExtension> inExtensions) {
        Element optionList = new Element("option-list");
        // count is the total number of extensions, not the number sent on this page.
        optionList.setAttribute("count", String.valueOf(inExtensions.size()));
        optionList.setAttribute("name", getExtensionTypeXmlRdtName());
        ImmutableList.Builder<Element> builder = new ImmutableList.Builder<>();
        for (int index = 0; index < inExtensions.size(); index++) {
            IExtension extension = inExtensions.get(index);
            // Only indexes from start up to start+length, end not included, are sent. For example,
            // start 10 and length 5 sends indexes 10 to 14, shown as 11 to 15.
            if (index >= inRange.getStartIndex() && index < (inRange.getStartIndex() + inRange.getLength())) {
                Element extensionOption = new Element("option");
                extensionOption.setAttribute("index", String.valueOf(index + 1)); //XmlRdt index starts from 1;
                extensionOption.setAttribute("name", extension.getName());
                extensionOption.setAttribute("label", extension.getName());
                builder.add(extensionOption);
            }
        }
        optionList.addContent(builder.build());

        return optionList;
    }


    /**
     * Calculates the range (rows) of the extension selection list to show
     *
     * @param inExtensions  The list of extensions selectable
     * @param inPivotName   The name of the extension the pagination starts from
     * @param inPageDown    Whether the next list should be what logically follows or logically preceeds the pivot
     * @param inNumberRequested The number of rows requested; 0 means all
     * @return The range of the list to show
     */
    @NotNull
    private static PaginationRangeCalculator.Range getExtensionListRange(
            @NotNull final List<IExtension> inExtensions,
            @Nullable final String inPivotName,
            int inNumberRequested,
            boolean inPageDown) {
        final int totalListSize = inExtensions.size();

        //In case of 0, show everything.
        int requestedListSize = (inNumberRequested == 0 ? totalListSize : inNumberRequested);

        // The pivotName is a starting point for determining the direction of the request, not always precise.
        int listIndex = findExtensionListIndex(inExtensions, inPivotName);
        PaginationRangeCalculator paginationRangeCalculator = new PaginationRangeCalculator();
        PaginationRangeCalculator.Range range = paginationRangeCalculator.getRange(totalListSize, listIndex, requestedListSize, inPageDown);
        return range;
    }

    /**
     * The pivot is matched by exact, case-sensitive name, unlike the sort. A null or unknown pivot
     * gives -1, and the calculator must handle that.
     */
    private static int findExtensionListIndex(@NotNull final List<IExtension> inExtensions, @Nullable final String inPivot){
        List<IExtension> extensions = Lists.newArrayList(inExtensions);
        for(int index=0; index<(extensions.size()); index++){
            IExtension extension = extensions.get(index);
            String name = extension.getName();
            if(name.equals(inPivot)){
                return index;
            }
        }
        return -1;
    }

    /**
     * @return the extension manager for the type of extension the handler selects
     */
    @NotNull
    protected abstract IExtensionManager<? extends IExtension> getExtensionManager(IEcn4Context inContext);

    /**
     * @return the name used in the xmlRdtMessage to identify the type of extension the handler is selecting
     */
    @NotNull
    public abstract String getExtensionTypeXmlRdtName();
}
