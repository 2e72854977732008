package net.telrenor;

import java.io.File;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.security.JDBCLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * Test harness: runs the real web application (src/main/webapp with its WEB-INF/web.xml and the
 * compiled classes) in-process on a free port, with JSP, JSF and the container realm of
 * src/main/jetty/realm.properties, as mvn jetty:run does.
 */
public class WebAppServer {
	private final Server server = new Server(0);

	public WebAppServer start() throws Exception {
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setParentLoaderPriority(true);
		// the compiled classes stand in for WEB-INF/classes, so that JSF finds its beans there
		context.setExtraClasspath(classesDir());
		context.setTempDirectory(Files.createTempDirectory("webapp").toFile());
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
				".*/[^/]*taglibs[^/]*\\.jar$|.*/[^/]*jstl[^/]*\\.jar$|.*/javax\\.faces[^/]*\\.jar$|.*/primefaces[^/]*\\.jar$");
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		// the EL of the JSP engine, as under jetty:run (cdi-api's javax.el would look for another)
		System.setProperty("javax.el.ExpressionFactory", "org.apache.el.ExpressionFactoryImpl");
		context.setInitParameter("com.sun.faces.expressionFactory", "org.apache.el.ExpressionFactoryImpl");
		context.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
				new MetaInfConfiguration(), new FragmentConfiguration(), new AnnotationConfiguration(),
				new JettyWebXmlConfiguration() });
		context.getSecurityHandler().setLoginService(new JDBCLoginService("ISG", "src/main/jetty/realm.properties"));
		context.setThrowUnavailableOnStartupException(true);
		server.setHandler(context);
		server.start();
		return this;
	}

	/** The absolute URL of a path of the application. */
	public String url(String path) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	/** The body of a request with the cookies of one browser; a body makes it a POST. */
	public String request(CookieManager cookies, String path, String body) throws Exception {
		URL url = new URL(url(path));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setInstanceFollowRedirects(false);
		cookies.get(url.toURI(), c.getRequestProperties()).forEach((k, v) -> v.forEach(x -> c.addRequestProperty(k, x)));
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		cookies.put(url.toURI(), c.getHeaderFields());
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public void stop() throws Exception {
		server.stop();
	}

	private static String classesDir() throws Exception {
		for (URL url : Collections.list(WebAppServer.class.getClassLoader().getResources("net/telrenor"))) {
			File dir = new File(url.toURI()).getParentFile().getParentFile();
			if (!dir.getName().equals("test-classes")) {
				return dir.getPath();
			}
		}
		throw new IllegalStateException("no compiled classes of net.telrenor");
	}
}
