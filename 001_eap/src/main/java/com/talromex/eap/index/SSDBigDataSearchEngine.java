/*
 * Wraps an Elasticsearch-backed indexer behind the LuceneIndexer interface and guards each call
 * with a connection flag. Within this class only the constructor assigns that flag: it creates the
 * indexer only when a server IP is given, and marks the engine running. Most operations pass their
 * arguments unchanged to the indexer when running, and otherwise throw SearchEngineException with
 * a connection-error message, so callers get a checked failure instead of a null dereference. The
 * exceptions are loadSchema, stop, type and split, as noted on each.
 */
package com.talromex.eap.index;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.core.app.SystemConfig;
import com.talromex.eap.index.es.SSDBigDataElasticSearchIndexer;
import com.talromex.eap.jdbc.PageQueryResult;
import com.talromex.eap.log.EapServerLog;
import com.talromex.eap.metadata.Table;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;

public class SSDBigDataSearchEngine implements LuceneIndexer{
	/**
	 * Created only by the three-argument constructor when the IP is non-empty, and null otherwise.
	 */
	protected LuceneIndexer indexer;
	/**
	 * Assigned in the constructor and checked by every forwarding method before it touches the
	 * indexer.
	 */
	protected boolean running;
	public SSDBigDataSearchEngine() {
		// Reads the three connection settings from the "console" application handle. An unset IP
		// defaults to "", which yields a non-running engine rather than a construction failure.
		this(AppHandle.getHandle("console").getProperty("FACE_FEATURE_ES_SSD_IP", ""),
				AppHandle.getHandle("console").getProperty("FACE_FEATURE_ES_SSD_PORT", "9301"),
				AppHandle.getHandle("console").getProperty("FACE_FEATURE_ES_SSD_CLUSTER", "ssdbigdata"));
	}

	public SSDBigDataSearchEngine(String indexServerIp, String indexServerPort, String clusterName) {
		// Sets a JVM-wide system property on every construction, before any connection attempt, to
		// the conf/dic folder under the EAP home.
		System.setProperty("PAODING_DIC_HOME", SystemConfig.getEAPHome() + "/conf/dic");

		EapServerLog.log.info("<<< Connecting BigDataSearchEngines: " + indexServerIp + " >>>");
		// An empty IP skips creating the indexer entirely. A null IP throws NullPointerException
		// here.
		if (indexServerIp.equals("")) {
			running = false;
		} else {
			indexer = new SSDBigDataElasticSearchIndexer(indexServerIp, indexServerPort, clusterName);
			if (indexer == null) {
				running = false;
			} else {
				running = true;
			}
		}
	}

