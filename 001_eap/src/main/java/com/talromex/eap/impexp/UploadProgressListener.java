/*
 * Updates a Progress from upload callbacks. The rate is bytes read over the milliseconds since
 * this listener was constructed, and the fraction is bytes read over total length.
 */
package com.talromex.eap.impexp;

import org.apache.commons.fileupload.ProgressListener;

public class UploadProgressListener implements ProgressListener {

	private Progress progress = new Progress();
	private long useTime = 0;
	private long beginTime = System.currentTimeMillis();

	@Override
	public void update(long bytesRead, long contentLength, int items) {
		useTime = System.currentTimeMillis() - beginTime;
		// This is long division, so 2500 bytes in 1000 ms gives a rate of 2, not 2.5.
		if (useTime > 0)
			progress.setUploadRate(bytesRead / useTime);

		// contentLength 未知时为 -1
		if (contentLength > 0)
			progress.setPercent((double) bytesRead / contentLength);
	}

	public Progress getProgress() {
		return progress;
	}

}
