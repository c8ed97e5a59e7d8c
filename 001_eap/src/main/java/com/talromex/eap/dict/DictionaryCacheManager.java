/*
 * Caches dictionary rows in static maps shared by the whole process. Every loader funnels database
 * rows into loadDictsFromList, which indexes each row both by kind and code and in a per-kind
 * list, keeping the first row seen for a kind and code. The module-taking getters load lazily only
 * when their cache is entirely empty. A separate user-defined map is filled only through its
 * protected put method.
 */
package com.talromex.eap.dict;

import com.talromex.eap.log.ServiceLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * 该类用于管理系统字典的缓存
 *
 */
@Deprecated
public class DictionaryCacheManager {
    /**
     * One DAO is shared by every static load method.
     */
    private static SysDictionaryDao dictDao = new SysDictionaryDao();

    /**
     * Holds the same row map objects as dictMap, listed per kind in the order they were first
     * loaded.
     */
    private static Map<String, List<Map<String, Object>>> everyKindIsAList = new HashMap<String, List<Map<String, Object>>>();
    /**
     * Maps kind to the CODE value as a string to the full row.
     */
    private static Map<String, Map<String, Map<String, Object>>> dictMap = new HashMap<String, Map<String, Map<String, Object>>>();

    /**
     * No loader fills this map; entries arrive only through putUserDefinedDictKind.
     */
    private static Map<String, Object> userDefinedDictMap = new HashMap<String, Object>();

    /**
     * This adds to the existing caches without clearing them, so rows already cached for a kind
     * and code win over newly read ones.
     */
    public static void load(String module) {
        List<Map<String, Object>> allDicts = dictDao.getAllDictsByModule(module);
        loadDictsFromList(allDicts);
    }

    public static void load(ServletContext context) {
        // The context path without its leading slash is used as the module name ("" for the root context).
        load(context.getContextPath().replaceFirst("^/", ""));
    }

    public static void load(String module, String tableName, String kindColumn, String codeColumn, String valueColum, String extAttrColumn) {
        load(module, tableName, kindColumn, codeColumn, valueColum, extAttrColumn, "");
    }

    /**
     * 给出字典表，和字典的KIND\CODE\VALUE字段名称, 以及可选的，字典所属模块名称，就会生成dictMap;
     * 提供了这些详细信息，就不需要生成SysDictionary表了。而且，需要这些字段存在于同表中。
     *
     * @param module
     * @param tableName
     * @param kindColumn
     * @param codeColumn
     * @param valueColumn
     * @param condition
     */
    public static void load(String module, String tableName, String kindColumn, String codeColumn, String valueColumn, String extAttrColumn,
                            String condition) {
        // A null condition is passed to the DAO as an empty string.
        List<Map<String, Object>> allDicts = dictDao.getDicts(module, tableName, kindColumn, codeColumn, valueColumn, extAttrColumn,
                condition == null ? "" : condition);
        loadDictsFromList(allDicts);
    }

    /**
     * 手动加载设备字典文件
     *
     * @param confFile
     */
    @Deprecated
    public static void load(File confFile) {
    }

    /**
     * 重载某一类字典项。 若重载失败，回滚为重载前的字典。
     *
     * @param module 模块
     * @param kind   字典类型
     * @return
     */
    public static boolean reloadOneKind(String module, String kind) {
        // If rows come back, the first one creates a fresh map and list for the kind, replacing
        // the old list. With no rows, the kind stays absent from dictMap while everyKindIsAList
        // keeps its former list. On failure, the removed map is put back over anything partly
        // loaded.
        Map<String, Map<String, Object>> deletedKind = dictMap.remove(kind);
        try {
            //从数据库依据 模块和类型重新加载这一类型的字典
            List<Map<String, Object>> oneKind = dictDao.getSysDicDataByKind(kind, module);
            loadDictsFromList(oneKind);
            return true;
        } catch (Exception e) {
            dictMap.put(kind, deletedKind);
            ServiceLog.error("重载类型为" + kind + "的字典失败，回滚为重载前的字典" + e.getMessage(), e);
            return false;
        }
    }


    /**
     * KIND and CODE are read with toString, so a row lacking either throws NullPointerException.
     * For example, two rows with KIND SEX and CODE 1 keep only the first in both caches.
     */
    private static void loadDictsFromList(List<Map<String, Object>> allDicts) {
        ServiceLog.debug("加载化字典缓存：allDicts.size=" + allDicts.size());
        for (Map<String, Object> map : allDicts) {
            if (dictMap.get(map.get("KIND").toString()) == null) {
                Map<String, Map<String, Object>> oneKindMap = new HashMap<String, Map<String, Object>>();
                oneKindMap.put(map.get("CODE").toString(), map);
                dictMap.put(map.get("KIND").toString(), oneKindMap);

                List<Map<String, Object>> oneKindList = new ArrayList<Map<String, Object>>();
                oneKindList.add(map);
                everyKindIsAList.put(map.get("KIND").toString(), oneKindList);
            } else {
                if (!dictMap.get(map.get("KIND").toString()).containsKey(map.get("CODE").toString())) {
                    dictMap.get(map.get("KIND").toString()).put(map.get("CODE").toString(), map);
                    everyKindIsAList.get(map.get("KIND").toString()).add(map);
                }
            }
        }
        ServiceLog.debug("加载字典缓存结束：字典类型数量是：everyKindIsAList.size=" + everyKindIsAList.size());
    }

    public static Map<String, Map<String, Map<String, Object>>> getDictsMap(String module) {
        // The load runs only when no kind at all is cached; if another module filled the cache,
        // nothing is loaded for this one.
        if (dictMap.isEmpty()) {
            load(module);
        }
        return dictMap;
    }

    /**
     * Returns the live static map, so callers' changes affect every reader.
     */
    public static Map<String, Map<String, Map<String, Object>>> getDictsMap() {
        return dictMap;
    }

    public static Map<String, List<Map<String, Object>>> getEveryKindIsAList(String module) {
        if (everyKindIsAList.isEmpty()) {
            load(module);
        }
        return everyKindIsAList;
    }

    public static Map<String, List<Map<String, Object>>> getEveryKindIsAList() {
        return everyKindIsAList;
    }

    /**
     * 将某类字典缓存入系统中，使系统支持自定义字典
     *
     * @param kind
     * @param content
     */
    protected static void putUserDefinedDictKind(String kind, Object content) {
        // A later put for the same kind replaces the earlier content.
        userDefinedDictMap.put(kind, content);
    }

    /**
     * 获取某类字典
     *
     * @param kind
     * @return
     */
    protected static Object getUserDefinedDictKind(String kind) {
        return userDefinedDictMap.get(kind);
    }
}
