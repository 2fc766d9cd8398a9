/*
 * Answers a generic read by converting an entity name to a table id, finding the bundle registered
 * for that id and asking the bundle's mapper for domain objects: all of them, or those whose
 * natural key value is among the requested keys. For each object every requested field is read
 * through Ecn4Util with one shared attribute resolver and stored as a string in one result row.
 * The entity and field parameters are required, and a missing one, an unknown entity or a null
 * field name raises IllegalArgumentException.
 */
package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.query.api.IDomainModelQueryInput;
import com.talbero.ecn4.query.api.IDomainModelQueryResult;
import com.talbero.ecn4.util.AttributeResolver;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IAttributeResolver;
import com.talbero.xpscache.util.SparcsTableNamingConvention;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the requested fields of all, or of natural-key selected, domain objects of one entity.
 */
public final class GenericReadDomainModelQuery extends AbstractDomainModelQuery {

    /**
     * Name of this query.
     */
    @NonNls
    public static final String QUERY_NAME = "ecn4GenericRead";

    /**
     * Parameter for the target entity.
     */
    @NonNls
    public static final String ENTITY_PARAMETER = "entity";

    /**
     * Parameter for field names.
     */
    @NonNls
    public static final String FIELD_PARAMETER = "field";

    /**
     * Parameter for rows specified by natural key.
     */
    @NonNls
    public static final String NATURAL_KEY_PARAMETER = "naturalKey";

    /**
     * Built once in the constructor from the query's context and reused for every field lookup of
     * every row.
     */
    @NotNull
    private final IAttributeResolver _attributeResolver;


    /**
     * Create.
     *
     * @param inContext context this query executes in
     */
    public GenericReadDomainModelQuery(@NotNull IEcn4Context inContext) {
        super(QUERY_NAME, inContext);
        _attributeResolver = new AttributeResolver(getContext());
    }


    @Override
    @NotNull
    protected IDomainModelQueryResult accessModel(@NotNull IDomainModelQueryInput inInput) {
        Set<String> names = inInput.getParameterNames();
        // Both checks run before any parameter is read, so a request missing either fails before
        // any bundle lookup.
        if (!names.contains(ENTITY_PARAMETER)) {
            throw new IllegalArgumentException(String.format("Attribute >%s< required", ENTITY_PARAMETER));
        }
        if (!names.contains(FIELD_PARAMETER)) {
            throw new IllegalArgumentException(String.format("Attribute >%s< required", FIELD_PARAMETER));
        }

        String entityName = inInput.getParameter(ENTITY_PARAMETER);
        // Copying into HashSets drops duplicates, so asking for EQID twice yields one column; the
        // field set also becomes the result's attribute names.
        Set<String> fieldNames = new HashSet<String>(inInput.getParameterValues(FIELD_PARAMETER));
        Set<String> naturalKeys = new HashSet<String>(inInput.getParameterValues(NATURAL_KEY_PARAMETER));

        // A null bundle means no bundle is registered under the table id the naming convention
        // produced for this name.
        int tableId = SparcsTableNamingConvention.convert(entityName);
        IBundleManager bundleManager = getContext().getBundleManager();
        IBundle<? extends IDomainObject> bundle = bundleManager.getBundleByTableId(tableId);
        if (bundle == null) {
            throw new IllegalArgumentException("Unknown entity name: " + entityName);
        }

        IDomainObjectMapper<? extends IDomainObject> mapper = bundle.getMapper(getContext());
        List<? extends IDomainObject> domainObjects = getMatchingDomainObjects(mapper, naturalKeys);

        DefaultDomainModelQueryResult result = new DefaultDomainModelQueryResult(fieldNames);
        for (IDomainObject domainObject : domainObjects) {
            DefaultDomainModelQueryResultRow resultRow = new DefaultDomainModelQueryResultRow();
            for (String fieldName : fieldNames) {
                // A null field name is rejected; the check sits inside the per-object loop.
                if (fieldName == null) {
                    throw new IllegalArgumentException(String.format("Attribute >%s< must have null value",
                                                                     FIELD_PARAMETER));
                }
                Object value = Ecn4Util.getValueForAttribute(bundleManager, domainObject, fieldName, _attributeResolver,
                                                             null);
                // String.valueOf turns a null attribute value into the text "null" rather than
                // leaving the cell empty.
                String stringValue = String.valueOf(value);
                resultRow.setAttribute(fieldName, stringValue);
            }
            result.addRow(resultRow);
        }

        return result;
    }


    /**
     * Picks one of three mapper calls by the number of keys: none returns getAll(), exactly one
     * uses getFirstByFilter and yields at most one object, two or more use getByFilter with a set
     * membership test. For keys {"TEST0000001", "TEST0000003"} the third path keeps only those two
     * objects.
     */
    private <T extends IDomainObject> List<T> getMatchingDomainObjects(@NotNull IDomainObjectMapper<T> inMapper,
                                                                       @NotNull final Set<String> inNaturalKeys) {
        if (inNaturalKeys.isEmpty()) {
            List<T> matches = inMapper.getAll();
            return matches;
        }

        if (inNaturalKeys.size() == 1) {
            final String expectedNaturalKey = inNaturalKeys.iterator().next();
            T match = inMapper.getFirstByFilter(new IDomainObjectFilter<T>() {
                @Override
                public boolean accept(T inCandidate) {
                    return inCandidate.getNaturalKey().value().equals(expectedNaturalKey);
                }
            });

            // Wraps the single match in a list, or returns an empty list when nothing matched, so
            // the caller loops the same way on every path.
            List<T> matches = match != null ? Collections.singletonList(match) : Collections.<T>emptyList();
            return matches;
        }

        List<T> matches = inMapper.getByFilter(new IDomainObjectFilter<T>() {
            @Override
            public boolean accept(T inCandidate) {
                return inNaturalKeys.contains(inCandidate.getNaturalKey().value());
            }
        });
        return matches;
    }
}
