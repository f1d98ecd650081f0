// Stands in for Crowd's own pages (login form, console, user, group, add-user and forgotten-login pages, REST reset path) and its login session.
package stubs.host;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.token.Token;
import com.atlassian.crowd.model.token.TokenLifetime;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The logged-in user's name is kept in the session attribute the plug-in reads to tell a logged-in session.
 */
public class HostPages extends HttpServlet {

	/**
	 * Spring Security keeps a SecurityContext object under this session key; this stub keeps only
	 * the user name there, as a String.
	 */
	static final String SESSION_USER = "SPRING_SECURITY_CONTEXT";

	private final HostDirectoryManager directories;
	private final HostApplicationManager applications;
	private final HostTokenManager tokens;
	private final HostUserManager users;
	private final String cookieName;

	public HostPages(HostDirectoryManager directories, HostApplicationManager applications, HostTokenManager tokens, HostUserManager users,
			String cookieName) {
		this.directories = directories;
		this.applications = applications;
		this.tokens = tokens;
		this.users = users;
		this.cookieName = cookieName;
	}

	/**
	 * Filter on every request: the SSO cookie decides the session's user, as Crowd's SSO does; a request without it,
	 * or with an empty or unknown token, is not logged in. That user is the remote user while the request runs.
	 */
	public void remoteUser(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpSession session = ((HttpServletRequest) request).getSession();
		session.removeAttribute(SESSION_USER);
		Cookie[] cookies = ((HttpServletRequest) request).getCookies();
		for (Cookie cookie : cookies == null ? new Cookie[0] : cookies)
			if (cookie.getName().equals(cookieName))
				try {
					session.setAttribute(SESSION_USER, tokens.findUserByToken(cookie.getValue(), "crowd").getName());
				} catch (Exception e) {
					session.removeAttribute(SESSION_USER);
				}
		users.setRemoteUser((String) session.getAttribute(SESSION_USER));
		try {
			chain.doFilter(request, response);
		} finally {
			users.setRemoteUser(null);
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getRequestURI().substring(req.getContextPath().length());
		String user = (String) req.getSession().getAttribute(SESSION_USER);
		// The forgotten-login page here is a fixed note with no form, unlike Crowd's, which lets
		// the user ask for a password reset or a username reminder.
		if (path.equals("/console/login.action") || path.equals("/plugins/servlet/login"))
			login(req, resp);
		else if (path.equals("/console/forgottenlogindetails!default.action"))
			page(resp, "Forgotten login details", "<p>Ask your administrator to reset your password.</p>");
		else if (user == null)
			resp.sendRedirect(req.getContextPath() + "/console/login.action?os_destination="
					+ URLEncoder.encode(path + (req.getQueryString() == null ? "" : "?" + req.getQueryString()), StandardCharsets.UTF_8));
		else if (path.equals("/") || path.equals("/console/secure/console.action"))
			console(req, resp, user);
		else if (!users.isAdmin(user))
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		else
			try {
				adminPage(req, resp, path);
			} catch (Exception e) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
			}
	}

	private void login(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String destination = req.getParameter("os_destination");
		if (destination == null || !destination.startsWith("/") || destination.startsWith("//"))
			destination = "/console/secure/console.action";
		String error = "";
		if (req.getMethod().equals("POST")) {
			UserAuthenticationContext context = new UserAuthenticationContext();
			context.setName(req.getParameter("username"));
			context.setCredential(new PasswordCredential(req.getParameter("password")));
			try {
				Token token = tokens.authenticateUser(applications.findByName("crowd"), context, TokenLifetime.USE_DEFAULT);
				Cookie cookie = new Cookie(cookieName, token.getRandomHash());
				cookie.setPath("/");
				resp.addCookie(cookie);
				resp.sendRedirect(req.getContextPath() + destination);
				return;
			} catch (Exception e) {
				error = "<p>Login failed: " + esc(e.getMessage()) + "</p>";
			}
		}
		page(resp, "Log in", error + "<form method=\"post\" action=\"" + req.getContextPath() + "/console/login.action\">"
				+ "<input type=\"hidden\" name=\"os_destination\" value=\"" + esc(destination) + "\">"
				+ "Username <input name=\"username\"> Password <input type=\"password\" name=\"password\"> <button>Log in</button></form>"
				+ "<p><a href=\"" + req.getContextPath() + "/console/forgottenlogindetails!default.action\">Forgotten your login details?</a></p>");
	}

