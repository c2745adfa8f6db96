// Stand-in for the host's app metadata: a bos_devportal_bizapp record.
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;

public class AppMetadata {
    private final DynamicObject app;

    public AppMetadata(DynamicObject app) {
        this.app = app;
    }

    public DynamicObject getApp() {
        return app;
    }

    public AppMetadata getAppElement() {
        return this;
    }

    public void setDeployStatus(String deployStatus) {
        app.set("deploystatus", deployStatus);
    }
}
