/*
 * Checks that NamedParameterUtil turns named parameters into JDBC placeholders, leaves quoted text
 * alone and unwraps #{...} optional parts, and that MySQLDialect writes CAST and round
 * expressions.
 */
package com.talromex.eap.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.talromex.eap.jdbc.dialect.impl.MySQLDialect;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DynamicSqlParsingTest {

	@Test
	public void namedParametersAndOptionalPartsBecomePlaceholders() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("c2", "a");
		params.put("c3", "b%");
		// Trace: ':c2' inside quotes stays as text, both #{...} parts have their parameter set so
		// they stay without braces, and :c2 is bound twice, giving the values a, b%, a in order.
		ParsedSql sql = NamedParameterUtil.prepare(
				"select c1 from T where c2=:c2 and c4=':c2' #{and c3 like :c3} #{or c2 <> :c2}");
		assertEquals("select c1 from T where c2=? and c4=':c2' and c3 like ? or c2 <> ?", sql.getSql(params));
		assertArrayEquals(new Object[] { "a", "b%", "a" }, sql.getParamters(params));
	}

	@Test(expected = RuntimeException.class)
	public void aMissingParameterIsRefused() {
		NamedParameterUtil.prepare("select 1 from T where a=:a").getSql(new HashMap<String, Object>());
	}

	@Test
	public void mysqlDialectWritesItsFunctions() {
		MySQLDialect dialect = new MySQLDialect();
		// A date-like argument is quoted as a literal, while a column name such as BEGIN_TIME is
		// cast unquoted.
		assertEquals("CAST('2020-01-02 03:04:05' AS DATETIME)", dialect.todate("2020-01-02 03:04:05"));
		assertEquals("CAST(BEGIN_TIME AS DATETIME)", dialect.todate("BEGIN_TIME"));
		assertEquals("round(PRICE, 2)", dialect.round("PRICE", 2));
	}
}
