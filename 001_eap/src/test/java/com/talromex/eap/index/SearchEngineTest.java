/*
 * Runs the search facades against an Elasticsearch node started in this JVM on a free port. start
 * builds one SearchEngine on that node and hands its indexer to the shared EAP.search, marking it
 * running. It then loads a schema with SYS_DEPT, which has an indice, and SEARCH_NOTE, which has
 * none. stop undoes both before closing the engine and the node. Each test maps SYS_DEPT into its
 * own index name through schema, fills it from maps or SQL rows, and checks totals, so tests don't
 * see each other's documents.
 */
package com.talromex.eap.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talromex.eap.EAP;
import com.talromex.eap.jdbc.PageQueryResult;
import com.talromex.eap.metadata.Table;
import com.talromex.eap.stubs.ElasticsearchServer;
import com.talromex.eap.web.RequestContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The search facades against an in-process Elasticsearch node, on the rows of SYS_DEPT. */
public class SearchEngineTest {
	/**
	 * Started once in start and closed last in stop; all tests share it.
	 */
	private static ElasticsearchServer node;
	/**
	 * Free port found in start; the variant facades connect to it too.
	 */
	private static int port;
	/**
	 * The facade most tests call; its indexer is also lent to EAP.search.
	 */
	private static SearchEngine engine;
	/**
	 * The placeholder takes a prefix such as 4401%. CREATE_TIME is the same fixed datetime on
	 * every row, so the stored date form can be checked exactly.
	 */
	private static final String DEPTS = "select DEPT_CODE, DEPT_NAME, POSITION_ID, SORT_IDX, CIVIL_CODE, "
			+ "CAST('2020-01-02 03:04:05' AS DATETIME) CREATE_TIME from SYS_DEPT where DEPT_CODE like ?";

	@BeforeClass
	public static void start() throws Exception {
		// try-with-resources closes the probing socket before the node binds the port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		node = ElasticsearchServer.start(port, "eap-test", null);
		engine = new SearchEngine("127.0.0.1:" + port, "", "eap-test");
		// EAP.search (idle: IndexServerS is empty in eap-home) is pointed at the same server.
		((SearchEngine) EAP.search).indexer = engine.indexer;
		((SearchEngine) EAP.search).running = true;
		// SYS_DEPT gets a UUID key generator, a keyword DEPT_NAME and typed columns. SEARCH_NOTE
		// has no indice attribute, which the mapping test relies on.
		Element root = DocumentHelper.parseText("<schema><SYS_DEPT indice='portal'>"
				+ "<DEPT_CODE primaryKey='true' pkGenerator='UUID'/><DEPT_NAME keyword='true'/>"
				+ "<POSITION_ID type='Integer'/><SORT_IDX type='Integer' sorted='true'/><CIVIL_CODE/>"
				+ "<CREATE_TIME type='Date'/></SYS_DEPT><SEARCH_NOTE><NOTE_ID primaryKey='true'/></SEARCH_NOTE>"
				+ "</schema>").getRootElement();
		// Each table element is loaded into EAP.schema, so tests can fetch its Table by name.
		for (Object table : root.elements()) {
			EAP.schema.load((Element) table);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		((SearchEngine) EAP.search).running = false;
		((SearchEngine) EAP.search).indexer = null;
		engine.stop();
		node.close();
	}

	/**
	 * A SYS_DEPT document with POSITION_ID fixed at 7; CIVIL_CODE and CREATE_TIME are left out.
	 */
	private static Map<String, Object> row(String code, String name, int sort) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("DEPT_CODE", code);
		row.put("DEPT_NAME", name);
		row.put("POSITION_ID", 7);
		row.put("SORT_IDX", sort);
		return row;
	}

	/**
	 * Page 1 of up to 10 hits, with one equality criterion whose values are alternatives:
	 * count("one", "DEPT_NAME", "甲部", "丙部") finds 2.
	 */
	private static Query query(String field, String... values) {
		Query query = new Query(1, 10);
		query.addEqualCriteria(field, values);
		return query;
	}

	/**
	 * Only the total hit count is used, not the rows.
	 */
	private static long count(String indice, String field, String... values) throws Exception {
		return engine.query(indice, "SYS_DEPT", query(field, values)).getTotal();
	}

	/**
	 * Creates the SYS_DEPT mapping in the given index; each test calls it with its own index name
	 * first.
	 */
	private static void schema(String indice) throws Exception {
		engine.loadSchema(indice, "SYS_DEPT", EAP.schema.get("SYS_DEPT"));
	}

