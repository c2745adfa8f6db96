/*
 * Runs one configured external-data rule for a business object: it maps the object's fields into
 * request parameters and lets enabled plugins add to or override them. It then either reuses a
 * stored standard record or calls the integration platform and saves the mapped response. The
 * reply is shaped by the API purpose code: field check (A), field fill (B), display reference (C)
 * or raw pass-through (E), with matching output plugins merged in. An instance holds the model,
 * the business object and an org id, and is run through call(). Exceptions are not thrown to the
 * caller; they come back as a map with success=false.
 */
package kd.scm.pbd.service.credit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.scm.pbd.common.entity.ParseFieldMapping;
import kd.scm.pbd.common.entity.PbdServiceCalllogEntity;
import kd.scm.pbd.common.entity.PluginModel;
import kd.scm.pbd.common.entity.ProgrammeParserModel;
import kd.scm.pbd.common.helper.PbdApiCallHelper;
import kd.scm.pbd.common.helper.PbdServiceHandlerHelper;
import kd.scm.pbd.common.helper.PbdServiceRuleMappingHelper;
import kd.scm.pbd.common.helper.PbdStandardApiMapperHelper;
import kd.scm.pbd.common.utils.PbdBussinessInfoUtils;
import kd.scm.pbd.common.utils.PbdServiceCalllogUtils;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesCheckParseService;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesFillParseService;
import kd.sdk.scm.pbd.extpoint.IBusinessRulesRequestParseService;

/**
 *<p> 标准接口服务<p>
 *<p> 输入情况下直接取接口配置的标准数据源<p>
 *<p> 输出情况下先取第一步标准数据源数据、取不到在调用集成云<p>
 */
public class StandardApiService implements Callable<Object> {
	
	/**
	 * Platform API numbers whose display-purpose (C) replies get isBillView=true in reduceResult.
	 */
	private static final List<String> BaseInfo = Arrays.asList(
			"SCM_QICHACHA_GETINFO", "SRM_TYC_BASEINFO_NORMAL","SRM_KD_CLOUD_GETCOMPANYINFO","SCM_QIXINBAO_GETONLINEINFO");
	
	/**
	 * Value openStatusLink must equal before the external platform may be called when no stored
	 * record was used; any other value, null included, ends in an error.
	 */
	private static final String LINK_OPENING ="2";
	
	private static Log log = LogFactory.getLog(StandardApiService.class);
	//处理事件
	private ProgrammeParserModel model;
	//主动方业务数据
	private DynamicObject dy;
	//获取名称组织
	private Long orgId;
	
	/**
	 * Only stores the references; nothing is checked until doExeBusinessRules runs.
	 */
	public StandardApiService(ProgrammeParserModel model,DynamicObject dy,Long orgId) {
		this.model = model;
		this.dy = dy;
		this.orgId = orgId;
	}
	
	/**
	 * Delegates to doExeBusinessRules, so like it, an Exception comes back as a failure map rather
	 * than being thrown.
	 */
	@Override
	public Object call() {
		return doExeBusinessRules();
	}
	
