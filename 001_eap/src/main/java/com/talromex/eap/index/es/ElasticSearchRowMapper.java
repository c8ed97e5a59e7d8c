/*
 * Turns each JDBC row handed over by Spring's row-mapping callback into an Elasticsearch index
 * request and sends these in bulk batches. mapRow collects the columns, using a per-column
 * IFieldRender where one is registered. indexRowMapping then keeps only the schema fields marked
 * as stored, converts them by declared type and builds KEYWORDS and _sort. The result is
 * serialized to JSON and added to the shared BulkRequestBuilder under the key field's value. The
 * row counter lives in the instance, so one mapper serves one query whose row count must equal
 * totalNum for the last partial batch to be sent.
 */
package com.talromex.eap.index.es;

import com.talromex.eap.EAP;
import com.talromex.eap.dict.DictionaryUtil;
import com.talromex.eap.index.SearchEngineException;
import com.talromex.eap.index.TokenUtil;
import com.talromex.eap.jdbc.IFieldRender;
import com.talromex.eap.metadata.Field;
import com.talromex.eap.metadata.Table;
import com.talromex.eap.util.DateUtil;
import com.talromex.eap.util.StringUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.springframework.jdbc.core.RowMapper;

public class ElasticSearchRowMapper implements RowMapper<Map<String, Object>> {
	/**
	 * Rows per bulk flush: rows 5000, 10000 and so on trigger an execute.
	 */
	private int BATCH_COMMIT_SIZE = 5000;
	/**
	 * Timeout applied to each bulk execute, 5000 ms.
	 */
	private TimeValue TIMEOUT_BAT = new TimeValue(5000L);
	/**
	 * Current batch; after each flush it is replaced by a fresh builder from the client, so it is
	 * no longer the object the caller passed in.
	 */
	private BulkRequestBuilder request;
	private Client client;
	private String table;
	private String db;
	/**
	 * The final flush runs only when rowCount equals this value exactly.
	 */
	private long TOTAL_NUM;
	/**
	 * Renderers keyed by column label; a match replaces the raw column value.
	 */
	private Map<String, IFieldRender> fieldRenders;
	/**
	 * Column label whose value becomes the document id; it must be non-null in every row.
	 */
	private String keyFieldName;
	/**
	 * Counts rows across all mapRow calls from 0 and is never reset.
	 */
	long rowCount = 0;

	public ElasticSearchRowMapper(Map<String, IFieldRender> fieldRenders, Client client, BulkRequestBuilder request,
			String db, String table, String keyFieldName, long totalNum) {
		super();
		this.fieldRenders = fieldRenders;
		this.keyFieldName = keyFieldName;
		this.TOTAL_NUM = totalNum;
		this.client = client;
		this.request = request;
		this.table = table;
		this.db = db;
	}