	@Test
	public void schemaLoadMapsTablesThatHaveAnIndice() throws Exception {
		// The portal mapping comes from EAP.schema.load in start. That load ran after EAP.search
		// was given the engine's indexer.
		Map<String, Object> properties = (Map<String, Object>) engine.getClient().admin().indices()
				.prepareGetMappings("portal").get().getMappings().get("portal").get("SYS_DEPT").sourceAsMap()
				.get("properties");
		assertEquals("keyword", ((Map<?, ?>) properties.get("DEPT_NAME")).get("type"));
		assertEquals("integer", ((Map<?, ?>) properties.get("SORT_IDX")).get("type"));
		assertEquals("date", ((Map<?, ?>) properties.get("CREATE_TIME")).get("type"));
		// KEYWORDS is not a schema column, yet the mapping holds it as a text field.
		assertEquals("text", ((Map<?, ?>) properties.get("KEYWORDS")).get("type"));
		// a table with no indice is only registered
		assertTrue(EAP.schema.contains("SEARCH_NOTE"));
		// SEARCH_NOTE has no indice, so no index holds a mapping for that type.
		assertEquals(0, engine.getClient().admin().indices().prepareGetMappings().setTypes("SEARCH_NOTE").get()
				.getMappings().size());
	}

	@Test
	public void indexesOneRowAndFindsItByCriteriaAndIds() throws Exception {
		schema("one");
		// Three index overloads: a plain row, one with a flag, and one with a trailing r1. All
		// three documents can be found.
		engine.index("one", "SYS_DEPT", row("9001", "甲部", 1));
		engine.index("one", "SYS_DEPT", row("9002", "乙部", 2), true);
		engine.index("one", "SYS_DEPT", row("9003", "丙部", 3), "r1");
		// The two names are alternatives and match 9001 and 9003.
		assertEquals(2, count("one", "DEPT_NAME", "甲部", "丙部"));
		// 9009 was never indexed, so only 9002 comes back.
		PageQueryResult byIds = engine.queryByIds("one", "SYS_DEPT", new String[] { "9002", "9009" });
		assertEquals(1, byIds.getTotal());
		assertEquals("乙部", byIds.getRows().get(0).get("DEPT_NAME"));
		try {
			// A table unknown to the schema is refused, and its name appears in the message.
			engine.index("one", "NO_SUCH_TABLE", row("9004", "丁部", 4));
			fail();
		} catch (SearchEngineException e) {
			assertTrue(e.getMessage().contains("NO_SUCH_TABLE"));
		}
	}

	@Test
	public void indexesRowsFromTheDatabase() throws Exception {
		schema("db");
		// Rows come from the videoweb pool with 4401% bound to the placeholder. The query finds
		// three rows with the civil codes 440100 to 440102.
		engine.indexAll("db", "SYS_DEPT", DEPTS, "DEPT_CODE", "videoweb", "4401%");
		assertEquals(3, count("db", "CIVIL_CODE", "440100", "440101", "440102"));
		// Only DEPT_CODE and DEPT_NAME are selected here, into the portal index.
		engine.index("portal", "SYS_DEPT", "select DEPT_CODE, DEPT_NAME from SYS_DEPT");
		assertEquals(1, count("portal", "DEPT_CODE", "440102"));

		schema("mapped");
		// The row-mapper variant stores the date in ISO form with a T. It also adds _sort and
		// KEYWORDS, the split name with a comma after each word, so 一部 gives 一部,.
		engine.indexAllWithRowMapper("mapped", "SYS_DEPT", DEPTS, "DEPT_CODE", "videoweb", "4401%");
		Map<String, Object> doc = engine.queryByIds("mapped", "SYS_DEPT", new String[] { "440101" }).getRows().get(0);
		assertEquals("2020-01-02T03:04:05", doc.get("CREATE_TIME"));
		assertEquals("1", doc.get("_sort"));
		assertEquals("一部,", doc.get("KEYWORDS"));
		// SORT_IDX given as strings still matches the integer field.
		assertEquals(3, count("mapped", "SORT_IDX", "1", "2"));
		// The date criterion is written with a space, while the stored value uses a T.
		assertEquals(3, count("mapped", "CREATE_TIME", "2020-01-02 03:04:05"));
	}

