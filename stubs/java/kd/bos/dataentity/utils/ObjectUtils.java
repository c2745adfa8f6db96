// Stand-in for the host's kd.bos.dataentity.utils.ObjectUtils.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof Collection && ((Collection<?>) o).isEmpty()
                || o instanceof Map && ((Map<?, ?>) o).isEmpty() || "".equals(o);
    }
}
