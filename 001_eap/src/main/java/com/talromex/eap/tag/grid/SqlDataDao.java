/*
 * Runs one stored SQL string against the named data source, or DaoFactory's default template when
 * the name is null or empty, and returns either one page of rows or all of them.
 */
package com.talromex.eap.tag.grid;

import com.talromex.eap.jdbc.DaoFactory;
import com.talromex.eap.tag.jdbc.PageJdbcTemplate;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class SqlDataDao implements IDataDao {
    private String datasource;
    private String sql; // 要执行的sql语句
    
    public SqlDataDao(String datasource){
        this.datasource = datasource;
    }
    
    /**
     * page is 1-based: page 3 with pagesize 20 gives offset 40 and fetches up to 20 rows.
     */
    public List getDataByPage(int page, int pagesize) {
        DataSource ds;
        if(datasource == null || "".equals(datasource)){
            ds = new DaoFactory().getTemplate().getDataSource();
        }else{
            ds = new DaoFactory().getTemplate(datasource).getDataSource();
        }
        PageJdbcTemplate jdbc = new PageJdbcTemplate(ds);
        return jdbc.queryPage(this.sql, (page-1) * pagesize, pagesize);
    }

    public List getData() {
        DataSource ds;
        if(datasource == null || "".equals(datasource)){
            ds = new DaoFactory().getTemplate().getDataSource();
        }else{
            ds = new DaoFactory().getTemplate(datasource).getDataSource();
        }
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        // Returns every row as a map of column name to value.
        return jdbc.queryForList(this.sql);
    }
    
    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

}
