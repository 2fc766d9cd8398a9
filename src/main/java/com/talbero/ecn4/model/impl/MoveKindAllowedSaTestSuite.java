/*
 * Runs a read action inside a cache template and checks, for pairs of bin position and
 * work-instruction move kind, whether some cached MoveKindAllowed permits that kind at that
 * position. Each table row gives the position, the move kind and the expected answer.
 * isMoveKindAllowed looks up the first matching record through the context's mapper and reports
 * whether one exists.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IMoveKindAllowedMapper;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class MoveKindAllowedSaTestSuite extends Ecn4TestCase {

    @Test
    public void testSimpleMoveKindsAllowed() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // setup
                final IEcn4Context context = inBootstrap.getContext();

                // test
                AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {

                        // Rows are read by position as String, WorkInstructionMoveKind and
                        // Boolean, so each row must keep that order and those types or the casts
                        // below fail. The last row checks that OTHR, allowed at W27B02, is not
                        // allowed at W21B02.
                        final Object[][] testValues = {
                                // positionNbr, workInstructionMoveKind, expectedAllowed
                                {"W27B02", WorkInstructionMoveKind.RECV, true},
                                {"W27B02", WorkInstructionMoveKind.DLVR, false},
                                {"W27B02", WorkInstructionMoveKind.SHFT, false},
                                {"W27B02", WorkInstructionMoveKind.YARD, true},
                                {"W27B02", WorkInstructionMoveKind.DSCH, true},
                                {"W27B02", WorkInstructionMoveKind.LOAD, true},
                                {"W27B02", WorkInstructionMoveKind.SHOB, false},
                                {"W27B02", WorkInstructionMoveKind.RDSC, false},
                                {"W27B02", WorkInstructionMoveKind.RLOD, false},
                                {"W27B02", WorkInstructionMoveKind.OTHR, true},
                                {"W21B02", WorkInstructionMoveKind.OTHR, false},
                        };


                        for (final Object[] outer : testValues) {
                            final String position = (String) outer[0];
                            final WorkInstructionMoveKind moveKind = (WorkInstructionMoveKind) outer[1];
                            final boolean isOK = (Boolean) outer[2];
                            // The failure message is constant, so a failing row is identified only
                            // by the expected and actual booleans.
                            TestCase.assertEquals(String.format("asd"), isOK, isMoveKindAllowed(position, moveKind));
                        }
                    }

                    private boolean isMoveKindAllowed(@NotNull final String inPosition,
                                                      @NotNull final WorkInstructionMoveKind inMoveKind) {

                        final IMoveKindAllowedMapper moveKindAllowedMapper = context.getMoveKindAllowedMapper();
                        // The filter requires both an exact bin name match and that the candidate
                        // allows the move kind. A record for the right bin that forbids the kind
                        // is skipped, so another record for the same bin could still make the
                        // result true.
                        MoveKindAllowed moveKindAllowed = moveKindAllowedMapper.getFirstByFilter(
                                new IDomainObjectFilter<MoveKindAllowed>() {
                                    @Override
                                    public boolean accept(MoveKindAllowed inCandidate) {
                                        if (!inPosition.equals(inCandidate.getBinName())) {
                                            return false;
                                        }

                                        return inCandidate.getMoveKindAllowedFor(inMoveKind);
                                    }
                                }
                        );

                        // A null result means no record matched, which the test reads as not
                        // allowed.
                        return moveKindAllowed != null;
                    }
                };

                // verify
                ActionResult<Void> result = action.execute();
                // The assertions run inside the action, so the test relies on this call to rethrow
                // any failure captured in the result.
                result.throwExceptionIfExists();
            }
        };

        template.initAndExecute();
    }
}
