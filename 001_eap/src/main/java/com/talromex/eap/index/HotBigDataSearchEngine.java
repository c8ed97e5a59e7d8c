/*
 * Routes indexing, deletion and query calls to an Elasticsearch-backed indexer built from a host,
 * port and cluster name, behind the LuceneIndexer interface. The no-argument constructor reads
 * these three values from the "console" application handle, with empty defaults. The constructor
 * decides once whether the engine is running: an empty address leaves indexer null and running
 * false. From then on most forwarding methods check running and throw SearchEngineException
 * instead of touching indexer. The exceptions are stop, type, loadSchema and split, which never
 * throw for that reason.
 */
package com.talromex.eap.index;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.core.app.SystemConfig;
import com.talromex.eap.index.es.HotBigDataElasticSearchIndexer;
import com.talromex.eap.jdbc.PageQueryResult;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.metadata.Table;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;

public class HotBigDataSearchEngine implements LuceneIndexer {
	/**
	 * Receives every forwarded call; it stays null when no server address is configured.
	 */
	protected LuceneIndexer indexer;
	/**
	 * Within this class it is set only by the constructor, and each guarded method reads it before
	 * using indexer.
	 */
	protected boolean running;
	
	public HotBigDataSearchEngine() {
		// The empty-string defaults mean a missing property leads to the not-running state instead
		// of a null address.
		this(AppHandle.getHandle("console").getProperty("HOT_DATA_ES_IP",""), AppHandle.getHandle("console").getProperty("HOT_DATA_ES_PORT",""),AppHandle.getHandle("console").getProperty("HOT_DATA_ES_CLUSTER",""));
	}

	public HotBigDataSearchEngine(String indexServerIp, String indexServerPort, String clusterName) {
		//设置分词器的配置文件地址
		System.setProperty("PAODING_DIC_HOME", SystemConfig.getEAPHome() + "/conf/dic");
		
		EapServerLog.log.info("<<< Connecting BigDataSearchEngines: "  + indexServerIp + " >>>");
		
		// An empty address disables the engine, and every guarded call below then throws. A null
		// address would throw NullPointerException here instead.
		if(indexServerIp.equals("")){
			this.running = false;
		}else{
			this.indexer = new HotBigDataElasticSearchIndexer(indexServerIp, indexServerPort, clusterName);
			
			if(indexer == null) {
				this.running = false;
			}else{
				this.running = true;
			}	
		}
	}
	
