/*
 * Serves a spreadsheet template as an attachment download. The request names a template file under
 * the module's META-INF/templates directory and an expData key. The template is run through a JXLS
 * transformer with that key bound to an empty list, and the resulting workbook is written to the
 * HTTP response.
 */
package com.talromex.eap.tag.impexp;

import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.pico.ILocalComponent;
import com.talromex.eap.util.JXLSExcelUtil;
import com.talromex.eap.web.RequestContext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.sf.jxls.transformer.Configuration;
import net.sf.jxls.transformer.XLSTransformer;

import org.apache.poi.ss.usermodel.Workbook;

public class JxlsTemplateDownloadService implements ILocalComponent {

	@Override
	public Object invoke(Object[] req) throws Exception {
		RequestContext context = (RequestContext) req[0];
		String path = System.getProperty("EAP_HOME") + File.separator + "webapps" + File.separator + context.getModule()
				+ "/META-INF/templates/";

		String file = (String) context.getParameter("file");
		String expData = (String) context.getParameter("expData");
		// The extension is the segment after the first dot, so file "users.xlsx" with expData
		// "staff" gives "staff.xlsx". A name without a dot throws ArrayIndexOutOfBoundsException
		// here.
		String downloadName = expData + "." + file.split("\\.")[1];
		// keep the requested template inside the templates directory
		if (file.contains("..")) {
			throw new IllegalArgumentException("Invalid template: " + file);
		}

		file = path + file;
		ServiceLog.debug("Dowload template: " + file + " -> " + downloadName);
		InputStream inputStream = null;
		try {
			Configuration config = new Configuration();
			config.setMetaInfoToken("\\\\");
			XLSTransformer transformer = new XLSTransformer(config);
			inputStream = new FileInputStream(file);
			Map<String, List<Object>> map = new HashMap<>();
			// Binding the key to an empty list lets the template's collection tags resolve while
			// producing no data rows.
			map.put(expData, Collections.emptyList());

			Workbook workbook = transformer.transformXLS(inputStream, map);
			HttpServletResponse response = context.getHttpResponse();
			OutputStream outputStream = new BufferedOutputStream(response.getOutputStream());
			response.setCharacterEncoding("utf-8");
			response.setContentType("multipart/form-data");
			response.setHeader("Content-Disposition", "attachment; fileName=" + downloadName);

			JXLSExcelUtil.outwrite(workbook, outputStream);

			// Closing the buffered stream flushes the workbook bytes to the response.
			outputStream.close();
		} catch (Exception e) {
			ServiceLog.error("下载模板异常，file=" + file, e);
			// Any failure is logged with the full path and rethrown unchecked.
			throw new RuntimeException("下载模板异常", e);
		} finally {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					ServiceLog.error("下载模板异常，file=" + file, e);
				}
		}
		return true;
	}

}
