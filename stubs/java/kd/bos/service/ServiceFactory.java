// Stand-in for the host's service factory: the stand-in keeps no setting cache, so clearing it does nothing.
package kd.bos.service;

import kd.bos.product.ICoreProductSettingService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICoreProductSettingService.class) {
            return (T) (ICoreProductSettingService) () -> { };
        }
        // Any other service type throws here, unlike the host factory, which returns its
        // registered services.
        throw new IllegalArgumentException(type.getName());
    }
}
