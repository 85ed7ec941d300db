/*
 * The constructor creates the shared root, registers both users against it, starts the server and
 * only then records the port, so tests can connect as soon as construction returns and must call
 * stop afterwards.
 */
package jp.co.obrilia.SmartScanUPLite;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Test helper: Apache FtpServer on 127.0.0.1 and a free port, serving a temporary folder. */
class TestFtpServer {
	final File root;
	final int port;
	private final FtpServer server;

	TestFtpServer() throws Exception {
		// Assigned before addUser runs, because each user's home directory is taken from root.
		root = Files.createTempDirectory("ftp").toFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		// Zero lets the operating system choose the port, so the real number is read from the
		// listener only after start.
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		factory.addListener("default", listener);
		addUser(factory, "clerk", "secret");
		// Null password for the anonymous account.
		addUser(factory, "anonymous", null);
		server = factory.createServer();
		server.start();
		port = listener.getPort();
	}

	private void addUser(FtpServerFactory factory, String name, String password) throws Exception {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(root.getPath());
		// WritePermission lets each user upload into root.
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.getUserManager().save(user);
	}

	void stop() {
		server.stop();
	}
}
