/*
 * Opens MyBatis sessions by module name, and by module and pool name. The first test registers an
 * annotated mapper on the session's configuration and feeds it through an anonymous
 * MybatisDataProvider, whose getData combines the rows from getQueryList with the total from
 * getQueryCount into a PageQueryResult. The same test checks a session on an explicit pool and a
 * null session for an unknown module. The second test sends eight threads into
 * getSqlSessionFactory at once for the same name.
 */
package com.talromex.eap.mybatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talromex.eap.jdbc.PageQueryResult;
import com.talromex.eap.web.RequestContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.Test;

/** MyBatis sessions on a module's pool, with the class path's resources/mybatis-config.xml. */
public class MybatisTest {

	public interface DictMapper {
		@Select("select CODE, INFO from SYS_DICT_DATA where KIND = #{kind} order by CODE")
		List<Map<String, Object>> list(String kind);

		@Select("select count(*) from SYS_DICT_DATA where KIND = #{kind}")
		long count(String kind);
	}

	@Test
	public void dataProviderAnswersRowsAndCountThroughASession() {
		SqlSession session = new MybatisSession().getSession("portal");
		try {
			// The configuration is checked first because MyBatis throws when a mapper type it
			// already knows is added again.
			if (!session.getConfiguration().hasMapper(DictMapper.class)) {
				session.getConfiguration().addMapper(DictMapper.class);
			}
			DictMapper mapper = session.getMapper(DictMapper.class);
			RequestContext context = new RequestContext(null);
			context.putParameter("kind", "RECOGNIZE_SEX");
			PageQueryResult result = new MybatisDataProvider() {
				protected List<Map<String, Object>> getQueryList(RequestContext c) {
					return mapper.list((String) c.getParameter("kind"));
				}

				protected long getQueryCount(RequestContext c) {
					return mapper.count((String) c.getParameter("kind"));
				}
			}.getData(context);
			assertEquals(2, result.getTotal());
			assertEquals("男", result.getRows().get(0).get("INFO"));
		} finally {
			session.close();
		}
		SqlSession ofPool = new MybatisSession().getSession("portal", "videoweb");
		assertEquals(2L, ofPool.getMapper(DictMapper.class).count("RECOGNIZE_SEX"));
		ofPool.close();
		assertNull(new MybatisSession().getSession("nosuchmodule"));
	}

	@Test
	public void concurrentFirstCallsShareOneFactory() throws Exception {
		Set<SqlSessionFactory> factories = ConcurrentHashMap.newKeySet();
		// The latch holds every thread until all are started, so the first calls to
		// getSqlSessionFactory overlap as much as possible.
		CountDownLatch start = new CountDownLatch(1);
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				try {
					start.await();
				} catch (InterruptedException e) {
					return;
				}
				factories.add(MybatisSessionFactroy.getSqlSessionFactory("concurrent"));
			});
			threads[i].start();
		}
		start.countDown();
		for (Thread thread : threads) {
			thread.join();
		}
		// One element in the set means all eight calls answered equal factories.
		assertEquals(1, factories.size());
	}
}
