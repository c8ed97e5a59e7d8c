/*
 * Starts the shared embedded web app and registers a test import service. Over HTTP or by direct
 * call, it drives the Excel template download, the jxls upload with its downloadable error report,
 * batch commits across a blank row, and the progress lookup for an unknown upload.
 */
package com.talromex.eap.tag.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talromex.eap.EAP;
import com.talromex.eap.impexp.AbstractExcelImportService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The built-in download and upload services of InitailizeContextListener. */
public class ImportExportTest {

	/** A module's import service: rows from the fourth on, a blank first cell is an error. */
	public static class NameImport extends AbstractExcelImportService {
		/**
		 * Static so the assertions can see rows that an upload committed inside the server; names
		 * holds committed rows and inserted holds the batch not yet committed.
		 */
		static List<String> names = new ArrayList<String>(), inserted = new ArrayList<String>();

		protected void prepare(Map<String, Object> params) {
		}

		protected String validateRow(Row row) {
			// getRowNum is zero-based, so the sheet row at index 4 reports "row 5".
			return row.getCell(0).getStringCellValue().isEmpty() ? "row " + (row.getRowNum() + 1) + ": no name" : null;
		}

		protected Map<String, Object> toCellObjects(Row row) {
			Map<String, Object> cells = new HashMap<String, Object>();
			cells.put("NAME", row.getCell(0).getStringCellValue());
			return cells;
		}

		protected void insertRow(Map<String, Object> row) {
			inserted.add((String) row.get("NAME"));
		}

		protected void commit() {
			// A row reaches names only once commit runs, so a batch that is never committed stays
			// out of it.
			names.addAll(inserted);
			inserted.clear();
		}

		protected void completeImport() {
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.start();
		// Registered after start so that importService=test/nameImport in the upload URL resolves.
		EAP.bean.register("test/nameImport", NameImport.class);
	}

	/**
	 * Writes three header rows, then one row per name from index 3 on; a null name leaves its row
	 * uncreated, so workbook("ann", null) has rows 0 to 3 and no row 4.
	 */
	private static byte[] workbook(String... names) throws Exception {
		HSSFWorkbook book = new HSSFWorkbook();
		Sheet sheet = book.createSheet();
		for (int i = 0; i < 3 + names.length; i++) {
			if (i < 3 || names[i - 3] != null) {
				sheet.createRow(i).createCell(0).setCellValue(i < 3 ? "header" : names[i - 3]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		return out.toByteArray();
	}

	/**
	 * Builds a multipart body with a single part named "file" by hand, using the boundary XyZ, and
	 * parses the answer as JSON.
	 */
	private static JSONObject upload(String fileName, byte[] content) throws Exception {
		HttpURLConnection conn = WebAppServer.open("/rest/v6/upload/jxls?importService=test/nameImport");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		OutputStream out = conn.getOutputStream();
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n").getBytes("UTF-8"));
		out.write(content);
		out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		out.close();
		return new JSONObject(WebAppServer.read(conn));
	}

	@Test
	public void aTemplateDownloadsAsAFilledWorkbook() throws Exception {
		// The template is written under EAP_HOME's portal templates folder and deleted afterwards.
		File templates = new File(System.getProperty("EAP_HOME"), "webapps/portal/META-INF/templates");
		templates.mkdirs();
		File template = new File(templates, "names.xls");
		FileOutputStream out = new FileOutputStream(template);
		out.write(workbook());
		out.close();
		try {
			HttpURLConnection conn = WebAppServer.open("/rest/v6/download/jxls?file=names.xls&expData=users", "admin");
			// The download's file name is taken from expData, not from the template.
			assertEquals("attachment; fileName=users.xls", conn.getHeaderField("Content-Disposition"));
			HSSFWorkbook book = new HSSFWorkbook(conn.getInputStream());
			assertEquals("header", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
		} finally {
			template.delete();
		}
	}

	@Test
	public void anUploadIsImportedAndItsErrorReportDownloads() throws Exception {
		// "ann", "" and "bob" sit at indexes 3, 4 and 5; the empty one fails validation as row 5,
		// so 3 rows are counted and 2 succeed.
		JSONObject result = upload("names.xls", workbook("ann", "", "bob"));
		assertEquals(3, result.getInt("totalNum"));
		assertEquals(2, result.getInt("successNum"));
		assertTrue(NameImport.names.contains("bob"));

		String report = WebAppServer.get("/rest/v6/download/temp?file=" + result.getString("errorFile"), "admin");
		assertTrue(report, report.contains("ImportServiceName : test/nameImport"));
		assertTrue(report, report.contains("row 5: no name"));

		// A path outside the import temp folder is refused with error 1001.
		JSONObject refused = new JSONObject(WebAppServer.get("/rest/v6/download/temp?file=/etc/passwd", "admin"));
		assertEquals(1001, refused.getJSONObject("error").getInt("code"));
	}

	@Test
	public void rowsAfterABlankRowAreImportedAndTheLastBatchIsCommitted() throws Exception {
		File file = File.createTempFile("names", ".xls");
		// The null leaves a blank row between "bob" and "cy", and the rows after it must still be
		// imported.
		Files.write(file.toPath(), workbook("ann", "bob", null, "cy", "dan"));
		NameImport.names.clear();
		new NameImport() {
			{
				// Two rows a batch: "ann" and "bob" commit together, then "cy" and "dan" as the
				// last batch.
				setBatchCommitRowSize(2);
			}
		}.processData(new HashMap<String, Object>(), file.getPath(), (read, length, item) -> {
		});
		assertEquals(Arrays.asList("ann", "bob", "cy", "dan"), NameImport.names);
	}

	@Test
	public void aFileThatIsNoWorkbookIsRefused() throws Exception {
		JSONObject result = upload("names.xls", "not a workbook".getBytes("UTF-8"));
		assertEquals(1001, result.getJSONObject("error").getInt("code"));
	}

	@Test
	public void anUnknownUploadHasNoProgress() throws Exception {
		// An id that was never uploaded answers a percent of 0 rather than an error.
		JSONObject progress = new JSONObject(WebAppServer.get("/rest/v6/upload/getProgess?id=none")).getJSONObject("data");
		assertEquals(0, progress.getDouble("percent"), 0);
	}
}
