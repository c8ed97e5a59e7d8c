package com.talromex.eap.tag.grid;

import com.talromex.eap.web.RequestContext;

import java.util.Map;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

/**
 * Base of the grid export extractors: holds the request (parameters and HTTP response to write
 * the file to) and the row mapper turning each result row into a column map.
 */
public abstract class AbstractResultSetExtractor<T> implements ResultSetExtractor<T> {

	/**
	 * Subclasses read request parameters from it and write the exported file to its HTTP response.
	 */
	protected RequestContext context;
	protected RowMapper<Map<String, Object>> rowMapper;

	/**
	 * Rows are mapped by column label with Spring's ColumnMapRowMapper.
	 */
	public AbstractResultSetExtractor(RequestContext context) {
		this(context, new ColumnMapRowMapper());
	}

	/**
	 * The mapper decides the keys of each row map, and the CSV extractor looks cells up by column
	 * label, so those keys must match the labels.
	 */
	public AbstractResultSetExtractor(RequestContext context, RowMapper<Map<String, Object>> rowMapper) {
		this.context = context;
		this.rowMapper = rowMapper;
	}
}
