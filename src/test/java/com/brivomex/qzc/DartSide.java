/*
 * main passes the command-line calls into the JUnit run through a system property, since JUnitCore
 * creates the test instance itself; start reads them back and prints each reply. send is also how
 * MainActivityTest calls the app.
 */
package com.brivomex.qzc;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: plays the Dart side. It launches MainActivity under Robolectric, sends the calls given
 * on the command line ("channel method key=value ...", calls split by ';') through the activity's
 * engine and prints each reply. Not a test: its name keeps it out of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    public static void main(String[] args) {
        // Words are joined with spaces and start re-splits on ';' and whitespace, so "a b ; c d"
        // and "a b;c d" give the same two calls.
        System.setProperty("dartside.calls", String.join(" ", args));
        org.junit.runner.Result run = JUnitCore.runClasses(DartSide.class);
        run.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (String call : System.getProperty("dartside.calls").split(";")) {
            String[] words = call.trim().split("\\s+");
            // Pieces with fewer words than a channel and a method, such as the empty one after a
            // trailing ';', are skipped.
            if (words.length < 2) continue;
            Object reply = send(activity, words[0], words[1],
                    Arrays.copyOfRange(words, 2, words.length));
            System.out.println(call.trim() + " -> " + reply);
        }
    }

    /**
     * Sends one call over the activity's engine, arguments given as "key=value". Returns the
     * success value, the error code, or "notImplemented".
     */
    public static Object send(MainActivity activity, String channel, String method,
            String... arguments) {
        Map<String, Object> map = new HashMap<>();
        for (String argument : arguments) {
            // Limit 2 keeps later '=' in the value: "filePath=a=b" gives key filePath and value
            // "a=b"; values stay strings, and a word with no '=' throws
            // ArrayIndexOutOfBoundsException.
            String[] keyValue = argument.split("=", 2);
            map.put(keyValue[0], keyValue[1]);
        }
        // A one-slot array lets the anonymous Result store the reply; it is read right after send,
        // so a handler that answers later leaves null here.
        Object[] reply = new Object[1];
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel,
                new MethodCall(method, map), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply[0] = errorCode;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "notImplemented";
                    }
                });
        return reply[0];
    }
}
