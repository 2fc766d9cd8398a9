/*
 * Plays a STAF script session against the started program, with STAF enabled under a fixed
 * instance id. The test registers its own STAF handle as the player and sends its handle number to
 * the runner maker's queue. It reads the new runner's handle from the MakeScriptRunner reply. Each
 * play then sends one command to that runner and waits for one script output, so commands and
 * answers pair up in order. Shutdown comes last, and the test waits for the program to stop.
 */
package com.talbero.ecn4.staf;

import java.util.Map;

import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFQueueMessage;
import com.ibm.staf.STAFResult;
import com.talbero.ecn4.Ecn4StartedTestBase;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.xpscache.staf.StafHelper;
import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * A script player (here the test, as StafScriptPlayerSimulator does it) asks the started program's runner
 * maker for a script runner over the STAF queues and plays commands through it.
 */
public class StafScriptPlaybackTest extends Ecn4StartedTestBase {

    /**
     * Both the configured instance id and the prefix of every queue name, so the two must match.
     */
    private static final String INSTANCE_ID = "ECN4TEST";

    @Override
    protected void settings(@NotNull Map<String, String> inSettings) {
        inSettings.put("com.talbero.ecn4.staf.ENABLED", "true");
        inSettings.put("com.talbero.ecn4.staf.INSTANCE_ID", INSTANCE_ID);
    }

    @Test
    public void playsScriptCommandsAgainstTheProgram() throws Exception {
        STAFHandle player = new STAFHandle("player");
        try {
            // The message body is the player's handle number as text; rc 0 means STAF accepted the
            // message.
            Assert.assertEquals(StafHelper.sendMsgToQueueByName(String.valueOf(player.getHandle()), "MakeScriptRunner",
                                                                INSTANCE_ID + "/ScriptRunnerMaker", player).rc, 0);
            // The reply text is the runner's handle id, which every later play addresses.
            int runner = Integer.parseInt(receive(player, "MakeScriptRunner"));

            Assert.assertEquals(play(player, runner, "ping"), "Pong");
            Assert.assertEquals(play(player, runner, "DBUpdate(containers, TEST0000003, _locSlot, 331A01.A)"),
                                "Attribute >_locSlot< set to >331A01.A< in TEST0000003");
            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), context());
            // Verifies in the model that DBUpdate really set the slot, not only that the reply
            // text matches.
            Assert.assertEquals(container.getLocSlot(), "331A01.A");
            Assert.assertEquals(play(player, runner, "NoSuchCommand(1)"), "---Unknown command >NoSuchCommand(1)<---");
            // DBUpdate with too few arguments fails while the command is built, and only the error
            // prefix is checked.
            Assert.assertTrue(play(player, runner, "DBUpdate(containers)").startsWith("---Error creating command"));

            Assert.assertEquals(play(player, runner, "Shutdown"), "Shutdown OK");
            _launcher.waitForStopCompleted();
        } finally {
            // Unregisters the player handle even when an assert fails.
            StafHelper.unregister(player);
        }
    }

    @NotNull
    private static String play(@NotNull STAFHandle inPlayer, int inRunner, @NotNull String inCommand) {
        Assert.assertEquals(StafHelper.sendMsgToQueueByHandleId(inCommand, INSTANCE_ID + "/Script", inRunner, inPlayer).rc, 0);
        return receive(inPlayer, INSTANCE_ID + "/ScriptOutput");
    }

    @NotNull
    private static String receive(@NotNull STAFHandle inPlayer, @NotNull String inType) {
        // Waits up to 30000 ms for a message of the given type; a non-zero rc fails with STAF's
        // result text.
        STAFResult result = StafHelper.getMsgFromQueue(inType, 30000, inPlayer);
        Assert.assertEquals(result.rc, 0, "no " + inType + " message: " + result.result);
        // The raw result is parsed as a queue message, and its payload is the reply string.
        return (String) new STAFQueueMessage(result.result).message;
    }
}