	@Test
	public void rowMapperSendsEachRowOnce() throws Exception {
		schema("batch");
		// 5000 generated rows, all with the name n, go through the row-mapper path.
		engine.indexAllWithRowMapper("batch", "SYS_DEPT", "select seq DEPT_CODE, 'n' DEPT_NAME from seq_1_to_5000",
				"DEPT_CODE", "videoweb");
		assertEquals(5000, count("batch", "DEPT_NAME", "n"));
		// Version 1 means document 1 was written only once, so no batch sent it twice.
		assertEquals(1, engine.getClient().prepareGet("batch", "SYS_DEPT", "1").get().getVersion());
	}

	@Test
	public void queriesPagesOfSeveralIndicesAndCountsValues() throws Exception {
		schema("qa");
		schema("qb");
		// A list of maps is indexed with DEPT_CODE as the document id.
		engine.indexAll("qa", "SYS_DEPT", Arrays.asList(row("1", "a", 1), row("2", "b", 2), row("3", "b", 2)),
				"DEPT_CODE");
		engine.indexAll("qb", "SYS_DEPT", Arrays.asList(row("4", "b", 3)), "DEPT_CODE", "r2");
		Query page = new Query(2, 2);
		page.addEqualCriteria("DEPT_NAME", new String[] { "b" });
		// The missing index doesn't make the query fail. Three documents are named b, and page 2
		// of size 2 holds only the third.
		PageQueryResult result = engine.query(new String[] { "qa", "qb", "missing" }, "SYS_DEPT", page);
		assertEquals(3, result.getTotal());
		assertEquals(1, result.getRows().size());
		assertEquals(2, engine.queryByIds(new String[] { "qa", "qb" }, "SYS_DEPT", new String[] { "1", "4" }).getTotal());

		// Counts documents per DEPT_NAME value over both indices with no criteria: b three times,
		// a once.
		Map<Object, Long> counts = engine.queryStatistics(new String[] { "qa", "qb" }, new Query(1, 10), "DEPT_NAME");
		assertEquals(Long.valueOf(3), counts.get("b"));
		assertEquals(Long.valueOf(1), counts.get("a"));
		// Counting SORT_IDX among qa's b rows gives the key 2 as a Long, from the integer field.
		assertEquals(Long.valueOf(2), engine.queryStatistics("qa", query("DEPT_NAME", "b"), "SORT_IDX").get(2L));

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("SORT_IDX", 2);
		// The page is answered under the name depts. Of codes 1 and 3 only 3 has SORT_IDX 2, and
		// one document is counted.
		Map<?, ?> rdd = (Map<?, ?>) engine.rddQuery("qa", "SYS_DEPT", "depts", map, query("DEPT_CODE", "1", "3"));
		assertEquals(1, ((PageQueryResult) rdd.get("depts")).getTotal());
	}

	@Test
	public void deletesByIdRowQueryAndType() throws Exception {
		schema("del");
		engine.indexAll("del", "SYS_DEPT", Arrays.asList(row("1", "a", 1), row("2", "b", 2), row("3", "c", 3),
				row("4", "c", 4), row("5", "e", 5)), "DEPT_CODE");
		engine.index("del", "SYS_DEPT", row("6", "f", 6), "r6");
		// Deletes by id, by a row's DEPT_CODE and by a query. The query matches 3, 4 and 6,
		// leaving only 5.
		engine.delete("del", "SYS_DEPT", "1");
		engine.delete("del", "SYS_DEPT", row("2", "b", 2));
		engine.deleteAll("del", "SYS_DEPT", query("DEPT_NAME", "c", "f"), "DEPT_CODE");
		assertEquals(1, count("del", "DEPT_CODE", "1", "2", "3", "4", "5", "6"));
		// With no id the call removes every SYS_DEPT document of the index.
		engine.delete("del", "SYS_DEPT");
		assertEquals(0, engine.query("del", "SYS_DEPT", new Query(1, 10)).getTotal());
	}

	@Test
	public void searchProviderTurnsRequestParametersIntoAQuery() throws Exception {
		schema("prov");
		engine.indexAll("prov", "SYS_DEPT", Arrays.asList(row("1", "a", 1), row("2", "b", 2), row("3", "c", 3)),
				"DEPT_CODE");
		// prepare names the index and the table, and excludes SORT_IDX from the criteria.
		IndexSearchProvider provider = new IndexSearchProvider(engine) {
			@Override
			public void prepare(RequestContext context, Query query) {
				setIndexName("prov");
				setTableName("SYS_DEPT");
				addExcluedColumns("SORT_IDX");
			}
		};
		RequestContext context = new RequestContext(null);
		context.putParameter("pageNo", "1");
		context.putParameter("pageSize", "10");
		context.putParameter("DEPT_NAME", "a,c");
		// SORT_IDX 3 would keep only c, but the column is excluded, so a and c both match. The
		// empty CIVIL_CODE adds no criterion either, since the documents have no CIVIL_CODE at
		// all.
		context.putParameter("SORT_IDX", "3");
		context.putParameter("CIVIL_CODE", "");
		assertEquals(2, provider.getData(context).getTotal());
	}

