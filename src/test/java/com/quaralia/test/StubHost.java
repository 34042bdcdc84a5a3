/*
 * Runs one stubs host through Maven as a child process and hands its start values to a test. The
 * constructor builds the command and starts the process with stderr merged into stdout. A daemon
 * thread copies every output line to a log under target and passes the READY line through a
 * one-slot queue. The constructor waits on that queue, then splits the line into name=value pairs
 * that get returns. close ends the whole process tree, gently first and forcibly if a wait fails.
 */
package com.quaralia.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts a stubs/ host as a child process with the README's command
 * (mvn -q -f stubs/pom.xml -P&lt;host&gt; compile exec:exec), waits for its READY line, reads its
 * name=value pairs and ends it (with its children) on close.
 */
public class StubHost implements AutoCloseable
{
    private final Process process;

    private final Map<String, String> values = new HashMap<>();

    private final File log;

    public StubHost(String host, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("mvn", "-q", "-B", "-Dstyle.color=never", "-f", "stubs/pom.xml", "-P" + host,
                "compile", "exec:exec"));
        if (args.length > 0) {
            // All arguments travel as one space-joined property value, so ("ks1", "ks2") becomes
            // the single argument -Dstubs.args=ks1 ks2.
            cmd.add("-Dstubs.args=" + String.join(" ", args));
        }
        log = new File("target/stub-" + host + ".log");
        // Without the folder the PrintWriter cannot create the log. Its IOException ends the
        // reader, which then offers "", so the constructor fails at once.
        log.getParentFile().mkdirs();
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // One slot is enough: the constructor takes exactly one line, either the READY line or the
        // empty end marker.
        BlockingQueue<String> ready = new ArrayBlockingQueue<>(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                    java.io.PrintWriter out = new java.io.PrintWriter(log, "UTF-8")) {
                String line;
                while ((line = in.readLine()) != null) {
                    out.println(line);
                    out.flush();
                    if (line.contains("READY ")) {
                        // Cutting at "READY " drops any text Maven prints before it on the same
                        // line.
                        ready.offer(line.substring(line.indexOf("READY ")));
                    }
                }
            }
            catch (IOException e) {
                // the host ended
            }
            // Offered when the output ends, so a host that dies before READY wakes the constructor
            // at once; the empty string marks failure.
            ready.offer("");
        }, "stub-" + host);
        reader.setDaemon(true);
        reader.start();
        // Allows up to ten minutes for the Maven compile and the host start; on timeout, poll
        // returns null.
        String line = ready.poll(10, TimeUnit.MINUTES);
        if (line == null || line.isEmpty()) {
            close();
            throw new IllegalStateException("stub host " + host + " did not start, see " + log);
        }
        for (String part : line.substring("READY".length()).trim().split("\\s+")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                values.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
    }

    /** A value from the READY line. */
    public String get(String name) {
        // Null for any name not on the READY line.
        return values.get(name);
    }

    @Override
    public void close() {
        // Descendants are collected before the parent is destroyed, because once it ends its
        // children can no longer be reached through it.
        List<ProcessHandle> children = new ArrayList<>();
        process.descendants().forEach(children::add);
        children.forEach(ProcessHandle::destroy);
        process.destroy();
        // A child that outlives its 30 seconds makes get throw, which sends everything to the
        // forcible path. waitFor on the parent only returns false on timeout.
        try {
            for (ProcessHandle child : children) {
                child.onExit().get(30, TimeUnit.SECONDS);
            }
            process.waitFor(30, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            children.forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }
}
