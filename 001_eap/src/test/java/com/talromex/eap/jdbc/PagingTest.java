/*
 * Covers paged queries for the "notes" module over the five T6-PAGE notes inserted once before the
 * class. A page template takes pageNo, pageSize and sort from a request and runs the query
 * together with a count query. The list-based template instead cuts the page out of all rows.
 * DynamicSQL with named parameters drops each optional #{...} part whose parameter is missing, and
 * it pages itself from pageNo, pageSize and sort in the parameter map.
 */
package com.talromex.eap.jdbc;

import static com.talromex.eap.jdbc.DaoFactoryTest.note;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talromex.eap.EAP;
import com.talromex.eap.web.RequestContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Paged queries (page from the request) and dynamic SQL over five notes titled n1..n5. */
public class PagingTest {
	private static final String QUERY = "select TITLE from SYS_NOTE where KIND = ? order by NOTE_ID";

	@BeforeClass
	public static void notes() {
		// Deleting first makes the class rerunnable, since leftover T6-PAGE rows from an earlier
		// run would change the expected counts of five.
		EAP.jdbc.getTemplate("notes").update("delete from SYS_NOTE where KIND = 'T6-PAGE'");
		for (int i = 1; i <= 5; i++) {
			note("T6-PAGE", "n" + i);
		}
	}

	/**
	 * Builds a request context without a servlet request, holding only the module and the paging
	 * parameters the templates read.
	 */
	private static RequestContext request(String pageNo, String pageSize, String sort) {
		RequestContext context = new RequestContext(null);
		context.setModule("notes");
		context.putParameter("pageNo", pageNo);
		context.putParameter("pageSize", pageSize);
		context.putParameter("sort", sort);
		return context;
	}

	/**
	 * Checks the total first, then returns null rather than an empty list, so an empty page can be
	 * asserted as null.
	 */
	private static List<Object> titles(PageQueryResult result, long total) {
		assertEquals(total, result.getTotal());
		List<Object> titles = new ArrayList<Object>();
		for (Map<String, Object> row : result.getRows()) {
			titles.add(row.get("TITLE"));
		}
		return titles.size() == 0 ? null : titles;
	}

	private static List<Object> list(Object... titles) {
		List<Object> list = new ArrayList<Object>();
		for (Object title : titles) {
			list.add(title);
		}
		return list;
	}

	@Test
	public void pageTemplateAnswersTheRequestedPageAndTheCount() {
		String count = "select count(*) from SYS_NOTE where KIND = ?";
		IPageJdbcTemplate page = EAP.jdbc.getPageTemplate(request("2", "2", "TITLE desc"), count);
		// The field render upper-cases TITLE for this template only, which is why this page reads
		// N3, N2 while the other templates return lower-case titles.
		page.addFieldRender((column, rs) -> rs.getString(column).toUpperCase(), "TITLE");
		// With a descending sort the titles run n5, n4, n3, n2, n1, so page 2 of size 2 holds the
		// third and fourth rows, N3 and N2, while the count query still reports 5.
		assertEquals(list("N3", "N2"), titles(page.queryForList(QUERY, "", "T6-PAGE"), 5));
		// the sort replaces the query's own order; past the last page there are no rows
		assertEquals(list("n5"), titles(EAP.jdbc.getPageTemplate(request("3", "2", "TITLE"), "videoweb", count)
				.queryForList(QUERY, "videoweb", "T6-PAGE"), 5));
		// Page 4 of size 2 would start at row 7 of 5, so no rows come back but the total stays 5.
		assertEquals(null, titles(EAP.jdbc.getPageTemplate(request("4", "2", null), count).queryForList(QUERY, "", "T6-PAGE"), 5));
		// isPaged: the query pages itself
		RequestContext paged = request("1", "2", "TITLE");
		paged.putParameter("isPaged", "true");
		// With isPaged set, the template returns all five rows as the query gives them and ignores
		// the page size of 2.
		assertEquals(5, EAP.jdbc.getPageTemplate(paged, count).queryForList(QUERY, "", "T6-PAGE").getRows().size());
		try {
			// A sort holding a statement separator is refused with IllegalArgumentException, and
			// the message quotes the whole sort value.
			EAP.jdbc.getPageTemplate(request("1", "2", "TITLE; drop table SYS_NOTE"), count).queryForList(QUERY, "", "T6-PAGE");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Invalid sort: TITLE; drop table SYS_NOTE", e.getMessage());
		}
	}

	@Test
	public void listPageTemplateCutsThePageFromAllRows() {
		// this template keeps the query's own order
		String query = "select TITLE from SYS_NOTE where KIND = ? order by TITLE desc";
		// Built without a count query, this template takes its total of 5 from all the rows. Page
		// 2 of size 2 over n5..n1 is again N3, N2.
		IPageJdbcTemplate page = EAP.jdbc.getPageTemplate(request("2", "2", null));
		page.addFieldRender((column, rs) -> rs.getString(column).toUpperCase(), "TITLE");
		assertEquals(list("N3", "N2"), titles(page.queryForList(query, "", "T6-PAGE"), 5));
		// Page 3 of size 2 holds only the fifth row, n1, and here it is read on the videoweb pool.
		assertEquals(list("n1"), titles(EAP.jdbc.getPageTemplateUseList(request("3", "2", null), "videoweb")
				.queryForList(query, "videoweb", "T6-PAGE"), 5));
		assertEquals(null, titles(EAP.jdbc.getPageTemplateUseList(request("4", "2", null), "").queryForList(query, "", "T6-PAGE"), 5));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void dynamicSqlDropsOptionalPartsWithoutTheirParameters() throws Exception {
		DynamicSQL sql = EAP.jdbc.getDynamicSQL("notes");
		String query = "select TITLE from SYS_NOTE where KIND = :kind #{and TITLE >= :from} #{and TITLE <= :to} order by TITLE";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("kind", "T6-PAGE");
		// Only kind is set, so both optional parts drop and all five notes match.
		assertEquals(5, sql.queryForList(query, params).size());
		params.put("from", "n2");
		// With from set to n2 the first optional part stays, which leaves n2..n5, four rows.
		assertEquals(4, sql.queryForList(query, params).size());
		params.put("to", "n3");
		// Both bounds together keep n2 and n3. The rows are wrapped with a total of 2 only so that
		// titles can read them.
		assertEquals(list("n2", "n3"), titles(new PageQueryResult(2, sql.queryForList(query, params)), 2));
		assertEquals("n2", sql.queryForMap(query + " limit 1", params).get("TITLE"));
		try {
			// A parameter outside any #{...} part with no value fails, and the message names the
			// parameter.
			sql.queryForList("select TITLE from SYS_NOTE where KIND = :kind and TITLE = :title", params);
			fail();
		} catch (RuntimeException e) {
			assertEquals("SQL语句中没有为参数[title]指定值！", e.getMessage());
		}

		params.remove("to");
		params.put("pageNo", 2);
		params.put("pageSize", 3);
		params.put("sort", "TITLE desc");
		// Paging reads pageNo, pageSize and sort from the same map. Without the upper bound the
		// rows are n5..n2 in descending order, so page 2 of size 3 is the fourth row, n2.
		assertEquals(list("n2"), titles(new PageQueryResult(1, sql.pageQueryForList(query, "", params)), 1));
		params.remove("sort");
		try {
			// Without sort the paged query throws an SQLException that lists the three keys it
			// needs.
			sql.pageQueryForList(query, "", params);
			fail();
		} catch (SQLException e) {
			assertEquals("pageSize|pageNo|sort should be setted while execute PageQuery!", e.getMessage());
		}
	}
}