	/**
	 * Steps run in a fixed order: check configuration, build mappings, run input plugins,
	 * optionally read storage, build parameters, then take the stored path or the external path,
	 * and finally shape the reply in reduceResult.
	 */
	public Object doExeBusinessRules() {
		
		try {
			
			log.info("model={}",SerializationUtils.toJsonString(model));
			
			//1.获取接口业务用途
			String apipurpose = model.getApipurpose();
			//2.获取标准接口数据源
			DynamicObject standardDy =  model.getLoadSingleStandardapi();
			if (standardDy == null) {
				throw new KDBizException(ResManager.loadKDString("标准接口未配置，请前往“供应商协同云>基础资料>标准接口数据源”配置标准接口数据源。", "StandardApiService_6", "scm-pbd-mservice", new Object[] {}));
			}
			//3.获取标准数据源单据体
			Long entryEntityId = model.getStandardEntryEntityId();
			// Both missing-configuration cases raise the same message key, StandardApiService_6.
			if (entryEntityId == null) {
				throw new KDBizException(ResManager.loadKDString("标准接口未配置，请前往“供应商协同云>基础资料>标准接口数据源”配置标准接口数据源。", "StandardApiService_6", "scm-pbd-mservice", new Object[] {}));
			}

			List<ParseFieldMapping> inputMapping = PbdServiceRuleMappingHelper.inputMapping(dy, model, 
					standardDy, entryEntityId);
			log.info("inputMapping={}",SerializationUtils.toJsonString(inputMapping));
			List<ParseFieldMapping> outputMapping = PbdServiceRuleMappingHelper.outputMapping(dy, model, 
					standardDy, entryEntityId);
			log.info("outputMapping={}",SerializationUtils.toJsonString(outputMapping));

			//3.1.获取有效时间 0表示不取第三表标准数据体，走第三方接口
			Integer effectiveness = model.getEffectiveness();
			//3.2.标准单据标识
			String standardBillKey = model.getStandardBillKey();
			//3.3.单据体标识
			List<String> entityKeys = model.getStandardEntityKeys();
			
			DynamicObject load = null;//库内部
			Map<String,Object> resultMap = new HashMap<>(inputMapping.size()*2);
			// Keyed by thirdField, so if two mappings share a thirdField the later one replaces
			// the earlier; the map goes to plugins as the second assembelRequest argument.
			for (ParseFieldMapping mapping:inputMapping) {
				Map<String,Object> mappingData = new HashMap<>(16);
				mappingData.put("thirdField", mapping.getThirdField());
				mappingData.put("thirdValue", mapping.getThirdValue());
				mappingData.put("targetField", mapping.getTargetField());
				mappingData.put("targetValue", mapping.getTargetValue());
				mappingData.put("targetEntry", mapping.getTargetEntry());
				mappingData.put("sourceField", mapping.getSourceField());
				mappingData.put("sourceValue", mapping.getSourceValue());
				mappingData.put("sourceEntry", mapping.getSourceEntry());
				resultMap.put(mapping.getThirdField(), mappingData);
			}
			Map<String,Object> entryKeyPluginResult = new HashMap<>(8);
			// Must run before loadByDB, because the plugins fill entryKeyPluginResult, which the
			// lookup reads.
			Map<String,Object> executeInputPlugin = executeInputPlugin(dy, model, apipurpose, resultMap, entryKeyPluginResult);
			// When effectiveness is 0, load stays null, so the code always reaches the link check
			// and the external call.
			if (effectiveness != 0 ) {//有有效时间优先取库内部
				load = PbdBussinessInfoUtils.loadByDB(
						entryKeyPluginResult, inputMapping, 
						effectiveness, standardBillKey,entityKeys);
			}
			
			//标准字段 调用
			Map<String,Object> params = buildCallParams(apipurpose,inputMapping,executeInputPlugin);
			//标准结果集
			Object standardResult = null;
			//是标准调用 A不是 B是
			String isFree ="A";
			
			// Stored-record path: isFree becomes "B" and no external call is made.
			if (load != null) {//标准数据体取到了--直接用
				
				standardResult = PbdStandardApiMapperHelper.parseDyToObjectResult(load, model, outputMapping);
				isFree ="B";
				
				return reduceResult(apipurpose, outputMapping, load, standardResult, params, isFree);
			}else {
				 String openStatusLink = model.getOpenStatusLink();
				 // Reached only when no stored record was found.
				 if (!LINK_OPENING.equals(openStatusLink)) {
					 throw new KDBizException(ResManager.loadKDString("未连接第三方数据平台，请先配置“供应商协同云>基础资料>外部数据对接配置>连接配置”，再查询 。", "StandardApiService_1", "scm-pbd-mservice", new Object[] {}));
				 }
			}
			
			//参数不为空才调用第三方接口
			log.info("调用集成云参数SyssourceNumber={},PlatformApiNumber={},params={}",
					model.getSyssourceNumber(),model.getPlatformApiNumber(),SerializationUtils.toJsonString(params));
			//调用第三方接口
			Object result = PbdApiCallHelper.call(model.getContype(),model.getSyssourceNumber(), 
					model.getPlatformApiNumber(), params);
			
			log.info("调用集成云返回result={}",SerializationUtils.toJsonString(result));

			// A null response skips mapping and saving, so reduceResult gets null load and null
			// standardResult; purposes C and E still report success=true.
			if (result != null) {
				//第三方数据库映射标准字段
				Object standardObject = PbdStandardApiMapperHelper.parseResultToStandardBillKey(model, outputMapping, result);
				// Looks up again with -1 instead of the configured effectiveness; the record
				// found, or null, goes to parseResultToStandardDy, whose returned object replaces
				// load so purpose C can return its pk.
				DynamicObject load0 = PbdBussinessInfoUtils.loadByDB(
						entryKeyPluginResult, inputMapping, 
						-1, standardBillKey, entityKeys);
				//更新或者保存
				load = PbdStandardApiMapperHelper.parseResultToStandardDy(load0,model, inputMapping, outputMapping, standardObject,orgId);
				 standardResult = standardObject;
			}
			// isFree stays "A" on this path.
			return reduceResult(apipurpose, outputMapping, load, standardResult, params, isFree);
			
		} catch (Exception e) {
			// Catches configuration, plugin, external-call and reply-shaping errors alike; the
			// exception message becomes the reply message, and a call log with isFree "A" and no
			// params is still attached.
			log.warn("接口调用异常",e);
			Map<String, Object> result = new HashMap<>(8);
			result.put("success", false);
			result.put("message", e.getMessage());
			buildCallLog(e.getMessage(),null,"A",result);
			return result;
		}
	}

	
	/**
	 * Mapped parameters come first and plugin values are put after, so a plugin key overrides a
	 * mapped key of the same name; e.g. mapping {keyword:"ACME"} plus plugin {keyword:"ACME Ltd",
	 * page:1} gives {keyword:"ACME Ltd", page:1}. The empty check applies only when the plugins
	 * returned nothing.
	 */
	private Map<String, Object> buildCallParams(String apipurpose, List<ParseFieldMapping> inputMapping,
			Map<String, Object> executeInputPlugin) {
		Map<String,Object> params = buildCallParams(inputMapping);
		log.info("调用插件返回参数params={}",SerializationUtils.toJsonString(executeInputPlugin));
		if (!CollectionUtils.isEmpty(executeInputPlugin)) {
			params.putAll(executeInputPlugin);
		}else {
			if (CollectionUtils.isEmpty(params)) {
				throw new KDBizException(ResManager.loadKDString("接口对应的规则配置中输入参数为空，请先配置“供应商协同云>基础资料>外部数据对接配置”，再调用。", "StandardApiService_2", "scm-pbd-mservice", new Object[] {}));
			}
		}
		return params;
	}
	
