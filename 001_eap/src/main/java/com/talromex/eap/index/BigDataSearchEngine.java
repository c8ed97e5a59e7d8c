/*
 * Wraps a BigDataElasticSearchIndexer behind the LuceneIndexer interface and forwards index,
 * delete, query and statistics calls to it. The constructor sets the running flag once: an empty
 * server IP leaves it false with no indexer created, otherwise an indexer is built and running
 * becomes true. Most forwarding methods check running first and throw SearchEngineException when
 * it is false. loadSchema instead does nothing, and stop and type test the indexer for null. The
 * no-argument constructor reads the IP, port and cluster name from the "console" app handle's
 * properties.
 */
package com.talromex.eap.index;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.core.app.SystemConfig;
import com.talromex.eap.index.es.BigDataElasticSearchIndexer;
import com.talromex.eap.jdbc.PageQueryResult;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.metadata.Table;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;

public class BigDataSearchEngine implements LuceneIndexer{
	/**
	 * Delegate that receives every call; it stays null when the constructor got an empty IP.
	 */
	protected LuceneIndexer indexer;
	/**
	 * Written only by the constructor and read by almost every method, so a failed setup cannot be
	 * recovered without building a new instance.
	 */
	protected boolean running;
	
	/**
	 * 使用默认的属性文件建立索引连接
	 */
	public BigDataSearchEngine(){
		// An unset FACE_FEATURE_ES_IP falls back to "", which yields a non-running engine rather
		// than a failed constructor; port and cluster default to "9300" and "bigdata".
		this(AppHandle.getHandle("console").getProperty("FACE_FEATURE_ES_IP", ""), AppHandle.getHandle("console").getProperty("FACE_FEATURE_ES_PORT", "9300"),
				AppHandle.getHandle("console").getProperty("FACE_FEATURE_ES_CLUSTER", "bigdata"));
	}
	
	/**
	 * @param indexServerIp
	 * @param indexServerPort
	 * @param clusterName
	 * 根据传入的IP创建连接
	 */
	public BigDataSearchEngine(String indexServerIp, String indexServerPort, String clusterName){
		// Sets a JVM-wide system property before any connection, so it affects every reader of
		// PAODING_DIC_HOME in the process, not just this instance.
		System.setProperty("PAODING_DIC_HOME", SystemConfig.getEAPHome() + "/conf/dic");
		EapServerLog.log.info("<<< Connecting BigDataSearchEngines: " + indexServerIp + " >>>");
		
		// The check is called on indexServerIp itself, so a null IP throws NullPointerException;
		// only the empty string selects the non-running path.
		if(indexServerIp.equals(""))
			running = false;
		else{
			// Port and cluster name are passed through as strings.
			indexer = new BigDataElasticSearchIndexer(indexServerIp, indexServerPort, clusterName);
			if(indexer == null)
				running = false;
			else
				running = true;
		}
	}
	
