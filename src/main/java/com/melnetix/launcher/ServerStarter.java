/*
 * Runs a shell command as a child process and echoes both of its output streams to this process's
 * standard output on two threads, returning whether the child exited with code zero. exec starts
 * the process, hands it to processStream for the relay threads, waits for exit and then joins both
 * threads before printing the exit code and destroying the process. The stderr thread also sets
 * the shared completed flag when a line contains the startup marker.
 */
package com.melnetix.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * 启动TongWeb服务器.
 *
 */
public class ServerStarter {

    /**
     * Set by the stderr relay thread on the first line containing the startup marker; never reset.
     */
    private boolean completed = false;
    private Process serverProc = null;

    /**
     * Blocks until the child exits and both streams end; returns false on a nonzero exit code or
     * on any exception, such as a command that cannot start.
     */
    public boolean exec(String cmd) {
        boolean success = false;
        try {
            serverProc = Runtime.getRuntime().exec(cmd);

            // Both pipes are drained from the start, so the child cannot stall on a full pipe
            // buffer.
            Thread[] relayThreads = processStream(serverProc);

            //等待服务器进程结束
            int exitcode = serverProc.waitFor();
            // The relay threads finish the child's last lines before the exit line is printed and
            // before destroy closes the pipes.
            for (Thread relayThread : relayThreads) {
                relayThread.join();
            }
            System.out.println("MelneTix server process exit (exitcode=" + exitcode + ")");

            if (exitcode == 0) {
                success = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            //destroy server process
            if (serverProc != null) {
                // Runs on success and on failure, so a child left running after an interrupted
                // wait is killed.
                serverProc.destroy();
            }
        }
        return success;
    }

    private Thread[] processStream(Process process) {
        final BufferedReader errorInputBuffer =
                new BufferedReader(new InputStreamReader(process.getErrorStream()));

        class MonitorThread extends Thread {

            MonitorThread() {
                //设置子进程监控线程名称
                setName("child-process-monitor-thread");
            }

            @Override
            public void run() {
                String str = "";
                try {
                    while ((str = errorInputBuffer.readLine()) != null) {
                        System.out.println(str);
                        // Once completed is true, the substring search is skipped for later lines.
                        if (!completed && str.indexOf("MelneTix server startup complete")>-1) {
                            completed = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Killing the child on a read error lets waitFor in exec return.
                    process.destroy();
                }
            }
        }
        Thread monitorThread = new MonitorThread();

        final BufferedReader inputBuffer = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread inputThread = new Thread() {
            @Override
            public void run() {
                String str = "";
                try {
                    while ((str = inputBuffer.readLine()) != null) {
                        System.out.println(str);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        monitorThread.start();
        inputThread.start();
        return new Thread[] {monitorThread, inputThread};
    }

    public static void main(String[] args) throws Exception{
        ServerStarter starter = new ServerStarter();
        // Example command: its output arrives through the stdout thread.
        String cmd = "cmd /c tasklist ";
        starter.exec(cmd);
    }
}
