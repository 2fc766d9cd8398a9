package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is the implementation of SetStackStatus Staf command
 * for ECN4 project.<br/>
 */
public final class SetStackStatusStafCommand implements IStafCommand {

    @NotNull
    private final IEcn4Context _context;
    
    @NotNull
    private final String _block;

    @NotNull
    private final List<String> _positions;


    /**
     * Creates a SetStackStatus command out of a variable list of parameters.
     * 
     * @param inParameters List of string parameters
     * @param inContext Context where command will be executed
     * @return A valid new SetStackStatus command
     */
    @NotNull
    public static SetStackStatusStafCommand createCommand(
            @NotNull final List<String> inParameters,
            @NotNull final IEcn4Context inContext) {
        
        // Valid input is a block followed by from/to pairs, so the count must be odd. Two
        // parameters, for example, are rejected.
        if (inParameters.isEmpty() || inParameters.size() % 2 == 0) {
            throw new IllegalArgumentException("Argument(s) missing. Syntax is: SetStackStatus( block { , from, to } )");
        }
        // The positions are a view over the caller's list, not a copy.
        final SetStackStatusStafCommand command = new SetStackStatusStafCommand(
                inContext, inParameters.get(0),
                inParameters.subList(1, inParameters.size()));
        return command;
    }

    private SetStackStatusStafCommand(@NotNull final IEcn4Context inContext,
            @NotNull final String inBlock, @NotNull final List<String> inPositions) {
        _context = inContext;
        _block = inBlock;
        _positions = inPositions;
    }
    
    /**
     * Gets the block specified in the command.
     * 
     * @return The block whose stack status is set.
     */
    @NotNull
    public String getBlock() {
        return _block;
    }

    /**
     * Gets the bin positions to set.
     * These position are grouped into pairs, each pair 
     * specifying a given start and end positions.
     * 
     * @return A list of position pairs specifying the set of stack statuses.
     */
    @NotNull
    public List<String> getPositions() {
        // Read-only view; it still reflects later changes made to the caller's list.
        return  Collections.unmodifiableList(_positions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String execute() {
        final IStandardMessageManager standardMessageManager = _context.getStandardMessageManager();
        final IStandardMessenger messenger = standardMessageManager.getStandardMessenger();

        
        final List<StackStatusArea> stackStatusAreas = new ArrayList<StackStatusArea>();

        // Steps two at a time. The odd total checked in createCommand guarantees that i+1 is
        // always in range.
        for (int i = 0; i < _positions.size(); i+=2) {
            // Every area gets the same fixed status and type strings.
            final StackStatusArea stackStatusArea = new StackStatusArea(_positions.get(i), _positions.get(i+1), "STATUS", "TEMPBLOCK");
            stackStatusAreas.add(stackStatusArea);
        }

        try {
            // Called even with an empty list, which happens when only a block was given.
            messenger.setStackStatus(_block,stackStatusAreas, true);
        } catch (Exception e) {
            LOGGER.error(e, e);
            return "SetStackStatus Error: " + e.toString();
        }
        return "SetStackStatus OK";
    }
    
    private static final Logger LOGGER = Logger.getLogger(SetStackStatusStafCommand.class);

}
