// Stand-in for the host platform's database access: no physical tables here, so each statement is recorded with its parameters.
package kd.bos.db;

import java.util.Arrays;
import java.util.List;

import kd.bos.host.Trace;

public class DB {

    public static int[] executeBatch(String route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            Trace.add("SQL [" + route + "] " + sql.trim() + " " + Arrays.toString(params.get(i)));
            counts[i] = 1;
        }
        return counts;
    }
}
