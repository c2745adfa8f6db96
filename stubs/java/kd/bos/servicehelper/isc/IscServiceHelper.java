// Stand-in for the integration platform and the external data platform behind it: isc.json ({"API_NUMBER": [records]}) in the data folder.
package kd.bos.servicehelper.isc;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class IscServiceHelper {
    /** The first record of the API whose fields equal the call's params, or null. */
    public static Object invoke(String sysSourceNumber, String apiNumber, Map<String, Object> params) {
        JSONObject all = JSON.parseObject(Store.read("isc.json", "{}"));
        if (all.containsKey(apiNumber)) {
            for (JSONObject record : all.getJSONArray(apiNumber).toJavaList(JSONObject.class)) {
                if (params.entrySet().stream().allMatch(p -> Store.equal(record.get(p.getKey()), p.getValue()))) {
                    return record;
                }
            }
        }
        return null;
    }
}
