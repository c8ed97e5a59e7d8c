/*
 * Holds connection settings for either a JDBC driver or a datasource, chosen by factoryType,
 * together with driver details. It also derives a database type code from the URL, working it out
 * on the first getDriverType call and keeping it in driverType.
 */
package com.talromex.eap.jdbc;

/**
 * 数据库连接元信息
 */
class ConnectionMetaData {
	// 工厂类型为驱动
	public static final int JDBC_DRIVER = 1;
	// 工厂类型为数据源
	public static final int JDBC_DATASOURCE = 2;

	// 工厂类型：驱动或数据源
	private int factoryType;
	// 数据库连接用户名
	private String user;
	// 数据库连接用户密码
	private String password;
	// 数据库连接地址
	private String url;
	// 数据源名
	private String datasourceName;

	// 驱动名
	private String driverName;
	// 驱动类型
	private int driverType = -1;
	// 驱动版本
	private String driverVersion;

	// 数据库驱动类型常量申明
	public static final int TYPE_ORACLE = 1;
	/**
	 * These type codes are also the values DbConnetionMetaData caches per datasource.
	 */
	public static final int TYPE_SYBASE = 2;
	public static final int TYPE_DB2 = 3;
	public static final int TYPE_SQLSERVER = 4;
	public static final int TYPE_MYSQL = 5;
	public static final int TYPE_POSTGEESQL = 6;
	public static final int TYPE_ODBC = 7;

	public int getFactoryType() {
		return factoryType;
	}

	public void setFactoryType(int factoryType) {
		this.factoryType = factoryType;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDatasourceName() {
		return datasourceName;
	}

	public void setDatasourceName(String datasourceName) {
		this.datasourceName = datasourceName;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverVersion() {
		return driverVersion;
	}

	public void setDriverVersion(String driverVersion) {
		this.driverVersion = driverVersion;
	}

	/**
	 * Tests the lower-cased URL for substrings in a fixed order, and the first match wins. A URL
	 * containing both "db2" and "mysql" gets TYPE_DB2, and "sqljdbc" also maps to SQL Server. With
	 * no match the value stays -1 and the scan repeats on the next call. The URL must be set
	 * before the first call.
	 */
	public int getDriverType() {
		if (driverType == -1) {
			if (url.toLowerCase().indexOf("oracle") != -1) {
				driverType = TYPE_ORACLE;
			} else if (url.toLowerCase().indexOf("sybase") != -1) {
				driverType = TYPE_SYBASE;
			} else if (url.toLowerCase().indexOf("db2") != -1) {
				driverType = TYPE_DB2;
			} else if (url.toLowerCase().indexOf("sqlserver") != -1) {
				driverType = TYPE_SQLSERVER;
			} else if (url.toLowerCase().indexOf("sqljdbc") != -1) {
				driverType = TYPE_SQLSERVER;
			} else if (url.toLowerCase().indexOf("mysql") != -1) {
				driverType = TYPE_MYSQL;
			} else if (url.toLowerCase().indexOf("postgresql") != -1) {
				driverType = TYPE_POSTGEESQL;
			} else if (url.toLowerCase().indexOf("odbc") != -1) {
				driverType = TYPE_ODBC;
			}
		}
		return driverType;
	}

}
