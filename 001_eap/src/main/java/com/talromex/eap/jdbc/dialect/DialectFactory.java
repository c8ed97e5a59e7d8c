/*
 * Chooses the SQL dialect object for a database, keyed by a DBType code, by an application's data
 * source name, or by the JDBC URL of a live connection. For a data source name it opens a
 * connection through EAPContext and reads its URL. getDriverType maps that URL to a DBType, and
 * the matching shared dialect instance is cached in the static map under that name. Lookups by a
 * DataSource object follow the same URL path, but their result is not cached.
 */
package com.talromex.eap.jdbc.dialect;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.jdbc.EAPContext;
import com.talromex.eap.jdbc.dialect.impl.DB2Dialect;
import com.talromex.eap.jdbc.dialect.impl.DMDialect;
import com.talromex.eap.jdbc.dialect.impl.MySQLDialect;
import com.talromex.eap.jdbc.dialect.impl.OracleDialect;
import com.talromex.eap.jdbc.dialect.impl.SybaseDialect;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class DialectFactory implements  Serializable  {
	
	/**
	 * Holds both built-in dialects and per-data-source entries cached on first lookup; a
	 * synchronized HashMap, as request threads read and write it.
	 */
	private static final Map<String, Dialect> dialectsMap = Collections.synchronizedMap(new HashMap<String, Dialect>());
	
	private static final long serialVersionUID = 7398413666732423505L;
	static {
		dialectsMap.put("ORACLE", new OracleDialect());
		dialectsMap.put("SYBASE", new SybaseDialect());
		dialectsMap.put("DB2", new DB2Dialect());
		dialectsMap.put("MySQL", new MySQLDialect());
		dialectsMap.put("DM", new DMDialect());
	}
	
	public DialectFactory() {
		super();
	}
	
	/**
	 * SQL Server shares the Sybase dialect instance. A code with no case here, such as
	 * TYPE_POSTGEESQL (6), reaches the default and throws.
	 */
	public static Dialect getDialect(int dbType) {
		switch(dbType) {
			case DBType.TYPE_ORACLE: return dialectsMap.get("ORACLE");
			case DBType.TYPE_SYBASE: return dialectsMap.get("SYBASE");
			case DBType.TYPE_SQLSERVER: return dialectsMap.get("SYBASE");
			case DBType.TYPE_DB2: return dialectsMap.get("DB2");
			case DBType.TYPE_MYSQL: return dialectsMap.get("MySQL");
			case DBType.TYPE_DM: return dialectsMap.get("DM");
			default: throw new RuntimeException("此类型["+dbType+"]的方言还未支持");
		}
	}
	
	/**
	 * 获取sql方言。
	 * @param appName
	 * @param appDsName
	 * @return
	 */
	public static Dialect getDialect(String appName, String appDsName) {
		// A null or blank appDsName selects the application's default data source name. Either
		// way, the resolved name is passed to getDialect(String), which caches the result.
		if (null == appDsName || appDsName.trim().equals(""))
			return getDialect(AppHandle.getHandle(appName).getDatasourceName());
		else
			return getDialect(AppHandle.getHandle(appName).getDatasourceName(appDsName));
	}

	public static Dialect getDialect(String sysDataSourceName) {
		// A hit returns the cached instance without touching the database, so only a miss opens a
		// connection.
		if (dialectsMap.containsKey(sysDataSourceName)){
			return dialectsMap.get(sysDataSourceName);
		}
		Connection conn = null;
		try {
			conn = EAPContext.getConnection(sysDataSourceName);
			Dialect di = getDialect(conn);
			// Caching by data source name means the URL is read once per name, and later calls
			// reuse the same dialect instance.
			dialectsMap.put(sysDataSourceName, di);
			return di;
		} catch (Exception e) {
			// Failures while getting the connection, reading metadata or recognising the URL all
			// surface as RuntimeException with the cause attached, and nothing is cached.
			throw new RuntimeException(e.getMessage(), e);
		}finally {
			// The connection is only needed for its URL, so it is closed in every case, and a
			// failure to close is ignored so it cannot replace the result.
			if(conn != null) {
				try {conn.close(); } catch (Exception e) {}
			}
		}
	}
	
	/**
	 * 获取sql方言
	 * @param conn
	 * @return
	 */
	private static Dialect getDialect(Connection conn) {
		try {
			String url = conn.getMetaData().getURL();
			return getDialect(getDriverType(url));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	public static Dialect getDialect(DataSource dataSource) {
		Connection conn = null;
		String url = "", errMsg = "";
		try {
			conn = dataSource.getConnection();
			url = conn.getMetaData().getURL();
		} catch (SQLException e) {
			// The SQLException is not rethrown here. The URL stays empty, so the check below
			// throws with the saved message.
			errMsg = e.getMessage();
		}finally {
			if(conn != null) {
				try {conn.close(); } catch (Exception e) {}
			}
		}
		if(null == url || url.equals("")) {
			throw new RuntimeException("数据源指定的连接串获取异常:"+errMsg);
		}
		return getDialect(getDriverType(url));
	}
	
	public static int getDriverType(String jdbcUrl){
		// Tests run in this order on the lowercased URL and the first match wins. For example,
		// jdbc:oracle:thin:... gives TYPE_ORACLE before the later "dm" test is reached, and a URL
		// matching none of them throws.
		if(jdbcUrl.toLowerCase().indexOf("oracle")!=-1){
			return DBType.TYPE_ORACLE;
		} else if(jdbcUrl.toLowerCase().indexOf("sybase")!=-1){
			return DBType.TYPE_SYBASE;
		} else if(jdbcUrl.toLowerCase().indexOf("sqlserver")!=-1){
			return DBType.TYPE_SQLSERVER;
		} else if(jdbcUrl.toLowerCase().indexOf("sqljdbc")!=-1){
			return DBType.TYPE_SQLSERVER;
		}else if(jdbcUrl.toLowerCase().indexOf("db2")!=-1){
			return DBType.TYPE_DB2;
		} else if(jdbcUrl.toLowerCase().indexOf("mysql")!=-1) {
			return DBType.TYPE_MYSQL;
		} else if(jdbcUrl.toLowerCase().indexOf("postgresql")!=-1) {
			return DBType.TYPE_POSTGEESQL;
		} else if(jdbcUrl.toLowerCase().indexOf("dm")!=-1) {
			return DBType.TYPE_DM;
		} else {					
			throw new RuntimeException("不能识别URL为["+jdbcUrl+"]的数据库驱动类型");
		}
	}
}
