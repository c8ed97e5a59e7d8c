/*
 * Keeps an in-memory dictionary cache as type, then key, then an entry map, built once when the
 * singleton is created from the Nation enum and from rows read by SysDictionaryDao. The setDict
 * overloads all end in the Map form. A single value is wrapped as a one-pair map under its own
 * key, and a ModelObj is flattened by reflection into upper-case property keys. Readers undo this
 * in matching ways: getDictValue and the flattening getters look up the entry key inside its own
 * map, and getDictModel fills setters back from the property keys.
 */
package com.talromex.eap.dict;

import com.talromex.eap.EAP;
import com.talromex.eap.dict.model.DictField;
import com.talromex.eap.dict.model.ModelObj;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DictCacheMgr {

	private static final SysDictionaryDao dicDao = new SysDictionaryDao();

	/**
	 * For single-value entries the inner map holds exactly the pair key to value, which
	 * getDictValue, getDictMap(type) and getDictList rely on to unwrap it.
	 */
	private Map<String, Map<Object, Map<Object, Object>>> dictCacheMap = new HashMap<>();
	
	/** 对象拼接get，is前缀 */
	private static final String MODEL_GET_PREFIX = "get";

	private static final String MODEL_IS_PREFIX = "is";

	/** 对象拼接set前缀 */
	private static final String MODEL_SET_PREFIX = "set";

	/**
	 * Created eagerly, so the constructor's database load runs during class initialization; dicDao
	 * is declared earlier and is therefore already set when initDictData uses it.
	 */
	private static final DictCacheMgr instance = new DictCacheMgr();

	private DictCacheMgr() {
		initDictData();
	}

	public static DictCacheMgr getInstance() {
		return instance;
	}
	
	/**
	 * Unknown types are ignored, and removing the last key leaves an empty map for the type in
	 * place.
	 */
	public void removeDict(String type, Object key){
		if(dictCacheMap.get(type) != null){
			dictCacheMap.get(type).remove(key);
		}
	}
	
	/**
	 * The new value is always stored in single-value form, even if the old entry was a map or
	 * object.
	 */
	public void updateDict(String type, Object originalKey, Object key, Object value){
		removeDict(type, originalKey);
		setDict(type, key, value);
	}

	/**
	 * 添加多值字典到内存缓存
	 * 
	 * @param type
	 * @param key
	 * @param obj
	 */
	public void setDict(String type, Object key, Map<Object, Object> obj) {
		// The type map is created on first use; a later put with the same key replaces the whole
		// entry.
		if (!dictCacheMap.containsKey(type)) {
			dictCacheMap.put(type, new HashMap<Object, Map<Object, Object>>());
		}
		dictCacheMap.get(type).put(key, obj);
	}

	/**
	 * 添加单值字典到内存缓存
	 * 
	 * @param type
	 * @param key
	 * @param value
	 */
	public void setDict(String type, Object key, Object value) {
		// For example, setDict("RECOGNIZE_SEX", "1", "男") stores RECOGNIZE_SEX to {"1" to {"1" to
		// "男"}}.
		Map<Object, Object> obj = new HashMap<>();
		obj.put(key, value);
		setDict(type, key, obj);
	}

	/**
	 * 添加对象字典，对象需要set/get方法
	 * 
	 * @param type
	 * @param key
	 * @param dict
	 * @throws Exception
	 */
	public void setDict(String type, Object key, ModelObj dict) throws Exception {
		Map<Object, Object> objMap = new HashMap<>();
		Class<?> clazz = dict.getClass();
		Method[] methods = clazz.getMethods();
		// The rename lookup covers only @DictField fields declared on the class itself, while
		// getMethods also returns inherited public getters, which keep their plain upper-cased
		// names.
		Map<String, Field> fieldMap = getAnnotationFieldMap(clazz);
		String objKey;
		String methodName;
		for (int i = 0; i < methods.length; i++) {
			methodName = methods[i].getName();
			// Names starting with "get" (but not getClass) or "is". Every public method matched here
			// must be callable without arguments, or getMethod throws NoSuchMethodException.
			if (methodName.startsWith(MODEL_GET_PREFIX) && !"getClass".equals(methodName)) {
				// A getter getPlateNo gives the key PLATENO; if a declared field plateNo carries
				// @DictField(name = "plate_no"), the key becomes PLATE_NO instead.
				objKey = methodName.substring(MODEL_GET_PREFIX.length(), methodName.length()).toUpperCase();
				if (fieldMap.get(objKey) != null) {
					objKey = fieldMap.get(objKey).getAnnotation(DictField.class).name().toUpperCase();
				}
				Method method = clazz.getMethod(methodName);
				objMap.put(objKey, method.invoke(dict));
			} else if(methodName.startsWith(MODEL_IS_PREFIX)){
				objKey = methodName.substring(MODEL_IS_PREFIX.length(), methodName.length()).toUpperCase();
				if (fieldMap.get(objKey) != null) {
					objKey = fieldMap.get(objKey).getAnnotation(DictField.class).name().toUpperCase();
				}
				Method method = clazz.getMethod(methodName);
				objMap.put(objKey, method.invoke(dict));
			}
		}
		// When no getter matched, any earlier entry for this key stays unchanged.
		if (objMap.isEmpty()) {
			EapServerLog.log.info("[" + type + "]传入对象没有数据，不写入eap缓存");
			return;
		}
		setDict(type, key, objMap);
	}

	/**
	 * 获取单值型字典的value
	 * 
	 * @param type
	 * @param key
	 * @return
	 */
	public Object getDictValue(String type, Object key) {
		// This works only for single-value entries. A map stored under key "1" without its own "1"
		// pair returns null here.
		Map<Object, Map<Object, Object>> dictMap = getDictMapByType(type);
		if (dictMap != null && dictMap.containsKey(key)) {
			return dictMap.get(key).get(key);
		}
		return null;
	}

	/**
	 * 获取单值字典对象，对象属性和符合字段使用@DictField
	 * 
	 * @param type
	 * @param key
	 * @param clazz
	 * @return
	 * @throws Exception
	 */
	public Object getDictModel(String type, Object key, Class<?> clazz) throws Exception {
		// The class needs an accessible no-argument constructor. When nothing is cached, an empty
		// instance is returned rather than null.
		Object model = clazz.newInstance();
		Map<Object, Object> map = getDictMap(type, key);
		if (map == null || map.isEmpty()) {
			return model;
		}
		Method[] methods = clazz.getMethods();
		String methodName;
		Map<String, Field> fieldMap = getAnnotationFieldMap(clazz);
		String objKey;
		for (int i = 0; i < methods.length; i++) {
			methodName = methods[i].getName();
			// Cached keys are compared with equals against the upper-cased setter suffix, so they
			// match only string keys built the way the ModelObj overload builds them. A value must
			// be assignable to the setter's parameter, or invoke throws IllegalArgumentException.
			if (methodName.startsWith(MODEL_SET_PREFIX)) {
				objKey = methodName.substring(MODEL_SET_PREFIX.length(), methodName.length()).toUpperCase();
				if (fieldMap.get(objKey) != null) {
					objKey = fieldMap.get(objKey).getAnnotation(DictField.class).name().toUpperCase();
				}
				Class<?>[] para = methods[i].getParameterTypes();
				for (Entry<Object, Object> entry : map.entrySet()) {
					if (entry.getKey().equals(objKey)) {
						Method method = clazz.getMethod(methodName, para[0]);
						method.invoke(model, entry.getValue());
						break;
					}
				}
			}
		}
		return model;
	}

	/**
	 * 获取对象型字典
	 * 
	 * @param type
	 * @param key
	 * @return
	 */
	public Map<Object, Object> getDictMap(String type, Object key) {
		// An unknown type gives a new empty map, but a known type with a missing key gives null,
		// so callers must handle both.
		Map<Object, Map<Object, Object>> map = getDictMapByType(type);
		if (map != null) {
			return dictCacheMap.get(type).get(key);
		}
		return new HashMap<>();
	}

	/**
	 * 根据类型获取所有字典
	 * 
	 * @param type
	 * @return
	 */
	public Map<Object, Object> getDictMap(String type) {
		// Single-value entries unwrap to key to value, and others map to their whole inner map.
		// For example, RECOGNIZE_SEX gives {"1" to "男", "2" to "女"}, while VEHICLE_TYPE key "1"
		// holding {"12" to "红", "21" to "绿"} stays as {"1" to that map}.
		Map<Object, Object> returnMap = new HashMap<>();
		Map<Object, Map<Object, Object>> map = getDictMapByType(type);
		if (map != null) {
			for (Entry<Object, Map<Object, Object>> entry : map.entrySet()) {
				if (entry.getValue() != null && entry.getValue().get(entry.getKey()) != null) {
					returnMap.put(entry.getKey(), entry.getValue().get(entry.getKey()));
				} else {
					returnMap.put(entry.getKey(), entry.getValue());
				}
			}
			return returnMap;
		}
		return returnMap;
	}

	/**
	 * 获取所有字典（List形式）
	 * 
	 * @param type
	 * @return
	 */
	public List<Map<Object, Object>> getDictList(String type) {
		// Uses the same unwrapping, but each entry becomes its own one-pair map. The list order
		// follows HashMap iteration, not insertion.
		List<Map<Object, Object>> list = new ArrayList<>();
		Map<Object, Map<Object, Object>> map = getDictMapByType(type);
		if (map != null) {
			for (Entry<Object, Map<Object, Object>> entry : map.entrySet()) {
				Map<Object, Object> tempMap = new HashMap<>();
				if (entry.getValue() != null && entry.getValue().get(entry.getKey()) != null) {
					tempMap.put(entry.getKey(), entry.getValue().get(entry.getKey()));
				} else {
					tempMap.put(entry.getKey(), entry.getValue());
				}
				list.add(tempMap);
			}
			return list;
		}
		return list;
	}

	/**
	 * 根据类型获取
	 * 
	 * @param type
	 * @return
	 */
	private Map<Object, Map<Object, Object>> getDictMapByType(String type) {
		return dictCacheMap.get(type);
	}

	/**
	 * Keys are upper-cased field names so they line up with the upper-cased getter and setter
	 * suffixes.
	 */
	private Map<String, Field> getAnnotationFieldMap(Class<?> clazz) {
		Map<String, Field> map = new HashMap<>();
		Field[] fields = clazz.getDeclaredFields();
		boolean isAnnotation;
		for (int j = 0; j < fields.length; j++) {
			isAnnotation = fields[j].isAnnotationPresent(DictField.class);
			if (isAnnotation == false) {
				continue;
			}
			map.put(fields[j].getName().toUpperCase(), fields[j]);
		}
		return map;
	}

	/**
	 * Enum values load first, so a database row with kind NATION and the same code later replaces
	 * the enum name.
	 */
	private void initDictData() {
		// 系统枚举数据加载
		for (Nation v : Nation.values()) {
			setDict(DictType.P_NATION, v.getStatus(), v.getName());
		}

		// 数据库中字典数据加载
		long beginTime = System.currentTimeMillis();
		List<Map<String, Object>> dicInfo = dicDao.getDicInfo();
		// Milliseconds are divided by 1000 in integer arithmetic, so any load under one second is
		// logged as 0s.
		EapServerLog.log.info("加载字典数据库耗时:" + ((System.currentTimeMillis() - beginTime) / 1000) + "s");
		dicInfo.stream().forEach(map -> {
			// INFO is read as Object, which selects the single-value setDict overload, so each row
			// becomes KIND to {KEY_CODE to INFO}.
			setDict(StringUtil.toString(map.get("KIND")), map.get("KEY_CODE"), map.get("INFO"));
		});
	}

	/**
	 * Sets system properties, then stores one map entry and two single-value entries through
	 * EAP.metadata and prints the read-back results to standard error.
	 */
	public static void main(String[] args) {
		try {
			System.setProperty("EAP_HOME", "E:/develop_solfware/tomcat-7.0.40");
			System.setProperty("EAP_DEBUG", "true");
			System.setProperty("ECLIPSE_HOME", "E:/develop_solfware/openeap_devstudio");
			Map<Object, Object> map = new HashMap<>();
			map.put("12", "红");
			map.put("21", "绿");
			EAP.metadata.setDict("VEHICLE_TYPE", "1", map);
			System.err.println(EAP.metadata.getDictMap("VEHICLE_TYPE", "1"));
			System.err.println(EAP.metadata.getDictList("VEHICLE_TYPE"));
			EAP.metadata.setDict("RECOGNIZE_SEX", "1", "男");
			EAP.metadata.setDict("RECOGNIZE_SEX", "2", "女");
			System.err.println(EAP.metadata.getDictList("RECOGNIZE_SEX"));
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
