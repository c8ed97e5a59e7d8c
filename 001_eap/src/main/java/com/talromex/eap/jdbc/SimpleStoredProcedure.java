package com.talromex.eap.jdbc;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.SqlReturnResultSet;
import org.springframework.jdbc.object.StoredProcedure;

/**
 * Parameters are declared in call order, and that order fixes their positions in the procedure
 * call.
 */
public class SimpleStoredProcedure extends StoredProcedure {

	/**
	 * Holds the input values keyed by parameter name, passed to the procedure on execute.
	 */
	HashMap<String, Object> map = new HashMap<String, Object>();

	/**
	 * 说明：数据源配置对象
	 * 
	 * @param ds
	 *            数据源
	 */
	public SimpleStoredProcedure(EAPDataSource ds) {
		this.setDataSource(ds);
	}

	/**
	 * 说明：数据源配置对象
	 * 
	 * @param appName
	 *            系统ID
	 * @param dsName
	 *            数据源名称
	 * @param procedureName
	 *            存储过程名称
	 */
	public SimpleStoredProcedure(String appName, String dsName, String procedureName) {
		this.setDataSource(new EAPDataSource(appName, dsName));
		this.setSql(procedureName);
	}

	/**
	 * 说明：执行存储过程(以Map形式返回所有的输出参数)
	 * 
	 * @return 以Map形式返回所有的输出参数
	 */
	public Map execute() {
		// Compiling freezes the declarations; declaring further parameters afterwards fails in
		// StoredProcedure.
		compile();
		return execute(map);
	}

	/**
	 * 说明：存储过程接受字符串类型的值
	 * 
	 * @param param
	 *            参数名
	 * @param value
	 *            参数值
	 */
	public void setParameter(String param, String value) {
		// Each call declares another parameter, so calling a setter twice with one name declares
		// it twice.
		this.declareParameter(new SqlParameter(param, Types.VARCHAR));
		map.put(param, value);
	}

	/**
	 * 说明：存储过程接收数值类型的值
	 * 
	 * @param param
	 *            参数名
	 * @param value
	 *            参数值
	 */
	public void setParameter(String param, Double value) {
		this.declareParameter(new SqlParameter(param, Types.DOUBLE));
		map.put(param, value);
	}

	/**
	 * 说明：存储过程接收整型的值
	 * 
	 * @param param
	 *            参数名
	 * @param value
	 *            参数值
	 */
	public void setParameter(String param, Integer value) {
		this.declareParameter(new SqlParameter(param, Types.INTEGER));
		map.put(param, value);
	}

	/**
	 * 说明：获取String类型的输出参数
	 * 
	 * @param param
	 *            输出参数的名字
	 */
	public void setStringOutParam(String param) {
		// Output parameters take no entry in the input map; their values come back in the map
		// returned by execute.
		this.declareParameter(new SqlOutParameter(param, Types.VARCHAR));
	}

	/**
	 * 说明：获取Double类型的输出参数
	 * 
	 * @param param
	 *            输出参数的名字
	 */
	public void setDoubleOutParam(String param) {
		this.declareParameter(new SqlOutParameter(param, Types.DOUBLE));
	}

	/**
	 * 说明：获取Integer类型的输出参数
	 * 
	 * @param param
	 *            输出参数的名字
	 */
	public void setIntegerOutParam(String param) {
		this.declareParameter(new SqlOutParameter(param, Types.INTEGER));
	}

	/**
	 * 说明：获取游标储存的值
	 * 
	 * @param param
	 *            输出参数的名字
	 * @param rowMap
	 *            rowMapper类型 游标的值映射
	 */
	public void setResultsetOutParam(String param, RowMapper rowMap) {
		this.declareParameter(new SqlReturnResultSet(param, rowMap));
	}

	/**
	 * 说明：获取游标储存的值
	 * 
	 * @param param
	 *            输出参数的名字
	 */
	public void setResultsetOutParam(String param) {
		// Uses TempRowMapper when no mapper is supplied.
		this.declareParameter(new SqlReturnResultSet(param, new TempRowMapper()));
	}

}
