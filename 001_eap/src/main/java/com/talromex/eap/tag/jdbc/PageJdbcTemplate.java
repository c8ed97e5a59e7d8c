/*
 * Runs a SQL query through Spring's JdbcTemplate and returns one window of its rows, each as a map
 * from column label to value. Both queryPage overloads hand the full result set to
 * PageResultSetExtractor. That extractor skips the rows before the window and stops reading after
 * it, so the paging happens while reading rows, not in the SQL.
 */
package com.talromex.eap.tag.jdbc;

import com.talromex.eap.jdbc.DaoFactory;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class PageJdbcTemplate extends JdbcTemplate {

	public PageJdbcTemplate(DataSource ds) {
		super(ds);
	}

	@SuppressWarnings("unchecked")
	public List<Map<String,Object>> queryPage(final String sql, final int startRow,
			final int rowsCount, RowMapper<Map<String,Object>> rowMapper)
			throws DataAccessException {

		// The extractor is created as a raw type, so query returns an untyped result and the cast
		// restores the list type.
		return (List<Map<String,Object>>) this.query(sql, new PageResultSetExtractor(rowMapper,
				startRow, rowsCount));
	}
	
	public List<Map<String,Object>> queryPage(final String sql, final int startRow,
			final int rowsCount) throws DataAccessException {
		
		return this.queryPage(sql, startRow, rowsCount, getColumnMapRowMapper());
	}

	public static void main(String[] args) {
		System.setProperty("EAP_DEBUG", "true");
		System.setProperty("ECLIPSE_HOME", "D:/program_file/eclipse");
		
		DataSource ds = new DaoFactory().getTemplate().getDataSource();
		PageJdbcTemplate pjt = new PageJdbcTemplate(ds);
		// With startRow 20 and rowsCount 10 this prints the 21st to 30th rows in inst_id order.
		List<Map<String, Object>> list = pjt.queryPage(" select * from itms_fault_report order by inst_id ", 20, 10);
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			System.out.println(map.toString());
		}
	}

}
