/*
 * Streams a query result to the HTTP response as an .xls download built from a workbook template.
 * Both extractData overloads end in doExport: a ResultSet is first turned into a list of row maps
 * with the inherited row mapper, while a ready list goes straight through. doExport finds the
 * template from the request's reportid parameter, puts the rows under "datas" and the request
 * parameters under "param", has JXLSExcelUtil render the workbook and writes it to the response.
 * The file is the result, so both extractData methods return null.
 */
package com.talromex.eap.tag.grid;

import com.talromex.eap.util.JXLSExcelUtil;
import com.talromex.eap.web.RequestContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class ExcelResultSetExtractor<T> extends AbstractResultSetExtractor<T>{
    /**
     * Templates are resolved under this web-app path: a reportid of X maps to
     * /META-INF/exports/X.xls.
     */
    private String templateFileRootPath = "/META-INF/exports/";
    
    private String excelTemplateFilePath;

    public ExcelResultSetExtractor(RequestContext context) {
        super(context);
    }

    public ExcelResultSetExtractor(RequestContext context, RowMapper<Map<String, Object>> rowMapper) {
        super(context, rowMapper);
    }

    /**
     * Returns null because the rows are written to the response, not handed back to the
     * JdbcTemplate caller.
     */
    public T extractData(ResultSet rs) throws SQLException, DataAccessException {
        doExportToExcel(rs);
        return null;
    }

    public T extractData(List<Map<String, Object>> listData) throws SQLException, DataAccessException {
        doExportToExcel(listData);
        return null;
    }

    private void doExportToExcel(List<Map<String, Object>> resultList) {
        doExport(resultList);
    }

    /**
     * All rows are read into memory before the export starts; row numbers passed to the mapper
     * start at 0.
     */
    private void doExportToExcel(ResultSet rs) throws SQLException{
        int rowNum = 0;
        List<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>();
        while(rs.next()) {
            resultList.add(rowMapper.mapRow(rs, rowNum++));
        }
        doExport(resultList);
    }
    
    private void doExport(List<Map<String, Object>> resultList){
        HttpServletResponse resp = context.getHttpResponse();
        ServletOutputStream os = null;
        InputStream excelTemplateFileStream = null;
        try{
            // reportid names both the template and the download; with the value "datas" that gives
            // template datas.xls and attachment datas.xls.
            String reportId =  (String) context.getParameter("reportid");
            excelTemplateFilePath = getExcelTemplateFilePath(reportId);
            resp.setContentType("application/vnd.ms-excel");
            resp.setHeader("Content-Disposition", new StringBuilder("attachment; success=true; filename=").append(reportId).append(".xls").toString());
            List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(); 
            List<String> excelSheetNames = new ArrayList<String>();
            // One sheet, matched one-to-one with the single data map added to dataList below.
            excelSheetNames.add("Sheet");
            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("datas", resultList);
            dataMap.put("param", context.getParameters());
            dataList.add(dataMap);
            excelTemplateFileStream = new FileInputStream(new File(excelTemplateFilePath));
            Workbook workbook = JXLSExcelUtil.transformExcel(excelTemplateFileStream, excelSheetNames, dataList, "EXPDATA");
            os = resp.getOutputStream();
            JXLSExcelUtil.outwrite(workbook, os);
            os.flush();
        }catch(Exception e){
            context.getResponse().setError(e);
        }finally{
            if(excelTemplateFileStream != null){
                try {
                    excelTemplateFileStream.close();
                } catch (IOException e) {
                    //ignore.
                }
            }

            if(os != null){
                try {
                    os.close();
                } catch (IOException e) {
                    //closeQuietly
                }
            }

        }

    }

    /**
     * Maps the web path to a file on disk through the servlet context, so the template must exist
     * as a real file in the deployed application.
     */
    private String getExcelTemplateFilePath(String reportId) {
        return context.getHttpRequest().getSession().getServletContext().getRealPath(new StringBuilder(templateFileRootPath).append(reportId).append(".xls").toString());
    }

}