	/**
	 * The call log is built before the switch, so a reply for any purpose, even an unknown one,
	 * tries to carry calllogEntity.
	 */
	private Object reduceResult(String apipurpose, List<ParseFieldMapping> outputMapping, DynamicObject load,
			Object standardResult,Map<String, Object> params,String isFree) {
		
		Map<String,Object> result = new HashMap<>(8);
		
		buildCallLog(standardResult,params,isFree,result);
		
		switch(apipurpose){
			case "A":
				//主动方业务数据DY字段值校验 供应商
				boolean checkFlag = PbdServiceHandlerHelper.fieldRuleCheckToDy(dy, standardResult,outputMapping);
				if(!checkFlag) {
					result.put("success", false);
					result.put("message", "check error");
				}else {
					result.put("success", true);
					result.put("message", "ok");
				}
				log.info("目标字段映射checkFlag={}",SerializationUtils.toJsonString(checkFlag));
				// Plugin output is merged after success/message, so a plugin returning those keys
				// replaces them.
				Map<String,Object> executeOutputPluginA = executeOutputPlugin(dy, model, apipurpose, standardResult);
				if(!CollectionUtils.isEmpty(executeOutputPluginA)) {
					result.putAll(executeOutputPluginA);
				}
				break;
			case "B":
				//主动方业务数据DY字段值赋值 采购单,询价单等
				Map<String,Object> resultMapping = PbdServiceHandlerHelper.fieldMappingToDy(dy, standardResult, outputMapping, model.getApipurpose());
				if(!CollectionUtils.isEmpty(resultMapping)) {
					result.putAll(resultMapping);
					log.info("目标字段填充返回={}",SerializationUtils.toJsonString(resultMapping));
				}
				Map<String,Object> executeOutputPlugin = executeOutputPlugin(dy, model, apipurpose, standardResult);
				if(!CollectionUtils.isEmpty(executeOutputPlugin)) {
					result.putAll(executeOutputPlugin);
				}
				break;
			case "C":
				//展示类标识
				Map<String,Object> data = new HashMap<>(8);
				// pkid and standardBillKey are added only when a record was found or saved;
				// entityKeys is always added.
				if (load != null) {
					Object pkValue = load.getPkValue();
					data.put("pkid", pkValue);
					data.put("standardBillKey", model.getStandardBillKey());
				}
				result.put("success", true);
				String platformApiNumber = model.getPlatformApiNumber();
				if (BaseInfo.contains(platformApiNumber)) {
					data.put("isBillView", true);
				}
				
				data.put("entityKeys", model.getStandardEntityKeys());
				
				result.put("data", data);

				log.info("展示类返回={}",SerializationUtils.toJsonString(result));

				break;
			case "E":
				//数据传递,只传递结果集 standardResult
				result.put("success", true);
				// Passes standardResult as is, which is null when the external call returned
				// nothing.
				result.put("data", standardResult);
				result.put("sysnumber", model.getSyssourceNumber());
				log.info("查询类返回={}",SerializationUtils.toJsonString(result));
				break;
			// An unknown purpose runs no output plugins.
			default:
				result.put("success", false);
				result.put("message", "error apipurpose");
				break;
		}
		return result;
	}
	
