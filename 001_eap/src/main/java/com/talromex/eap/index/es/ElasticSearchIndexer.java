package com.talromex.eap.index.es;

import com.talromex.eap.EAP;
import com.talromex.eap.index.LuceneIndexer;
import com.talromex.eap.index.Query;
import com.talromex.eap.index.SearchEngineException;
import com.talromex.eap.index.TokenUtil;
import com.talromex.eap.jdbc.IFieldRender;
import com.talromex.eap.jdbc.PageQueryResult;
import com.talromex.eap.metadata.Field;
import com.talromex.eap.metadata.SchemaDefinitions;
import com.talromex.eap.metadata.Table;
import com.talromex.eap.util.DateUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.support.WriteRequest.RefreshPolicy;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * LuceneIndexer over an Elasticsearch 5.6 transport client: index = indice, type = schema table
 * name. With no server configured it stays idle (no client, isRunning false) and every operation
 * throws SearchEngineException.
 */
public class ElasticSearchIndexer implements LuceneIndexer {

	/**
	 * Elasticsearch transport port, used for a server entry that gives no port.
	 */
	private static final int DEFAULT_PORT = 9300;
	/**
	 * Rows per bulk request, and also the scroll page size when deleting.
	 */
	private static final int BATCH_SIZE = 5000;
	/**
	 * Each scroll call renews this, so one batch of deletes must finish within a minute.
	 */
	private static final TimeValue SCROLL_KEEP_ALIVE = TimeValue.timeValueMinutes(1);
	/**
	 * Accepts "2020-01-02 03:04:05", ISO dates such as the row mapper's "2020-01-02T03:04:05",
	 * and epoch milliseconds.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss||strict_date_optional_time||epoch_millis";
	/**
	 * The table definitions map of SchemaDefinitions is static, so this instance sees the tables
	 * loaded through EAP.schema without loading EAP.
	 */
	private static final SchemaDefinitions schema = new SchemaDefinitions();

	/**
	 * volatile so that a stop() on another thread is seen by the other methods. Readers copy it
	 * once into a local, so the null check and the use see the same client.
	 */
	private volatile TransportClient client;

	/**
	 * @param servers host:port pairs separated by commas (port 9300 when left out); null or empty
	 *            leaves the indexer idle
	 * @param homePath path.home of the client, may be empty
	 * @param clusterName cluster.name, may be empty for the default
	 */
	public ElasticSearchIndexer(String servers, String homePath, String clusterName) {
		if (servers == null || servers.trim().equals("")) {
			// Leaves client null, so the indexer stays idle instead of failing at startup.
			return;
		}
		Settings.Builder settings = Settings.builder();
		if (clusterName != null && !clusterName.equals("")) {
			settings.put("cluster.name", clusterName);
		}
		if (homePath != null && !homePath.equals("")) {
			settings.put("path.home", homePath);
		}
		// Created before the addresses are added; it is closed on any bad address so it is not
		// left open.
		TransportClient c = new PreBuiltTransportClient(settings.build());
		try {
			for (String server : servers.split(",")) {
				server = server.trim();
				if (server.equals("")) {
					continue;
				}
				// The port is taken after the last colon, for example "es1:9301".
				int colon = server.lastIndexOf(':');
				String host = colon < 0 ? server : server.substring(0, colon).trim();
				String port = colon < 0 ? "" : server.substring(colon + 1).trim();
				// getByName throws UnknownHostException, and a non-numeric port throws
				// NumberFormatException. Both are caught below.
				c.addTransportAddress(new InetSocketTransportAddress(InetAddress.getByName(host),
						port.equals("") ? DEFAULT_PORT : Integer.parseInt(port)));
			}
		} catch (UnknownHostException | RuntimeException e) {
			c.close();
			throw new IllegalArgumentException("Invalid Elasticsearch servers: " + servers, e);
		}
		// Assigned only after every address was added, so a failed constructor never leaves a
		// client behind.
		client = c;
	}

