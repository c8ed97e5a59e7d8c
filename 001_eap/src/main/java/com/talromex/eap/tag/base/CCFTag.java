package com.talromex.eap.tag.base;

import com.talromex.eap.smp.Permission;
import com.talromex.eap.web.RequestContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base of the EAP JSP tags: output helpers and the menu permission check of the page's user.
 */
public abstract class CCFTag extends BodyTagSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * The web app's context path, e.g. "/portal".
	 */
	protected String getContextPath() {
		// For an app deployed at the root this is "", not "/".
		return ((HttpServletRequest) pageContext.getRequest()).getContextPath();
	}

	/**
	 * Writes the text and a line break to the page. A write failure is thrown unchecked.
	 */
	protected void println(String text) {
		try {
			pageContext.getOut().println(text);
		} catch (IOException e) {
			// The IOException is wrapped so tag code that does not declare it can call this.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the text to the page. A write failure is thrown unchecked.
	 */
	protected void print(String text) {
		try {
			pageContext.getOut().print(text);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * The value encoded for a URL's query string, in UTF-8.
	 */
	protected String urlEncode(String value) {
		try {
			// URLEncoder gives query-string form, with spaces as '+', so the result does not suit
			// a path segment.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Whether the page's user may use the menu. An empty menu id is not under permission control;
	 * admin may use every menu, as in Permission's node filters. Otherwise the user must be among
	 * the users that Permission.getMenuPrivUsers finds for the user's department and the menu.
	 */
	protected boolean hasAccessPermission(String menuId) {
		// A blank menu id gives true even without a logged-in user.
		if (menuId == null || menuId.trim().length() == 0)
			return true;

		RequestContext context = new RequestContext((HttpServletRequest) pageContext.getRequest());
		String userCode = context.getUserCode();
		if (userCode == null || userCode.length() == 0)
			return false;
		// The user code must equal "admin" exactly, with case counted.
		if ("admin".equals(userCode))
			return true;

		String deptCode = context.getUser().getDeptCode();
		// A user with no department gets no menus here.
		if (deptCode == null)
			return false;

		List<Map<String, Object>> users = Permission.getMenuPrivUsers(deptCode, menuId, context.getModule());
		for (Map<String, Object> row : users) {
			Object code = row.get("USER_CODE");
			// USER_CODE is trimmed before comparing but the user's own code is not, and case
			// counts.
			if (code != null && userCode.equals(code.toString().trim()))
				return true;
		}
		return false;
	}
}
