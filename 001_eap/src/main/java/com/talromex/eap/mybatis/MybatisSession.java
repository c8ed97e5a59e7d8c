/*
 * Opens a MyBatis SqlSession for a module on a JDBC connection from EAPContext. The module's
 * factory comes from MybatisSessionFactroy, and the datasource name comes from the module's
 * AppHandle. Any failure along the way is logged and null is returned, so callers must check for
 * null; the returned session is left open for the caller.
 */
package com.talromex.eap.mybatis;

import com.talromex.eap.core.app.AppHandle;
import com.talromex.eap.jdbc.EAPContext;
import com.talromex.eap.log.EapServerLog;

import java.sql.Connection;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

public class MybatisSession {
	/**
	 * Overwritten on every getSession call, so it holds only the factory of the most recent
	 * module.
	 */
	private SqlSessionFactory sqlSessionFactory=null;

	public SqlSession	getSession(String module,String datasourceName){
		SqlSession sqlSession=null;
		try {
			String dsName="";
			sqlSessionFactory = MybatisSessionFactroy.getSqlSessionFactory(module);
			// A null or empty name selects the module's default datasource; any other name is
			// resolved through the module's AppHandle.
			if(datasourceName==null||datasourceName.equals("")){
				dsName=AppHandle.getHandle(module).getDatasourceName();
			}else{
				dsName=AppHandle.getHandle(module).getDatasourceName(datasourceName);
			}
			Connection connection = EAPContext.getConnection(dsName); 
			// The session runs on the supplied connection instead of one the factory would open
			// itself.
			sqlSession = sqlSessionFactory.openSession(connection);
		} catch (Exception e) {
			EapServerLog.log.error("module:"+module+" datasourceName:"+datasourceName+" 获取MybatisSession 失败",e);
		}
		return sqlSession;
	}
	
	/**
	 * Behaves like the two-argument form called with a null datasource name.
	 */
	public SqlSession	getSession(String module){
		SqlSession sqlSession=null;
		try {
			String dsName="";
			sqlSessionFactory = MybatisSessionFactroy.getSqlSessionFactory(module);
			dsName=AppHandle.getHandle(module).getDatasourceName();
			Connection connection = EAPContext.getConnection(dsName); 
			sqlSession = sqlSessionFactory.openSession(connection);
		} catch (Exception e) {
			EapServerLog.log.error("module:"+module+" 获取MybatisSession 失败",e);
		}
		return sqlSession;
	}

}