	public void delete(String indice, String table, String id)
			throws SearchEngineException {
		if(running){
			// Removes a single document identified by id from the given index and table.
			indexer.delete(indice, table, id);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}
	
	public void delete(String indice, String table) throws SearchEngineException{
		if(running){
			indexer.delete(indice, table);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}
	
	public void delete(String indice, String table, Map<String, Object> row)
			throws SearchEngineException {
		if(running){
			// Delete variant where the delegate locates the document from a row map instead of an
			// explicit id.
			indexer.delete(indice, table, row);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}
	
	public void deleteAll(String indice, String table, Query query,
			String keyFieldName) throws SearchEngineException {
		if(running){
			// Bulk delete driven by a Query, with keyFieldName passed to the delegate unchanged.
			indexer.deleteAll(indice, table, query, keyFieldName);
		}else{
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	public void index(String indice, String table, String SQL)
			throws SearchEngineException {
		if(running){
			indexer.index(indice, table, SQL);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}
	
	public void index(String indice, String table, Map<String,Object> row)
			throws SearchEngineException {
		if(running){
			indexer.index(indice, table, row);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}
	
	/**
	 * The batchCommit flag is not used; each row goes through index(indice, table, row), which
	 * applies the running check and indexes immediately.
	 */
	public void index(String indice, String table, Map<String,Object> row, boolean batchCommit)
			throws SearchEngineException {
		index(indice, table, row);
	}
	
	public PageQueryResult query(String indice, String table, Query query)
			throws SearchEngineException {
		if(running){
			return indexer.query(indice, table, query);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}
	
	public PageQueryResult query(String[] indice, String table, Query query)
			throws SearchEngineException {
		if(running){
			return indexer.query(indice, table, query);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}
	
	/**
	 * Indexes the results of SQL run against data source dsName, with parameters passed through as
	 * the varargs array.
	 */
	public void indexAll(String indice, String table, String SQL,
			String keyFieldName, String dsName, Object... parameters)
			throws SearchEngineException {
		if(running){
			indexer.indexAll(indice, table, SQL, keyFieldName, dsName, parameters);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}
	
	@Override
	public void indexAllWithRowMapper(String indice, String table, String SQL,
			String keyFieldName, String dsName, Object... parameters)
			throws SearchEngineException {
		if(running){
			indexer.indexAllWithRowMapper(indice, table, SQL, keyFieldName, dsName, parameters);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	public void stop() {
		// Tests the indexer rather than running, so stop can be called on a non-running engine
		// without throwing.
		if(indexer != null)
			indexer.stop();
	}

	public String type(){
		// Returns null when no indexer was created, for example after an empty IP.
		return indexer != null ? indexer.type() : null;
	}

	public void loadSchema(String indice, String type, Table table)
			throws IOException, SearchEngineException {
		// Unlike the other delegating methods, a non-running engine returns silently here instead
		// of throwing.
		if(running)
			indexer.loadSchema(indice, type, table);
	}

	public boolean isRunning() {
		return running;
	}

	public String split(String sentence) {
		// Does not touch the indexer, so tokenizing works even when running is false.
		return TokenUtil.split(sentence);
	}
	
	public Object rddQuery(String indice, String table, String clazz, Map<String, Object> map, Query ... query) throws SearchEngineException {
		Object object = null;
		if(running){
			// The query varargs reach the delegate as one array, which may be empty if the caller
			// passes none.
			object = indexer.rddQuery(indice, table, clazz, map, query);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
		return object;
	}

	@Override
	public Client getClient() throws SearchEngineException {
		if(running){
			// Exposes the delegate's Elasticsearch client, so callers can work outside this
			// wrapper's running checks.
			return indexer.getClient();
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void indexAll(String essource, String table, List<Map<String, Object>> list, String keyFieldName)
			throws SearchEngineException {
		if(running){
			indexer.indexAll(essource, table, list, keyFieldName);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public Map<Object, Long> queryStatistics(String indice, Query query, String ... table) throws SearchEngineException {
		if(running){
			return indexer.queryStatistics(indice, query, table);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public Map<Object, Long> queryStatistics(String[] indice, Query query, String... table)
			throws SearchEngineException {
		if(running){
			return indexer.queryStatistics(indice, query, table);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
		
	}

	@Override
	public void index(String datasource, String table, Map<String, Object> row, String routeValue)
			throws SearchEngineException {
		if(running){
			// routeValue is forwarded unchanged so the delegate can route the row.
			indexer.index(datasource, table, row, routeValue);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void indexAll(String essource, String table, List<Map<String, Object>> list, String keyFieldName,
			String routeValue) throws SearchEngineException {
		if(running){
			indexer.indexAll(essource, table, list, keyFieldName, routeValue);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public PageQueryResult queryByIds(String datasource, String table, String[] ids) throws SearchEngineException {
		if(running){
			// Looks up documents by the given ids; the array reaches the delegate unchanged.
			return indexer.queryByIds(datasource, table, ids);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public PageQueryResult queryByIds(String[] datasource, String table, String[] ids) throws SearchEngineException {
		if(running){
			return indexer.queryByIds(datasource, table, ids);
		}else{
			throw new SearchEngineException("搜索大数据引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

}
