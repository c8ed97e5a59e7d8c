/*
 * Starts the web app once, then calls each TagServices provider over HTTP as a named user. The
 * JSON answers are flattened into short strings and compared with the shipped rows: trees become
 * nested id lists, and pages become their total and row ids.
 */
package com.talromex.eap.tag.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talromex.eap.tag.controller.WebAppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** A module's tree and grid providers (TagServices) over /rest/v6 on the shipped schema. */
public class TreeAndGridServicesTest {

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.start();
	}

	private static JSONArray tree(String path, String user) throws Exception {
		// The user picks the signed-in account, and the department tree answers differently per
		// user.
		return new JSONObject(WebAppServer.get("/rest/v6/tags/" + path, user)).getJSONArray("data");
	}

	/**
	 * Parents are followed by their nonempty ChildNodes in parentheses. A root 01 with child 0101,
	 * then a root 02, gives 01(0101),02.
	 */
	private static String ids(JSONArray nodes) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			ids.append(ids.length() == 0 ? "" : ",").append(node.get("id"));
			if (node.has("ChildNodes") && node.getJSONArray("ChildNodes").length() > 0) {
				ids.append("(").append(ids(node.getJSONArray("ChildNodes"))).append(")");
			}
		}
		return ids.toString();
	}

	private static String page(String path) throws Exception {
		JSONObject page = new JSONObject(WebAppServer.get("/rest/v6/tags/" + path, "admin")).getJSONObject("data");
		JSONArray rows = page.getJSONArray("Rows");
		// The result is the total, a colon, then the row ids. pageNo=2 with pageSize=1 gives 2:2,
		// meaning two vendors in all and ID 2 on that page.
		StringBuilder values = new StringBuilder().append(page.getInt("Total")).append(":");
		for (int i = 0; i < rows.length(); i++) {
			values.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).get(rows.getJSONObject(i).has("ID") ? "ID" : "ASSETS_CODE"));
		}
		return values.toString();
	}

	@Test
	public void treeProvidersAnswerTheirTrees() throws Exception {
		// the user's department: its SQL joins codes with "+ '%'", which MariaDB adds as numbers
		assertEquals("440101", ids(tree("userDeptTree/getData", "operator")));
		assertEquals("440102", ids(tree("userDeptTree/getData", "guest")));
		assertEquals("01(0101),02", ids(tree("defenseAreaTree/getData", "admin")));
		assertEquals("4400(44000100)", ids(tree("orgTree/getData?prefix=44", "admin")));
		// A prefix that matches no ORG_CODE gives an empty tree, not an error.
		assertEquals(0, tree("orgTree/getData?prefix=99", "admin").length());
	}

	@Test
	public void gridProvidersAnswerTheirPages() throws Exception {
		assertEquals("2:2", page("vendorGridEx/getData?pageNo=2&pageSize=1"));
		// devices of an organisation node, of a virtual catalog node, of a platform
		String devices = "serManageGrid/getData?pageNo=1&pageSize=10";
		assertEquals("3:1,2,3", page(devices));
		assertEquals("2:1,2", page(devices + "&nodeFlag=44000100"));
		assertEquals("1:2", page(devices + "&nodeType=216&gbNodeFlag=44010000002160000001"));
		// The platform node picks devices 1 and 3 and skips 2, while the virtual catalog node
		// picks only 2.
		assertEquals("2:1,3", page(devices + "&nodeType=200&platformFlag=44010000002000000001"));
		String sync = "syncGrid/getData?pageNo=1&pageSize=10";
		assertEquals("1:44010000001310000001", page(sync + "&nodeFlag=440101"));
		assertEquals("1:44010000001310000002", page(sync + "&nodeType=216&gbNodeFlag=44010000002160000001"));
	}

	@Test
	public void exportWritesCsvOrTheModulesExcelTemplateUpToTheRowCap() throws Exception {
		String export = "/rest/v6/tags/serManageGrid/export?sort=ID";
		// The CSV starts with a byte order mark, ends its lines with CRLF and lists the rows in ID
		// order.
		assertEquals("\uFEFFID,DEVICE_NAME\r\n1,摄像机一\r\n2,摄像机二\r\n3,摄像机三\r\n", WebAppServer.get(export + "&expType=csv", "admin"));
		// Without expType the answer is the same CSV, cut by max=1 to the header and one device.
		assertEquals("\uFEFFID,DEVICE_NAME\r\n1,摄像机一\r\n", WebAppServer.get(export + "&max=1", "admin"));

		// The xls export fills this template, which holds a header cell and a row with the
		// ${EXPDATA.datas.DEVICE_NAME} placeholder.
		File template = new File("target/test-webapp/META-INF/exports/devices.xls");
		template.getParentFile().mkdirs();
		HSSFWorkbook book = new HSSFWorkbook();
		Sheet sheet = book.createSheet();
		sheet.createRow(0).createCell(0).setCellValue("设备");
		sheet.createRow(1).createCell(0).setCellValue("${EXPDATA.datas.DEVICE_NAME}");
		FileOutputStream out = new FileOutputStream(template);
		book.write(out);
		out.close();
		HttpURLConnection conn = WebAppServer.open(export + "&expType=excel&max=2", "admin");
		assertEquals("attachment; success=true; filename=devices.xls", conn.getHeaderField("Content-Disposition"));
		sheet = new HSSFWorkbook(conn.getInputStream()).getSheetAt(0);
		// Rows 1 and 2 hold the two devices that max=2 allows, so the second device lands in row 2
		// and row 3 is absent.
		assertEquals("摄像机二", sheet.getRow(2).getCell(0).getStringCellValue());
		assertEquals(null, sheet.getRow(3));
	}
}
