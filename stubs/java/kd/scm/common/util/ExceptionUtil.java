// Stand-in for the shared SCM library's exception text helper.
package kd.scm.common.util;

public class ExceptionUtil {
    public static String wrapExceptionErrorInfo(Exception e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
