/*
 * Handles a multipart import request and passes the saved file to an import bean. The upload is
 * streamed: the file part is saved under the temp directory and form fields are copied into the
 * context parameters. The saved path then goes to the ExcelImportService bean named by the
 * importService parameter. One UploadProgressListener is set on the upload, stored in the session
 * under the upload id, and passed to the import, so it sees upload bytes first and row progress
 * after. The response gets the counts plus either a success message or the error file path, then
 * the session entry is removed.
 */
package com.talromex.eap.impexp;

import com.talromex.eap.EAP;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.pico.ILocalComponent;
import com.talromex.eap.web.RequestContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

public class ExcelImportEntrance implements ILocalComponent {
	/**
	 * 100 MB is set as the whole-request limit and the per-file limit is five times that, so the
	 * request limit is reached first.
	 */
	private static final int UPLOAD_MAX_FILE_SIZE = 1024 * 1024 * 100; // 100M
	private static final int UPLOAD_MAX_FILE_NUM = 5;
	final static String SAVE_PATH = System.getProperty("java.io.tmpdir"); 
	/**
	 * The listener and uploadId are fields, so every call on the same instance shares them.
	 */
	private ProgressListener processListener = new UploadProgressListener();
	private String uploadId;

	@Override
	public Object invoke(Object[] req) throws Exception {
		RequestContext context = (RequestContext) req[0];
		HttpServletRequest request = context.getHttpRequest();
		// The client may supply the id that keys the session entry, and a UUID is used when it is
		// absent. The id also names the saved file.
		uploadId = request.getParameter("id");
		if (uploadId == null)
			uploadId = EAP.keyTool.getUUID();

		FileItemFactory factory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(factory);

		upload.setSizeMax(UPLOAD_MAX_FILE_SIZE);
		upload.setFileSizeMax(UPLOAD_MAX_FILE_SIZE * UPLOAD_MAX_FILE_NUM);

		/* 设置监听器, 用于跟踪文件上传状态 **/
		upload.setProgressListener(processListener);
		context.getHttpRequest().getSession()
				.setAttribute(uploadId, processListener);
		/* 设置完成 **/

		String saveFilePath = processUpload(upload, request, context);

		// Read after processUpload, because in a multipart body this value can arrive as a form
		// field that processUpload copies into the context.
		String importService = (String) context.getParameter("importService");
		ExcelImportResult importResult = ((ExcelImportService) EAP.bean
				.get(importService)).processData(context.getParameters(),
				saveFilePath, processListener);

		context.getResponse().putData("totalNum", importResult.getTotalNum());
		context.getResponse().putData("successNum",
				importResult.getSuccessNum());
		// processData returns "" when no row failed, so exactly one of the message and errorFile
		// keys is set.
		if (importResult.getErrorFilePath().equals("")) {
			context.getResponse().putData("message", "操作成功！");
		} else {
			context.getResponse().putData("errorFile",
					importResult.getErrorFilePath());
		}
		// 移除上传时写入的session变量
		request.getSession().removeAttribute(uploadId);
		return true;
	}

	/**
	 * input包括Excal 和其他参数，此部分将其分开
	 */
	private String processUpload(ServletFileUpload upload,
			HttpServletRequest request, RequestContext context)
			throws Exception {
		upload.setHeaderEncoding("utf-8");
		InputStream inputStream = null;
		try {
			String savePath = "";
			// 得到所有的表单域，它们目前都被当作FileItemStream 对象
			FileItemIterator fit = upload.getItemIterator(request);
			while (fit != null && fit.hasNext()) {
				FileItemStream item = fit.next();
				if (!item.isFormField()) {
					// 获取文件名
					String originalFilename = item.getName();
					// 获取文件后缀名
					String suffix = originalFilename.substring(originalFilename
							.lastIndexOf("."));
					// 存放的真实路径
					savePath = SAVE_PATH + "/" + uploadId + suffix;
					// The suffix comes from the client's file name and may contain path segments.
					// For example, a name ending in "./../../x" resolves above the temp directory
					// and is refused here.
					checkInSaveDir(savePath);
					ServiceLog.debug(savePath);
					inputStream = item.openStream();
					writeStreamToFile(inputStream, savePath);
				} else {
					String fieldName = item.getFieldName();
					// Form values are decoded as UTF-8 and trimmed before being stored as context
					// parameters.
					String paramVal = Streams.asString(item.openStream(),
							"UTF-8").trim();
					context.putParameter(fieldName, paramVal);
				}
			}
			// Returns the path of the last file part seen, or an empty string if the request had
			// no file part.
			return savePath;
		} catch (Exception e) {
			throw e;
		} finally {
			// 关闭流
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The separator added to the base keeps a sibling
	 * directory such as tmp2 from matching a base of tmp.
	 */
	private static void checkInSaveDir(String savePath) throws IOException {
		String base = new File(SAVE_PATH).getCanonicalPath();
		String target = new File(savePath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.startsWith(prefix)) {
			throw new IOException("上传文件名不合法！");
		}
	}

	private void writeStreamToFile(InputStream inputStream, String savePath)
			throws IOException {
		File file = new File(savePath);
		// The FileOutputStream below truncates the file anyway, so creating it here only matters
		// when it is missing.
		if (!file.exists()) {
			file.createNewFile();
		}

		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
			int bufSize = 1024;
			byte[] buf = new byte[bufSize];
			int n = 0;
			while ((n = inputStream.read(buf, 0, bufSize)) != -1) {
				outStream.write(buf, 0, n);
			}
			outStream.flush();
		} catch (IOException e) {
			throw new IOException("上传文件时文件操作异常！");
		} finally {
			try {
				outStream.close();
			} catch (IOException e) {
			}

			try {
				// This also closes the caller's stream, so the close in processUpload's finally is
				// a second close.
				inputStream.close();
			} catch (IOException e) {
			}
		}
	}
}
