package com.talromex.eap.impexp;

/**
 * Counts of one Excel import and the error file it wrote. totalNum counts every checked row,
 * successNum the rows inserted and errorNum the rows rejected; errorFilePath is the URL-encoded
 * path of the error report, "" when no row was rejected.
 */
public class ExcelImportResult {

	private int totalNum;
	private int successNum;
	private int errorNum;
	/**
	 * Starts as "" rather than null, which is the value for an import with no rejected row.
	 */
	private String errorFilePath = "";

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public int getSuccessNum() {
		return successNum;
	}

	public void setSuccessNum(int successNum) {
		this.successNum = successNum;
	}

	public int getErrorNum() {
		return errorNum;
	}

	public void setErrorNum(int errorNum) {
		this.errorNum = errorNum;
	}

	public String getErrorFilePath() {
		return errorFilePath;
	}

	public void setErrorFilePath(String errorFilePath) {
		this.errorFilePath = errorFilePath;
	}
}
