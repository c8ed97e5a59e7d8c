package com.talromex.eap.dict;

import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.web.RequestContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 字典工具
 *
 */
@Deprecated
public class DictionaryUtil {
	
	/**
	 * 根据字典的种类和CODE获取信息
	 * 如果kind为空，或者没有该kind的信息，返回空”“
	 * 如果该kind中不存在给定的code，返回空“”
	 * 如果有kind和code都有信息，返回指定的信息
	 * @param kind 字典名称
	 * @param code 编号
	 * @return 指定的字典信息
	 */
	public static String getInfoByKindAndCode(String kind, Object code) {
		
		// Reads the cache as it stands and never triggers a load. Before any load, every lookup
		// returns "".
		Map<String, Map<String, Map<String, Object>>> dictMap = DictionaryCacheManager.getDictsMap();
		if(kind == null || code == null) {
			/**@TODO输出错误日志*/
			return "";
		}
		Map<String, Map<String, Object>> kindMap = dictMap.get(kind);
		if(kindMap == null) {
			ServiceLog.info("找不到指定的字典类型，kind：" + kind);
			return "";
		}
		// Codes are matched by toString, so Integer 1 finds the entry stored as "1".
		if(!kindMap.containsKey(code.toString())) {
			ServiceLog.info("指定字典类型中没有与code对应的信息，kind：" + kind + "; code:" + code);
			return "";
		}
		Object value = kindMap.get(code.toString()).get("NAME");
		return value == null ? "":value.toString();
	}
	
	/**
	 * 根据字典的kind,code和模块获取信息
	 * 如果kind为空，或者没有该kind的信息，返回空”“
	 * 如果该kind中不存在给定的code，返回空“”
	 * 如果有kind和code都有信息，返回指定的信息
	 * @param kind 字典名称
	 * @param code 编号
	 * @return 指定的字典信息
	 */
	public static String getInfoByKindAndCode(String kind, Object code, String module) {
		// The lookup uses the current cache exactly as the two-argument version does.
		Map<String, Map<String, Map<String, Object>>> dictMap = DictionaryCacheManager.getDictsMap();
		if(kind == null || code == null) {
			/**@TODO输出错误日志*/
			return "";
		}
		Map<String, Map<String, Object>> kindMap = dictMap.get(kind);
		if(kindMap == null) {
			ServiceLog.info("找不到指定的字典类型，kind：" + kind);
			return "";
		}
		if(!kindMap.containsKey(code.toString())) {
			ServiceLog.info("指定字典类型中没有与code对应的信息，kind：" + kind + "; code:" + code);
			return "";
		}
		Object value = dictMap.get(kind).get(code.toString()).get("NAME");
		return value == null ? "":value.toString();
	}
	
	/**
	 * 获取一个字典
	 * @param kind 字典名称
	 * @return
	 */
	public static Map<String, Map<String, Object>> getOneKind(String kind) {
		return DictionaryCacheManager.getDictsMap().get(kind);
	}
	
	/**
	 * 获取一个字典
	 * @param kind 字典名称
	 * @return
	 */
	public static Map<String, Map<String, Object>> getOneKind(String kind, String module) {
		return DictionaryCacheManager.getDictsMap(module).get(kind);
	}
	
	/**
	 * 获取字典一个种类的数据,形式为：
	 * [{CODE:"01",NAME:"信息名称1"},
	 *  {CODE:"02",NAME:"信息名称2"}]
	 * @param kind 字典名称
	 */
	public static List<Map<String, Object>> getEveryKindIsAList(String kind){
		// Returns null when the kind is not cached.
		return DictionaryCacheManager.getEveryKindIsAList().get(kind);
	}
	
	/**
	 * 获取字典一个种类的数据
	 * @param kind 字典名称
	 */
	public static List<Map<String, Object>> getEveryKindIsAList(String kind, String module){
		return DictionaryCacheManager.getEveryKindIsAList(module).get(kind);
	}
	
	/**
	 * 获取字典一个种类的数据,作为一个组件，放置到输出区去。
	 * @param context
	 */
	public static void getEveryKindIsAList(RequestContext context) {
		String elementId = (String) context.getParameter("elementId");
		Object kind = context.getParameter("kind");
		// A kind that is not cached gives an empty list. Text and value go into copies of the cached
		// row maps, which stay as they are for other readers.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> rows = DictionaryCacheManager.getEveryKindIsAList().get(kind);
		if (rows != null) {
			for(Map<String, Object> row : rows) {
				Map<String, Object> map = new HashMap<String, Object>(row);
				map.put("text", map.get("NAME"));
				map.put("value", map.get("CODE"));
				list.add(map);
			}
		}
		context.getResponse().putData(elementId, list);
	}
	/**
	 * 将某类字典缓存入系统中，使系统支持自定义字典。
	 * 
	 * @param kind
	 * @param content
	 */
	public static void putUserDefinedDictKind(String kind, Object content) {
		DictionaryCacheManager.putUserDefinedDictKind(kind, content);
	}
		/**
	 * 获取自定义字典中的某类字典。
	 * 使用前要确保已经将自定义内容放入字典中了。
	 * 
	 * @param kind
	 * @return
	 */
	public static Object getUserDefinedDictKind(String kind){
		return DictionaryCacheManager.getUserDefinedDictKind(kind);
	}
}
