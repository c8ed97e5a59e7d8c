package com.talromex.eap.tag.impexp;

import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.pico.ILocalComponent;
import com.talromex.eap.web.RequestContext;

import java.io.File;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Sends back the error report an Excel import wrote (the "errorFile" of upload/jxls), given as
 * parameter "file". Only such reports are served: a file named &lt;32 hex digits&gt;.txt directly in
 * the import temp folder (java.io.tmpdir).
 */
public class TempFileDownloadService implements ILocalComponent {

	/**
	 * Read once when the class loads.
	 */
	private static final String SAVE_PATH = System.getProperty("java.io.tmpdir");
	/** name of an error report: a UUID without dashes and ".txt" */
	private static final Pattern ERROR_FILE_NAME = Pattern.compile("[0-9a-f]{32}\\.txt");

	@Override
	public Object invoke(Object[] req) throws Exception {
		RequestContext context = (RequestContext) req[0];
		String path = (String) context.getParameter("file");
		// An empty or missing parameter is refused; the caller receives it as an error result.
		if (path == null || path.length() == 0) {
			throw new IllegalArgumentException("Missing parameter: file");
		}
		// The import hands the path out URL-encoded; it may arrive still encoded.
		if (path.indexOf('%') >= 0) {
			// Decoding runs only when '%' is present, so a plain path is used exactly as given.
			path = URLDecoder.decode(path, "UTF-8");
		}

		// Canonical form resolves ".." and links before the check, e.g.
		// "<tmpdir>/x/../../etc/passwd" lands outside and is refused.
		File file = new File(path).getCanonicalFile();
		File dir = new File(SAVE_PATH).getCanonicalFile();
		// The parent must be the temp folder itself, so subfolders are refused, and the name must
		// be 32 lowercase hex digits plus ".txt".
		if (!dir.equals(file.getParentFile()) || !ERROR_FILE_NAME.matcher(file.getName()).matches()) {
			throw new IllegalArgumentException("Invalid temp file: " + path);
		}
		// Checked only after validation, so this message names a file that matches the pattern.
		if (!file.isFile()) {
			throw new IllegalArgumentException("Temp file not found: " + file.getName());
		}

		ServiceLog.debug("Download temp file: " + file);
		HttpServletResponse response = context.getHttpResponse();
		// The report is written in the platform charset (FileUtils.writeStringToFile).
		response.setContentType("text/plain;charset=" + Charset.defaultCharset().name());
		// The name is hex digits only, so it needs no quoting.
		response.setHeader("Content-Disposition", "attachment; fileName=" + file.getName());
		OutputStream outputStream = response.getOutputStream();
		try {
			FileUtils.copyFile(file, outputStream);
			outputStream.flush();
		} finally {
			// The stream is closed even when the copy fails.
			outputStream.close();
		}
		return true;
	}

}
