/*
 * Stand-in for the single sign-on service that the web app's JUnitBase logs in at
 * (/rest/v6/sso/login), which is not part of this tree. It checks the user against SYS_USER
 * through the web app's own Users.validatePassword, answers {"token":"<session>,<sso id>"} as
 * JUnitHttpClient splits it (and sets the sso id as the JSESSIONIDSSO cookie), and on later
 * requests whose JSESSIONIDSSO cookie it issued it makes the signed-in user the request's remote
 * user. Joined only in the run and the tests, through stubs/sso-override-web.xml.
 */
package stubs.sso;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class SignInFilter implements Filter {
	private static final String LOGIN = "/rest/v6/sso/login";
	private final Map<String, String> signedIn = new ConcurrentHashMap<String, String>();

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		if (request.getRequestURI().equals(request.getContextPath() + LOGIN)) {
			String user = request.getParameter("username");
			response.setContentType("application/json;charset=UTF-8");
			if (user == null || !validatePassword(user, request.getParameter("password"))) {
				response.getWriter().print("{\"error\":{\"code\":1003}}");
				return;
			}
			String ssoId = UUID.randomUUID().toString().replace("-", "");
			signedIn.put(ssoId, user);
			Cookie cookie = new Cookie("JSESSIONIDSSO", ssoId);
			cookie.setPath("/");
			response.addCookie(cookie);
			response.getWriter().print("{\"token\":\"" + request.getSession().getId() + "," + ssoId + "\"}");
			return;
		}
		final String user = request.getCookies() == null ? null : signedInUser(request.getCookies());
		chain.doFilter(user == null ? request : new HttpServletRequestWrapper(request) {
			@Override
			public String getRemoteUser() {
				return user;
			}
		}, response);
	}

	private String signedInUser(Cookie[] cookies) {
		for (Cookie c : cookies) {
			if (c.getName().equals("JSESSIONIDSSO") && signedIn.containsKey(c.getValue())) {
				return signedIn.get(c.getValue());
			}
		}
		return null;
	}

	/** Users lives in the web app's own library, which depends on this module: reached by name. */
	private boolean validatePassword(String user, String password) throws ServletException {
		try {
			Object users = Thread.currentThread().getContextClassLoader().loadClass("com.talromex.eap.org.Users").newInstance();
			return (Boolean) users.getClass().getMethod("validatePassword", String.class, String.class).invoke(users, user, password);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public void destroy() {
	}
}
