// Stand-in for the host's permission service: the stand-in keeps no user app cache.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
    public static void clearAllUserAppCache() {
        // 替身不缓存用户应用
    }
}
