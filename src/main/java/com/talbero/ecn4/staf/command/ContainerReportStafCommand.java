/*
 * Reports chosen attribute values for one unit, identified by id, as a single string. The id is
 * looked up first as a container and then as a TBD unit. execute() runs safeExecute() inside a
 * read action and either rethrows the action's exception or returns the string it stored.
 * safeExecute() insists that a bundle exists for the unit's class and then leaves the text to
 * StafCommandUtil.buildAttributesSummary.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.util.AttributeResolver;
import com.talbero.ecn4.util.IAttributeResolver;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ClassUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * STAF command for reporting container attribute values.
 */
public final class ContainerReportStafCommand implements IStafCommand {

    @NotNull
    private final IEcn4Context _context;

    @NotNull
    private final String _unitId;

    /**
     * Kept in request order, and passed in that order to the summary builder.
     */
    @NotNull
    private final List<String> _unitAttributes;

    @NotNull
    private final IAttributeResolver _attributeResolver;

    @NotNull
    public static ContainerReportStafCommand createCommand(
            @NotNull String inUnitId, @NotNull List<String> inUnitAttributes,
            @NotNull IEcn4Context inContext) {
        ContainerReportStafCommand command =
                new ContainerReportStafCommand(inContext, inUnitId, inUnitAttributes);
        return command;
    }

    @NotNull
    public static ContainerReportStafCommand createCommand(
            @NotNull List<String> inParameters, @NotNull IEcn4Context inContext) {
        // The first parameter is the unit id and the rest are attribute names: ["C1", "QWGT",
        // "TRWT"] gives id "C1" with attributes [QWGT, TRWT].
        if (inParameters.size() < 2) {
            throw new IllegalArgumentException("Argument(s) missing. Syntax is: ContainerReport(UnitId, { Attribute })");
        }

        ContainerReportStafCommand command = new ContainerReportStafCommand(inContext, inParameters.get(0),
                inParameters.subList(1, inParameters.size()));
        return command;
    }

    private ContainerReportStafCommand(
            @NotNull IEcn4Context inContext, @NotNull String inUnitId, @NotNull List<String> inUnitAttributes) {
        // Rejects an empty attribute list from either factory; the list factory's size check
        // already ensures at least one attribute.
        if (inUnitAttributes.isEmpty()) {
            throw new IllegalArgumentException("No attributes specified");
        }

        _context = inContext;
        _unitId = inUnitId;
        _unitAttributes = inUnitAttributes;

        _attributeResolver = new AttributeResolver(_context);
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
        // When the result has exception, this method will re-throw the exception.
        result.throwExceptionIfExists();

        // Returns the result value when there is no exception.
        return result.getResultValue();
    }

    @NotNull
    private String safeExecute() {
        String commandResult;

        IDomainObject unit = getUnit();
        IBundleManager bundleManager = _context.getBundleManager();
        // The bundle is looked up by the unit's runtime class, so a Container and a TbdUnit
        // resolve to their own bundles.
        IBundle<? extends IDomainObject> bundleByDomainObjectClass =
                bundleManager.getBundleByDomainObjectClass(unit.getClass());
        if (bundleByDomainObjectClass == null) {
            throw new IllegalStateException("Cannot find bundle for unit: " + ClassUtils.getShortClassName(unit.getClass()));
        }

        commandResult = StafCommandUtil.buildAttributesSummary(bundleManager, unit, _unitAttributes, _attributeResolver);
        return commandResult;
    }

    @NotNull
    private IDomainObject getUnit() {
        ContainerHandler containerHandler = new ContainerHandler(_context);
        // Containers are searched first, so if both a container and a TBD unit share this id, the
        // container is reported.
        Container container = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(_unitId));
        if (container != null) {
            return container;
        }

        TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(_context);
        TbdUnit tbdUnit = tbdUnitHandler.getTbdUnitByNaturalKey(TbdUnitNaturalKey.get(_unitId));
        if (tbdUnit != null) {
            return tbdUnit;
        }

        // Thrown inside the read action and then rethrown by execute() through
        // throwExceptionIfExists().
        throw new IllegalArgumentException("Unknown unit id: " + _unitId);
    }

    @NotNull
    public String getUnitId() {
        return _unitId;
    }

    @NotNull
    public List<String> getUnitAttributes() {
        // Callers get a read-only view, but changes made through the list the command was built
        // with still show through it.
        return Collections.unmodifiableList(_unitAttributes);
    }
}
