// Stand-in for the host's app metadata service over bos_devportal_bizapp records.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.metadata.devportal.AppMetadata;

public class AppMetaServiceHelper {
    /** The app's metadata, or null when there is no such app. */
    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean loadExt) {
        DynamicObject app = Store.find("bos_devportal_bizapp", appId);
        return app == null ? null : new AppMetadata(app);
    }
}
