// Stand-in for the host's app metadata cache: the bos_devportal_bizapp record with that number.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        for (DynamicObject app : Store.load("bos_devportal_bizapp", new QFilter[]{new QFilter("number", "=", appNumber)})) {
            return new AppInfo(app.getString("id"));
        }
        return null;
    }
}
