/*
 * Base holder for a stored blob's metadata. Name and id are fixed at construction. Size, MIME
 * type, modification date, db and table are filled in by subclasses through protected setters, and
 * the expiry date is set through expires. getContainer returns null unless a subclass overrides
 * it.
 */
package com.talromex.eap.blob.impl;

import com.talromex.eap.blob.Blob;

import java.util.Date;

/**
 * BLOB对象
 * 
 */
public abstract class AbstractBlob implements Blob {
	private String name;
	private String id;
	/**
	 * 最后更新时间
	 */
	private Date lastModifyDate;
	/**
	 * 过期时间
	 */
	private Date expireDate;

	private long size;

	private String contentType;
	private String db;
	private String table;

	/**
	 * Every other field keeps its default, null or size 0, until a setter or expires assigns it.
	 */
	public AbstractBlob(String name, String id) {
		this.name = name;
		this.id = id;

	}

	/**
	 * 返回对象ID
	 * 
	 * @return
	 */
	public String getId() {

		return this.id;
	}

	/**
	 * 文件的名称
	 */

	public String getName() {
		return this.name;

	}

	/**
	 * 过期日期
	 */
	public void expires(Date expire) {
		this.expireDate = expire;
	}

	/**
	 * MIME类型
	 */

	public String getContentType() {
		return contentType;
	}

	/**
	 * 最后更新时间
	 */
	public Date getLastModifyDate() {
		return lastModifyDate;

	}

	public long getSize() {
		return this.size;
	}

	@Override
	public Date getExpireDate() {
		return expireDate;
	}

	/**
	 * 容器名称，默认无
	 * 
	 */
	public String getContainer() {
		return null;
	}

	protected String getDb() {
		return db;
	}

	protected String getTable() {
		return table;
	}

	protected void setSize(long size) {
		this.size = size;
	}

	protected void setContentType(String contentType) {
		this.contentType = contentType;
	}

	protected void setLastModifyDate(Date date) {
		this.lastModifyDate = date;
	}

	protected void setDb(String db) {
		this.db = db;
	}

	protected void setTable(String table) {
		this.table = table;
	}

}
