/*
 * Builds one run of the test runner. run parses the scenario, loads the shared rows from
 * master-data.json on the classpath, adds the scenario's own rows entity by entity, fills in user
 * 1 when none is named and returns the runner's output unchanged.
 */
package kd.occ.ococic.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Runner;

/** Runs a scenario through the runner, with the shared master data under the scenario's own rows. */
public final class Scenarios {

    private Scenarios() {
    }

    public static String run(String scenarioJson) {
        JSONObject scenario = JSON.parseObject(scenarioJson);
        JSONObject data = masterData();
        JSONObject own = scenario.getJSONObject("data");
        if (own != null) {
            for (String entity : own.keySet()) {
                JSONArray rows = data.getJSONArray(entity);
                if (rows == null) {
                    data.put(entity, own.getJSONArray(entity));
                } else {
                    // Scenario rows are appended after the master rows of the same entity, so both
                    // are kept; a row whose id repeats a master row is not replaced.
                    rows.addAll(own.getJSONArray(entity));
                }
            }
        }
        scenario.put("data", data);
        // A scenario that names its own user keeps it.
        if (!scenario.containsKey("user")) {
            scenario.put("user", 1);
        }
        return Runner.run(scenario.toJSONString());
    }

    private static JSONObject masterData() {
        // Read fresh on every run, so rows added by one scenario never carry over to the next.
        try (InputStream in = Scenarios.class.getClassLoader().getResourceAsStream("master-data.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
