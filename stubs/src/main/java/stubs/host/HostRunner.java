// Stands in for the Crowd host: loads the plug-in from its descriptor and Spring config, as Crowd does, and serves it on Jetty with stand-in host pages.
package stubs.host;

import com.atlassian.crowd.directory.SpringLDAPConnector;
import com.atlassian.crowd.directory.ldap.LDAPPropertiesMapper;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.manager.audit.AuditService;
import com.atlassian.crowd.model.application.ApplicationImpl;
import com.atlassian.crowd.model.audit.AuditLogChangesetEntity;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.ApplicationProperties;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.idserver.IdServer;

/**
 * Start: HostRunner.start(port) (0: a free port), as main does. Seed data: seed.json on the class path.
 */
public class HostRunner {

	public static final String COOKIE_NAME = "crowd.token_key";

	/**
	 * A running host, with the parts tests look at.
	 */
	public static class Host {
		public final String baseUrl;
		public final AnnotationConfigApplicationContext hostContext;
		public final AnnotationConfigApplicationContext pluginContext;
		public final HostDirectoryManager directories;
		public final HostMailManager mail;
		public final List<AuditLogChangesetEntity> audit;
		public final IdServer idServer;
		private final Server server;

		Host(String baseUrl, AnnotationConfigApplicationContext hostContext, AnnotationConfigApplicationContext pluginContext,
				List<AuditLogChangesetEntity> audit, IdServer idServer, Server server) {
			this.baseUrl = baseUrl;
			this.hostContext = hostContext;
			this.pluginContext = pluginContext;
			this.directories = hostContext.getBean(HostDirectoryManager.class);
			this.mail = hostContext.getBean(HostMailManager.class);
			this.audit = audit;
			this.idServer = idServer;
			this.server = server;
		}

		public void stop() throws Exception {
			server.stop();
			pluginContext.close();
			hostContext.close();
			idServer.stop();
		}
	}

