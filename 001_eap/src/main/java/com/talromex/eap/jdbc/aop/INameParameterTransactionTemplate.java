package com.talromex.eap.jdbc.aop;

import java.util.List;
import java.util.Map;

/**
 * Batch updates that bind values by name through a NamedParameter map rather than by position.
 */
interface INameParameterTransactionTemplate {

    /**
     * 批处理SQL语句（事务处理）
     * @param sql  SQL 语句
     * @param param  NameParameter 参数
     * @return int[] 执行结果
     */
    public int[] batchUpdate(String sql, Map<String, Object>[] param);

    /**
     * 批处理SQL语句（事务处理）
     * @param sql String[]
     * @param param  NameParameter 参数
     * @return int[] 执行结果
     */
    public int[] batchUpdate(String[] sql, Map<String, Object>[] param);

    /**
     * Same batch as the array overload, with the named-parameter maps given as a list.
     */
    public int[] batchUpdate(String[] sql, List<Map<String, Object>> param);
}
