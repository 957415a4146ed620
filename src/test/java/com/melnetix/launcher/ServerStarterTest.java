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

    private final PrintStream original = System.out;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    @Before
    public void captureOutput() {
        System.setOut(new PrintStream(captured, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(original);
    }

    /** The relay threads may print just after exec returns, so poll for a while. */
    private void awaitLine(String regex) throws InterruptedException {
        for (int i = 0; i < 100 && !hasLine(regex); i++) {
            Thread.sleep(50);
        }
        assertTrue("no line matches " + regex + " in:\n" + captured, hasLine(regex));
    }

    private boolean hasLine(String regex) {
        return Arrays.stream(captured.toString().split("\n")).anyMatch(line -> line.matches(regex));
    }

    @Test
    public void execRelaysEveryLineOfSuccessfulCommands() throws Exception {
        ServerStarter starter = new ServerStarter();
        for (int i = 0; i < 20; i++) {
            assertTrue(starter.exec("echo line-" + i));
        }
        for (int i = 0; i < 20; i++) {
            awaitLine("line-" + i);
        }
        awaitLine(".*\\(exitcode=0\\)");
    }

    @Test
    public void execReturnsFalseOnFailure() throws Exception {
        ServerStarter starter = new ServerStarter();
        assertFalse(starter.exec("ls /no-such-dir"));
        awaitLine(".*no-such-dir.*");
        assertFalse(starter.exec("no-such-program-here"));
    }

    @Test
    public void mainListsRunningProcesses() throws Exception {
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        ServerStarter.main(new String[0]);
        awaitLine(".*\\b" + pid + "\\b.*");
        awaitLine(".*\\(exitcode=0\\)");
    }
}
