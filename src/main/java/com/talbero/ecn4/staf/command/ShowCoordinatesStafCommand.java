/*
 * Shows geodetic coordinate mappings for one bin, one container or all of them, and returns the
 * result as a single string. createCommand takes one or two parameters. The first selects a
 * COMMANDTYPE by exact name and the optional second is stored as the data. execute asks the
 * context's geodetic messenger for the lines that match the type and joins them.
 */
package com.talbero.ecn4.staf.command;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Command to display the coordinate mappings of a bin, a container or all of them.
 */
public final class ShowCoordinatesStafCommand implements IStafCommand {

    @NotNull
    private final String _data;
    @NotNull
    private final ShowCoordinatesStafCommand.COMMANDTYPE _commandType;
    @NotNull
    private final IEcn4Context _context;

    public static ShowCoordinatesStafCommand createCommand(@NotNull final List<String> inParameters, @NotNull final IEcn4Context inEcn4Context) {

        // Only the parameter count is checked here. An unknown or differently cased type name
        // fails later in getCommandType with the IllegalArgumentException from Enum.valueOf, not
        // with this syntax text.
        if (inParameters.size() < 1 || inParameters.size() > 2) {
            throw new IllegalArgumentException(
                    "Invalid or Missing Argument(s)." 
                    + " Syntax is:"
                    + "\r\n"
                    + "ShowCoordinates(BIN,binPosition)"
                    + "\r\n"
                    + "ShowCoordinates(BIN_CARTESIAN,binPosition)"
                    + "\r\n"
                    + "ShowCoordinates(CONTAINER,ContainerId)"
                    + "\r\n"
                    + "ShowCoordinates(CONTAINER_CARTESIAN,ContainerId)"
                    + "\r\n"
                    + "ShowCoordinates(ALL)"
            );
        }
        // When only one parameter is given, for example ALL, the data is an empty string. A BIN
        // call without a position would pass that empty string to showBinMapping.
        String data = "";

        if (inParameters.size() > 1) {
            data = inParameters.get(1);
        }
        final COMMANDTYPE commandType = getCommandType(inParameters.get(0));
        final ShowCoordinatesStafCommand command = new ShowCoordinatesStafCommand(commandType, data, inEcn4Context);
        return command;
    }

    private ShowCoordinatesStafCommand(@NotNull final COMMANDTYPE inCommandType, @NotNull final String inData, @NotNull final IEcn4Context inContext) {
        _data = inData;
        _commandType = inCommandType;
        _context = inContext;
    }

    private static ShowCoordinatesStafCommand.COMMANDTYPE getCommandType(@NotNull final String inCommandType) {
        // The lookup is case-sensitive, so "bin" throws while "BIN" works.
        return COMMANDTYPE.valueOf(inCommandType);
    }

    @NotNull
    public String getData() {
        return _data;
    }

    @Override
    public String execute() {
        final IGeodeticManager geodeticManager = _context.getGeodeticManager();
        final IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();

        // The output starts as an empty list, so any branch that assigns nothing produces an empty
        // string instead of a null.
        Collection<String> output = ImmutableList.of();
        try {
            switch (_commandType) {

                case BIN:
                // The cartesian types share a branch with their plain types, so BIN and
                // BIN_CARTESIAN make the same call with the same data, and so do the two container
                // types.
                case BIN_CARTESIAN:
                    output = messenger.showBinMapping(_data);
                    break;
                case CONTAINER:
                case CONTAINER_CARTESIAN:
                    output = messenger.showContainerMapping(ContainerNaturalKey.get(_data));
                    break;
                case ALL:
                    output = messenger.showAllMappings();
                    break;
                default:
                    break;
            }
            
        } catch (RuntimeException e) {
            LOGGER.error(e, e);
            return "ShowCoordinates Error: " + e.toString();
        }
        
        final StringBuilder sb = new StringBuilder();
        for (String item : output) {
            // The items are joined with no separator, so any line breaks must already be in the
            // items.
            sb.append(item);
        }

        return sb.toString();
    }

    /**
     * The constant names are the exact words a caller must give as the first parameter.
     */
    private enum COMMANDTYPE {

        ALL,
        BIN,
        BIN_CARTESIAN,
        CONTAINER,
        CONTAINER_CARTESIAN
    }
    private static final Logger LOGGER = Logger.getLogger(ShowCoordinatesStafCommand.class);
}
