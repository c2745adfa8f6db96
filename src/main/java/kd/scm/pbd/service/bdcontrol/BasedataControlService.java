/*
 * Runs the basedata control checks set up for a registered bill and one operation type. getScheme
 * finds the bill in pbd_billregister and loads the schemes for that bill and operation that have
 * status "C", enable "1" and group control type "1". validator creates each scheme's defaultclass
 * through BasedataControlFactory, runs its process method, and merges every returned map into one
 * result. The result also carries a "schemetype" entry holding a scheme's group number.
 */
package kd.scm.pbd.service.bdcontrol;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.bdcontrol.BasedataControlFactory;
import kd.scm.pbd.business.bdcontrol.IBasedataControl;
import kd.scm.pbd.service.IBasedataControlService;

public class BasedataControlService implements IBasedataControlService {

    /**
     * 基础资料控制验证服务
     * @param billname    单据编码
     * @param actiontype  操作类型
     * @param billidSet      单据id集合
     * @param objcol      单据动作对象集合
     * @throws Exception
     */
    public Map validator(String billname, String actiontype, Set billidSet, DynamicObjectCollection objcol) throws Exception {
        // 多有的验证结果
        Map<String, Map<String, Object>> result = new HashMap<>(64);
        // 查询所有的基础资料方案
        DynamicObjectCollection schemecol = this.getScheme(billname, actiontype);
        // 单据未注册时没有方案可验证
        if (schemecol == null) {
            // An unregistered bill gives an empty map, not null, so callers can iterate the result
            // without a null check.
            return result;
        }
        //逐个实现验证动作
        for (DynamicObject scheme : schemecol) {
            String defaultclass = (String) scheme.get("defaultclass");
            // A scheme with no defaultclass is skipped without any error.
            if (defaultclass == null) {
                continue;
            }

            IBasedataControl iBasedataControl = BasedataControlFactory.getInstances(defaultclass);

            // A class name the factory cannot instantiate is treated differently from a missing
            // name: it stops the whole validation with a RuntimeException that names the class.
            if (iBasedataControl == null) {

                throw new RuntimeException(String.format(ResManager.loadKDString("“%s”初始化失败。","BasedataControlService_1","scm-pbd-mservice", new Object[0]), defaultclass));

            }
            // 执行验证策略
            result.putAll(iBasedataControl.process(scheme, billname, billidSet, objcol));
            // 传入验证类型
            Map map = new HashMap();
            map.put("schemetype", scheme.getString("group.number"));

            // The "schemetype" key is replaced on every loop pass, so afterwards it holds the
            // group number of the last scheme processed. The putAll above also lets later schemes
            // overwrite earlier results that share a key.
            result.put("schemetype", map);
        }

        return result;
    }

    /**
     * 查询所有的基础资料方案
     * @param billname
     * @param actiontype
     */
    private DynamicObjectCollection getScheme(String billname, String actiontype) {

        QFilter number = new QFilter("billentity.number", "=", billname);
        DynamicObjectCollection registerbills = QueryServiceHelper.query("pbd_billregister", "id,billentity.number", new QFilter[]{number});
        if (registerbills == null || registerbills.size() == 0) {
            // Returning null is how validator tells an unregistered bill apart from a registered
            // bill that has no matching schemes.
            return null;
        }

        String selector = "defaultclass,billentity.id,group,group.number,group.controltype,group.defaultclass,operationfield,controlmode,tooltips,filtergridtext_tag,filterpagenew_tag";
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter operationfield = new QFilter("operationfield", "=", actiontype);
        // If several registrations match the bill number, only the first one's id is used.
        QFilter billentity = new QFilter("billentity.id", "=", registerbills.get(0).getLong("id"));
        QFilter controltype = new QFilter("group.controltype", "=", "1");
        return QueryServiceHelper.query("pbd_scheme", selector, new QFilter[] { status, enable, billentity, controltype, operationfield });
    }

}
