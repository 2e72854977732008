/*
 * STAND-IN, not the real systems: the FTP servers the program uploads to (the LiveDrive appliance image
 * archive, settings livedrive.ftp.host/port, and the brochure store of RecallsFTPFile, settings
 * recalls.ftp.host/port). The FTP work is done by Apache FtpServer; this class only starts it on this
 * machine. Any user name with a non-empty password signs in and gets its own writable folder
 * <root>/<user name>, so uploads land in files that a test or a person can read back.
 * Start alone: mvn -q exec:java -Dexec.mainClass=stubs.partners.PartnerFtpServer -Dexec.classpathScope=test -Dexec.args="2121 target/ftp"
 */
package stubs.partners;

import java.io.File;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class PartnerFtpServer {

	private final FtpServer server;
	private final ListenerFactory listener = new ListenerFactory();
	private final File root;

	public PartnerFtpServer(int port, File root) {
		this.root = root;
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new AnyUserManager());
		server = factory.createServer();
	}

	public static void main(String... args) throws FtpException {
		PartnerFtpServer ftp = new PartnerFtpServer(args.length > 0 ? Integer.parseInt(args[0]) : 2121,
				new File(args.length > 1 ? args[1] : "target/ftp"));
		ftp.start();
		System.out.println("FTP stand-in on 127.0.0.1:" + ftp.port() + ", files under " + ftp.root.getAbsolutePath());
	}

	public PartnerFtpServer start() throws FtpException {
		server.start();
		return this;
	}

	public void stop() {
		server.stop();
	}

	public int port() {
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}

	/** Where a user's uploads land. */
	public File home(String user) {
		return new File(root, user);
	}

	private class AnyUserManager implements UserManager {

		private User user(String name) {
			BaseUser user = new BaseUser();
			user.setName(name);
			File home = home(name);
			home.mkdirs();
			user.setHomeDirectory(home.getAbsolutePath());
			user.setAuthorities(Arrays.asList(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
			return user;
		}

		@Override
		public User authenticate(Authentication authentication) throws AuthenticationFailedException {
			if (authentication instanceof UsernamePasswordAuthentication) {
				UsernamePasswordAuthentication login = (UsernamePasswordAuthentication) authentication;
				if (login.getUsername() != null && login.getPassword() != null && !login.getPassword().isEmpty()) {
					return user(login.getUsername());
				}
			}
			throw new AuthenticationFailedException("Authentication failed");
		}

		@Override
		public User getUserByName(String name) {
			return user(name);
		}

		@Override
		public String[] getAllUserNames() {
			String[] names = root.list();
			return names == null ? new String[0] : names;
		}

		@Override
		public void delete(String name) {
		}

		@Override
		public void save(User user) {
		}

		@Override
		public boolean doesExist(String name) {
			return home(name).isDirectory();
		}

		@Override
		public String getAdminName() {
			return "admin";
		}

		@Override
		public boolean isAdmin(String name) {
			return false;
		}
	}
}