	/**
	 * Every guarded method follows the same pattern: it forwards its arguments unchanged when
	 * running, and otherwise throws SearchEngineException without calling indexer.
	 */
	public void delete(String indice, String table, String id)
			throws SearchEngineException {
		if (running)
			indexer.delete(indice, table, id);
		else
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	public void delete(String indice, String table) throws SearchEngineException {
		if (running)
			indexer.delete(indice, table);
		else
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	public void delete(String indice, String table,
			Map<String, Object> row) throws SearchEngineException {
		if (running)
			indexer.delete(indice, table, row);
		else
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	/**
	 * The query and key field name go to the backend as given; this class does not check them.
	 */
	public void deleteAll(String indice, String table,
			Query query, String keyFieldName)
			throws SearchEngineException {
		if (running)
			indexer.deleteAll(indice, table, query, keyFieldName);
		else
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	public void index(String indice, String table, String SQL)
			throws SearchEngineException {
		if (running)
			indexer.index(indice, table, SQL);
		else
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	public void index(String indice, String table,
			Map<String, Object> row) throws SearchEngineException {
		if (running)
			indexer.index(indice, table, row);
		else
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	public void index(String indice, String table,
			Map<String, Object> row, boolean batchCommit)
			throws SearchEngineException {
		if (running)
			indexer.index(indice, table, row, batchCommit);
		else
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	public PageQueryResult query(String indice, String table,
			Query query) throws SearchEngineException {
		if (running) {
			return indexer.query(indice, table, query);
		} else {
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	/**
	 * The array overload lets one query span several indices at once.
	 */
	public PageQueryResult query(String indice[], String table, Query query)
			throws SearchEngineException {
		if (running) {
			return indexer.query(indice, table, query);
		} else {
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	/**
	 * The varargs parameters reach the backend as a single array alongside the SQL and the data
	 * source name.
	 */
	public void indexAll(String indice, String table,
			String SQL, String keyFieldName, String dsName, Object... parameters)
			throws SearchEngineException {
		if (running)
			indexer.indexAll(indice, table, SQL, keyFieldName, dsName, parameters);
		else
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	public void indexAllWithRowMapper(String indice, String table, String SQL,
			String keyFieldName, String dsName, Object... parameters)
			throws SearchEngineException {
		if (running)
			indexer.indexAllWithRowMapper(indice, table, SQL, keyFieldName, dsName, parameters);
		else
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
	}

	/**
	 * The null check lets stop be called on an engine that never connected; in that case it does
	 * nothing and does not throw.
	 */
	public void stop() {
		if (indexer != null)
			indexer.stop();
	}

	/**
	 * This has no running guard. With no address configured, indexer is null and this call returns
	 * null.
	 */
	public String type() {
		return indexer != null ? indexer.type() : null;
	}

	/**
	 * Unlike the other operations, this returns silently when not running, so a caller cannot tell
	 * the schema was not loaded.
	 */
	public void loadSchema(String indice, String type,
			Table table) throws IOException, SearchEngineException {
		if (running)
			indexer.loadSchema(indice, type, table);
	}
	
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * This does not use indexer, so tokenizing works even when the engine is not running.
	 */
	public String split(String sentence) {
		return TokenUtil.split(sentence);
	}

	@Override
	public Object rddQuery(String indice, String table, String clazz,
			Map<String, Object> map, Query... query)
			throws SearchEngineException {
		Object object = null;
		if (running) {
			// The query varargs are forwarded as an array, and whatever object the backend returns
			// is passed back unchanged.
			object = indexer.rddQuery(indice, table, clazz, map, query);
		} else {
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
		
		return object;
	}

	@Override
	public Client getClient() throws SearchEngineException {
		// This hands out the underlying client only when running; callers then bypass this guard
		// for the calls they make on it.
		if (running) {
			return indexer.getClient();
		} else {
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void indexAll(String essource, String table,
			List<Map<String, Object>> list, String keyFieldName)
			throws SearchEngineException {
		if (running) {
			indexer.indexAll(essource, table, list, keyFieldName);
		} else {
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
		
	}

	@Override
	public Map<Object, Long> queryStatistics(String indice, Query query,
			String... table) throws SearchEngineException {
		if (running) {
			return indexer.queryStatistics(indice, query, table);
		} else {
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public Map<Object, Long> queryStatistics(String[] indice, Query query,
			String... table) throws SearchEngineException {
		if (running) {
			return indexer.queryStatistics(indice, query, table);
		} else {
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void index(String datasource, String table,
			Map<String, Object> row, String routeValue)
			throws SearchEngineException {
		if (running) {
			// The route value reaches the backend unchanged alongside the row.
			indexer.index(datasource, table, row, routeValue);
		} else {
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
		
	}
	
	public void indexAll(String essource, String table,
			List<Map<String, Object>> list, String keyFieldName, String routeValue) throws SearchEngineException {
		if (running) {
			// This is the routed form of the list overload above; the list and key field name are
			// forwarded as given.
			indexer.indexAll(essource, table, list, keyFieldName, routeValue);
		} else {
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public PageQueryResult queryByIds(String datasource, String table,
			String[] ids) throws SearchEngineException {
		if (running) {
			return indexer.queryByIds(datasource, table, ids);
		} else {
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public PageQueryResult queryByIds(String[] datasource, String table,
			String[] ids) throws SearchEngineException {
		// The array form looks up the same ids across several data sources in one call.
		if (running) {
			return indexer.queryByIds(datasource, table, ids);
		} else {
			throw new SearchEngineException("搜索HotBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}
	
}
