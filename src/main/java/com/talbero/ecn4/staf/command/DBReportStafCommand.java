/*
 * Produces a text report of the requested attributes for the objects of one table that
 * getDomainObjects selects for a key. execute wraps safeExecute in a read action. safeExecute
 * resolves the table's bundle and mapper, renders each object with
 * StafCommandUtil.buildAttributesSummary and joins the summaries with a blank line.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.xpscache.util.SparcsTableNamingConvention;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of the DBReport() command.
 */
public final class DBReportStafCommand extends AbstractDBStafCommand {

    /**
     * Blank line placed between per-object summaries; safeExecute trims the last one by this
     * constant's length, so the two must stay in step.
     */
    private static final String ATTRIBUTE_SEPARATOR = "\n\n";

    @NotNull
    public static AbstractDBStafCommand createCommand(@NotNull String inTableName, @NotNull String inEntityKey,
                                                      @NotNull List<String> inEntityAttributes,
                                                      @NotNull IEcn4Context inContext) {
        AbstractDBStafCommand command = new DBReportStafCommand(inContext, inTableName, inEntityKey, inEntityAttributes);
        return command;
    }

    /**
     * Parameters are TableName, EntityKey, then at least one attribute, so this path always passes
     * a non-empty attribute list to the constructor.
     */
    @NotNull
    public static AbstractDBStafCommand createCommand(@NotNull List<String> inParameters, @NotNull IEcn4Context inContext) {
        if (inParameters.size() < 3) {
            throw new IllegalArgumentException("Argument(s) missing. Syntax is: DBReport(TableName, EntityKey, { Attribute })");
        }
        AbstractDBStafCommand command = new DBReportStafCommand(inContext, inParameters.get(0), inParameters.get(1), inParameters.subList(2, inParameters.size()));
        return command;
    }

    /**
     * Arguments reach the superclass in a different order from the factories (context, attributes,
     * key, table). The empty-attribute check must run after super, which Java requires to come
     * first, and it guards the four-argument factory, which does no such check itself.
     */
    private DBReportStafCommand(@NotNull IEcn4Context inContext, @NotNull String inTableName,
                                @NotNull String inEntityKey,
                                @NotNull List<String> inEntityAttributes) {
        super(inContext, inEntityAttributes, inEntityKey, inTableName);
        if (inEntityAttributes.isEmpty()) {
            throw new IllegalArgumentException("No entity attributes specified");
        }
    }

    @Override
    @Nullable
    public String execute() {
        AbstractReadAction<String> readAction = new AbstractReadAction<String>(_context) {
            @Override
            protected void run(ActionResult<String> inResult) {
                String commandResultString = safeExecute();
                inResult.setResultValue(commandResultString);
            }
        };

        ActionResult<String> result = readAction.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * Throws IllegalArgumentException for a table name whose id has no bundle. For two objects
     * whose summaries are "  A: 1" and "  A: 2", the result is "  A: 1\n\n  A: 2"; with no objects
     * the builder stays empty and the result is "".
     */
    @NotNull
    private String safeExecute() {
        int tableId = SparcsTableNamingConvention.convert(_tableName);
        final IBundleManager bundleManager = _context.getBundleManager();
        IBundle<? extends IDomainObject> bundle = bundleManager.getBundleByTableId(tableId);
        if (bundle == null) {
            throw new IllegalArgumentException("Unknown table name: " + _tableName);
        }
        IDomainObjectMapper<? extends IDomainObject> mapper = bundle.getMapper(_context);
        List<? extends IDomainObject> domainObjects = getDomainObjects(tableId,bundle,mapper);
        StringBuilder sb = new StringBuilder();
        //noinspection unchecked
        for (IDomainObject domainObject : domainObjects) {
            String resultString = StafCommandUtil.buildAttributesSummary(bundleManager, domainObject, _entityAttributes, _attributeResolver);
            sb.append(resultString).append(ATTRIBUTE_SEPARATOR);
        }
        // Removes the separator appended after the last summary; the length guard keeps an empty
        // report from being cut to a negative length.
        if(sb.length() > 0) {
            sb.setLength(sb.length() - ATTRIBUTE_SEPARATOR.length());
        }
        return sb.toString();
    }

}