	/**
	 * Exceptions while building the log are only logged, so a logging failure never changes the
	 * reply; result then simply lacks calllogEntity.
	 */
	private void buildCallLog(Object standardResult,Map<String, Object> params,String isFree,Map<String, Object> result) {
		try {
			PbdServiceCalllogEntity calllogEntity = PbdServiceCalllogUtils.buildPbdServiceCalllogEntity(model.getStandardapi(), model.getPlatformapi(), isFree, params, standardResult);
			result.put("calllogEntity", calllogEntity);
		} catch (Exception e) {
			log.warn(e);
		}
	}

	/**
	 * 执行输入插件(多个) 方法 executeInputPlugin
	 * @param dy
	 * @param model
	 * @param apipurpose
	 * @param inputMapping
	 * @param entryKeyPluginResult 
	 * @return
	 */
	private Map<String, Object> executeInputPlugin(DynamicObject dy, ProgrammeParserModel model, String apipurpose,
			Map<String, Object> inputMapping, Map<String, Object> entryKeyPluginResult) {
		// Runs each enabled plugin in list order and merges its maps, so a later plugin overwrites
		// an earlier one's keys; only the two-argument assembelRequest output also goes into
		// entryKeyPluginResult.
		Map<String,Object> map = new HashMap<>(8);
		List<PluginModel> plugins = getPlugin(model, apipurpose);
		if(CollectionUtils.isEmpty(plugins)) {
			return map;
		}
		
		for(PluginModel plugin : plugins) {
			// Outside the try, so a missing class surfaces as the KDBizException from
			// getPluginClass, not wrapped a second time.
			Class<?> pluginClass = getPluginClass(plugin);
			if(pluginClass == null) {
				continue;
			}
			IBusinessRulesRequestParseService requestPlugin = null;
			try {
				Object newInstance = pluginClass.newInstance();
				// Classes that do not implement the request interface are skipped without error.
				if(newInstance instanceof IBusinessRulesRequestParseService) {
					requestPlugin = (IBusinessRulesRequestParseService)newInstance;
				}else {
					continue;
				}
				Map<String, Object> assembelRequest = requestPlugin.assembelRequest(dy);
				if(assembelRequest != null && !assembelRequest.isEmpty()) {
					map.putAll(assembelRequest);
				}
				Map<String, Object> assembelRequestReq = requestPlugin.assembelRequest(dy,inputMapping);
				if(assembelRequestReq != null && !assembelRequestReq.isEmpty()) {
					map.putAll(assembelRequestReq);
					entryKeyPluginResult.putAll(assembelRequestReq);
				}
			}catch (Exception e) {
				log.warn(e);
				// Any failure while creating or running the plugin becomes a KDBizException
				// carrying the original message.
				throw new KDBizException(MessageFormat.format(ResManager.loadKDString("调用插件异常{0}。", "StandardApiService_12", "scm-pbd-mservice", new Object[] {}),e.getMessage()));
			}
		}
		
		return map;
	}
	