	/**
	 * Joins each of the comma-separated hosts in ip with port, e.g. ("a,b", "9300") gives
	 * "a:9300,b:9300"; an empty port keeps the hosts as they are.
	 */
	static String servers(String ip, String port) {
		// A null ip stays null, which later makes the indexer idle.
		if (ip == null || port == null || port.trim().equals("")) {
			return ip;
		}
		StringBuilder sb = new StringBuilder();
		for (String host : ip.split(",")) {
			// Skips empty entries such as the middle one in "a,,b".
			if (host.trim().equals("")) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(host.trim()).append(":").append(port.trim());
		}
		return sb.toString();
	}

	private Client client() throws SearchEngineException {
		Client c = client;
		if (c == null) {
			throw new SearchEngineException("Elasticsearch is not connected");
		}
		return c;
	}

	private static SearchEngineException error(Exception e) {
		// Only the message is carried over into the new exception.
		return new SearchEngineException("Elasticsearch error: " + e.getMessage());
	}

	@Override
	public void loadSchema(String indice, String type, Table table) throws IOException, SearchEngineException {
		// Builds the JSON {type: {properties: {field: {...}}}}.
		XContentBuilder mapping = XContentFactory.jsonBuilder().startObject().startObject(type).startObject("properties");
		boolean keywords = false;
		boolean sorted = false;
		for (Field field : table.getFields()) {
			String esType = Elastic.type(field.getType());
			mapping.startObject(field.getName()).field("type", esType);
			if (esType.equals("date")) {
				// Lets one date field take the several formats of DATE_FORMAT.
				mapping.field("format", DATE_FORMAT);
			}
			mapping.endObject();
			// One keyword or sorted field is enough to add the shared column.
			keywords |= field.isKeyword();
			sorted |= field.isSorted();
		}
		// Full-text and sort columns written by ElasticSearchRowMapper.
		if (keywords) {
			mapping.startObject("KEYWORDS").field("type", "text").endObject();
		}
		if (sorted) {
			mapping.startObject("_sort").field("type", "keyword").endObject();
		}
		mapping.endObject().endObject().endObject();
		try {
			Client c = client();
			// Existing index: put the mapping. Elasticsearch rejects a mapping that changes the
			// type of an existing field.
			if (c.admin().indices().prepareExists(indice).get().isExists()) {
				c.admin().indices().preparePutMapping(indice).setType(type).setSource(mapping).get();
			} else {
				c.admin().indices().prepareCreate(indice).addMapping(type, mapping).get();
			}
		} catch (RuntimeException e) {
			throw error(e);
		}
	}

