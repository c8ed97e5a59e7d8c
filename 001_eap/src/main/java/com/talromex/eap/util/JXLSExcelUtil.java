/*
 * Fills Excel templates with data through JXLS and writes or edits the resulting POI workbooks.
 * Each transformExcel overload either takes a file name and opens it as a stream, or takes the
 * stream directly and passes it to XLSTransformer. A single bean map fills one workbook, while a
 * list of beans becomes several sheets. saveWorkbook and outwrite write a finished workbook out,
 * and setCellValue and setUnderLineText change existing cells of HSSF workbooks afterwards.
 * createDriverSheetNames builds a sheet name list that matches a list of row maps by index.
 */
package com.talromex.eap.util;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jxls.exception.ParsePropertyException;
import net.sf.jxls.transformer.XLSTransformer;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * JXLS导出Excel工具类
 */

public class JXLSExcelUtil {

	/**
	 * 
	 * @param inputFileName
	 *            模板文件名
	 * @param sheetNames
	 *            sheet表名
	 * @param maps
	 *            填充excel的List数据
	 * @param mapsName
	 *            填充maps数据的变量名
	 * @return
	 * @throws ParsePropertyException
	 * @throws InvalidFormatException
	 * @throws FileNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public static Workbook transformExcel(String inputFileName, List sheetNames,
			List maps, String mapsName) throws ParsePropertyException,
			InvalidFormatException, FileNotFoundException {
		// A missing template file fails here with FileNotFoundException before JXLS is reached.
		InputStream inputStream = new FileInputStream(inputFileName);
		return transformExcel(inputStream, sheetNames, maps, mapsName);
	}

	/**
	 * 
	 * @param inputFile
	 *            模板文件
	 * @param sheetNames
	 *            sheet表名
	 * @param maps
	 *            填充excel的List数据
	 * @param mapsName
	 *            填充maps数据的变量名
	 * @return
	 * @throws ParsePropertyException
	 * @throws InvalidFormatException
	 */
	@SuppressWarnings("unchecked")
	public static Workbook transformExcel(InputStream inputFile, List sheetNames,
			List maps, String mapsName) throws ParsePropertyException,
			InvalidFormatException {
		XLSTransformer transformer = new XLSTransformer();
		// Each element of maps is exposed under the name mapsName to one generated sheet, named by
		// the entry at the same index in sheetNames. The empty HashMap adds no shared beans, and 0
		// is the template sheet index passed to JXLS.
		return transformer.transformMultipleSheetsList(inputFile, maps,
				sheetNames, mapsName, new HashMap(), 0);
	}

	/**
	 * @param inputFileName
	 * @param beans
	 * @return
	 * @throws ParsePropertyException
	 * @throws InvalidFormatException
	 * @throws FileNotFoundException
	 */
	@SuppressWarnings("unchecked")
	public static Workbook transformExcel(String inputFileName, Map beans)
			throws ParsePropertyException, InvalidFormatException,
			FileNotFoundException {
		InputStream inputStream = new FileInputStream(inputFileName);
		return transformExcel(inputStream, beans);
	}

	@SuppressWarnings("unchecked")
	public static Workbook transformExcel(InputStream inputFile, Map beans)
			throws ParsePropertyException, InvalidFormatException {
		XLSTransformer transformer = new XLSTransformer();
		// Template expressions are resolved against the keys of beans, so a key datas is reachable
		// as ${datas} in the template.
		return transformer.transformXLS(inputFile, beans);
	}

	/**
	 * @param resultWorkbook
	 * @param os
	 * @return
	 * @throws IOException
	 */
	public static OutputStream outwrite(Workbook resultWorkbook,
			OutputStream os) throws IOException {
		// Writes the workbook without flushing or closing the stream and returns that same stream,
		// so the caller keeps ownership of it.
		resultWorkbook.write(os);
		return os;

	}

	/**
	 * @param resultWorkbook
	 * @param fileName
	 * @throws IOException
	 */
	public static void saveWorkbook(Workbook resultWorkbook, String fileName)
			throws IOException {
		// The buffered stream is flushed and closed here, so the file is complete once the method
		// returns normally.
		OutputStream os = new BufferedOutputStream(new FileOutputStream(
				fileName));
		outwrite(resultWorkbook, os);
		os.flush();
		os.close();
	}

