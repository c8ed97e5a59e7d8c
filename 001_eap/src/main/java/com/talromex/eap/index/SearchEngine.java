/*
 * Wraps one optional Elasticsearch-backed indexer behind the LuceneIndexer interface, building it
 * from the "console" handle's properties or from explicit arguments. The constructor decides once
 * whether the engine is running: an empty server list leaves it stopped, with no indexer. Most
 * operations then check that flag. They either forward their arguments unchanged to the indexer or
 * throw a SearchEngineException with a fixed connection-error message. As a result, a
 * misconfigured engine shows up as a checked exception rather than a null dereference. stop, type,
 * loadSchema and split handle the stopped case differently, as noted on each.
 */
package com.talromex.eap.index;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.core.app.SystemConfig;
import com.talromex.eap.index.es.ElasticSearchIndexer;
import com.talromex.eap.jdbc.PageQueryResult;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.metadata.Table;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;

public class SearchEngine implements LuceneIndexer {

	/**
	 * Null when the engine was built with an empty server list; every forwarding method reaches it
	 * only after checking running, and stop and type check it for null directly.
	 */
	protected LuceneIndexer indexer;
	/**
	 * Set only in the constructor and never cleared afterwards, so calling stop() leaves
	 * isRunning() returning true.
	 */
	protected boolean running;

	/**
	 * Reads the server list, Elasticsearch home path and cluster name from the "console" handle.
	 * An unset IndexServerS becomes "" and so gives a stopped engine, while the cluster name falls
	 * back to "elastic".
	 */
	public SearchEngine() {
		this(AppHandle.getHandle("console").getProperty("IndexServerS",""), AppHandle.getHandle("console").getProperty("esPathHome",""), AppHandle.getHandle("console").getProperty("ElasticClusterName","elastic"));
	}

	/**
	 * indexServers must not be null because it is compared with equals; homePath and clusterName
	 * are passed to the indexer untouched.
	 */
	public SearchEngine(String indexServers,String homePath,String clusterName) {
		// Sets the JVM-wide PAODING_DIC_HOME property to the conf/dic folder under the EAP home
		// before any indexer is built, and does so even when the engine ends up stopped.
		System.setProperty("PAODING_DIC_HOME", SystemConfig.getEAPHome() + "/conf/dic");
		EapServerLog.log.info("<<< Connecting SearchEngines: "+indexServers+" >>>");
		// An empty server string leaves the engine stopped with indexer still null, so every
		// guarded call below throws.
		if(indexServers.equals("")){
			running = false;
		}else{
			indexer = new ElasticSearchIndexer(indexServers,homePath,clusterName);
			if(indexer==null){
				running = false;
			}else{
				running = true;
			}
		}
	}

