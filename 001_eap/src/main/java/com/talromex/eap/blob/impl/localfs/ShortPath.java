/*
 * Decodes a blob id into where its file lives: driver letter, date folder, sub-path and sequence,
 * obtained from ZipUtil.decode, plus the upper-cased type. For fdfs storage the id itself is kept
 * as the path, and the first configured driver character is used. Decoding constructors also
 * create the target folder. getFile, getAbsolutePath and getFileAbsolutePath join the parts into
 * <prefix><driver>:/<date>/<path>.
 */
package com.talromex.eap.blob.impl.localfs;

import com.talromex.eap.blob.Blob;
import com.talromex.eap.blob.BlobType;
import com.talromex.eap.blob.UnknownFileTypeException;
import com.talromex.eap.blob.impl.BlobStoreFactory;
import com.talromex.eap.log.ServiceLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * 短路径 根据文件序号 解码计算出文件存放的位置
 */
public class ShortPath {
	private String id;
	private int serverSeq;
	private  char driver;
	private String path;
	private String date;
	private long seq; 
	private String type;
	
	public ShortPath() {
	}
	
	/**
	 * The type is read from the id's last character. If that is not a valid code, the empty type
	 * makes the next constructor fall back to the id's extension.
	 */
	public ShortPath(String id) {
		this(id, FileUtil.type(id.charAt(id.length()-1)));// 由id末位字符取得文件类型
	}

    public ShortPath(String id, BlobType blobType) {
        this(id, FileUtil.type(id.charAt(id.length()-1)) ,blobType);// 由id末位字符取得文件类型
    }
	
	/**
	* @param id 文件ID
	* @param type 文件后缀
	 */
	public ShortPath(String id, String type) {
		// An id with neither a type code nor an extension, such as one with no dot, throws
		// UnknownFileTypeException here.
		if(type.equals("")){
			type = FileUtil.getFileExtName(id);
			if(type == null || type.equals("")){
				throw new UnknownFileTypeException();
			}
		}
        this.id = id;
		this.type = type.toUpperCase();
		// The storage kind is read from BlobStoreFactory's current setting, whereas the
		// three-argument constructor takes it from the caller.
		if(BlobStoreFactory.storages.get("currentBlob").equals(BlobType.fdfs)){
			setPath(id);
			setDriver(BlobStoreFactory.getDrivers().charAt(0));
		}else{
			final ShortPath sp = ZipUtil.decode(id);
			setServerSeq(sp.getServerSeq());
			setDriver(sp.getDriver());
			setDate(sp.getDate());
			setPath(sp.getPath());
			// Creating the folder is a side effect of decoding, so merely parsing an id touches
			// the disk.
			if(!getAbsolutePath().exists()){
				getAbsolutePath().mkdirs();
			}
			setSeq(sp.getSeq());
		}
	}

    /**
     * @param id 文件ID
     * @param type 文件后缀
     */
    public ShortPath(String id, String type, BlobType blobType) {
        if(type.equals("")){
            type = FileUtil.getFileExtName(id);
            if(type == null || type.equals("")){
                throw new UnknownFileTypeException();
            }
        }
        this.id = id;
        this.type = type.toUpperCase();
        if(blobType.equals(BlobType.fdfs)){
            setPath(id);
            setDriver(BlobStoreFactory.getDrivers().charAt(0));
        }else{
            final ShortPath sp = ZipUtil.decode(id);
            setServerSeq(sp.getServerSeq());
            setDriver(sp.getDriver());
            setDate(sp.getDate());
            setPath(sp.getPath());
            if(!getAbsolutePath().exists()){
                getAbsolutePath().mkdirs();
            }
            setSeq(sp.getSeq());
        }
    }

    public int getServerSeq() {
        return serverSeq;
    }

    public void setServerSeq(int serverSeq) {
        this.serverSeq = serverSeq;
    }
    
    public char getDriver() {
        return driver;
    }

    
    public void setDriver(char driver) {
        this.driver = driver;
    }
    
    public String getDate() {
        return date;
    }

    
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Lists every field by reflection, which is what put's debug logging prints.
     */
    @Override
    public String toString(){
		return ReflectionToStringBuilder.toString(this);
	}

    
    public void setSeq(long seq) {
        this.seq = seq;
    }

    
    public long getSeq() {
        return seq;
    }

	
	public void setPath(String path) {
		this.path = path;
	}

	
	public String getPath() {
		return path;
	}

	
	public void setType(String type) {
		this.type = type.toUpperCase();
	}

	
	public String getType() {
		return type;
	}
	/**
	 * For fdfs the bytes are downloaded into a temp file named from the id, with slashes turned
	 * into underscores. Null comes back when the download is empty or the write fails.
	 */
	@Deprecated
	public File getFile() {
		if(BlobStoreFactory.storages.get("currentBlob").equals(BlobType.fdfs)){
			InputStream inputStream = null;
			File file = null;
			byte[] fileBytes = BlobStoreFactory.fdfsStore.download(id);
			try {
				if(fileBytes!=null) {
					inputStream = new ByteArrayInputStream(fileBytes);
					file = FileUtil.createTempFile(inputStream, id.replaceAll("/", "_"));
				} else {
					ServiceLog.error("ShortPath[getFile]fileBytes is null!");
				}
			} catch (IOException e) {
				ServiceLog.error("ShortPath[getFile]get file error,"+e);
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
			return file;
		}
		// Same prefix search for OTHER as in LocalFSStore.getFile.
		if(type.equals(Blob.types.OTHER.name())){
			File oss_file = new File(getRootPathPrefix() + String.valueOf(driver) + ":/"+ date + "/"+path+"/"+id+"."+type);
			checkInside(getAbsolutePath(), oss_file);
			final String fileName = oss_file.getName().replace("."+type, "");
			File[] files = oss_file.getParentFile().listFiles(new FileFilter() {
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
		final File file = new File(getRootPathPrefix() + String.valueOf(driver) + ":/"+ date + "/"+path+"/"+id+"."+type);
		checkInside(getAbsolutePath(), file);
		
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		ServiceLog.debug("oss获取文件路径："+file.getPath()+"文件是否存在："+file.exists());
		return file;
	}
	
	/**
	 * Same canonical prefix test as in LocalFSStore. An IOException while resolving paths is also
	 * reported as IllegalArgumentException.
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
	
	public static String getRootPathPrefix() {
	    // Windows gets no prefix, so paths start at the drive, as in D:/... Elsewhere a leading
	    // slash makes /D:/... a folder named after the drive under the root.
	    String osType = System.getProperty("os.name").toLowerCase();
        return osType.indexOf("win")>=0?"":"/";
	}
	
	public File getAbsolutePath() {
		return new File(getRootPathPrefix() + String.valueOf(driver) + ":/"+ date + "/"+path);
	}
	
	/**
	 * Same folder as getAbsolutePath, as text with a trailing slash for appending a file name.
	 */
	public String getFileAbsolutePath() {
		return getRootPathPrefix() + String.valueOf(driver) + ":/"+ date + "/"+path+"/";
	}

    public void setId(String id) {
        this.id = id;
    }
}
