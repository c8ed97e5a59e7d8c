/*
 * Integer codes for database vendors, which DialectFactory.getDriverType derives from a JDBC URL
 * and getDialect maps to dialect instances.
 */
package com.talromex.eap.jdbc.dialect;

public class DBType{
	
	public final static int TYPE_ORACLE  = 1;
	public final static int TYPE_SYBASE 	= 2;
	public final static int TYPE_DB2 		= 3;
	public final static int TYPE_SQLSERVER 	= 4;
	public final static int TYPE_MYSQL 		= 5;
	public final static int TYPE_POSTGEESQL = 6;
	public final static int TYPE_DM 		= 7;
	
}