	/**
	 * Each delete overload removes by id, by whole table, or by a row map, and only forwards when
	 * running.
	 */
	public void delete(String indice, String table, String id) throws SearchEngineException {
		if (running) {
			indexer.delete(indice, table, id);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	public void delete(String indice, String table) throws SearchEngineException {
		if (running) {
			indexer.delete(indice, table);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	public void delete(String indice, String table, Map<String, Object> row) throws SearchEngineException {
		if (running) {
			indexer.delete(indice, table, row);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	/**
	 * Forwards the query and key field name untouched, so their interpretation lies entirely with
	 * the indexer.
	 */
	public void deleteAll(String indice, String table, Query whereClause, String keyFieldName) throws SearchEngineException {
		if (running) {
			indexer.deleteAll(indice, table, whereClause , keyFieldName);
		} else {
			throw new SearchEngineException("搜索引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	/**
	 * The SQL string is passed through to the indexer as given.
	 */
	public void index(String indice, String table, String SQL) throws SearchEngineException {
		if (running) {
			indexer.index(indice, table, SQL);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	public void index(String indice, String table, Map<String, Object> row) throws SearchEngineException {
		if (running) {
			indexer.index(indice, table, row);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void index(String indice, String table, Map<String, Object> row, boolean batchCommit) throws SearchEngineException {
		if (running) {
			indexer.index(indice, table, row, batchCommit);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	public PageQueryResult query(String indice, String table, Query query) throws SearchEngineException {
		if (running) {
			return indexer.query(indice, table, query);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	/**
	 * Same as the single-index query but spans several indices in one call.
	 */
	public PageQueryResult query(String[] indice, String table, Query query) throws SearchEngineException {
		if (running) {
			return indexer.query(indice, table, query);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	/**
	 * The varargs parameters arrive here as an array and are handed on as that array to the
	 * indexer's varargs parameter.
	 */
	public void indexAll(String indice, String table, String SQL, String keyFieldName , String dsName, Object ... parameters)
			throws SearchEngineException {
		if (running) {
			indexer.indexAll(indice, table, SQL, keyFieldName, dsName, parameters);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	public void indexAllWithRowMapper(String indice, String table, String SQL, String keyFieldName, String dsName,
			Object... parameters) throws SearchEngineException {
		if (running) {
			indexer.indexAllWithRowMapper(indice, table, SQL, keyFieldName, dsName, parameters);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	/**
	 * Not gated by running: it only needs an indexer. For an engine built without an IP the
	 * indexer is null and this does nothing.
	 */
	public void stop() {
		if (indexer != null) {
			indexer.stop();
		}
	}

	/**
	 * No running check: with no IP configured this returns null.
	 */
	public String type() {
		return indexer != null ? indexer.type() : null;
	}

	/**
	 * Unlike the other operations, when not running this returns silently, loading nothing and
	 * throwing nothing. Callers that need the schema should check isRunning first.
	 */
	public void loadSchema(String indice, String type , Table table) throws IOException, SearchEngineException {
		if (running) {
			indexer.loadSchema(indice,type, table);
		}
	}

	/**
	 * Lets callers test the connection state before calling the methods that throw when it is
	 * false.
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Tokenizes through TokenUtil without using the indexer, so it works even when the engine is
	 * not running.
	 */
	public String split(String sentence) {
		return TokenUtil.split(sentence);
	}

	@Override
	public Object rddQuery(String indice, String type, String table, Map<String, Object> whereClause,
			Query... query) throws SearchEngineException {
		// t stays null only on the branch that throws, so this method never returns null because
		// of a missing connection.
		Object t = null;
		if (running) {
			t = indexer.rddQuery(indice, type, table, whereClause, query);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
		return t;
	}

	@Override
	public Client getClient() throws SearchEngineException {
		// Hands out the underlying Elasticsearch client. Work done directly through it no longer
		// passes the running check.
		if (running) {
			return indexer.getClient();
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void indexAll(String indice, String table, List<Map<String, Object>> rowList, String key) throws SearchEngineException {
		if (running) {
			indexer.indexAll(indice, table, rowList, key);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public Map<Object, Long> queryStatistics(String indice, Query clause, String... fields) throws SearchEngineException {
		if (running) {
			return indexer.queryStatistics(indice, clause, fields);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public Map<Object, Long> queryStatistics(String[] indices, Query clause, String... fields)
			throws SearchEngineException {
		if (running) {
			return indexer.queryStatistics(indices, clause, fields);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void index(String indice, String table, Map<String, Object> row, String routeValue) throws SearchEngineException {
		if (running) {
			indexer.index(indice, table, row, routeValue);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public void indexAll(String indice, String table, List<Map<String, Object>> rowList, String keyFieldName, String routeValue)
			throws SearchEngineException {
		if (running) {
			indexer.indexAll(indice, table, rowList, keyFieldName, routeValue);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}		
	}

	@Override
	public PageQueryResult queryByIds(String indice, String table, String[] ids) throws SearchEngineException {
		if (running) {
			return indexer.queryByIds(indice, table, ids);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}

	@Override
	public PageQueryResult queryByIds(String[] indice, String table, String[] ids) throws SearchEngineException {
		if (running) {
			return indexer.queryByIds(indice, table, ids);
		} else {
			throw new SearchEngineException("搜索SSDBigdata引擎连接异常，请检查连接配置文件是否正确或者服务器是否正常运行！");
		}
	}
}
