/*
 * Drives the interactive console by writing lines into a pipe that stands in for standard input,
 * then checks the effects in two places: the text logged by the command-line processor and the
 * domain model. Besides putting its two flags, settings swaps System.in for the pipe and attaches
 * a writer appender, so the test method can type lines and wait for output. The effects show up
 * asynchronously, so each check polls against a 10-second deadline.
 */
package com.talbero.ecn4.operator;

import com.talbero.ecn4.Ecn4StartedTestBase;
import com.talbero.ecn4.commandline.Ecn4CommandLineProcessor;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Container;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * The interactive console on standard input (INTERACTIVE, with the remote command server off).
 */
public class OperatorConsoleTest extends Ecn4StartedTestBase {

    /**
     * Write end of the pipe whose read end becomes System.in; it is created in settings, so type
     * only works after settings has run.
     */
    private PipedOutputStream _stdin;
    /**
     * Collects each message of the command-line processor's logger, one per line; awaitConsole
     * counts text in it.
     */
    private final StringWriter _console = new StringWriter();

    @Override
    protected void settings(@NotNull Map<String, String> inSettings) {
        inSettings.put("com.talbero.ecn4.INTERACTIVE", "true");
        inSettings.put("com.talbero.ecn4.remotecommands.ENABLED", "false");
        try {
            _stdin = new PipedOutputStream();
            System.setIn(new PipedInputStream(_stdin));
        } catch (IOException e) {
            // Connecting the piped streams can throw IOException, which settings cannot declare,
            // so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // The "%m%n" layout writes the bare message and a newline, so no timestamps or levels end
        // up in the counted text.
        Logger.getLogger(Ecn4CommandLineProcessor.class).addAppender(new WriterAppender(new PatternLayout("%m%n"), _console));
    }

    @Test
    public void consoleUpdatesRemovesHelpsAndQuits() throws Exception {
        type("h");
        // Counts are cumulative: "h" gives 1, then "nonsense" also prints the help, giving 2.
        awaitConsole("? -> this help", 1);
        type("nonsense");
        awaitConsole("? -> this help", 2);
        // a bad key is logged and the console reads the next line
        type("xu CONTAINER 9999 remarks X");
        type("h");
        // A third help line proves the console kept reading after the failed update on key 9999.
        awaitConsole("? -> this help", 3);

        type("xu CONTAINER 1003 remarks \"CHECKED\"");
        // Polls every 50 ms for up to 10 s; the assert that follows reports the value the update
        // left.
        long deadline = System.currentTimeMillis() + 10000;
        while (!"CHECKED".equals(container(1003L).getRemarks()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        Assert.assertEquals(container(1003L).getRemarks(), "CHECKED");

        // a container and its position are the two parts of one split object: removed together
        type("xr CONTAINER 1006");
        type("xr CONTAINER_POSITION 1006");
        deadline = System.currentTimeMillis() + 10000;
        while (container(1006L) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        Assert.assertNull(container(1006L));

        // "q" stops the program; waitForStopCompleted blocks until the stop has finished.
        type("q");
        _launcher.waitForStopCompleted();
    }

    private void type(String inLine) throws IOException {
        // The newline ends the line for the console's reader, and flush pushes the bytes through
        // the pipe at once.
        _stdin.write((inLine + "\n").getBytes(StandardCharsets.US_ASCII));
        _stdin.flush();
    }

    private void awaitConsole(String inText, int inCount) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Counts occurrences by splitting on the quoted literal with limit -1, which keeps
        // trailing empty pieces: "a X b X" split on "X" gives 3 pieces, so 2 matches. The quoting
        // keeps "?" from acting as a regex metacharacter.
        while (_console.toString().split(java.util.regex.Pattern.quote(inText), -1).length - 1 < inCount
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // The whole console text is the failure message, so a miss shows what was actually logged.
        Assert.assertEquals(_console.toString().split(java.util.regex.Pattern.quote(inText), -1).length - 1, inCount, _console.toString());
    }

    private Container container(final long inKey) {
        // Reads inside an AbstractReadAction so the mapper is used within an action; the value is
        // null when no container has the key.
        ActionResult<Container> result = new AbstractReadAction<Container>(context()) {
            @Override
            protected void run(ActionResult<Container> inResult) {
                inResult.setResultValue(context().getContainerMapper().getByKey(inKey));
            }
        }.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }
}
