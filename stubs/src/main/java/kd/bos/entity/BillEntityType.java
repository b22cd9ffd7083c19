// Stand-in for the host platform's bill entity type.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, JSONObject json) {
        super(name, json);
    }
}
