/*
 * Forwards a call to an external platform API through the integration service, after logging the
 * connection type, source system and API code.
 */
package kd.scm.pbd.common.helper;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.isc.IscServiceHelper;

/**
 * 经集成云调用外部数据平台接口
 */
public class PbdApiCallHelper {

	private static final Log log = LogFactory.getLog(PbdApiCallHelper.class);

	public static Object call(String contype, String syssourceNumber, String platformApiNumber, Map<String, Object> params) {
		log.info("调用集成云：contype={}, syssource={}, api={}", contype, syssourceNumber, platformApiNumber);
		// contype is only logged; invoke receives just the source-system code, the API code and
		// the params.
		return IscServiceHelper.invoke(syssourceNumber, platformApiNumber, params);
	}
}
