// Stand-in for the tracking-number recognition server: the rules of kuaidi100.json ({comCode, name, pattern}) in the data folder.
package kd.scm.common.kuaidi100.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class KuaidiMatchNumberHelper {
    /** {comCode, name} of every rule whose pattern matches the number, in file order. */
    public static List<Map<String, String>> executeMatchLogisticsInfo(String number) {
        List<Map<String, String>> matches = new ArrayList<>();
        for (JSONObject rule : JSON.parseArray(Store.read("kuaidi100.json", "[]"), JSONObject.class)) {
            if (number != null && number.matches(rule.getString("pattern"))) {
                matches.add(Map.of("comCode", rule.getString("comCode"), "name", rule.getString("name")));
            }
        }
        return matches;
    }
}