	/**
	 * Exits on a failed start, as the ID server would keep the process alive.
	 */
	public static void main(String[] args) throws Exception {
		Host host = null;
		try {
			host = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.out.println("Host: " + host.baseUrl + "/console/login.action, ID server: " + host.idServer.getUrl() + ", mail outbox: "
				+ host.mail.getFile().toAbsolutePath());
		host.server.join();
	}

	public static Host start(int port) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Element descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(loader.getResourceAsStream("atlassian-plugin.xml")).getDocumentElement();
		JSONObject seed = new JSONObject(new String(loader.getResourceAsStream("seed.json").readAllBytes(), StandardCharsets.UTF_8));

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		connector.open();
		server.addConnector(connector);
		String baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
		IdServer idServer = IdServer.start(0);

		HostEventPublisher events = new HostEventPublisher();
		HostDirectoryManager directories = new HostDirectoryManager(events);
		HostApplicationManager applications = new HostApplicationManager(directories);
		HostMailManager mail = new HostMailManager(Path.of(System.getProperty("stubs.outbox", "target/outbox.txt")));
		HostTokenManager tokens = new HostTokenManager(applications);
		HostUserManager users = new HostUserManager(directories, seed.getString("adminGroup"));
		HostPluginSettings settings = new HostPluginSettings();
		HostI18nResolver i18n = new HostI18nResolver(loader, module(descriptor, "resource", "type", "i18n").getAttribute("location").replace('.', '/')
				+ ".properties");
		HostActiveObjects activeObjects = new HostActiveObjects("jdbc:hsqldb:mem:host" + System.nanoTime() + ";hsqldb.tx=mvcc");
		NodeList entities = descriptor.getElementsByTagName("entity");
		Class<?>[] entityClasses = new Class<?>[entities.getLength()];
		for (int i = 0; i < entities.getLength(); i++)
			entityClasses[i] = loader.loadClass(entities.item(i).getTextContent().trim());
		// in one call: a migration drops the tables of entities it is not given
		activeObjects.migrate(entityClasses);
		load(seed, directories, applications);
		settings.createGlobalSettings().put("com.belvolix.idserverurl", idServer.getUrl());
		System.setProperty("com.belvolix.cloudserverurl", idServer.getUrl());
		List<AuditLogChangesetEntity> audit = new CopyOnWriteArrayList<>();
		Plugin plugin = new Plugin() {
			public String getKey() {
				return descriptor.getAttribute("key");
			}

			public PluginInformation getPluginInformation() {
				return new PluginInformation(descriptor.getElementsByTagName("version").item(0).getTextContent().trim());
			}
		};

		AnnotationConfigApplicationContext hostContext = new AnnotationConfigApplicationContext();
		for (Object service : List.of(events, directories, applications, mail, tokens, users, settings, i18n, activeObjects, new HostScheduler(),
				new HostForgottenLoginManager(directories, mail),
				new HostTemplateRenderer(i18n), new HostPropertyManager(baseUrl, seed.getString("title"), COOKIE_NAME)))
			bean(hostContext, service);
		// Audit changesets are only collected into the list that tests read; Crowd stores them.
		hostContext.registerBean(AuditService.class, () -> audit::add);
		hostContext.registerBean(ApplicationProperties.class, () -> () -> seed.getString("buildNumber"));
		hostContext.registerBean(PluginAccessor.class, () -> key -> key.equals(plugin.getKey()) ? plugin : null);
		// Every directory gets an LDAP connector built from its attributes, whatever its type,
		// whereas Crowd's loader picks the implementation by the directory's type.
		hostContext.registerBean(DirectoryInstanceLoader.class,
				() -> directory -> new SpringLDAPConnector(new LDAPPropertiesMapper(((HostDirectory) directory).attributes)));
		hostContext.refresh();

		AnnotationConfigApplicationContext pluginContext = new AnnotationConfigApplicationContext();
		pluginContext.setParent(hostContext);
		pluginContext.setClassLoader(loader);
		pluginContext.register(loader.loadClass("com.belvolix.config.MyPluginJavaConfig"));
		pluginContext.refresh();
		AutowireCapableBeanFactory factory = pluginContext.getAutowireCapableBeanFactory();

		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		HostPages pages = new HostPages(directories, applications, tokens, users, COOKIE_NAME);
		handler.addFilter(new FilterHolder((Filter) pages::remoteUser), "/*", EnumSet.of(DispatcherType.REQUEST));
		// The location and weight attributes of servlet-filter modules are not read here: filters
		// run in descriptor order after the remote-user filter, whereas the plugin framework
		// orders them by location and weight.
		for (Element module : modules(descriptor, "servlet-filter")) {
			Filter filter = (Filter) factory.createBean(loader.loadClass(module.getAttribute("class")), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
			List<Pattern> patterns = new ArrayList<>();
			for (String urlPattern : texts(module, "url-pattern"))
				patterns.add(Pattern.compile(Arrays.stream(urlPattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"))));
			EnumSet<DispatcherType> dispatchers = EnumSet.noneOf(DispatcherType.class);
			for (String dispatcher : texts(module, "dispatcher"))
				dispatchers.add(DispatcherType.valueOf(dispatcher));
			handler.addFilter(new FilterHolder((Filter) (request, response, chain) -> {
				HttpServletRequest req = (HttpServletRequest) request;
				String path = req.getRequestURI().substring(req.getContextPath().length());
				if (patterns.stream().anyMatch(p -> p.matcher(path).matches()))
					filter.doFilter(request, response, chain);
				else
					chain.doFilter(request, response);
			}), "/*", dispatchers.isEmpty() ? EnumSet.of(DispatcherType.REQUEST) : dispatchers);
		}
		for (Element module : modules(descriptor, "servlet")) {
			ServletHolder holder = new ServletHolder((Servlet) factory.createBean(loader.loadClass(module.getAttribute("class")),
					AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false));
			for (String urlPattern : texts(module, "url-pattern"))
				handler.addServlet(holder, "/plugins/servlet" + urlPattern);
		}
		handler.addServlet(new ServletHolder(pages), "/");
		server.setHandler(handler);
		events.publish(new PluginEnabledEvent(plugin));
		server.start();
		return new Host(baseUrl, hostContext, pluginContext, audit, idServer, server);
	}

	private static void load(JSONObject seed, HostDirectoryManager directories, HostApplicationManager applications) {
		for (Object d : seed.getJSONArray("directories")) {
			JSONObject json = (JSONObject) d;
			HostDirectory directory = new HostDirectory(json.getLong("id"), json.getString("name"), DirectoryType.valueOf(json.getString("type")));
			JSONObject attributes = json.optJSONObject("attributes", new JSONObject());
			for (String key : attributes.keySet())
				directory.attributes.put(key, attributes.getString(key));
			for (Object u : json.getJSONArray("users")) {
				JSONObject user = (JSONObject) u;
				directory.addUser(user.getString("name"), user.getString("displayName"), user.getString("email"), user.getString("password"));
			}
			for (Object g : json.getJSONArray("groups")) {
				JSONObject group = (JSONObject) g;
				HostDirectory.HostGroup hostGroup = directory.addGroup(group.getString("name"), group.optString("description"));
				for (Object member : group.getJSONArray("members"))
					hostGroup.addMember((String) member);
			}
			directories.addDirectory(directory);
			if (directory.getValue("crowd.server.url") != null)
				HostCrowdClient.serve(directory.getValue("crowd.server.url"), directory);
		}
		for (Object a : seed.getJSONArray("applications")) {
			JSONObject json = (JSONObject) a;
			ApplicationImpl application = applications.add(json.getString("name"), json.getString("password"));
			JSONObject attributes = json.optJSONObject("attributes", new JSONObject());
			for (String key : attributes.keySet())
				application.setAttribute(key, attributes.getString(key));
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> void bean(GenericApplicationContext context, T service) {
		context.registerBean((Class<T>) service.getClass(), () -> service);
	}

	private static List<Element> modules(Element descriptor, String tag) {
		List<Element> modules = new ArrayList<>();
		NodeList nodes = descriptor.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getParentNode() == descriptor)
				modules.add((Element) nodes.item(i));
		return modules;
	}

	private static Element module(Element descriptor, String tag, String attribute, String value) {
		return modules(descriptor, tag).stream().filter(m -> m.getAttribute(attribute).equals(value)).findFirst().orElseThrow();
	}

	private static List<String> texts(Element module, String tag) {
		List<String> texts = new ArrayList<>();
		NodeList nodes = module.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			texts.add(nodes.item(i).getTextContent().trim());
		return texts;
	}
}
