package kd.scm.pbd.business.bdcontrol;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 基础资料控制策略
 */
public interface IBasedataControl {

    /**
     * 按控制方案校验单据，返回 单据id -> 控制结果
     */
    Map<String, Map<String, Object>> process(DynamicObject scheme, String billname, Set billidSet, DynamicObjectCollection objcol);
}
