/*
 * Adds file export to the grid provider. export runs the subclass's query and streams the rows as
 * Excel or CSV. It sets reportid to the export file name so the Excel extractor finds the matching
 * template. It then builds the SQL with prepare and buildQuerySQL, limits it with
 * PageQueryDecorator to excelMaxExportRows on page 1 with the request's sort order, binds the
 * collected parameters, and lets JdbcTemplate hand the result set to the chosen extractor.
 */
package com.talromex.eap.tag.grid;

import com.talromex.eap.EAP;
import com.talromex.eap.jdbc.DefaultRowMapper;
import com.talromex.eap.jdbc.PageQueryDecorator;
import com.talromex.eap.pico.annotation.LocalComponent;
import com.talromex.eap.util.StringUtil;
import com.talromex.eap.web.RequestContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

@LocalComponent(id = "eap/queryService")
public abstract class ExportGridDataProvider extends GridDataProvider {
    private String excelTemplateFilePath;
    /**
     * Default base name for both the download and the Excel template when a subclass sets none.
     */
    private String exportFileName = "datas";
    private List excelSheetNames = new ArrayList();
    /**
     * Row cap for an export; it is passed as the page size of the single page that is fetched.
     */
    private int excelMaxExportRows = 2000;
    private Map<String, Object> cvsColumnNameMap = new HashMap<String,Object>();
    
    protected void setCvsColumnNameMap(Map<String,Object> cvsColumnNameMap){
        this.cvsColumnNameMap = cvsColumnNameMap;
    }

    /**
     * Each call appends one more sheet name, while the template path is replaced.
     */
    protected void setExportParam(String excelTemplateFilePath, String sheetName) {
        this.excelTemplateFilePath = excelTemplateFilePath;
        this.excelSheetNames.add(sheetName);
    }

    public void setExcelMaxExportRows(int rows){
        this.excelMaxExportRows = rows;
    }

    protected void setExportFileName(String exportFileName){
        this.exportFileName = exportFileName;
    }

    public void export(final RequestContext context){
        // Only a value ending in "excel" selects Excel; anything else, including null or empty,
        // exports CSV.
        String expType = (String)context.getParameter("expType");
        context.putParameter("reportid", exportFileName);
        
        JdbcTemplate jdbcTemplate = getJdbcTemplate(context);
        // Same order getData uses: prepare first, then buildQuerySQL.
        prepare(context);
        String exportSql = buildQuerySQL();
        final String sql = PageQueryDecorator.createQuery(context.getModule(), getDSName(), exportSql, excelMaxExportRows, 1, (String)context.getParameter("sort"));

        final PreparedStatementCreator psc = new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
                // Statement is scroll-insensitive and read-only; parameters are bound 1-based in
                // the order they were added, so that order must match the ? placeholders.
                PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                for (int i = 0; i < parameters.size(); i++) {
                    ps.setObject(i+1, parameters.get(i));
                }
                return ps;
            }
        };
        RowMapper<Map<String, Object>> rowMapper = new DefaultRowMapper(getFieldRenders());
        ResultSetExtractor rsExtractor;
        if(!StringUtil.isNull(expType) && expType.endsWith("excel")){
            rsExtractor = new ExcelResultSetExtractor(context,rowMapper);
        }
        else{
            rsExtractor = new CsvResultSetExtractor(context,rowMapper);//csv导出
        }

        // The extractor writes the response itself; nothing is returned from the query.
        jdbcTemplate.query(psc, rsExtractor);
    }

    protected JdbcTemplate getJdbcTemplate(RequestContext context) {
        return EAP.jdbc.getTemplate(context.getModule());
    }
}
