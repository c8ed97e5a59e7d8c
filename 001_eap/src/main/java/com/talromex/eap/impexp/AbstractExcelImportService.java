/*
 * Excel import template in which processData reads the first sheet of an .xlsx or .xls file,
 * checks the row and column counts, and feeds each data row to subclass hooks. prepare runs first.
 * Then, for each row, validateRow decides whether toCellObjects and insertRow run, with commit
 * called periodically and once more at the end. Rows that fail validation collect their messages,
 * which are written to a temp file whose URL-encoded path goes into the result. completeImport
 * runs and the uploaded file is deleted whatever the outcome.
 */
package com.talromex.eap.impexp;

import com.talromex.eap.EAP;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.web.AppException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public abstract class AbstractExcelImportService implements ExcelImportService {

	protected abstract void prepare(Map<String, Object> params) throws Exception;

	/**
	 * Returns null for a valid row, the string "continue" to skip the row without counting it, or
	 * any other string as that row's error text.
	 */
	protected abstract String validateRow(Row row) throws Exception;

	protected abstract void insertRow(Map<String, Object> row) throws Exception;

	protected abstract Map<String, Object> toCellObjects(Row row)
			throws Exception;

	protected abstract void commit() throws Exception;

	protected abstract void completeImport() throws Exception;

	final static String SAVE_PATH = System.getProperty("java.io.tmpdir");
	private Map<String, Object> params;
	/**
	 * Zero-based index of the first data row; this row's cell count is also what the template
	 * column check uses.
	 */
	protected int FIRSTROW_OF_DATA = 3; // 开始算3
	/**
	 * With zero the column check cannot fail, so a subclass must set this before the check, for
	 * example in prepare.
	 */
	private int templateColumnSize = 0; // 判断模版的列数
	/**
	 * A commit fires when the sheet row index is a multiple of this value, not after this many
	 * inserts.
	 */
	private int batchCommitRowSize = 1000; // 批量提交的行数
	private int maxImportRows = 20000; // 一次最多导入的行数
	private ExcelImportResult importResult;

	@Override
	@SuppressWarnings("resource")
	public ExcelImportResult processData(Map<String, Object> params,
			String filePath, ProgressListener processListener) throws Exception {
		// A new result is kept in a field on each call, so getImportResult returns the latest
		// import's counts.
		importResult = new ExcelImportResult();

		this.params = params;
		prepare(params);

		Workbook workbook = null;
		Sheet sheet = null;
		Row row = null;
		String rowResult = null;
		InputStream is = null;
		File file = null;
		int i;

		List<String> errorRows = new ArrayList<String>();
		try {
			file = new File(filePath);
			is = new FileInputStream(file);
			// Any path containing ".xlsx" in any letter case is read as OOXML; every other path
			// goes to the older binary-format reader.
			if (filePath.toLowerCase().indexOf(".xlsx") >= 0) {
				workbook = new XSSFWorkbook(is);
			} else {
				workbook = new HSSFWorkbook(is);
			}
			sheet = workbook.getSheetAt(0);
			row = sheet.getRow(FIRSTROW_OF_DATA);

			// getLastCellNum is one past the last cell index, so cells A to J give 10.
			int columnSize = row.getLastCellNum(); // 真实数据行的true column
													// size
			int totalRowSize = sheet.getLastRowNum() + 1;
			ServiceLog.debug("Rowsize of tempalte：" + columnSize + "， rowsize of excel:"
					+ totalRowSize);
			// The limit counts rows from FIRSTROW_OF_DATA up to the last one, blank rows included. For
			// example, a last row index of 20009 gives 20010 rows minus 3, 20007, which exceeds 20000
			// and is rejected.
			if (maxImportRows < totalRowSize - FIRSTROW_OF_DATA)
				throw new AppException("导入的 EXCEL 数据有 "
						+ (totalRowSize - FIRSTROW_OF_DATA) + "条, 一次最多只能导入"
						+ maxImportRows + "条");

			// Only too few columns are rejected; extra columns pass.
			if (columnSize < templateColumnSize)
				throw new AppException("导入的 EXCEL 文件列数为 " + columnSize
						+ ", 与模板文件列数（" + templateColumnSize + "）不一致");

			// -- 从行开始取数据
			for (i = FIRSTROW_OF_DATA; i < totalRowSize; i++) {
				row = sheet.getRow(i);
				// Rows missing from the sheet are skipped and are not counted in totalNum.
				if (row == null)
					continue;
				rowResult = validateRow(row);
				if ("continue".equals(rowResult))
					continue;
				importResult.setTotalNum(importResult.getTotalNum() + 1);
				if (rowResult == null) {
					insertRow(toCellObjects(row));

					// With the default of 1000, this fires at row indexes 1000, 2000 and so on,
					// and only when that particular row was valid. The row index is reported to
					// the listener as bytesRead.
					if (i % batchCommitRowSize == 0) {
						processListener.update(i, totalRowSize, 0);
						commit();
					}
					importResult.setSuccessNum(importResult.getSuccessNum() + 1);
				} else {
					errorRows.add(rowResult);
					importResult.setErrorNum(importResult.getErrorNum() + 1);
				}
			}
			// i equals totalRowSize here; the final commit takes the rows inserted since the last
			// periodic one.
			if (i > FIRSTROW_OF_DATA)
				commit(); // last commit for remains
			// Passing totalRowSize as both read and length makes UploadProgressListener's percent
			// exactly 1.
			processListener.update(totalRowSize, totalRowSize, 100);

			// An empty error list gives an empty path string, which ExcelImportEntrance tests to
			// choose between a success message and an error file.
			importResult.setErrorFilePath(errorRowToFile(errorRows));
			return importResult;
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Runs on success and on failure, before the input stream is closed and the uploaded
			// file is deleted.
			completeImport();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (file != null) {
				file.delete();
			}
		}

	}

	protected void setTemplateColumnSize(int templateColumnSize) {
		this.templateColumnSize = templateColumnSize;
	}

	protected void setBatchCommitRowSize(int batchCommitRowSize) {
		this.batchCommitRowSize = batchCommitRowSize;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * 将错误行列表打印到文件, 返回URL编码格式的文件路径字符串. 供前端下载使用
	 * */
	protected String errorRowToFile(List<String> rows) throws IOException {
		if (rows.size() <= 0)
			return "";

		// importService is the request parameter ExcelImportEntrance uses to find this bean, and
		// it is written into the report header.
		String importServiceName = (String) params.get("importService");
		// The report gets a random UUID name in the temp directory. The full path is returned
		// URL-encoded as UTF-8, so its separators come back percent-encoded.
		String fileName = SAVE_PATH + "/" + EAP.keyTool.getUUID() + ".txt";
		File errorReportFile = new File(fileName);

		StringBuffer sb = new StringBuffer();
		sb.append("ImportServiceName : ").append(importServiceName).append("\n");
		sb.append("ImportClassName : ").append(this.getClass().getSimpleName())
				.append("\n");
		sb.append("错误详情 : ").append("\n");
		for (String row : rows)
			sb.append(row).append("\n");
		FileUtils.writeStringToFile(errorReportFile, sb.toString());
		return URLEncoder.encode(fileName, "UTF-8");
	}

	public ExcelImportResult getImportResult() {
		return importResult;
	}

	public void setImportResult(ExcelImportResult importResult) {
		this.importResult = importResult;
	}

	public int getMaxImportRows() {
		return maxImportRows;
	}

	/**
	 * A value below the number of data rows makes processData reject the file before any row is
	 * validated.
	 */
	public void setMaxImportRows(int maxImportRows) {
		this.maxImportRows = maxImportRows;
	}

}
