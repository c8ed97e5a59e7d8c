/*
 * Contract for import beans: take the request parameters, a saved file path and a progress
 * listener, and return an ExcelImportResult.
 */
package com.talromex.eap.impexp;

import java.util.Map;

import org.apache.commons.fileupload.ProgressListener;

/**
 * 导入处理接口
 */
public interface ExcelImportService {
	public ExcelImportResult processData(Map<String, Object> context,
			String filePath, ProgressListener processListener)
			throws Exception;
}
