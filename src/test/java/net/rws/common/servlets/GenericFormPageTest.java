package net.rws.common.servlets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;

import net.telrenor.servlets.admin.recallchek.AddRecall;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.JarScanner;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's AddRecall servlet drawn through /GenericForm.fjsp in its frame (jsp servlet on
 * *.fjsp, FrameFilter), as web.xml sets them up.
 */
public class GenericFormPageTest {

	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// The faces jar on the class path names an EL implementation that is not there.
		System.setProperty("javax.el.ExpressionFactory", "org.apache.el.ExpressionFactoryImpl");
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setResourceBase("src/main/webapp");
		context.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("jsp").toFile());
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.setClassLoader(new URLClassLoader(new URL[0], GenericFormPageTest.class.getClassLoader()));
		// Only the webapp's own tag libraries are read, none from the jars on the class path.
		StandardJarScanner jars = new StandardJarScanner();
		jars.setScanClassPath(false);
		context.setAttribute(JarScanner.class.getName(), jars);
		context.addBean(new JspInitializer(context), true);
		ServletHolder jsp = new ServletHolder("jsp", JettyJspServlet.class);
		context.addServlet(jsp, "*.jsp");
		context.getServletHandler().addServletWithMapping(jsp, "*.fjsp");
		context.addFilter(FrameFilter.class, "*.fjsp", EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD));
		context.addServlet(AddRecall.class, "/isg/admin/recallchek/AddRecall");
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
				+ "/isg/admin/recallchek/AddRecall";
	}

	/** Starts the container's JSP support when the context starts. */
	private static class JspInitializer extends AbstractLifeCycle implements ServletContextHandler.ServletContainerInitializerCaller {
		private final ServletContextHandler context;

		JspInitializer(ServletContextHandler context) {
			this.context = context;
		}

		@Override
		protected void doStart() throws Exception {
			new JettyJasperInitializer().onStartup(null, context.getServletContext());
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void getDrawsTheEntityInputsInTheFrame() throws Exception {
		String page = request("GET", null);
		assertTrue(page, page.contains("<html>"));
		assertTrue(page, page.contains("Add Recall</h2>"));
		assertTrue(page, page.contains("name=\"RecallreleaseNumber1\""));
		assertTrue(page, page.contains("value=\"Add Recall\""));
		// Fields only an admin may edit are read-only for others.
		assertTrue(page, Pattern.compile("name=\"RecallrevisedDate\"[^>]*readonly").matcher(page).find());
		assertFalse(page, page.contains("class=\"error\""));
	}

	@Test
	public void postWithoutARequiredFieldShowsItsError() throws Exception {
		String page = request("POST", "RecallreleaseNumber2=R2&RecallnameOfProduct=Toaster&Recallbrand=Acme&submit=Add+Recall");
		assertTrue(page, Pattern.compile("name=\"RecallreleaseNumber1\"[^>]*/> <span class=\"error\">\\*[^<]+ is required</span>")
				.matcher(page).find());
		assertTrue(page, page.contains("value=\"Toaster\""));
		assertFalse(page, page.contains("Record created"));
	}

	private static String request(String method, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			content.write(buffer, 0, n);
		}
		return connection.getResponseCode() + "\n" + content.toString("UTF-8");
	}
}
