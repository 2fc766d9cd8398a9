// Stand-in for the cache library's STAF command interface (not served by any registry).
package com.talbero.xpscache.staf.command;

import org.jetbrains.annotations.Nullable;

/**
 * A command parsed from a STAF script line; {@link #execute()} runs it and returns the text sent back to the
 * script player.
 */
public interface IStafCommand {

    /**
     * Runs the command.
     * @return the command output, may be <code>null</code> (treated as an empty answer).
     */
    @Nullable
    String execute();
}
