package com.talromex.eap.index;

import com.talromex.eap.jdbc.PageQueryResult;

import java.util.Map;

/**
 * 提供基本的search功能
 *
 */
public interface LuceneSearcher {

	/**
	 * 对索引进行搜索
	 * @param datasourceName 数据源名
	 * @param type 索引表名
	 * @param query 查询条件
	 * @throws SearchEngineException
	 */
	PageQueryResult query(String datasourceName, String type,
                          Query query) throws SearchEngineException;

	/**
	 * 对索引进行跨多数据源的搜索
	 * @param datasourceNames 数据源名，数组
	 * @param type 索引表名
	 * @param query 查询条件
	 * @throws SearchEngineException
	 */
	PageQueryResult query(String datasourceNames[], String type,
                          Query query) throws SearchEngineException;
	
	
	/** 通过id 获取结果集
	 * @param datasourceName 数据源名
	 * @param type 索引表名
	 * @param ids id列表
	 * @throws SearchEngineException
	 */
	public PageQueryResult queryByIds(String datasourceName, String type, String[] ids) throws SearchEngineException;
	
	/**
	 * 跨多数据源组合查询
	 * @param datasourceNames 数据源名，数组
	 * @param type 索引表名
	 * @param ids id列表
	 * @throws SearchEngineException
	 */
	public PageQueryResult queryByIds(String[] datasourceNames, String type, String[] ids)
			throws SearchEngineException;

	/**
	 * Statistics
	 * @param datasourceName 数据源名
	 * @param query 查询条件
	 * @param names 查询属性名
	 * @return Statistics result
	 * @throws SearchEngineException
	 */
	public Map<Object,Long> queryStatistics(String datasourceName, Query query, String ... names)
			throws SearchEngineException;

	/**
	 * Statistics
	 * @param datasourceNames 数据源名
	 * @param query 查询条件
	 * @param names  查询属性名
	 * @return Statistics result
	 * @throws SearchEngineException
	 */
	public Map<Object,Long> queryStatistics(String[] datasourceNames, Query query, String ... names)
			throws SearchEngineException;
	
	
	/**
	 * 索引查询
	 * @param datasourceName 索引名
	 * @param type 索引表名
	 * @param tableName 返回表名
	 * @param map 查询记录属性
	 * @param qcs 查询列表
	 * @throws SearchEngineException
	 */
	Object rddQuery(String datasourceName, String type, String tableName,
					Map<String, Object> map, Query... qcs) throws SearchEngineException;
	
}
