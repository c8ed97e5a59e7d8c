package com.talromex.eap.jdbc;

import com.talromex.eap.EAP;
import com.talromex.eap.util.StringUtil;

/** 
 * 分页统计记录数缓存<br/>
 */
class PageCountQueryResultCache {

	/**
	 * Cached counts expire after 15 seconds.
	 */
	private static final int EXPIRED_SEC_OF_COUNT = 15;

	/**
	 * 缓存 SQL 的统计记录数的结果
	 * @param countSQL SQL
	 * @param count 结果
	 * @param args SQL参数
	 */
	static void saveCountResult(String countSQL, int count, Object... args) {

		// The key is the SQL with its arguments filled in and all spaces removed, so queries that
		// differ only in spacing share one entry.
		String trimCountSQL = StringUtil.traceSql(countSQL, args).replaceAll(" ", "");

		EAP.redis.set(trimCountSQL, String.valueOf(count), EXPIRED_SEC_OF_COUNT);
	}

	/**
	 * 返回 SQL 的统计记录数的结果，无缓存时返回0
	 * @param countSQL SQL
	 * @param count 未使用
	 * @param args SQL参数
	 */
	static int getCountResult(String countSQL, int count, Object... args) {

		String trimCountSQL = StringUtil.traceSql(countSQL, args).replaceAll(" ", "");

		String cachedCount = EAP.redis.get(trimCountSQL);

		if (StringUtil.isNull(cachedCount)) {
			// 0 means no cached entry; a cached count of 0 looks the same as a miss.
			return 0;
		} else {
			return Integer.parseInt(cachedCount);
		}
	}

}
