/*
 * Answers whether the datasource behind a module, and an optional datasource name, is a given
 * database product. It resolves the datasource name, opens a connection, reads the JDBC driver
 * name, and caches a type code per datasource name in a static map shared by all callers. Later
 * checks for that name are answered from the cache without a connection.
 */
package com.talromex.eap.jdbc;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据库连接元信息
 */
class DbConnetionMetaData {

	/**
	 * Keys are resolved datasource names and values are ConnectionMetaData TYPE_ codes; entries
	 * are never removed.
	 */
	private static final Map<String,Integer> DatabaseTypeCache=new ConcurrentHashMap<String,Integer>();
	
	/**
	 * Matches substrings of the upper-cased driver name. A later match overwrites an earlier one,
	 * so a name containing both "ORACLE" and "MYSQL" caches MYSQL. An unrecognized name adds no
	 * entry.
	 */
	private static void cacheTypeIfNotExists(String dsName,String driverName) throws SQLException{
					if (DatabaseTypeCache.containsKey(dsName))
					{
						  return;
					}
						
						driverName = driverName.toUpperCase();
						
						if (driverName.contains("ORACLE"))
						{
							DatabaseTypeCache.put(dsName, ConnectionMetaData.TYPE_ORACLE);
						}
						
						if (driverName.contains("SQL SERVER"))
						{
							DatabaseTypeCache.put(dsName, ConnectionMetaData.TYPE_SQLSERVER);
						}
						
						if (driverName.contains("MYSQL"))
						{
							DatabaseTypeCache.put(dsName, ConnectionMetaData.TYPE_MYSQL);
						}
						
						if (driverName.contains("POSTGRESQL"))
						{
							DatabaseTypeCache.put(dsName, ConnectionMetaData.TYPE_POSTGEESQL);
						}

	}
	
	private static boolean useSpecificDb(String module,String datasourceName,int type)
	{
		Connection conn=null;
		
		try {
			String dsName = "";
			if(null != module && !module.equals(""))
			{
				dsName = AppHandle.getHandle(module).getDatasourceName();
				if(!StringUtil.isEmpty(datasourceName))
				{
					// With a module, a non-empty datasourceName selects that named datasource of
					// the module; otherwise the module's default is used.
					dsName = AppHandle.getHandle(module).getDatasourceName(datasourceName);
				}				
			}
			else
			{
				// Without a module, an empty datasource name is rejected; a null name means the
				// default datasource.
				if("".equals(datasourceName))
				{
					throw new SQLException("没有获取到连接，因为模块和数据源都为空！");
				}
				else
				{
					dsName = datasourceName == null ? EAPContext.DEFAULT_DATASOURCE_NAME : datasourceName;
				}
				
			}
			
			if (DatabaseTypeCache.containsKey(dsName))
			{
				return DatabaseTypeCache.get(dsName)==type;
			}
			
			// The connection is opened only to read its metadata and is closed in finally; errors
			// on close are ignored.
			conn=  EAPContext.getConnection(dsName);

			DatabaseMetaData dmd = conn.getMetaData();
			
			cacheTypeIfNotExists(dsName, dmd.getDriverName());
			//驱动名无法识别时不缓存类型
			if (!DatabaseTypeCache.containsKey(dsName)) return false;
			
			return DatabaseTypeCache.get(dsName)==type;
			
		} catch (Exception e) {
			// Every failure, including the empty-name SQLException, is rethrown unchecked, so the
			// ifUse* callers declare no SQLException.
			throw new RuntimeException(e);
		}finally{
			if(conn!=null)
			{
				try {
					conn.close();
				} catch (Exception e) {
					
				}
			}
		}
	}	
	
	static boolean useSqlServer(String module,String datasourceName)
	{
		return useSpecificDb(module,datasourceName,ConnectionMetaData.TYPE_SQLSERVER);
	}	
	
	static boolean useOracle(String module,String datasourceName)
	{
		return useSpecificDb(module,datasourceName,ConnectionMetaData.TYPE_ORACLE);
	}			
	
	static boolean useMySql(String module,String datasourceName)
	{
		return useSpecificDb(module,datasourceName,ConnectionMetaData.TYPE_MYSQL);
	}		
	
	public static boolean usePostgreSql(String module, String datasourceName) {
		return useSpecificDb(module,datasourceName,ConnectionMetaData.TYPE_POSTGEESQL);
	}
}
