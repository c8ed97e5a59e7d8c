/*
 * Turns one page of a JDBC result set into a list of row maps, reading rows in order and passing
 * only those inside the page to the supplied RowMapper.
 */
package com.talromex.eap.tag.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

public class PageResultSetExtractor<T extends List<Map<String,Object>>> implements ResultSetExtractor<T> {

	private int start;  
    private int len;  
    private RowMapper<Map<String,Object>> rowMapper;  
	  
    public PageResultSetExtractor(RowMapper<Map<String,Object>> rowMapper, int start, int len) {  
        this.start = start;  
        this.len = len;  
        this.rowMapper = rowMapper;  
    }
    
    @Override
    public T extractData(ResultSet rs) throws SQLException, DataAccessException {
    	
    	List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
    	
        // Rows are counted from 0, and the loop ends once end rows have been passed or the set
        // runs out. For start 20 and len 10, end is 30: rows 0 to 19 are skipped and rows 20 to 29
        // are mapped. A shorter result gives a shorter or empty list, and len 0 gives an empty
        // list.
        for (int rowNum = 0, end = start + len; rs.next() && rowNum < end; rowNum++) {
        	if (rowNum >= start) {
        		// The mapper receives a 1-based row number, so with start 20 the first mapped row
        		// gets 21.
        		result.add(rowMapper.mapRow(rs, rowNum + 1));
        	}
        }
        return (T) result;
    }

}
