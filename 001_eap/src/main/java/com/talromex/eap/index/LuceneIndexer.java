/*
 * Adds the write side of the search engine to searching (LuceneSearcher) and word splitting
 * (WordSegment): documents sit in an index named indice under a type named after the schema table.
 * Rows are indexed one at a time, with optional routing or deferred refresh, or in bulk from a
 * list, an SQL query or a data source. Deletes go by id, by schema primary key, by query or by
 * whole table. loadSchema builds the field mapping from a Table definition, and stop ends the
 * engine connection that getClient exposes.
 */
package com.talromex.eap.index;

import com.talromex.eap.metadata.Table;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;

/**
 * 搜索引擎：建立、删除索引，并提供搜索和分词功能。
 * indice 为索引名，table 为索引表名（schema.xml 中的表名）。
 */
public interface LuceneIndexer extends LuceneSearcher, WordSegment {

	/**
	 * 按id删除一条索引记录
	 */
	void delete(String indice, String table, String id) throws SearchEngineException;

	/**
	 * 删除索引表的全部记录
	 */
	void delete(String indice, String table) throws SearchEngineException;

	/**
	 * 按记录的主键（schema.xml 定义）删除索引记录
	 */
	void delete(String indice, String table, Map<String, Object> row) throws SearchEngineException;

	/**
	 * 删除符合查询条件的全部记录
	 */
	void deleteAll(String indice, String table, Query query, String keyFieldName) throws SearchEngineException;

	/**
	 * 对SQL查询出的记录建立索引
	 */
	void index(String indice, String table, String SQL) throws SearchEngineException;

	/**
	 * 对一条记录建立索引，id 为 schema.xml 定义的主键值
	 */
	void index(String indice, String table, Map<String, Object> row) throws SearchEngineException;

	/**
	 * 对一条记录建立索引；batchCommit 为 true 时不立即刷新
	 */
	void index(String indice, String table, Map<String, Object> row, boolean batchCommit) throws SearchEngineException;

	/**
	 * 按路由值对一条记录建立索引
	 */
	void index(String indice, String table, Map<String, Object> row, String routeValue) throws SearchEngineException;

	/**
	 * 对数据源dsName上SQL查询出的全部记录建立索引，id 取 keyFieldName 字段值
	 */
	void indexAll(String indice, String table, String SQL, String keyFieldName, String dsName, Object... parameters)
			throws SearchEngineException;

	/**
	 * 对记录列表建立索引，id 取 keyFieldName 字段值
	 */
	void indexAll(String indice, String table, List<Map<String, Object>> list, String keyFieldName)
			throws SearchEngineException;

	/**
	 * 按路由值对记录列表建立索引
	 */
	void indexAll(String indice, String table, List<Map<String, Object>> list, String keyFieldName, String routeValue)
			throws SearchEngineException;

	/**
	 * 与indexAll相同，但记录按 schema.xml 的字段定义转换后建立索引
	 */
	void indexAllWithRowMapper(String indice, String table, String SQL, String keyFieldName, String dsName,
			Object... parameters) throws SearchEngineException;

	/**
	 * 按表定义建立索引表结构
	 */
	void loadSchema(String indice, String type, Table table) throws IOException, SearchEngineException;

	/**
	 * ElasticSearchIndexer throws SearchEngineException here rather than returning null when it
	 * holds no client.
	 */
	Client getClient() throws SearchEngineException;

	/**
	 * In ElasticSearchIndexer this closes the client, after which isRunning is false and each
	 * operation throws SearchEngineException.
	 */
	void stop();

	/**
	 * 搜索引擎类型
	 */
	String type();

	/**
	 * ElasticSearchIndexer returns false when it was built without servers or has been stopped.
	 */
	boolean isRunning();
}