	/**
	 * Always returns null, so any list the query builds holds only nulls; the real output is the
	 * documents added to the bulk request.
	 */
	public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
		rowCount++;
		Map<String, Object> map = new HashMap<String, Object>();
		ResultSetMetaData rmd = rs.getMetaData();
		BulkResponse response = null;
		try {
			int count = rmd.getColumnCount();
			for (int i = 0; i < count; i++) {
				String field = rmd.getColumnLabel(i + 1);
				// DATETIME read as a Timestamp, the Date form the mapping below parses (drivers now give LocalDateTime)
				Object value = rmd.getColumnType(i + 1) == Types.TIMESTAMP ? rs.getTimestamp(i + 1) : rs.getObject(i + 1);
				// The renderer receives the whole ResultSet, so it may read other columns of the
				// same row.
				if (fieldRenders.containsKey(field)) {
					map.put(field, fieldRenders.get(field).render(field, rs));
				} else {
					map.put(field, value);
				}
			}
			Map<String, Object> values = indexRowMapping(table, map);
			XContentBuilder builder = XContentFactory.jsonBuilder();
			builder.startObject();
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				builder.field(entry.getKey(), entry.getValue());
			}
			builder.endObject();
			// Index name is db and type is table; the id is the key column's toString.
			IndexRequestBuilder index = client.prepareIndex(db, table).setSource(builder)
					.setId(map.get(keyFieldName).toString());
			request.add(index);
			// 每commitSize 作批量提交
			if (rowCount % BATCH_COMMIT_SIZE == 0) {
				// actionGet blocks until the batch finishes. The new builder is created before the
				// failure check, so a failed batch is not resent with the next one.
				response = request.setTimeout(TIMEOUT_BAT).execute().actionGet();
				request = client.prepareBulk();
				if (response.hasFailures()) {
					throw new SQLException(response.buildFailureMessage());
				}
			}
		} catch (Exception e) {
			// Every failure, including the bulk-failure SQLException above, is rewrapped here with
			// a message prefix.
			throw new SQLException(new StringBuilder(" Exception occur during building index :").append(e.getMessage())
					.toString(), e);
		}
		// 跑完所有记录后提交
		if (rowCount == TOTAL_NUM && request.numberOfActions() > 0) {
			// The numberOfActions check skips an empty send: with 10000 rows, the flush at row
			// 10000 already emptied the batch.
			response = request.setTimeout(TIMEOUT_BAT).execute().actionGet();
			if (response.hasFailures()) {
				throw new SQLException(response.buildFailureMessage());
			}
		}
		map.clear();
		return null;
	}

	/**
	 * Produces the document body from a row map, using the schema entry for the table to choose
	 * fields and their conversions.
	 */
	private Map<String, Object> indexRowMapping(String table, Map<String, Object> row) throws SearchEngineException {
		Table conf = EAP.schema.get(table);
		// A table missing from the schema ends indexing of the row with a SearchEngineException.
		if (!EAP.schema.contains(table)) {
			throw new SearchEngineException(new StringBuilder("Schema.xml 未包含指定的 table ： ").append(table).toString());
		}

		// The row must contain the schema's primary-key column, read by its schema name.
		String pkId = row.get(conf.getPrimaryKey().getName()).toString();
		if (StringUtil.isNull(pkId)) {
			throw new SearchEngineException(new StringBuilder("索引记录异常：").append(conf.getName())
					.append("主键未定义，请检查模块元数据定义文件（META-INF/schema.xml）！").toString());
		}

		List<Field> fields = conf.getFields();
		Map<String, Object> values = new HashMap<String, Object>();
		StringBuffer allText = new StringBuffer();
		StringBuffer keywords = new StringBuffer();
		StringBuffer _sort = new StringBuffer();
		boolean sortFlag = false;
		for (Field field : fields) {
			// Skips fields absent from the row, not stored, or whose value StringUtil.isObjectNull
			// treats as null.
			if (!row.containsKey(field.getName()) || !field.isStore()
					|| StringUtil.isObjectNull(row.get(field.getName()))) {
				continue;
			}
			String keyword = row.get(field.getName()).toString();
			values.put(field.getName(), row.get(field.getName()));

			// The value goes through DateUtil with a zero-hour shift, and the space between date
			// and time becomes 'T'.
			if (field.getType().equalsIgnoreCase("Date")) {
				values.put(field.getName(), DateUtil.getDayAfter(keyword, Calendar.HOUR_OF_DAY, 0).replace(' ', 'T'));
			}

			if (field.getType().equalsIgnoreCase("String")) {
				values.put(field.getName(), row.get(field.getName()).toString());
			}

			// These casts assume the JDBC value already has that Java type; a mismatch throws
			// ClassCastException, which mapRow wraps as SQLException.
			if (field.getType().equalsIgnoreCase("Integer")) {
				values.put(field.getName(), (Integer) row.get(field.getName()));
			}

			if (field.getType().equalsIgnoreCase("Long")) {
				values.put(field.getName(), (Long) row.get(field.getName()));
			}

			if (field.getType().equalsIgnoreCase("Numeric")) {
				// BigDecimal is truncated to long, e.g. 12.9 becomes 12.
				values.put(field.getName(), ((BigDecimal) row.get(field.getName())).longValue());
			}

			if (field.getType().equalsIgnoreCase("Float")) {
				values.put(field.getName(), (Float) row.get(field.getName()));
			}

			if (field.isKeyword()) {
				// For dictionary fields the code is replaced by its dictionary text before keyword
				// filtering.
				if (field.isDictionKey()) {
					String kindCode = row.get(field.getName()).toString();
					String kindValue = DictionaryUtil.getInfoByKindAndCode(field.getDictionKey(), kindCode);
					keyword = kindValue;
					allText.append(kindValue).append(",");
				} else {
					allText.append(row.get(field.getName()).toString()).append(" ");
				}

			}

			if (field.isKeyword()) {
				// Stopwords are removed, and non-empty results are joined with trailing commas:
				// "a" and "b" give "a,b,".
				keyword = TokenUtil.omitStopword(keyword);
				if (keyword.length() > 0) {
					keywords.append(keyword).append(",");
				}
			}

			if (field.isSorted()) {
				sortFlag = true;
				// Each sorted value gets a leading comma, dropped at the end: "x" and "y" give
				// ",x,y", then "x,y".
				_sort.append(",").append(row.get(field.getName()));
			}
		}
		if (keywords.length() > 0) {
			// If the row already stored a KEYWORDS field, the collected keywords are appended
			// after it with a comma.
			Object kw = values.get("KEYWORDS");
			if (kw == null) {
				values.put("KEYWORDS", keywords.toString());
			} else {
				values.put("KEYWORDS", new StringBuilder(String.valueOf(kw.toString())).append(",")
						.append(keywords.toString()).toString());
			}
		}
		if (sortFlag) {
			values.put("_sort", _sort.toString().substring(1));
		}
		return values;
	}

}