	@Override
	public void delete(String indice, String table, String id) throws SearchEngineException {
		// The guard shared by the forwarding methods: the call reaches the indexer only while
		// running, and otherwise fails with the fixed connection-error SearchEngineException.
		if(running){
			indexer.delete(indice, table, id);
		}else{
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void delete(String indice, String table) throws SearchEngineException {
		if(running){
			indexer.delete(indice, table);
		}else{
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void delete(String indice, String table, Map<String, Object> row) throws SearchEngineException {
		if(running){
			indexer.delete(indice, table, row);
		}else{
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void deleteAll(String indice, String table, Query query, String keyFieldName) throws SearchEngineException {
		if(running){
			indexer.deleteAll(indice, table, query, keyFieldName);
		}else{
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void index(String indice, String table, String SQL) throws SearchEngineException {
		if(running){
			indexer.index(indice, table, SQL);
		}else{
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void index(String indice, String table, Map<String, Object> row) throws SearchEngineException {
		if(running){
			indexer.index(indice, table, row);
		}else{
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void index(String indice, String table, Map<String, Object> row,boolean batchCommit) throws SearchEngineException {
		// Delegates to the three-argument index without passing batchCommit on, so the flag has no
		// effect here and a stopped engine throws from that overload.
		index(indice, table, row);
	}

	@Override
	public PageQueryResult query(String indice, String table, Query query) throws SearchEngineException {
		if(running){
			return indexer.query(indice, table, query);
		}
		// Reached only when stopped, since the running branch has already returned the indexer's
		// result.
		throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	@Override
	public PageQueryResult query(String[] indice, String table, Query query) throws SearchEngineException {
		if(running){
			return indexer.query(indice, table, query);
		}
		throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	@Override
	public void indexAll(String indice, String table, String SQL, String keyFieldName, String dsName, Object... parameters) throws SearchEngineException{
		if(running){
			indexer.indexAll(indice, table, SQL, keyFieldName, dsName, parameters);
		}else{
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void indexAllWithRowMapper(String indice, String table, String SQL, String keyFieldName, String dsName, Object... parameters) throws SearchEngineException {
		if(running){
			indexer.indexAllWithRowMapper(indice, table, SQL, keyFieldName, dsName, parameters);
		}else{
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void stop() {
		// Checks for a null indexer instead of checking running, so stopping an engine that never
		// connected does nothing and does not throw.
		if(indexer != null)indexer.stop();
	}

	@Override
	public String type() {
		// Null-checked like stop: with no indexer there is no type, and null is returned.
		return indexer != null ? indexer.type() : null;
	}

	@Override
	public void loadSchema(String indice, String type, Table table) throws IOException, SearchEngineException {
		// Unlike the other guarded operations, a stopped engine makes this a silent no-op instead
		// of throwing, so the caller cannot tell whether a schema was loaded.
		if(running){
			indexer.loadSchema(indice, type, table);
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public String split(String sentence) {
		// Needs no indexer, because tokenizing goes straight to TokenUtil.split, so this works
		// even when the engine is stopped.
		return TokenUtil.split(sentence);
	}



	@Override
	public Object rddQuery(String indice, String table, String clazz, Map<String, Object> map, Query... query) throws SearchEngineException {
		if(running){
			// The varargs query array is forwarded as it is and may be empty.
			return indexer.rddQuery(indice,table,clazz,map,query);
		}
		throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	@Override
	public Client getClient() throws SearchEngineException {
		if(running){
			return indexer.getClient();
		}
		throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	@Override
	public void indexAll(String essource, String table, List<Map<String, Object>> list, String keyFieldName) throws SearchEngineException {
		if(running){
			indexer.indexAll(essource, table, list,keyFieldName);
		}else{
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public Map<Object,Long> queryStatistics(String indice, Query query, String... table)
			throws SearchEngineException {
		if(running){
			// Takes a single index name with varargs table names; the overload below takes several
			// index names with the same guard.
			return indexer.queryStatistics(indice, query, table);
		}
		throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	@Override
	public Map<Object, Long> queryStatistics(String[] indice, Query query, String... table) throws SearchEngineException {
		if(running){
			return indexer.queryStatistics(indice, query, table);
		}
		throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	@Override
	public void index(String datasource, String table, Map<String, Object> row, String routeValue) throws SearchEngineException {
		if(running){
			// routeValue is handed to the indexer unchanged, and any routing it implies is decided
			// there.
			indexer.index(datasource, table, row,routeValue);
		}else{
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void indexAll(String essource, String table, List<Map<String, Object>> list, String keyFieldName, String routeValue)
			throws SearchEngineException {
		if(running){
			indexer.indexAll(essource, table, list,keyFieldName, routeValue);
		}else{
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public PageQueryResult queryByIds(String datasource, String table, String[] ids) throws SearchEngineException {
		if(running){
			return indexer.queryByIds(datasource, table, ids);
		}
		throw new SearchEngineException("搜索EAP.search引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	@Override
	public PageQueryResult queryByIds(String[] datasource, String table, String[] ids) throws SearchEngineException {
		if(running){
			return indexer.queryByIds(datasource, table, ids);
		}
		throw new SearchEngineException("搜索EAP.search引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}
}
