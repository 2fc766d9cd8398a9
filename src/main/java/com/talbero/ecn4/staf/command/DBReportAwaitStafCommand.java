/*
 * Waits up to a millisecond timeout for a table row, found by its key, either to disappear or to
 * reach given attribute values, and reports the outcome as text. Both factories feed the private
 * constructor, which parses the timeout and keeps the trailing parameters: either a single DELETED
 * marker or attribute/value pairs. execute builds a matching filter with createFilter and hands it
 * to an Ecn4DomainObjectAttributeGate. It then either formats a deletion message or, for attribute
 * waits, falls back on getLatestVersion after a timeout before formatResult renders the requested
 * attributes. isDeletionExpected is consulted at each of these steps, so the marker decides the
 * path throughout.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.SharedParameter;
import com.talbero.ecn4.util.AttributeResolver;
import com.talbero.ecn4.util.AttributeValueMatchingFilter;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IAttributeResolver;
import com.talbero.ecn4.util.SharedParameterValueMatchingFilter;
import com.talbero.ecn4.util.SmartAttributeValueMatchingFilter;
import com.talbero.xpscache.staf.command.IStafCommand;
import com.talbero.xpscache.util.SparcsTableNamingConvention;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the DBReportAwait() command
 */
public final class DBReportAwaitStafCommand implements IStafCommand {

    /**
     * Wait limit in milliseconds, passed to the gate with TimeUnit.MILLISECONDS; a parameter of
     * "5000" waits up to five seconds.
     */
    private final long _timeout;
    @NotNull
    private final IEcn4Context _context;
    @NotNull
    private final String _tableName;
    @NotNull
    private final String _entityKey;
    /**
     * Trailing command parameters after the key: either exactly one "DELETED" or the
     * attribute/value pairs given to Ecn4Util.splitAttributeValuePairs. They are copied into a new
     * array at construction, so later changes to the caller's list do not reach this command.
     */
    @NotNull
    private final String[] _entityAttributeValuePairs;
    /**
     * Used only by formatResult when it builds the attribute summary.
     */
    @NotNull
    private final IAttributeResolver _attributeResolver;


    /**
     * Builds a command from already separated arguments; the timeout stays a string until the
     * constructor parses it, so a non-numeric value fails here with NumberFormatException.
     */
    @NotNull
    public static DBReportAwaitStafCommand createCommand(@NotNull String inTimeout,
                                                         @NotNull String inTableName,
                                                         @NotNull String inEntityKey,
                                                         @NotNull List<String> inEntityAttributes,
                                                         @NotNull IEcn4Context inContext) {
        DBReportAwaitStafCommand command = new DBReportAwaitStafCommand(inTimeout,
                                                                        inTableName,
                                                                        inEntityKey,
                                                                        inEntityAttributes,
                                                                        inContext);
        return command;
    }

    /**
     * Builds a command from the raw parameter list in the order Timeout, TableName, EntityKey,
     * then any remaining values. For ["5000", "containers", "ABC", "DELETED"] the trailing list is
     * ["DELETED"], which makes a deletion wait; with exactly three parameters the trailing list is
     * empty.
     */
    @NotNull
    public static DBReportAwaitStafCommand createCommand(@NotNull List<String> inParameters,
                                                         @NotNull IEcn4Context inContext) {
        if (inParameters.size() < 3) {
            throw new IllegalArgumentException("Argument(s) missing. Syntax is: " +
                                               "DBReportAwait(Timeout, TableName, EntityKey, ( DELETED | {Attribute:name, Attribute:value } ) )");
        }
        DBReportAwaitStafCommand command = new DBReportAwaitStafCommand(inParameters.get(0),
                                                                        inParameters.get(1),
                                                                        inParameters.get(2),
                                                                        inParameters.subList(3, inParameters.size()),
                                                                        inContext);
        return command;
    }

    private DBReportAwaitStafCommand(@NotNull String inTimeout,
                                    @NotNull String inTableName,
                                    @NotNull String inEntityKey,
                                    @NotNull List<String> inEntityAttributeValuePairs,
                                    @NotNull IEcn4Context inContext) {
        // _context is assigned first because the AttributeResolver created on the last line is
        // built from this field.
        _context = inContext;
        // Long.parseLong throws NumberFormatException for text such as "5s", so a malformed
        // timeout stops the command from being created.
        _timeout = Long.parseLong(inTimeout);
        _tableName = inTableName;
        _entityKey = inEntityKey;
        _entityAttributeValuePairs = inEntityAttributeValuePairs.toArray(new String[inEntityAttributeValuePairs.size()]);
        _attributeResolver = new AttributeResolver(_context);
    }

