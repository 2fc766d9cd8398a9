/*
 * Groups a list of work instructions into lists of one or two: each instruction twinned for carry
 * is paired with the companion fetched for it in a read action, and every other instruction
 * becomes a single-element group. Duplicates are suppressed by key comparison against groups
 * already built, so a pair is not added once from each side and an instruction already in a pair
 * is not added again as a single. viewTwins and viewSingles split the groups by size, and update
 * merges groups built from a further list into this summary.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AcceptContainerSummary {

    //LIst of List of Workinstructions.
    private final List<List<WorkInstruction>> _wilistOlist = new ArrayList<List<WorkInstruction>>();
    @NotNull
    private final IEcn4Context _context;
    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;
    private final static Logger LOGGER = Logger.getLogger(AcceptContainerSummary.class);

    public AcceptContainerSummary(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull IEcn4Context inContext) {

        // The guard avoids building the concatenated key string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...Received Workinstruction List %s", Ecn4Util.concatenateNaturalKeys(inWorkInstructions)));
        }
        _context = inContext;
        _workInstructionHandler = new WorkInstructionHandler(_context);
        for (WorkInstruction workInstruction : inWorkInstructions) {
            if (workInstruction.isTwinnedForCarry()) {
                addTwinCompanion(workInstruction);
            } else {
                addSingleWorkInstruction(workInstruction);
            }
        }
    }

    /**
     * When the companion lookup returns null, the instruction is added to no group at all.
     */
    private void addTwinCompanion(WorkInstruction inWorkinstruction) {

        AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(_context) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                WorkInstruction companion = _workInstructionHandler.getTwinCompanionForCarry(inWorkinstruction, _context);
                inResult.setResultValue(DomainObjectHandler.<WorkInstruction>replicate(companion, 0));
            }
        };

        ActionResult<WorkInstruction> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        WorkInstruction companion = actionResult.getResultValue();
        if (companion != null) {
            // With twins A and B in the input, A comes first: its companion B is fetched, no group
            // holds A's partner yet, and [A, B] is added. When B comes, its companion A is
            // fetched, searchCompanion finds [A, B] because A's companion B is in it, and nothing
            // is added.
            List<WorkInstruction> workInstructions = searchCompanion(companion);
            if (workInstructions == null) {
                List<WorkInstruction> twins = new ArrayList<WorkInstruction>();
                twins.add(inWorkinstruction);
                twins.add(companion);
                _wilistOlist.add(twins);
                logWorkInstructions(twins);
            }
        }
    }

    /**
     * Returns the first group holding the candidate's own companion; each group checked runs a
     * separate read action, so cost grows with the number of groups already built.
     */
    @Nullable
    private List<WorkInstruction> searchCompanion(@NotNull WorkInstruction inCandidate) {
        for (List<WorkInstruction> workInstructions : _wilistOlist) {
            List<WorkInstruction> validatedWorkInstructions = validateCompanion(workInstructions, inCandidate);
            if (validatedWorkInstructions != null) {
                return validatedWorkInstructions;
            }
        }
        return null;
    }

    /**
     * A null companion matches no group, so the method then returns null.
     */
    @Nullable
    private List<WorkInstruction> validateCompanion(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull WorkInstruction inCandidate) {
        AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(_context) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                WorkInstruction companion = _workInstructionHandler.getTwinCompanionForCarry(inCandidate, _context);
                inResult.setResultValue(DomainObjectHandler.<WorkInstruction>replicate(companion, 0));
            }
        };

        ActionResult<WorkInstruction> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        WorkInstruction companion = actionResult.getResultValue();
        for (WorkInstruction workInstruction : inWorkInstructions) {
            if (companion != null && workInstruction.equalsByKey(companion)) {
                return inWorkInstructions;
            }
        }
        return null;
    }


    /**
     * Skips the instruction when any group already holds one equal by key, for example when it was
     * added earlier as a twin's companion or appears twice in the input.
     */
    private void addSingleWorkInstruction(@NotNull WorkInstruction inWorkinstruction) {
        //Add only if it's not already scanned
        List<WorkInstruction> currWorkInstructions = findItem(inWorkinstruction);
        if (currWorkInstructions == null) {
            List<WorkInstruction> single = new ArrayList<WorkInstruction>();
            single.add(inWorkinstruction);
            _wilistOlist.add(single);
            logWorkInstructions(single);
        }
    }

    //FindItem List<Obj> for a given WorkInstruction.
    //Find the item of the wilistoflist that corresponds to the work instruction.
    @Nullable
    private List<WorkInstruction> findItem(@NotNull WorkInstruction inWorkInstruction) {
        // Matching uses equalsByKey rather than identity, so distinct objects with the same key
        // count as the same instruction.
        for (List<WorkInstruction> workInstructions : _wilistOlist) {
            for (WorkInstruction workInstruction : workInstructions) {
                if (workInstruction.equalsByKey(inWorkInstruction)) {
                    return workInstructions;
                }
            }
        }
        return null;
    }


    private void logWorkInstructions(@NotNull List<WorkInstruction> inWorkInstructions) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...Adding to accept container listoflist %s", Ecn4Util.concatenateNaturalKeys(inWorkInstructions)));
        }
    }


    //Returns an unmodifiable List<List<WorkInstruction>>
    @NotNull
    public List<List<WorkInstruction>> getListOfList() {
        // The wrapper is a read-only view of the live outer list, so groups added later by update
        // show through it; the inner group lists are not wrapped.
        return Collections.unmodifiableList(_wilistOlist);
    }


    //get twins - list>1
    @NotNull
    public List<List<WorkInstruction>> viewTwins() {
        // Both views build a new outer list but share the inner group lists with this summary.
        List<List<WorkInstruction>> twins = new ArrayList<List<WorkInstruction>>();
        for (List<WorkInstruction> workInstructions : _wilistOlist) {
            if (workInstructions.size() > 1) {
                twins.add(workInstructions);
            }
        }
        return twins;
    }

    @NotNull
    public List<List<WorkInstruction>> viewSingles() {
        List<List<WorkInstruction>> singles = new ArrayList<List<WorkInstruction>>();
        for (List<WorkInstruction> workInstructions : _wilistOlist) {
            // Groups are never empty, so this keeps exactly the one-instruction groups.
            if (workInstructions.size() > 1) {
                continue;
            }
            singles.add(workInstructions);
        }
        return singles;
    }

    /**
     * Adds the groups built from the given work instructions that are not yet present.
     */
    public void update(@NotNull List<WorkInstruction> inWorkInstructions) {
        //Construct an AcceptcotaienrSummary from inWorkInstructions.
        AcceptContainerSummary acceptContainerSummary = new AcceptContainerSummary(inWorkInstructions, _context);
        List<List<WorkInstruction>> listOfList = acceptContainerSummary.getListOfList();
        for (List<WorkInstruction> workInstructions : listOfList) {
            for (WorkInstruction workInstruction : workInstructions) {
                // For a new pair [C, D], C is not found and the pair is added; D is then found
                // inside that just-added group, so the pair is not added a second time.
                List<WorkInstruction> currWorkInstructions = findItem(workInstruction);
                if (currWorkInstructions == null) {
                    //If no match then add the list of Workinstr (TW/SG).
                    _wilistOlist.add(workInstructions);
                }
            }
        }
    }


}
