// Stand-in for the host's product-setting service contract.
package kd.bos.product;

public interface ICoreProductSettingService {
    void clearAllCache();
}