    @Override
    @Nullable
    public String execute() {
        // The numeric table id is what createFilter and getLatestVersion branch on.
        int tableId = SparcsTableNamingConvention.convert(_tableName);
        AttributeValueMatchingFilter<? extends IDomainObject> filter = createFilter(tableId);
        Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(_context);
        
        // execute treats a null result as "object gone" for a deletion wait and as "no match
        // before the timeout" for an attribute wait.
        IDomainObject finalObject = gate.waitFor(_timeout,
                                                 TimeUnit.MILLISECONDS,
                                                 _tableName,
                                                 isDeletionExpected(),
                                                 filter);
        
        // Deletion waits return before the fallback lookup, because for them a null object is the
        // success case.
        if (isDeletionExpected()) {
            return formatDeletionMessage(_tableName, _entityKey, finalObject);
        }
        
        // In case of a timeout situation, fall back on the object in the buffer could have been processed by the framework
        // while this thread has been waiting
        if (finalObject == null) {
            // getLatestVersion matches by key only, not by the expected values. After a timeout
            // the report therefore shows the object's current attribute values, or the
            // does-not-exist message when nothing has the key.
            finalObject = getLatestVersion(filter, tableId);
        }
        
        String result = formatResult(finalObject);
        return result;
    }

    /**
     * Chooses the filter the gate waits with. The attribute map is empty for a deletion wait,
     * since the DELETED marker is not a pair. Table 45 gets the shared-parameter filter with no
     * bundle check. Every other table must have a bundle registered for its id, else
     * IllegalArgumentException names the table; it then gets a SmartAttributeValueMatchingFilter
     * built from the table name, key and expected values.
     */
    @NotNull
    private <T extends IDomainObject> AttributeValueMatchingFilter<T> createFilter(final int inTableId) {
        Map<String, String> attributes = isDeletionExpected() ? Collections.<String, String>emptyMap() : Ecn4Util.splitAttributeValuePairs(_entityAttributeValuePairs);
        
        // 45 is the shared parameter table
        if (45 == inTableId) {
            AttributeValueMatchingFilter<T> filter = (AttributeValueMatchingFilter<T>) new SharedParameterValueMatchingFilter(_context,
                                                                                                                             _entityKey,
                                                                                                                             attributes);
            return filter;
        } else {
            IBundleManager bundleManager = _context.getBundleManager();
            //noinspection unchecked
            IBundle<T> bundle = (IBundle<T>) bundleManager.getBundleByTableId(inTableId);
            
            if (bundle == null) {
                throw new IllegalArgumentException("Unknown table name: " + _tableName);
            }
            
            AttributeValueMatchingFilter<T> filter = new SmartAttributeValueMatchingFilter<T>(_context, _tableName, _entityKey, attributes);
            return filter;
        }
    }

    /**
     * True only for exactly one trailing parameter equal to "DELETED", compared case-sensitively:
     * ["DELETED"] gives true, while ["deleted"] or ["DELETED", "x"] give false.
     */
    private boolean isDeletionExpected() {
        return _entityAttributeValuePairs.length == 1 && "DELETED".equals(_entityAttributeValuePairs[0]);
    }

