/*
 * Reports upload progress. The id parameter names the session attribute that holds that upload's
 * listener, and when no listener is stored under it, a new Progress is returned instead.
 */
package com.talromex.eap.tag.impexp;

import com.talromex.eap.impexp.Progress;
import com.talromex.eap.impexp.UploadProgressListener;
import com.talromex.eap.pico.ILocalComponent;
import com.talromex.eap.web.RequestContext;

public class UploadProgressProvider implements ILocalComponent {

	@Override
	public Object invoke(Object[] req) throws Exception {
		RequestContext context = (RequestContext) req[0];
		String uploadId = (String) context.getParameter("id");
		UploadProgressListener listener = (UploadProgressListener) context.getHttpRequest().getSession()
				.getAttribute(uploadId);
		if (listener == null) {
			return new Progress();
		} else
			return listener.getProgress();
	}

}
