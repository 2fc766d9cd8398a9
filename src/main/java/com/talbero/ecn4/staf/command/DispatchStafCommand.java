/*
 * Builds a command that dispatches one or more containers to a CHE. Either factory turns the
 * parameter strings into container and CHE natural keys at construction time. execute hands the
 * keys to a new DispatcherDelegate and reports "Dispatch OK" when it finishes. A checked
 * dispatcher failure is rethrown unchecked, with the original exception kept as its cause.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DispatchStafCommand implements IStafCommand {

    /**
     * Full Syntax is:
     * Dispatch( ( ContainerId )+, CheId )
     */
    @NotNull
    public static DispatchStafCommand createCommand(
            @NotNull List<String> inContainerIds, @NotNull String inCheId, @NotNull IEcn4Context inContext
    ) {
        // An empty list is rejected, so every command holds at least one container key.
        if (inContainerIds.isEmpty()) {
            throw new IllegalArgumentException("There must be at least one container id.");
        }

        DispatchStafCommand command = new DispatchStafCommand(inContext, inCheId, inContainerIds.toArray(new String[inContainerIds.size()]));
        return command;
    }

    /**
     * Full Syntax is:
     * Dispatch( (ContainerId)+, CheId)
     */
    @NotNull
    public static DispatchStafCommand createCommand(@NotNull List<String> inParameters, @NotNull IEcn4Context inContext) {
        // Two parameters is the minimum, one container and the CHE, so the container part below is
        // never empty.
        if (inParameters.size() < 2) {
            throw new IllegalArgumentException("Argument(s) missing. Syntax is: Dispatch( ( ContainerId )+, CheId )");
        }

        // Every parameter except the last one is a container id. For example, ["A", "B", "53"]
        // gives containers ["A", "B"] and CHE "53".
        String[] containerIds = inParameters.subList(0, inParameters.size() - 1).toArray(new String[inParameters.size() - 1]);
        String cheId = inParameters.get(inParameters.size() - 1);
        DispatchStafCommand command = new DispatchStafCommand(inContext, cheId, containerIds);
        return command;
    }

    private DispatchStafCommand(@NotNull IEcn4Context inContext, @NotNull String inCheId, @NotNull String... inContainerIds) {
        _context = inContext;
        _containerIds = new ContainerNaturalKey[inContainerIds.length];
        for (int i = 0; i < inContainerIds.length; i++) {
            _containerIds[i] = ContainerNaturalKey.get(inContainerIds[i]);
        }
        _cheId = CheNaturalKey.get(inCheId);
    }

    @Override
    @Nullable
    public String execute() {
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(_context);
        try {
            dispatcherDelegate.dispatchContainer(_cheId, _containerIds);
            return "Dispatch OK";
        } catch (Ecn4Exception ecn4e) {
            // The Ecn4Exception becomes the cause, so callers reach the dispatcher's message
            // through getCause().
            throw new RuntimeException(ecn4e);
        }
    }

    @NotNull
    public ContainerNaturalKey[] getContainerIds() {
        // A copy is returned, so callers cannot change the keys this command will dispatch.
        return _containerIds.clone();
    }

    @NotNull
    public CheNaturalKey getCheId() {
        return _cheId;
    }

    @NotNull
    private final IEcn4Context _context;
    @NotNull
    private final ContainerNaturalKey[] _containerIds;
    @NotNull
    private final CheNaturalKey _cheId;
}
