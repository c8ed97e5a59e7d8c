/*
 * Converts between blob type names and one-character codes, and writes streams to files. index
 * gives '0' plus the type's enum ordinal and type reverses it, so the last character of an id
 * carries its file type. createTempFile builds on copy.
 */
package com.talromex.eap.blob.impl.localfs;

import com.talromex.eap.blob.Blob;
import com.talromex.eap.core.app.SystemConfig;
import com.talromex.eap.log.ServiceLog;
import com.talromex.eap.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	static final int READ_BUFFER_SIZE = 1024;

	/**
	 * Case is ignored only on the input side, so the upper-cased value must equal the constant
	 * name exactly. Unknown types fall back to OTHER's code, and a null contentType throws.
	 */
	public static char index(String contentType){
		for(Blob.types entity:Blob.types.values()){
			if(entity.name().equals(contentType.toUpperCase())){ // 忽略大小写
				return (char)(48+entity.ordinal());
			}
		}
		return (char)(48+Blob.types.OTHER.ordinal());
    }
	/**
	 * The caller keeps ownership of input, since only the output stream is closed here. An
	 * existing file is overwritten, and errors are logged and then rethrown.
	 */
	public static void copy(InputStream input, File file) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		byte[] readbuffer = new byte[READ_BUFFER_SIZE];
		if(!file.exists()){
		    file.createNewFile(); 
		}
		try {
			in = input;
			out = new FileOutputStream(file);
			int length = -1;
			while (-1 != (length = in.read(readbuffer, 0, readbuffer.length))){
				out.write(readbuffer, 0, length);
			}
		} catch (Exception e) {
			ServiceLog.error(e);
			throw e;
		} finally {
			try {
				if(out!=null){
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Reverses index. A character with no matching ordinal makes the array lookup throw, and the
	 * empty string is returned instead.
	 */
	static String type(char type){
		try{
			return Blob.types.values()[type - 48].name();
		}catch(Exception e){
			return "";
		}
	}
	static String nameAndtype(String id){
		final String type = type(id.charAt(id.length() - 1));
		return new StringBuilder(id).append(".").append(type).toString();
	}
	
	static String getFileExtName(final String name){
		if (name != null) {
			final int i = name.lastIndexOf('.');
			if (i > -1) {
				return name.substring(i + 1);
			} 
		}
		return null;
	}

	public static File createTempFile(InputStream input, String fileName) throws IOException {
		String dirPath = SystemConfig.getEAPHome() + File.separator + "temp" + File.separator;
		if(StringUtil.isNull(fileName)){
			return null;
		}
		File tempDir = new File(dirPath);
		if(!tempDir.exists()){
			tempDir.mkdirs();
		}
		File tempFile = new File(dirPath + fileName);
		copy(input, tempFile);
		return tempFile;
	}
}
