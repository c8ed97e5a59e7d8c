/*
 * Wraps one file on local disk as a blob. It takes the size, modification time and content type
 * from the file when constructed, and streams the file's bytes on demand.
 */
package com.talromex.eap.blob.impl.localfs;

import com.talromex.eap.blob.impl.AbstractBlob;
import com.talromex.eap.log.ServiceLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class LocalFSBlob extends AbstractBlob {
	private File localFile;
	LocalFSBlob(String db, String id) {
		super(id, id);
		final ShortPath sp = new ShortPath(id);
		this.localFile = sp.getFile();
		setSize(localFile.length());
		setLastModifyDate(new Date(localFile.lastModified()));
		// The type is the text between the first and second dot of the file name, so "x.PDF" gives
		// "PDF". A name without a dot throws.
		setContentType(localFile.getName().split("\\.")[1]);
		setDb(db);
	}
	
	LocalFSBlob(String db, String id, File file) {
		super(id, id);
		this.localFile = file;
		setSize(localFile.length());
		setLastModifyDate(new Date(localFile.lastModified()));
		setContentType(localFile.getName().split("\\.")[1]);
		setDb(db);
	}
	/**
	 * Only the file read by later calls changes. Size, date and content type keep the values taken
	 * at construction.
	 */
	public void setFile(File file){
		localFile = file;
	}
	@Override
	public void write(OutputStream output) throws IOException {
		InputStream input = null;
		try {
			byte[] readbuffer = new byte[FileUtil.READ_BUFFER_SIZE];
			input = new FileInputStream(localFile);
			int n = -1;
			while(-1 != (n = input.read(readbuffer, 0, readbuffer.length))){
				output.write(readbuffer, 0, n);
			}
		} catch (IOException e) {
			ServiceLog.error(e);
			throw e;
		} finally{
			try {
				if(input!=null){
					input.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	
	boolean exists(){
		return localFile.exists();
	}
	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(localFile);
	}
	@Override
	public String getContainer() {
		return localFile.getPath();
	}
	
}