	@Test
	public void indexDaoIndexesThroughEapSearchWithAGeneratedKey() throws Exception {
		schema("portal");
		// IndexDaoImpl is reached by name through reflection, with setAccessible on its
		// constructor and method.
		Constructor<?> dao = Class.forName("com.talromex.eap.metadata.IndexDaoImpl").getDeclaredConstructor(String.class,
				Table.class);
		dao.setAccessible(true);
		Object indexDao = dao.newInstance("portal", EAP.schema.get("SYS_DEPT"));
		Method index = indexDao.getClass().getMethod("index", Map.class);
		index.setAccessible(true);
		Map<String, Object> row = row("x", "戊部", 1);
		// With no DEPT_CODE, the schema's UUID generator fills one in and writes it back into the
		// map; it is 36 characters long.
		row.remove("DEPT_CODE");
		index.invoke(indexDao, row);
		assertEquals(36, ((String) row.get("DEPT_CODE")).length());
		// The document went through EAP.search, which start pointed at the same node, so engine
		// finds it.
		assertEquals(1, count("portal", "DEPT_CODE", (String) row.get("DEPT_CODE")));
	}

	@Test
	public void variantFacadesIndexAndQueryTheirOwnServer() throws Exception {
		// Each variant is built from a host, a port string and a cluster name, and talks to the
		// same node.
		List<LuceneIndexer> variants = Arrays.<LuceneIndexer>asList(
				new BigDataSearchEngine("127.0.0.1", String.valueOf(port), "eap-test"),
				new SSDBigDataSearchEngine("127.0.0.1", String.valueOf(port), "eap-test"),
				new HotBigDataSearchEngine("127.0.0.1", String.valueOf(port), "eap-test"));
		for (LuceneIndexer variant : variants) {
			// Lower-cased because Elasticsearch index names must be lower case; the class name
			// keeps each variant's index apart.
			String indice = "v" + variant.getClass().getSimpleName().toLowerCase();
			variant.loadSchema(indice, "SYS_DEPT", EAP.schema.get("SYS_DEPT"));
			variant.indexAll(indice, "SYS_DEPT", Arrays.asList(row("1", "a", 1)), "DEPT_CODE");
			assertEquals(1, variant.query(indice, "SYS_DEPT", query("DEPT_NAME", "a")).getTotal());
			assertTrue(variant.isRunning());
			assertEquals("elasticsearch", variant.type());
			variant.stop();
		}
	}

	@Test
	public void stoppedClientAndUnsetServersThrow() throws Exception {
		SearchEngine own = new SearchEngine("127.0.0.1:" + port, "", "eap-test");
		// A fresh client sees the single test node.
		assertTrue(own.getClient().admin().cluster().prepareHealth().get().getNumberOfNodes() == 1);
		own.stop();
		try {
			// Once stopped, a query throws SearchEngineException.
			own.query("portal", "SYS_DEPT", new Query(1, 10));
			fail();
		} catch (SearchEngineException e) {
		}
		// An empty host or port leaves each facade not running.
		List<LuceneIndexer> idle = Arrays.<LuceneIndexer>asList(new SearchEngine("", "", ""),
				new BigDataSearchEngine("", "9300", ""), new SSDBigDataSearchEngine("", "9301", ""),
				new HotBigDataSearchEngine("", "", ""));
		for (LuceneIndexer facade : idle) {
			assertFalse(facade.isRunning());
			// loadSchema and split still work with no server; split puts a comma after each word.
			facade.loadSchema("portal", "SYS_DEPT", EAP.schema.get("SYS_DEPT"));
			assertEquals("张三,在,商场,买了,手机,", facade.split("张三在商场买了手机"));
			try {
				// Queries and index calls throw instead.
				facade.query("portal", "SYS_DEPT", new Query(1, 10));
				fail();
			} catch (SearchEngineException e) {
			}
			try {
				facade.index("portal", "SYS_DEPT", row("1", "a", 1), true);
				fail();
			} catch (SearchEngineException e) {
			}
			facade.stop();
		}
	}
}
