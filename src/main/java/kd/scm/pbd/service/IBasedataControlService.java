package kd.scm.pbd.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 基础资料控制验证服务
 */
public interface IBasedataControlService {

    /**
     * @param billname    单据编码
     * @param actiontype  操作类型
     * @param billidSet   单据id集合
     * @param objcol      单据动作对象集合
     */
    Map validator(String billname, String actiontype, Set billidSet, DynamicObjectCollection objcol) throws Exception;
}
