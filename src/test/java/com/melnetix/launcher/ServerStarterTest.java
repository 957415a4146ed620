/*
 * Tests ServerStarter by redirecting System.out into a buffer before each test, restoring it
 * afterwards, and asserting on exec's return values and on the printed text, including the
 * exit-code line.
 */
package com.melnetix.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerStarterTest {

    /**
     * Kept so restoreOutput can reinstate the real stream after each test, even a failing one.
     */
    private final PrintStream original = System.out;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    @Before
    public void captureOutput() {
        // Autoflush pushes each printed line into the buffer at once, so assertions see complete
        // output.
        System.setOut(new PrintStream(captured, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(original);
    }

    private void assertLine(String regex) {
        // Passes if any single newline-separated line fully matches regex; on failure, the message
        // shows the whole capture.
        assertTrue("no line matches " + regex + " in:\n" + captured,
                Arrays.stream(captured.toString().split("\n")).anyMatch(line -> line.matches(regex)));
    }

    @Test
    public void execRelaysEveryLineOfSuccessfulCommands() {
        ServerStarter starter = new ServerStarter();
        for (int i = 0; i < 20; i++) {
            assertTrue(starter.exec("echo line-" + i));
            // The child's line is relayed before exec prints the exit line and returns.
            assertTrue(captured.toString()
                    .endsWith("line-" + i + "\nMelneTix server process exit (exitcode=0)\n"));
        }
    }

    @Test
    public void execReturnsFalseOnFailure() {
        ServerStarter starter = new ServerStarter();
        assertFalse(starter.exec("ls /no-such-dir"));
        assertLine(".*no-such-dir.*");
        assertFalse(starter.exec("no-such-program-here"));
    }

    @Test
    public void mainListsRunningProcesses() throws Exception {
        // On common JVMs the runtime name reads pid@host, so the part before @ is this JVM's
        // process id.
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        ServerStarter.main(new String[0]);
        // The word boundaries stop the pid from matching inside a longer number.
        assertLine(".*\\b" + pid + "\\b.*");
        assertLine(".*\\(exitcode=0\\)");
    }
}
