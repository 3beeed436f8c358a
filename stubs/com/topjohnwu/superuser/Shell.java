package com.topjohnwu.superuser;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for libsu's {@code Shell} (not served by a registry): only the calls that the lock-screen
 * action makes. It answers as a device without root does: every root command fails, and the
 * callback hears so.
 */
public final class Shell {
    private Shell() {}

    public static final class Config {
        private static int flags;
        private static boolean verbose;

        private Config() {}

        public static void setFlags(int value) { flags = value; }

        public static void verboseLogging(boolean enabled) { verbose = enabled; }
    }

    /** The outcome of a command. */
    public static final class Result {
        private final int code;

        Result(int code) { this.code = code; }

        public int getCode() { return code; }

        public boolean isSuccess() { return code == 0; }

        public List<String> getOut() { return Collections.emptyList(); }
    }

    public interface ResultCallback {
        void onResult(Result result);
    }

    /** Commands to run in a root shell. */
    public static final class Job {
        private final String[] commands;

        Job(String[] commands) { this.commands = commands; }

        /** Runs the commands; without root no shell starts, so the result is a failure. */
        public void submit(ResultCallback callback) {
            if (callback != null) callback.onResult(new Result(1));
        }
    }

    public static Job su(String... commands) {
        return new Job(commands);
    }
}
