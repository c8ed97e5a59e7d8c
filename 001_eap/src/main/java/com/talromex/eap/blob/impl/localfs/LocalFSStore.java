/*
 * Stores blobs as files on local drives, one file per id. New ids come from MaxFileSeqUtil's
 * persisted counter and are encoded by ZipUtil with this instance's driver and the type. getFile
 * decodes an id through ShortPath back to driver, date and path, then builds
 * <prefix><driver>:/<date>/<path>/<id>.<TYPE>, creating the folder if needed. Every put overload
 * ends in FileUtil.copy into that file. The driver map and the round-robin index are static, so
 * every instance shares them and each constructor replaces the map.
 */
package com.talromex.eap.blob.impl.localfs;

import com.talromex.eap.blob.Blob;
import com.talromex.eap.blob.BlobType;
import com.talromex.eap.blob.impl.AbstractBlobStore;
import com.talromex.eap.log.ServiceLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class LocalFSStore  extends AbstractBlobStore{
	/**
	 * Replaced wholesale by each constructor. Keys are looked up as 0 to size-1.
	 */
	static Map<Integer,String> drivers = new HashMap<Integer,String>();
	/**
	 * Next position for the round-robin driver choice, shared by all instances.
	 */
	private static int curr_idx = 0;
	private String driver ;
	/**
	 * Holds the last sequence number issued here. Each generating call overwrites it with a fresh
	 * value from MaxFileSeqUtil.
	 */
	private static long seq = 100000000;
	
	/**
	 * The driver is picked once per instance, so stores built one after another take the drivers
	 * in turn. With an empty map the error is logged and driver stays null.
	 */
	public LocalFSStore(Map<Integer,String> driverMap) {
		drivers = driverMap;
		try {
			driver = getDriver();
		} catch (Exception e) {
			ServiceLog.error("获取盘符异常："+e.getMessage());
		}
		ServiceLog.debug("Local file system Storage configure item SHARE_DRIVER to " + driver);
	}
	
	@Override
	public boolean exists(String id) {
		// The type comes from the id's last character, as FileUtil.index encoded it.
		final String type = FileUtil.type(id.charAt(id.length() - 1));
		return getFile(id, type).exists();
	}
	
	@Override
	public Blob findById(String id) {
		// The ShortPath here only supplies the driver used as the blob's db. The file itself comes
		// from getFile, which may create its parent folder even when null is returned.
		final ShortPath sp = new ShortPath(id, BlobType.localfs);
		final Blob blob = new LocalFSBlob(String.valueOf(sp.getDriver()), id, getFile(id));
		if (((LocalFSBlob) blob).exists()) {
			return blob;
		} else {
			return null;
		}
	}
	
	@Override
	public String put(InputStream input, String type, String id)
			throws IOException {
		// Building the ShortPath decodes the id and creates its folder before the copy.
		final ShortPath sp = new ShortPath(id, type, BlobType.localfs);
		ServiceLog.debug(sp);
		FileUtil.copy(input,  getFile(id, type));
		return id;
	}
	
	@Override
	public String put(InputStream input, String type) throws IOException {
		seq = MaxFileSeqUtil.getMaxSeq();
		final String id = ZipUtil.encode(driver, seq, type);
		return put(input, type, id);
	}
	
	@Override
	public String put(InputStream input, long size, String type, String id)
			throws Exception {
		// The given id is not used: a new id is generated and returned.
		return put(input,type);
	}

	@Override
	public String put(File file, String type, String id) throws Exception
	{
		InputStream input = null;
		try {
			input = new FileInputStream(file);
			FileUtil.copy(input,  getFile(id, type));
		} catch (Exception e) {
			throw e;
		} finally{
			try {
				if(input!=null){
					input.close();
				}
			} catch (IOException e) {
			}
		}
		return id;
	}
	@Override
	public String put(File file, String id) throws Exception
	{
		final String type =  getContentType(file);
		return put(file, type, id);
	}
	
	@Override
	public String put(File file) throws Exception
	{
		final String type =  getContentType(file);
		final String id = getNextId(type); 
		return put(file, id);
	}

	@Override
	public boolean remove(String id) {
		// delete returns false when no file exists. For OTHER it removes the first file found
		// whose name starts with the id.
		final File file = getFile(id);
		return file.delete();
	}
	

	@Override
	public String getNextId(String type) {
		seq = MaxFileSeqUtil.getMaxSeq();
		return ZipUtil.encode(driver, seq, type);
	}
	
	@Override
	public String getNextId(String type,long seq){
		return ZipUtil.encode(driver, seq, type);
	}
	
	public String getNextId(Blob.types type) {
		seq = MaxFileSeqUtil.getMaxSeq();
		return ZipUtil.encode(driver, seq, type.name());
	}
	
	/**
	 * @return 磁盘盘符
	 */
	private static String getDriver() throws Exception{
		String driver  = null;
		if(drivers.size()==0){
			throw new Exception("All drivers' freeSpace is less then 5G ! 磁盘空闲空间不足  5G！");
		}
		// Wraps back to the first driver once the index passes the end, so with three drivers
		// successive calls use keys 0, 1, 2, 0.
		if(curr_idx>= drivers.size()){
			curr_idx=0;
		}
		driver = drivers.get(curr_idx++);
		ServiceLog.info("获取到的盘符："+driver);
		return driver;
	}

	/**
	 * Rejects a file whose canonical path is not under base. With base /X:/d/p, the file
	 * /X:/d/p/../q/f.T resolves to /X:/d/q/f.T and throws. Adding the separator stops a sibling
	 * such as /X:/d/p2 from passing the prefix test.
	 */
	private static void checkInside(File base, File file) {
		try {
			final String basePath = base.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(basePath)) {
				throw new IllegalArgumentException("Blob path outside storage folder: " + file.getPath());
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public byte[] download(String id) {
		try {
			// A missing or unreadable file is logged and yields null rather than an exception.
			return FileUtils.readFileToByteArray(getFile(id));
		} catch (IOException e) {
			ServiceLog.error("LocalFSStore[download]error:" + e);
			return null;
		}
	}

	@Override
	public String put(byte[] inputByte, String type, String id)
			throws Exception {
		InputStream stream = null;
		try {
			stream = new ByteArrayInputStream(inputByte);
			return put(stream,type,id);
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}

	@Override
	public String put(byte[] inputByte, String type, String id, int bizType) throws Exception {
		return put(inputByte, type, id);
	}
	@Override
	public File getFile(String id) {
		final ShortPath sp = new ShortPath(id, BlobType.localfs);
		// For OTHER, the file may be stored with a different extension, so the first file in the
		// folder whose name starts with the id is used. listFiles returns null when the folder is
		// missing, and the path below is taken then.
		if(sp.getType().equals(Blob.types.OTHER.name())){
			File file = new File(getRootPathPrefix()+ String.valueOf(sp.getDriver()) + ":/"+ sp.getDate() + "/"+sp.getPath()+"/"+id+"."+sp.getType());
			checkInside(sp.getAbsolutePath(), file);
			final String fileName = file.getName().replace("."+sp.getType(), "");
			File[] files = file.getParentFile().listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if(pathname.getName().startsWith(fileName)){
						return true;
					}
					return false;
				}
			});
			if(files!=null && files.length>0){
				return files[0];
			}
		}
		final File file = new File(getRootPathPrefix()+ String.valueOf(sp.getDriver()) + ":/"+ sp.getDate() + "/"+sp.getPath()+"/"+id+"."+sp.getType());
		checkInside(sp.getAbsolutePath(), file);
		// Creating the parent here means a later copy into the file finds its folder in place.
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		ServiceLog.debug("oss获取文件路径："+file.getPath()+"文件是否存在："+file.exists());
		return file;
	}
	@Override
	public File getFile(String id,String type) {
		final ShortPath sp = new ShortPath(id,type, BlobType.localfs);
		// Same lookup as getFile(String), but the type comes from the caller instead of from the
		// id's last character.
		if(sp.getType().equals(Blob.types.OTHER.name())){
			File file = new File(getRootPathPrefix() + String.valueOf(sp.getDriver()) + ":/"+ sp.getDate() + "/"+sp.getPath()+"/"+id+"."+sp.getType());
			checkInside(sp.getAbsolutePath(), file);
			final String fileName = file.getName().replace("."+sp.getType(), "");
			File[] files = file.getParentFile().listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if(pathname.getName().startsWith(fileName)){
						return true;
					}
					return false;
				}
			});
			if(files!=null && files.length>0){
				return files[0];
			}
		}
		final File file = new File(getRootPathPrefix() + String.valueOf(sp.getDriver()) + ":/"+ sp.getDate() + "/"+sp.getPath()+"/"+id+"."+sp.getType());
		checkInside(sp.getAbsolutePath(), file);
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		ServiceLog.debug("oss获取文件路径："+file.getPath()+",文件是否存在："+file.exists());
		return file;
	}

	@Override
	public String put(File file, String type, String id, int bizType)
			throws Exception {
		return put(file, type, id);
	}

	@Override
	public String put(InputStream input, long size, String type, String id,
			int bizType) throws Exception {
		return put(input, type,id);
		}

	@Override
	public String put(InputStream input, String type, String id, int bizType)
			throws Exception {
		return put(input, type,id);
		}
}
