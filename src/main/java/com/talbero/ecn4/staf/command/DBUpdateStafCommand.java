package com.talbero.ecn4.staf.command;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.impl.ObjectsCacheDomainModelListener;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.util.SparcsTableNamingConvention;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * STAF command that sets one attribute to one string value on every domain object of a table
 * matched by an entity key, and reports the natural keys it touched.
 */
public final class DBUpdateStafCommand extends AbstractDBStafCommand {

    @NotNull
    private final String _attribute;
    @NotNull
    private final String _value;

    @NotNull
    public static DBUpdateStafCommand createCommand(@NotNull String inTableName, @NotNull String inEntityKey, @NotNull String inAttribute, @NotNull String inValue, @NotNull IEcn4Context inContext) {
        DBUpdateStafCommand command = new DBUpdateStafCommand(inContext, inTableName, inEntityKey, inAttribute, inValue);
        return command;
    }

    @NotNull
    public static DBUpdateStafCommand createCommand(@NotNull List<String> inParameters, @NotNull IEcn4Context inContext) {
        // Exactly four parameters, in the order table name, entity key, attribute, value; any
        // other count is rejected before a command is built.
        if (inParameters.size() != 4) {
            throw new IllegalArgumentException("Argument(s) missing. Syntax is: DBUpdate(TableName, EntityKey, Attribute, Value)");
        }
        DBUpdateStafCommand command = new DBUpdateStafCommand(inContext, inParameters.get(0), inParameters.get(1), inParameters.get(2), inParameters.get(3));
        return command;
    }

    private DBUpdateStafCommand(@NotNull IEcn4Context inContext, @NotNull String inTableName, @NotNull String inEntityKey, @NotNull String inAttribute, @NotNull String inValue) {
        // The attribute is handed to the base class as a one-element list, so the base class
        // resolves only this attribute for the matched objects.
        super(inContext, ImmutableList.of(inAttribute), inEntityKey, inTableName);
        _attribute = inAttribute;
        _value = inValue;
    }

    @Override
    @Nullable
    public String execute() {
        // The update runs inside a write action, so the caller does not need to hold write access
        // already.
        AbstractWriteAction<String> action = new AbstractWriteAction<String>(_context) {
            @Override
            protected void run(ActionResult<String> inResult) {
                String commandResultString = safeExecute();
                inResult.setResultValue(commandResultString);
            }
        };
        ActionResult<String> result = action.execute();
        // Unchecked exceptions from the update are recorded in the ActionResult and rethrown here,
        // not swallowed.
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    @NotNull
    private String safeExecute() {
        // The table name is converted to a table id; an unknown name ends in the null bundle check
        // below.
        int tableId = SparcsTableNamingConvention.convert(_tableName);
        IBundleManager bundleManager = _context.getBundleManager();
        IBundle<? extends IDomainObject> bundle = bundleManager.getBundleByTableId(tableId);
        if (bundle == null) {
            throw new IllegalArgumentException("Unknown table name: " + _tableName);
        }

        IDomainObjectMapper<? extends IDomainObject> mapper = bundle.getMapper(_context);
         List<IDomainObject> domainObjects = getDomainObjects(tableId, bundle, mapper);

        // Register the work assignment cache listener on this mapper for the duration of the update;
        // it is removed again afterwards if it was added here.
        IDomainModelEventListener listener = getRegisteredListener();
        // The listener is removed only if this call added it, so a listener that was already
        // registered stays in place.
        boolean listenerAdded = mapper.addDomainModelListener(listener);

        // don't catch Unchecked exceptions. We want them to manifest in the ActionResult
        try {
            for (IDomainObject domainObject : domainObjects) {
                IDomainObject changedDO = Ecn4Util.setValueForAttribute(bundleManager, domainObject, _attribute, _attributeResolver, _value);

                // A null result means the attribute is unknown; the loop stops at the first
                // object, so nothing is updated and no exception is thrown.
                if (null == changedDO) {
                    // the attribute is not known for this table
                    return String.format("Attribute >%s< isn't defined for %s", _attribute, _tableName);
                }

                // The changed domain object may be of a different class than the one passed in,
                // so look up the bundle of the changed object itself.
                @SuppressWarnings("unchecked") // a DomainObject will always be a member of the Class of itself
                IBundle<IDomainObject> bundleChangeDO = bundleManager.getBundleByDomainObjectClass((Class<IDomainObject>) changedDO.getClass());

                // If bundle for DomainObject can't be found that is a programming error.
                if (bundleChangeDO == null) {
                    throw new IllegalArgumentException("No bundle available for: " + changedDO.getClass());
                } else {
                    IDomainObjectMapper<IDomainObject> mapperChangeDO = bundleChangeDO.getMapper(_context);

                    // Update directly through the mapper, with ECN4 as the updater.
                    mapperChangeDO.update(changedDO, Updater.ECN4);
                }
            }
        } finally {
            if (listenerAdded) {
                //noinspection unchecked
                mapper.removeDomainModelListener(listener);
            }
        }

        // Lists the natural keys of all matched objects, e.g. "Attribute >_locSlot< set to
        // >331A01.A< in TEST0000001".
        return String.format("Attribute >%s< set to >%s< in %s", _attribute, _value, Ecn4Util.concatenateNaturalKeys(domainObjects));
    }

    /**
     * Get the first ObjectsCacheDomainModelListener registered for WorkAssignment.
     *
     * @return non null IDomainModelEventListener
     */
    @NotNull
    private IDomainModelEventListener getRegisteredListener() {
        // The listener is taken from the work assignment mapper and reused on the mapper of the
        // table being updated.
        IDomainObjectMapper mapper = _context.getWorkAssignmentMapper();
        IDomainModelEventListener[] listeners = mapper.getDomainModelListeners();
        for (IDomainModelEventListener aListener : listeners) {
            if (aListener instanceof ObjectsCacheDomainModelListener) {
                return aListener;
            }
        }
        // Without this listener the command cannot run, so it fails before any object is changed.
        throw new IllegalStateException("No ObjectsCacheDomainModelListener registered for WorkAssignment");
    }
}
