/*
 * Creates a basedata control strategy from a class name by reflection, through its no-argument
 * constructor.
 */
package kd.scm.pbd.business.bdcontrol;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 按方案的实现类名创建控制策略
 */
public class BasedataControlFactory {

    private static final Log log = LogFactory.getLog(BasedataControlFactory.class);

    /**
     * 类名对应的新实例，无法创建时返回null
     */
    public static IBasedataControl getInstances(String className) {
        try {
            Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
            // A class that loads but does not implement IBasedataControl also gives null, with no
            // warning logged.
            return instance instanceof IBasedataControl ? (IBasedataControl) instance : null;
        } catch (Exception e) {
            log.warn("基础资料控制类{0}创建失败", className, e);
            return null;
        }
    }
}
