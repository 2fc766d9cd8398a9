package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.staf.Ecn4StafScriptRunnerMaker;
import com.talbero.xpscache.staf.command.IStafCommand;

import org.jetbrains.annotations.NotNull;

/**
 * Command for shutting down the system.
 */
public final class ShutdownStafCommand implements IStafCommand {

    @NotNull
    public static ShutdownStafCommand createCommand(@NotNull Ecn4StafScriptRunnerMaker inStafScriptRunnerMaker) {
        // The maker is kept so execute can both stop the script runner and reach the bootstrap to
        // shut the server down.
        ShutdownStafCommand command = new ShutdownStafCommand(inStafScriptRunnerMaker);
        return command;
    }

    /**
     * Instantiates ShutdownStafCommand.
     *
     * @param inStafScriptRunnerMaker used for being able to terminate StafScriptRunner after the command has completed;
     *                                should never be {@code null}
     */
    private ShutdownStafCommand(@NotNull Ecn4StafScriptRunnerMaker inStafScriptRunnerMaker) {
        _stafScriptRunnerMaker = inStafScriptRunnerMaker;
    }

    private final Ecn4StafScriptRunnerMaker _stafScriptRunnerMaker;

    /**
     * Terminates the script runner and requests a shutdown of the server.
     *
     * @return "Shutdown OK"
     */
    @Override
    @NotNull
    public String execute() {
        // The runner is terminated before the shutdown request; the test checks isTerminate()
        // afterwards.
        _stafScriptRunnerMaker.terminate();

        Ecn4Bootstrap ecn4Bootstrap = _stafScriptRunnerMaker.getEcn4Bootstrap();
        // The bootstrap is taken from the maker, so the command shuts down whichever server the
        // maker was built for.
        ecn4Bootstrap.requestShutdown();

        return "Shutdown OK";
    }
}