	/**
	 * Copy of the row for indexing; dates become "yyyy-MM-dd HH:mm:ss" text (local time, as the
	 * project writes dates everywhere).
	 */
	private static Map<String, Object> source(Map<String, Object> row) {
		// A new map, so the caller's row is left unchanged.
		Map<String, Object> doc = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : row.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Date) {
				// Written in the first pattern of DATE_FORMAT, so date fields accept it.
				value = DateUtil.dateToString((Date) value, "yyyy-MM-dd HH:mm:ss");
			}
			doc.put(entry.getKey(), value);
		}
		return doc;
	}

	/**
	 * Primary key value of the row, as defined for table in schema.xml.
	 */
	private static String primaryKey(String table, Map<String, Object> row) throws SearchEngineException {
		if (!schema.contains(table)) {
			throw new SearchEngineException("Schema.xml 未包含指定的 table ： " + table);
		}
		// A missing key and a null value both end in the exception below.
		Object id = row.get(schema.get(table).getPrimaryKey().getName());
		if (id == null) {
			throw new SearchEngineException("索引记录异常：" + table + " 记录缺少主键值");
		}
		return id.toString();
	}

	private void index(String indice, String table, Map<String, Object> row, String routeValue, boolean refresh)
			throws SearchEngineException {
		String id = primaryKey(table, row);
		try {
			// A null routing value means the default routing by id.
			client().prepareIndex(indice, table, id).setSource(source(row)).setRouting(routeValue)
					.setRefreshPolicy(refresh ? RefreshPolicy.IMMEDIATE : RefreshPolicy.NONE).get();
		} catch (RuntimeException e) {
			throw error(e);
		}
	}

	@Override
	public void index(String indice, String table, Map<String, Object> row) throws SearchEngineException {
		index(indice, table, row, null, true);
	}

	@Override
	public void index(String indice, String table, Map<String, Object> row, boolean batchCommit)
			throws SearchEngineException {
		// batchCommit true means no refresh, so the document is not searchable until a later
		// refresh.
		index(indice, table, row, null, !batchCommit);
	}

	@Override
	public void index(String indice, String table, Map<String, Object> row, String routeValue)
			throws SearchEngineException {
		index(indice, table, row, routeValue, true);
	}

	/**
	 * Indexes the rows of SQL run on the main data source of module indice, keyed by the table's
	 * primary key.
	 */
	@Override
	public void index(String indice, String table, String SQL) throws SearchEngineException {
		if (!schema.contains(table)) {
			throw new SearchEngineException("Schema.xml 未包含指定的 table ： " + table);
		}
		try {
			// The module whose template is used has the same name as the index.
			indexAll(indice, table, EAP.jdbc.getTemplate(indice).queryForList(SQL),
					schema.get(table).getPrimaryKey().getName(), null);
		} catch (DataAccessException e) {
			throw error(e);
		}
	}

	@Override
	public void indexAll(String indice, String table, String SQL, String keyFieldName, String dsName,
			Object... parameters) throws SearchEngineException {
		try {
			indexAll(indice, table, EAP.jdbc.getTemplate("", dsName).queryForList(SQL, parameters), keyFieldName, null);
		} catch (DataAccessException e) {
			throw error(e);
		}
	}

	@Override
	public void indexAll(String indice, String table, List<Map<String, Object>> list, String keyFieldName)
			throws SearchEngineException {
		indexAll(indice, table, list, keyFieldName, null);
	}

	/**
	 * Bulk indexes the rows in batches, then refreshes the index once. A row without a
	 * keyFieldName value gets an id generated by Elasticsearch.
	 */
	@Override
	public void indexAll(String indice, String table, List<Map<String, Object>> list, String keyFieldName,
			String routeValue) throws SearchEngineException {
		try {
			Client c = client();
			// Checked after client(), so an idle indexer throws even for an empty list.
			if (list.isEmpty()) {
				return;
			}
			// Example: 12000 rows give batches 0-4999, 5000-9999 and 10000-11999.
			for (int from = 0; from < list.size(); from += BATCH_SIZE) {
				BulkRequestBuilder bulk = c.prepareBulk();
				for (Map<String, Object> row : list.subList(from, Math.min(from + BATCH_SIZE, list.size()))) {
					IndexRequestBuilder request = c.prepareIndex(indice, table).setSource(source(row)).setRouting(routeValue);
					Object id = keyFieldName == null ? null : row.get(keyFieldName);
					if (id != null) {
						request.setId(id.toString());
					}
					bulk.add(request);
				}
				// A failing batch throws. Earlier batches stay indexed and no refresh is made.
				execute(bulk);
			}
			// One refresh for all batches instead of one per document.
			c.admin().indices().prepareRefresh(indice).get();
		} catch (RuntimeException e) {
			throw error(e);
		}
	}

	private static void execute(BulkRequestBuilder bulk) throws SearchEngineException {
		// Transport errors throw here. Failures of single items are reported only in the response.
		BulkResponse response = bulk.get();
		if (response.hasFailures()) {
			throw new SearchEngineException(response.buildFailureMessage());
		}
	}

	/**
	 * Counts the rows first, since ElasticSearchRowMapper sends its last batch when its row
	 * counter reaches that total.
	 */
	@Override
	public void indexAllWithRowMapper(String indice, String table, String SQL, String keyFieldName, String dsName,
			Object... parameters) throws SearchEngineException {
		try {
			Client c = client();
			JdbcTemplate template = EAP.jdbc.getTemplate("", dsName);
			// The same parameters are bound to the count query and to the row query.
			Long total = template.queryForObject("select count(*) from (" + SQL + ") t", Long.class, parameters);
			// A count of 0 returns before the query runs and before a mapper is built.
			if (total == null || total == 0) {
				return;
			}
			ElasticSearchRowMapper mapper = new ElasticSearchRowMapper(new HashMap<String, IFieldRender>(), c,
					c.prepareBulk(), indice, table, keyFieldName, total);
			template.query(SQL, mapper, parameters);
			c.admin().indices().prepareRefresh(indice).get();
		} catch (RuntimeException e) {
			throw error(e);
		}
	}

	@Override
	public void delete(String indice, String table, String id) throws SearchEngineException {
		try {
			client().prepareDelete(indice, table, id).setRefreshPolicy(RefreshPolicy.IMMEDIATE).get();
		} catch (RuntimeException e) {
			throw error(e);
		}
	}

	@Override
	public void delete(String indice, String table) throws SearchEngineException {
		// Removes every document of this type; the index and its mapping stay.
		delete(indice, table, QueryBuilders.matchAllQuery());
	}

	@Override
	public void delete(String indice, String table, Map<String, Object> row) throws SearchEngineException {
		delete(indice, table, primaryKey(table, row));
	}

	/**
	 * Deletes every document of the query; the documents are found by their ids, so keyFieldName
	 * is not needed.
	 */
	@Override
	public void deleteAll(String indice, String table, Query query, String keyFieldName) throws SearchEngineException {
		delete(indice, table, build(query));
	}

	/**
	 * Scrolls through the matching documents and bulk deletes them (with their routing), so it
	 * needs no delete-by-query module on the server.
	 */
	private void delete(String indice, String table, QueryBuilder query) throws SearchEngineException {
		try {
			Client c = client();
			// Only ids, types and routing are needed, so no source is fetched.
			SearchResponse response = c.prepareSearch(indice).setTypes(table).setQuery(query).setFetchSource(false)
					.setScroll(SCROLL_KEEP_ALIVE).setSize(BATCH_SIZE).get();
			try {
				// The scroll is finished when a page comes back empty.
				while (response.getHits().getHits().length > 0) {
					BulkRequestBuilder bulk = c.prepareBulk();
					for (SearchHit hit : response.getHits().getHits()) {
						DeleteRequestBuilder request = c.prepareDelete(hit.getIndex(), hit.getType(), hit.getId());
						SearchHitField routing = hit.getField("_routing");
						if (routing != null) {
							request.setRouting(routing.getValue().toString());
						}
						bulk.add(request);
					}
					execute(bulk);
					// The next page reuses the keep-alive and renews the scroll context.
					response = c.prepareSearchScroll(response.getScrollId()).setScroll(SCROLL_KEEP_ALIVE).get();
				}
			} finally {
				// In finally so the scroll context is released on the server even when a batch
				// fails.
				c.prepareClearScroll().addScrollId(response.getScrollId()).get();
			}
			// Makes the deletions visible to searches right away.
			c.admin().indices().prepareRefresh(indice).get();
		} catch (RuntimeException e) {
			throw error(e);
		}
	}

	/**
	 * Each equal criterion becomes a terms filter; no criteria matches all documents.
	 */
	private static QueryBuilder build(Query... queries) {
		BoolQueryBuilder bool = QueryBuilders.boolQuery();
		// A null varargs array is treated as no queries; null entries are skipped.
		for (Query query : queries == null ? new Query[0] : queries) {
			if (query == null) {
				continue;
			}
			for (Map.Entry<String, String[]> entry : query.getEqualCriteria().entrySet()) {
				// Filter context, so there is no scoring; each value must equal an indexed term
				// exactly.
				bool.filter(QueryBuilders.termsQuery(entry.getKey(), entry.getValue()));
			}
		}
		return bool.hasClauses() ? bool : QueryBuilders.matchAllQuery();
	}

	private static List<Map<String, Object>> rows(SearchResponse response) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (SearchHit hit : response.getHits().getHits()) {
			rows.add(hit.getSourceAsMap());
		}
		return rows;
	}

	/**
	 * One page of the matching documents; indices that do not exist are skipped.
	 */
	private PageQueryResult search(String[] indices, String type, QueryBuilder query, int from, int size)
			throws SearchEngineException {
		try {
			SearchResponse response = client().prepareSearch(indices).setIndicesOptions(IndicesOptions.lenientExpandOpen())
					.setTypes(type).setQuery(query).setFrom(from).setSize(size).get();
			// Total hits counts every match, while the rows hold only this page.
			return new PageQueryResult(response.getHits().getTotalHits(), rows(response));
		} catch (RuntimeException e) {
			throw error(e);
		}
	}

	@Override
	public PageQueryResult query(String datasourceName, String type, Query query) throws SearchEngineException {
		return query(new String[] { datasourceName }, type, query);
	}

	@Override
	public PageQueryResult query(String[] datasourceNames, String type, Query query) throws SearchEngineException {
		// from + size beyond max_result_window (10000 by default) is rejected by Elasticsearch.
		return search(datasourceNames, type, build(query), query.getFirstResult(), query.getPageSize());
	}

	@Override
	public PageQueryResult queryByIds(String datasourceName, String type, String[] ids) throws SearchEngineException {
		return queryByIds(new String[] { datasourceName }, type, ids);
	}

	@Override
	public PageQueryResult queryByIds(String[] datasourceNames, String type, String[] ids) throws SearchEngineException {
		// Size equals the number of ids so every id can be returned; no ids means an empty page.
		return search(datasourceNames, type, QueryBuilders.idsQuery(type).addIds(ids), 0, ids.length);
	}

	@Override
	public Map<Object, Long> queryStatistics(String datasourceName, Query query, String... names)
			throws SearchEngineException {
		return queryStatistics(new String[] { datasourceName }, query, names);
	}

	/**
	 * Number of matching documents per value of each named field (terms aggregations); with
	 * several fields, counts of equal values are added together.
	 */
	@Override
	public Map<Object, Long> queryStatistics(String[] datasourceNames, Query query, String... names)
			throws SearchEngineException {
		Map<Object, Long> result = new LinkedHashMap<Object, Long>();
		try {
			SearchRequestBuilder request = client().prepareSearch(datasourceNames)
					.setIndicesOptions(IndicesOptions.lenientExpandOpen()).setQuery(build(query)).setSize(0);
			for (String name : names) {
				// Integer.MAX_VALUE asks for every bucket rather than the default top ten.
				request.addAggregation(AggregationBuilders.terms(name).field(name).size(Integer.MAX_VALUE));
			}
			SearchResponse response = request.get();
			for (String name : names) {
				Terms terms = response.getAggregations().get(name);
				for (Terms.Bucket bucket : terms.getBuckets()) {
					// Keys are shared across fields: value "A" with 3 docs in one field and 2 in
					// another gives 5.
					Long count = result.get(bucket.getKey());
					result.put(bucket.getKey(), count == null ? bucket.getDocCount() : count + bucket.getDocCount());
				}
			}
			return result;
		} catch (RuntimeException e) {
			throw error(e);
		}
	}

	/**
	 * Documents of type in index datasourceName whose fields equal the values in map (an array or
	 * collection value matches any of its elements) and that meet the criteria of every query;
	 * paging comes from the first query. Returns a map of tableName to the PageQueryResult.
	 */
	@Override
	public Object rddQuery(String datasourceName, String type, String tableName, Map<String, Object> map,
			Query... qcs) throws SearchEngineException {
		// With no query criteria this filter is match_all, so only the map entries restrict the
		// result.
		BoolQueryBuilder bool = QueryBuilders.boolQuery().filter(build(qcs));
		if (map != null) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof Object[]) {
					bool.filter(QueryBuilders.termsQuery(entry.getKey(), (Object[]) value));
				} else if (value instanceof Collection) {
					bool.filter(QueryBuilders.termsQuery(entry.getKey(), (Collection<?>) value));
				} else if (value != null) {
					// Null values add no condition.
					bool.filter(QueryBuilders.termQuery(entry.getKey(), value));
				}
			}
		}
		// Without a first query, the default is page 1 with 10 rows.
		Query page = qcs != null && qcs.length > 0 && qcs[0] != null ? qcs[0] : new Query(1, 10);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(tableName, search(new String[] { datasourceName }, type, bool, page.getFirstResult(), page.getPageSize()));
		return result;
	}

	@Override
	public String split(String sentence) {
		return TokenUtil.split(sentence);
	}

	@Override
	public Client getClient() throws SearchEngineException {
		return client();
	}

	@Override
	public String type() {
		return "elasticsearch";
	}

	@Override
	public boolean isRunning() {
		return client != null;
	}

	@Override
	public void stop() {
		// Cleared before close, so other threads see null first and a second stop finds nothing to
		// close.
		TransportClient c = client;
		client = null;
		if (c != null) {
			c.close();
		}
	}
}