	public static void setCellValue(Workbook workbook, String sheetName,
			int col, int row, String value) {
		Sheet sheet = workbook.getSheet(sheetName);
		// The row and cell must already exist in the sheet, or a NullPointerException follows; the
		// cast to HSSFRow also requires an HSSF (.xls) workbook.
		HSSFRow cellrow = (HSSFRow) sheet.getRow(row);
		HSSFCell cell = cellrow.getCell(col);
		cell.setCellValue(value);
	}

	/**
	 * 添加单元格下划线
	 * @param workbook
	 * @param sheetName
	 * @param col
	 * @param row
	 * @param content
	 * @param linestart
	 * @param lineend
	 */
	public static void setUnderLineText(Workbook workbook, String sheetName,
			int col, int row, String content, int linestart, int lineend) {
		// Creates two fonts on each call. The plain 10-point font covers the whole string, and the
		// underlined one then overrides the range from linestart up to lineend, end exclusive, so
		// content abcdef with 2 and 4 underlines cd.
		Font font = workbook.createFont();
		font.setFontHeightInPoints((short) 10);
		font.setFontName("黑体");

		HSSFRichTextString richString = null;
		richString = new HSSFRichTextString(content);
		richString.applyFont(font);

		Font underlineFont = workbook.createFont();
		underlineFont.setUnderline(Font.U_SINGLE);
		underlineFont.setFontHeightInPoints((short) 10);
		underlineFont.setFontName("黑体");
		richString.applyFont(linestart, lineend, underlineFont);
		Sheet sheet = workbook.getSheet(sheetName);
		// As with setCellValue, the row and cell must already exist and the workbook must be HSSF.
		HSSFRow cellrow = (HSSFRow) sheet.getRow(row);
		HSSFCell cell = cellrow.getCell(col);
		cell.setCellValue(richString);
	}

	/**
	 * Builds five row maps that differ only in BIZ_ID and wraps them under datas in a single map.
	 * It passes a one-element list with one sheet name, so one sheet is generated with that map
	 * exposed as EXPDATA.
	 */
	public static void main(String[] args) throws ParsePropertyException,
			InvalidFormatException, FileNotFoundException {
		List drivers = new ArrayList();
		for (int i = 0; i < 5; i++) {

			Map map = new HashMap();
			map.put("PLATE_NO", "123456");
			map.put("CROSSING_NAME", "张三");
			map.put("LAST_PASS_TIME", "男");
			map.put("VEHICLE_COLOR", "1990-06-12");
			map.put("COUNTRY", "中国");
			map.put("IDNO", "000000190001010000");
			map.put("POSTADDRESS", "示例省示例市示例区示例路1号");
			map.put("PHONE", "12345678");
			map.put("MOBILE", "13800000000");
			map.put("EMAIL", "user@mail.example");
			map.put("ZIP", "000000");
			map.put("BIZREASON", "01");
			map.put("BIZ_ID", "1209030000" + i);
			map.put("IDTYPE", "居民身份证");
			drivers.add(map);
		}
		Map<String, List> data = new HashMap<String, List>();
		data.put("datas", drivers);
		List dataList = new ArrayList();
		dataList.add(data);
		List sheetNames = new ArrayList();
		sheetNames.add("sheet");
		Workbook workbook = JXLSExcelUtil.transformExcel(
				"E:/workspace/itransport/WebRoot/META-INF/exports/vehicleQuery.xls",
				sheetNames, dataList, "EXPDATA");
		try {
			JXLSExcelUtil.saveWorkbook(workbook, "D:/vehicleQuery2.xls");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建Sheet的Name
	 */
	public static List createDriverSheetNames(List driverBeans) {
		// Adds one name per map in order, so the list matches driverBeans by index when both go to
		// transformExcel. A missing OWNERNAME or BIZ_ID becomes the text null: OWNERNAME absent
		// and BIZ_ID 5 give null5.
		List sheetNames = new ArrayList();
		String name = null;
		String bizid = null;
		Map map = null;
		for (int i = 0; i < driverBeans.size(); i++) {
			map = (Map) driverBeans.get(i);
			bizid = String.valueOf(map.get("BIZ_ID"));
			name = String.valueOf(map.get("OWNERNAME"));
			sheetNames.add(name + bizid);
		}
		return sheetNames;
	}
}