	private void console(HttpServletRequest req, HttpServletResponse resp, String user) throws IOException {
		String c = req.getContextPath();
		StringBuilder body = new StringBuilder("<p>Logged in as " + esc(user) + ". <a href=\"" + c + "/plugins/servlet/belvolixprofile\">Your profile</a></p>");
		if (users.isAdmin(user)) {
			for (Directory directory : directories.findAllDirectories()) {
				HostDirectory dir = (HostDirectory) directory;
				body.append("<h2>" + esc(dir.getName()) + "</h2><p>Users: ");
				for (HostDirectory.HostUser u : dir.users.values())
					body.append("<a href=\"" + c + "/console/secure/user/view!execute.action?name=" + enc(u.getName()) + "&directoryID=" + dir.getId() + "\">"
							+ esc(u.getName()) + "</a> ");
				body.append("</p><p>Groups: ");
				for (HostDirectory.HostGroup g : dir.groups.values())
					body.append("<a href=\"" + c + "/console/secure/group/viewmembers.action?groupName=" + enc(g.getName()) + "&directoryID="
							+ dir.getId() + "\">" + esc(g.getName()) + "</a> ");
				body.append("</p>");
			}
			body.append("<p><a href=\"" + c + "/console/secure/user/add.action\">Add user</a></p>");
		}
		page(resp, "Console", body.toString());
	}

	private void adminPage(HttpServletRequest req, HttpServletResponse resp, String path) throws Exception {
		String directoryId = req.getParameter("directoryID");
		HostDirectory dir = directoryId == null ? (HostDirectory) directories.findAllDirectories().get(0)
				: directories.findDirectoryById(Long.parseLong(directoryId));
		if (path.equals("/console/secure/user/view!execute.action")) {
			String name = req.getParameter("name") != null ? req.getParameter("name") : req.getParameter("entityName");
			HostDirectory.HostUser u = dir.user(name);
			StringBuilder groups = new StringBuilder();
			for (HostDirectory.HostGroup g : dir.groups.values())
				if (g.members.contains(u.getName().toLowerCase()))
					groups.append(esc(g.getName()) + " ");
			page(resp, "User " + u.getName(), "<p>Name: " + esc(u.getName()) + "<br>Display name: " + esc(u.getDisplayName()) + "<br>E-mail: "
					+ esc(u.getEmailAddress()) + "<br>Directory: " + esc(dir.getName()) + "<br>Groups: " + groups + "</p>");
		} else if (path.equals("/console/secure/group/viewmembers.action")) {
			HostDirectory.HostGroup g = dir.group(req.getParameter("groupName") != null ? req.getParameter("groupName") : req.getParameter("name"));
			page(resp, "Group " + g.getName(), "<p>" + esc(g.description) + "</p><p>Members: " + esc(String.join(", ", g.members)) + "</p>");
		} else if (path.equals("/console/secure/user/add.action") && req.getMethod().equals("POST")) {
			if (dir.getType() != DirectoryType.INTERNAL || dir.users.containsKey(req.getParameter("name").toLowerCase()))
				throw new IllegalArgumentException("Cannot add " + req.getParameter("name") + " to " + dir.getName());
			dir.addUser(req.getParameter("name"), req.getParameter("displayName"), req.getParameter("email"), req.getParameter("password"));
			resp.sendRedirect(req.getContextPath() + "/console/secure/user/view!execute.action?name=" + enc(req.getParameter("name")) + "&directoryID="
					+ dir.getId());
		} else if (path.equals("/console/secure/user/add.action"))
			page(resp, "Add user", "<form method=\"post\"><input type=\"hidden\" name=\"directoryID\" value=\"" + dir.getId() + "\">"
					+ "Username <input name=\"name\"> Password <input type=\"password\" name=\"password\"> E-mail <input name=\"email\"> "
					+ "Display name <input name=\"displayName\"> <button>Create</button></form>");
		else
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	private static void page(HttpServletResponse resp, String title, String body) throws IOException {
		resp.setContentType("text/html;charset=UTF-8");
		resp.getWriter().write("<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
	}

	private static String esc(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String enc(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