    /**
     * Looks the object up directly through the table's mapper inside a read action, using a
     * key-only filter chosen by table id. The expected attribute values are not checked here; the
     * result is whatever getFirstByFilter returns for that key.
     */
    @Nullable
    private <T extends IDomainObject> T getLatestVersion(@NotNull final AttributeValueMatchingFilter<T> inFilter,
                                                         final int inTableId) {
        AbstractReadAction<T> readAction = new AbstractReadAction<T>(_context) {
            @Override
            protected void run(ActionResult<T> inResult) {
                //noinspection unchecked
                IBundle<T> bundle = (IBundle<T>) _context.getBundleManager().getBundleByTableId(inTableId);
                
                if (bundle == null) {
                    throw new IllegalArgumentException("Unknown table name: " + _tableName);
                }
                
                IDomainObjectMapper<T> mapper = bundle.getMapper(_context);
                IDomainObjectFilter<T> domainObjectFilter;
                
                // Shared parameters are matched by id, tables 32 and 109 by key, all others by natural key
                if (45 == inTableId) {
                    // Uses _entityKey exactly as given rather than a key taken from inFilter, and
                    // casts each candidate to SharedParameter before comparing ids.
                    domainObjectFilter = new IDomainObjectFilter<T>() {
                        @Override
                        public boolean accept(T inCandidate) {
                            return ((SharedParameter) inCandidate).getId().equals(_entityKey);
                        }
                    };
                } else if (32 == inTableId) {
                    final String entityKey = inFilter.getEntityKey();
                    
                    domainObjectFilter = new IDomainObjectFilter<T>() {
                        @Override
                        public boolean accept(T inCandidate) {
                            return inCandidate.getKey().toString().equals(entityKey);
                        }
                    };
                } else if (109 == inTableId) {
                    // Table 109 compares the candidate key with the filter's tuned entity key
                    // instead of its plain entity key.
                    final String entityKey = inFilter.getTunedEntityKey();
                    
                    domainObjectFilter = new IDomainObjectFilter<T>() {
                        @Override
                        public boolean accept(T inCandidate) {
                            return inCandidate.getKey().toString().equals(entityKey);
                        }
                    };
                } else {
                    final String entityKey = inFilter.getEntityKey();
                    
                    domainObjectFilter = new IDomainObjectFilter<T>() {
                        @Override
                        public boolean accept(T inCandidate) {
                            return inCandidate.getNaturalKey().value().equals(entityKey);
                        }
                    };
                }
                
                // Only the first match is used; if several objects share the key, the rest are
                // ignored.
                T domainObject = mapper.getFirstByFilter(domainObjectFilter);
                inResult.setResultValue(domainObject);
            }
        };
        
        ActionResult<T> result = readAction.execute();
        result.throwExceptionIfExists();
        
        return result.getResultValue();
    }

    /**
     * Renders the final object. A null object gives formatErrorMessage's text: key "ABC" in table
     * "containers" gives "Domain object ABC in table containers does not exist!". Otherwise a
     * bundle must exist for the object's class. The summary is then built inside a read action for
     * the requested attribute names, which are the keys of the parsed pair map; the expected
     * values do not appear in the output.
     */
    @NotNull
    private <T extends IDomainObject> String formatResult(@Nullable T inFinalObject) {
        if (inFinalObject == null) {
            return formatErrorMessage(_tableName, _entityKey);
        }
        
        if (isDeletionExpected()) {
            return "";
        }
        
        final IBundleManager bundleManager = _context.getBundleManager();
        //noinspection unchecked
        IBundle<T> bundle = bundleManager.getBundleByDomainObjectClass((Class<T>) inFinalObject.getClass());
        
        if (bundle == null) {
            throw new IllegalArgumentException("Unknown table name: " + _tableName);
        }
        
        final T finalObject = inFinalObject;
        AbstractReadAction<String> action = new AbstractReadAction<String>(_context) {
            @Override
            protected void run(ActionResult<String> inResult) {
                Map<String, String> attributes = Ecn4Util.splitAttributeValuePairs(_entityAttributeValuePairs);
                String summary = StafCommandUtil.buildAttributesSummary(bundleManager, finalObject, attributes.keySet(), _attributeResolver);
                inResult.setResultValue(summary);
            }
        };
        
        ActionResult<String> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        
        return actionResult.getResultValue();
    }

    @NotNull
    static String formatErrorMessage(@NotNull String inTableName, @NotNull String inEntityKey) {
        return String.format("Domain object %s in table %s does not exist!", inEntityKey, inTableName);
    }

    /**
     * The wording depends on whether the gate returned an object. Null gives "Domain object ABC in
     * table containers has been deleted.", while a remaining object gives "Domain object ABC in
     * table containers has not been deleted.".
     */
    static String formatDeletionMessage(@NotNull String inTableName, @NotNull String inEntityKey, @Nullable IDomainObject inFinalObject) {
        return String.format("Domain object %s in table %s has %sbeen deleted.", inEntityKey, inTableName, inFinalObject == null ? "" : "not ");
    }

}