	private Map<String, Object> executeOutputPlugin(DynamicObject dy, ProgrammeParserModel model, String apipurpose,
			Object result) {
		// The interface used depends on purpose: A uses the check plugin, B the fill plugin; for
		// other purposes no plugin is created and the map stays empty. Each call creates new
		// instances, so input and output phases share no plugin object.
		Map<String,Object> map = new HashMap<>(8);
		List<PluginModel> plugins = getPlugin(model, apipurpose);
		if(CollectionUtils.isEmpty(plugins)){
			return map;
		}
		for(PluginModel plugin : plugins) {
			Class<?> pluginClass = getPluginClass(plugin);
			if(pluginClass == null) {
				continue;
			}
			if("A".equals(apipurpose)) {
				IBusinessRulesCheckParseService requestPlugin = null;
				try {
					Object newInstance = pluginClass.newInstance();
					if(newInstance instanceof IBusinessRulesCheckParseService) {
						requestPlugin = (IBusinessRulesCheckParseService)newInstance;
					}else {
						continue;
					}
					Map<String, Object> assembelRequest = requestPlugin.checkDyByResult(dy, result);
					if(assembelRequest != null && !assembelRequest.isEmpty()) {
						map.putAll(assembelRequest);
					}
				}catch (Exception e) {
					log.warn(e);
					throw new KDBizException(MessageFormat.format(ResManager.loadKDString("调用插件异常{0}。", "StandardApiService_12", "scm-pbd-mservice", new Object[] {}),e.getMessage()));
				}
			}
			
			if("B".equals(apipurpose)) {
				IBusinessRulesFillParseService requestPlugin = null;
				try {
					Object newInstance = pluginClass.newInstance();
					if(newInstance instanceof IBusinessRulesFillParseService) {
						requestPlugin = (IBusinessRulesFillParseService)newInstance;
					}else {
						continue;
					}
					Map<String, Object> assembelRequest = requestPlugin.fillDyByResult(dy, result);
					if(assembelRequest != null && !assembelRequest.isEmpty()) {
						map.putAll(assembelRequest);
					}
				}catch (Exception e) {
					log.warn(e);
					throw new KDBizException(MessageFormat.format(ResManager.loadKDString("调用插件异常{0}。", "StandardApiService_12", "scm-pbd-mservice", new Object[] {}),e.getMessage()));
				}
			}
			
		}
		
		return map;
	}

	/**
	 * Loads by fully qualified class name; an unknown name raises a KDBizException that names the
	 * class.
	 */
	private Class<?> getPluginClass(PluginModel plugin){
		String pluginName = plugin.getPlclassname();
		Class<?> pluginClass = null;
		try {
			pluginClass = Class.forName(pluginName);
		} catch (ClassNotFoundException e) {
			throw new KDBizException(MessageFormat.format(ResManager.loadKDString("插件{0}不存在。", "StandardApiService_13", "scm-pbd-mservice", new Object[] {}),pluginName));
		}
		return pluginClass;
	}

	/**
	 * Purpose A reads the policy-rule plugins, every other purpose the policy-field plugins; only
	 * entries with plisenable true are kept, in their original order.
	 */
	private List<PluginModel> getPlugin(ProgrammeParserModel model, String apipurpose) {
		List<PluginModel> pluginEnables = new ArrayList<>(8);
		List<PluginModel> plugins = new ArrayList<>(8);
		if("A".equals(apipurpose)) {
			List<PluginModel> pluginPolicyRule = model.getPluginPolicyRule();
			if (!CollectionUtils.isEmpty(pluginPolicyRule)) {
				plugins.addAll(model.getPluginPolicyRule());
			}
		}else {
			List<PluginModel> pluginPolicyField = model.getPluginPolicyField();
			if (!CollectionUtils.isEmpty(pluginPolicyField)) {
				plugins.addAll(model.getPluginPolicyField());
			}
			
		}
		
		for(PluginModel plugin:plugins) {
			Boolean plisenable = plugin.getPlisenable();
			if(plisenable) {
				pluginEnables.add(plugin);
			}
		}
		return pluginEnables;
	}

	/**
	 * 构建调用入参
	 * @param inputMapping
	 * @return
	 */
	private Map<String, Object> buildCallParams(List<ParseFieldMapping> inputMapping) {
		// Only field types "0" (thirdValue) and "3" (targetconstant) become parameters; other
		// types are ignored, and a repeated thirdField keeps the later value.
		Map<String,Object> params = new HashMap<>(8);
		for(ParseFieldMapping inputfield : inputMapping) {
			String thirdField = inputfield.getThirdField();
			String fieldtype = inputfield.getFieldtype();
			if("0".equals(fieldtype)) {
				Object thirdValue = inputfield.getThirdValue();
				params.put(thirdField, thirdValue);
			}else if("3".equals(fieldtype)){
				String targetconstant = inputfield.getTargetconstant();
				if(thirdField.contains("url") && !targetconstant.startsWith("http")) {
					String urlCosmic = UrlService.getDomainContextUrl();
					targetconstant = urlCosmic + "/kapi" + targetconstant;
				}
				params.put(thirdField, targetconstant);
			}
		}
		return params;
	}
	
}
