// Part of the stand-in host: the log of what happened during a run, printed as it happens.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public final class Trace {

    private static final List<String> LINES = new ArrayList<>();

    private Trace() {
    }

    public static void add(String line) {
        LINES.add(line);
        System.out.println(line);
    }

    public static List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static void clear() {
        LINES.clear();
    }
}
