/*
 * Clears stored geodetic coordinate mappings through the context's geodetic messenger, for one bin
 * position, one container, or all mappings. The factories accept either a parameter list or an
 * explicit type and data. The type name is resolved to COMMANDTYPE at construction, so a bad type
 * fails before execute(). execute() reports the outcome as text and turns any exception from the
 * messenger into an error string.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class ClearCoordinatesStafCommand implements IStafCommand {

    private enum COMMANDTYPE {
        ALL, BIN, CONTAINER
    }

    public static ClearCoordinatesStafCommand createCommand(@NotNull List<String> inParameters, @NotNull IEcn4Context inEcn4Context) {
        // Accepts one or two parameters: the type, then the bin position or container id; a lone
        // ALL gives empty data.
        if (inParameters.size() < 1 || inParameters.size() > 2) {
            throw new IllegalArgumentException("Invalid or Missing Argument(s). Syntax is:\r\n" +
                    "ClearCoordinates(BIN,binPosition)\r\n" +
                    "ClearCoordinates(CONTAINER,ContainerId)\r\n" +
                    "ClearCoordinates(ALL)");
        }
        String commandType = inParameters.get(0);
        String data = inParameters.size() > 1 ? inParameters.get(1) : "";
        ClearCoordinatesStafCommand command = new ClearCoordinatesStafCommand(commandType, data, inEcn4Context);
        return command;
    }

    public static ClearCoordinatesStafCommand createCommand(@NotNull String inCommandType, @NotNull String inData, @NotNull IEcn4Context inContext) {
        return new ClearCoordinatesStafCommand(inCommandType, inData, inContext);
    }

    private ClearCoordinatesStafCommand(@NotNull String inCommandType, @NotNull String inData, @NotNull IEcn4Context inContext) {
        _data = inData;
        // valueOf is case-sensitive and throws IllegalArgumentException for any name other than
        // ALL, BIN or CONTAINER; that exception propagates out of both factories.
        _commandType = getCommandType(inCommandType);
        _context = inContext;
    }

    private COMMANDTYPE getCommandType(@NotNull String inCommandType) {
        return COMMANDTYPE.valueOf(inCommandType);
    }

    @NotNull
    public String getData() {
        return _data;
    }

    @Override
    public String execute() {
        IGeodeticManager geodeticManager = _context.getGeodeticManager();
        IGeodeticMessenger messenger = geodeticManager.getGeodeticMessenger();
        boolean success;

        try {
            switch (_commandType) {
                case BIN:
                    // The messenger's boolean decides whether the final message says SUCCESS or
                    // FAILED.
                    success = messenger.clearBinMapping(_data);
                    break;
                case CONTAINER:
                    success = messenger.clearContainerMapping(ContainerNaturalKey.get(_data));
                    break;
                // ALL ignores the data value and returns at once, so its text never includes a
                // data field or a FAILED outcome.
                case ALL:
                    messenger.clearAllMappings();
                    return "ClearCoordinates ALL: SUCCESS";
                default:
                    success = false;
            }
        } catch (Exception e) {
            // Logs the exception with its stack trace and returns its toString in the result
            // instead of rethrowing it.
            LOGGER.error(e, e);
            return "ClearCoordinates Error: " + e.toString();
        }

        // For example, BIN with 331A04.A and a true result gives "ClearCoordinates BIN '331A04.A':
        // SUCCESS".
        return String.format("ClearCoordinates %s '%s': %s", _commandType, _data, success ? "SUCCESS" : "FAILED");


    }


    @NotNull
    private final String _data;
    @NotNull
    private final COMMANDTYPE _commandType;
    @NotNull
    private final IEcn4Context _context;

    private static final Logger LOGGER = Logger.getLogger(ClearCoordinatesStafCommand.class);
}
