/*
 * Answers a request for one dictionary kind. It reads kind and elementId from the request, looks
 * up that kind for the request's module through DictionaryUtil, and stores the result in the
 * response data under elementId.
 */
package com.talromex.eap.tag.service;

import com.talromex.eap.dict.DictionaryUtil;
import com.talromex.eap.web.RequestContext;

public class SysDictionaryService {

	SysDictionaryDao sysDictionaryDao = new SysDictionaryDao();

	public void getSysDicDataByKind(RequestContext context) {
		String kind = (String) context.getParameter("kind");
		String module = context.getModule();
		String elementId = (String) context.getParameter("elementId");
		context.getResponse().putData(elementId,
				DictionaryUtil.getEveryKindIsAList(kind, module));
	}
}
