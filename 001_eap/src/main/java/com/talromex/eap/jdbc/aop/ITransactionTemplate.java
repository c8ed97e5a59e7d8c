package com.talromex.eap.jdbc.aop;

import com.talromex.eap.jdbc.TransactionExecutor;

import java.util.List;

/**
 * Runs user actions and positional-parameter batch updates, each meant to run within one
 * transaction.
 */
interface ITransactionTemplate {

    /**
     * 开始执行用户指定的程序
     * @param action 事务操作，事务
     * @return Object
     */
    public Object execute(TransactionExecutor action);

    /**
     * 批处理SQL语句（事务处理）
     * @param sql SQL语句组
     * @return int[] 执行结果
     */
    public int[] batchUpdate(String[] sql);

    /**
     * 批处理SQL语句（事务处理）
     * @param sql 主SQL语句
     * @param param 参数
     * @return int[] 执行结果
     */
    public int[] batchUpdate(String sql, List<Object[]> param);

    /**
     * 批处理SQL语句（事务处理）
     * @param sql  SQL 语句组
     * @param param  参数
     * @return int[] 执行结果
     */
    public int[] batchUpdate(String[] sql, List<Object[]> param);
}
