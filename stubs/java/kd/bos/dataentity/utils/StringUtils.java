// Stand-in for the host's kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            sb.append(i > 0 ? separator : "").append(items[i]);
        }
        return sb.toString();
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
