/*
 * Base for DAOs that hold a data source and an optional name, and cut a row's keys down to the
 * table's known columns.
 */
package com.talromex.eap.metadata;

import com.talromex.eap.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class AbstractDao {

    private String datasource;
    /**
     * Stays empty when the one-argument constructor is used.
     */
    private String dsName = "";

    AbstractDao(String datasource) {
        this.datasource = datasource;
    }

    AbstractDao(String datasource, String dsName) {
        this.datasource = datasource;
        this.dsName = dsName;
    }

    protected String getDatasource() {
        return datasource;
    }

    protected String getDsName() {
        return dsName;
    }

    /**
     * 过滤出需要处理的列
     *
     * @param table 表对象
     * @param row   行数据
     * @return 包含的字段名称
     */
    protected String[] getIncludingField(Table table, Map<String, Object> row) {
        Set<String> keys = row.keySet();
        List<String> ret = new ArrayList<>();
        Map<String, Field> metaData = table.getMetaData();
        for (String key : keys) {

            // Keys not in the table metadata are dropped; for example, row {NAME, FOO} with only
            // NAME defined gives [NAME].
            if (metaData.containsKey(key)) {
                //过滤掉空对象
                if (StringUtil.isObjectNull(row.get(key))) {
                    // Values that StringUtil counts as empty become null in the caller's row.
                    row.put(key, null);
                }
                ret.add(key);
            }
        }

        return ret.toArray(new String[0]);
    }
}
