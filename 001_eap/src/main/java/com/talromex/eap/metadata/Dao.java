package com.talromex.eap.metadata;

import java.sql.SQLException;
import java.util.Map;

import org.springframework.dao.DataAccessException;

/**
 * Writes are batched, so insert, update, delete and addSQL return the Dao for chaining, and
 * nothing reaches the database until commit.
 */
public interface Dao {

    Map<String, Object> findById(String tableName, Object id, String fields);

    /**
     * 新增记录
     *
     * @param row       row data
     * @param tableName table
     * @return Dao
     */
    Dao insert(String tableName, Map<String, Object> row) throws DataAccessException, SchemaDefinedException;

    /**
     * 根据id进行更新
     *
     * @param row       row data
     * @param tableName table
     * @return Dao
     */
    Dao update(String tableName, Map<String, Object> row);

    Dao delete(String tableName, Object id);

    /**
     * A soft delete that sets columnName to value instead of removing the row.
     */
    Dao setDeleted(String tableName, Object key, String columnName, Object value);

    Dao setDeleted(String tableName, Map<String, Object> keys, String columnName, Object value);

    /**
     * 根据联合主键删除记录
     *
     * @param tableName table
     * @param keys      联合主键
     * @return Dao
     */
    Dao delete(String tableName, Map<String, Object> keys);

    /**
     * 根据主键删除记录
     *
     * @param tableName table
     * @param ids       主键
     * @return Dao
     * @throws DataAccessException SQL异常
     */
    Dao delete(String tableName, Object[] ids) throws DataAccessException;

    Dao addSQL(String sql, Object... param);

    Dao addNamedSQL(String sql, Map<String, Object> param);

    Dao addNamedSQL(String sql, Map<String, Object> param, String tableName, DaoOperation operation);

    int[] commit() throws SQLException;

    /**
     * Records an audit entry with operaMode for the batched operation.
     */
    Dao log(int operaMode);

    void clear();

    void clearThreadLocal();
}
