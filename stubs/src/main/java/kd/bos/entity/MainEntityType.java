// Stand-in for the host platform's main entity type (a bill, a basedata or a form), read from metadata/<entity>.json.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final JSONObject json;

    public MainEntityType(String name, JSONObject json) {
        super(name, null, json);
        this.json = json;
    }

    public List<String> getPlugins() {
        List<String> plugins = new ArrayList<>();
        JSONArray arr = json.getJSONArray("plugins");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                plugins.add(arr.getString(i));
            }
        }
        return plugins;
    }

    public JSONObject getJson() {
        return json;
    }
}
