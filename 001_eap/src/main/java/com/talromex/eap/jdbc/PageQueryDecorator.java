package com.talromex.eap.jdbc;

import com.talromex.eap.web.RequestContext;

import java.util.regex.Pattern;

/**
 * 分页SQL装饰：按数据源的数据库类型把查询包装成只取一页的SQL。
 * pageNo is 1-based. The page bounds are written into the SQL as integers, so the caller's
 * positional (?) or named (:name) parameters stay the only ones. A sort replaces the query's own
 * trailing ORDER BY.
 * Oracle uses ROWNUM, SQL Server OFFSET ... FETCH (2012 and later), and every other database
 * (MySQL, MariaDB, PostgreSQL, ...) LIMIT n OFFSET m.
 */
public class PageQueryDecorator {

	/**
	 * Row cap of createQuerySetMaxRow.
	 */
	private static final int MAX_ROWS = 2000;

	/**
	 * Accepted sort text: column [ASC|DESC] {, column [ASC|DESC]}, a column being name or
	 * alias.name. Anything else is refused because the sort comes from the request and is
	 * written into the SQL.
	 */
	private static final Pattern SORT_PATTERN;

	static {
		// A column is a letter or underscore, then letters, digits, underscores or dollar signs,
		// with at most one qualifier. Quotes, brackets, semicolons and spaces inside a column
		// never match, so the sort can only name columns and directions.
		String column = "[\\p{L}_][\\p{L}\\p{N}_$]*(\\.[\\p{L}_][\\p{L}\\p{N}_$]*)?";
		String item = column + "(\\s+(?i:asc|desc))?";
		SORT_PATTERN = Pattern.compile("\\s*" + item + "(\\s*,\\s*" + item + ")*\\s*");
	}

	private PageQueryDecorator() {
	}

	/**
	 * 生成分页查询SQL
	 *
	 * @param module 模块
	 * @param ds 数据源名称（空则为模块主数据源）
	 * @param sql 查询SQL
	 * @param pageSize 每页行数
	 * @param pageNo 页号，从1开始
	 * @param sort 排序，如 "NAME desc, CODE"；为空则保持原SQL的排序
	 * @return 分页SQL
	 */
	public static String createQuery(String module, String ds, String sql, int pageSize, int pageNo, String sort) {
		String ordered = applySort(sql, sort);
		// A pageNo of 0 or less is read as page 1. The long keeps (pageNo - 1) * pageSize from
		// overflowing int. Example: pageNo 3 with pageSize 20 gives offset 40 and end 60.
		long offset = pageNo > 1 ? (long) (pageNo - 1) * pageSize : 0L;
		long end = offset + pageSize;
		DaoFactory factory = new DaoFactory();
		if (factory.ifUseOracle(module, ds)) {
			// The inner ROWNUM <= end keeps rows 1..end and the outer PAGE_RN > offset drops the
			// earlier pages, so page 3 of 20 is rows 41..60. Every row carries the extra PAGE_RN
			// column.
			return new StringBuilder("SELECT * FROM (SELECT PAGE_A.*, ROWNUM PAGE_RN FROM (").append(ordered)
					.append(") PAGE_A WHERE ROWNUM <= ").append(end).append(") WHERE PAGE_RN > ").append(offset)
					.toString();
		}
		if (factory.ifUseSqlServer(module, ds)) {
			StringBuilder sb = new StringBuilder(ordered);
			if (topLevelOrderBy(ordered) < 0) {
				// OFFSET needs an ORDER BY; this one keeps the query's natural order.
				sb.append(" ORDER BY (SELECT NULL)");
			}
			return sb.append(" OFFSET ").append(offset).append(" ROWS FETCH NEXT ").append(pageSize)
					.append(" ROWS ONLY").toString();
		}
		return new StringBuilder(ordered).append(" LIMIT ").append(pageSize).append(" OFFSET ").append(offset)
				.toString();
	}

	/**
	 * 生成限制最大行数（MAX_ROWS）的查询SQL，行的截取由调用者在内存中完成
	 */
	public static String createQuerySetMaxRow(String module, String ds, String sql) {
		return createQuery(module, ds, sql, MAX_ROWS, 1, null);
	}

	/**
	 * 按请求参数 pageSize、pageNo、sort 生成分页查询SQL（模块取自请求）
	 */
	public static String createPagedQuery(RequestContext context, String ds, String sql) {
		// A missing parameter becomes the text "null", so a missing or non-numeric pageSize or
		// pageNo throws NumberFormatException.
		int pageSize = Integer.parseInt(String.valueOf(context.getParameter("pageSize")).trim());
		int pageNo = Integer.parseInt(String.valueOf(context.getParameter("pageNo")).trim());
		Object sort = context.getParameter("sort");
		return createQuery(context.getModule(), ds, sql, pageSize, pageNo, sort == null ? null : sort.toString());
	}

	/**
	 * Appends ORDER BY sort, dropping a trailing top-level ORDER BY of the query first.
	 */
	private static String applySort(String sql, String sort) {
		String base = sql.trim();
		// Trailing semicolons are cut, so the appended ORDER BY, LIMIT or OFFSET stays inside the
		// statement.
		while (base.endsWith(";")) {
			base = base.substring(0, base.length() - 1).trim();
		}
		// An empty sort is not checked against the pattern, and the query keeps its own ORDER BY.
		if (sort == null || sort.trim().length() == 0) {
			return base;
		}
		if (!SORT_PATTERN.matcher(sort).matches()) {
			throw new IllegalArgumentException("Invalid sort: " + sort);
		}
		// Only an ORDER BY outside brackets is removed. Those in subqueries or window functions
		// stay.
		int orderBy = topLevelOrderBy(base);
		if (orderBy >= 0) {
			base = base.substring(0, orderBy).trim();
		}
		return new StringBuilder(base).append(" ORDER BY ").append(sort.trim()).toString();
	}

	/**
	 * Position of the last ORDER BY outside quotes and brackets, or -1.
	 */
	private static int topLevelOrderBy(String sql) {
		int found = -1;
		int depth = 0;
		int len = sql.length();
		for (int i = 0; i < len; i++) {
			char c = sql.charAt(i);
			// Quoted text is skipped, so ORDER BY inside a literal or quoted name is not matched.
			// An unclosed quote ends the scan with what was found so far.
			if (c == '\'' || c == '"') {
				int j = sql.indexOf(c, i + 1);
				if (j < 0) {
					break;
				}
				i = j;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (depth == 0 && (c == 'o' || c == 'O') && isOrderBy(sql, i)) {
				// The last match wins, so after a UNION the final ORDER BY is the one found.
				found = i;
			}
		}
		return found;
	}

	private static boolean isOrderBy(String sql, int i) {
		// A word character before it means a longer name, such as REORDER.
		if (i > 0 && isWordChar(sql.charAt(i - 1))) {
			return false;
		}
		if (!sql.regionMatches(true, i, "order", 0, 5)) {
			return false;
		}
		int j = i + 5;
		int ws = j;
		while (j < sql.length() && Character.isWhitespace(sql.charAt(j))) {
			j++;
		}
		// At least one whitespace must separate the two words, and "by" must end its word, so
		// ORDERBY and ORDER BYX do not count.
		return j > ws && sql.regionMatches(true, j, "by", 0, 2)
				&& (j + 2 == sql.length() || !isWordChar(sql.charAt(j + 2)));
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}
}
