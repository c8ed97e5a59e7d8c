/*
 * Holds upload progress as a rate, which UploadProgressListener sets in bytes per millisecond, and
 * a completed fraction from 0 to 1.
 */
package com.talromex.eap.impexp;

public class Progress {
	private double uploadRate = 0;// 最新上传的speed（速率）
	private double percent = 0;// 已完成的比例，即percent=1则完成

	public double getUploadRate() {
		return uploadRate;
	}

	public double getPercent() {
		return percent;
	}

	public void setUploadRate(double uploadRate) {
		this.uploadRate = uploadRate;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

}
