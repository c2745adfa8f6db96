// Stand-in for the host's parameter service: the app's row of T_BAS_SYSPARAMETER on route sys.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.id.ID;

public class SystemParamServiceHelper {
    /** Merges the values into the FDATA of the row for the app, view type and org, made when missing. */
    public static void saveAppParameter(AppParam param, Map<String, Object> values) {
        DBRoute sys = DBRoute.of("sys");
        Object[] key = {param.getOrgId(), param.getAppId(), param.getViewType()};
        try (DataSet ds = DB.queryDataSet("saveAppParameter", sys,
                "SELECT FID, FDATA FROM T_BAS_SYSPARAMETER WHERE FORGID = ? AND FPARAMID = ? AND FVIEWTYPEID = ?", key)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> data = JSON.parseObject(row.getString("FDATA"));
                data.putAll(values);
                DB.execute(sys, "UPDATE T_BAS_SYSPARAMETER SET FDATA = ? WHERE FID = ?", new Object[]{JSON.toJSONString(data), row.get("FID")});
            } else {
                DB.execute(sys, "INSERT INTO T_BAS_SYSPARAMETER (FID, FORGID, FPARAMID, FVIEWTYPEID, FDATA) VALUES (?, ?, ?, ?, ?)",
                        new Object[]{ID.genLongId(), key[0], key[1], key[2], JSON.toJSONString(new HashMap<>(values))});
            }
        }
    }
}
