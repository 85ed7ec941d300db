/*
 * Exercises SimpleFtp over loopback. Against TestFtpServer it runs each command in passive mode,
 * then in active mode. Against a scripted single-client server it checks a multi-line greeting and
 * a 125 reply to LIST.
 */
package jp.co.obrilia.SmartScanUPLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class SimpleFtpTest {

	// Every command of the client against a real server, in passive and active mode.
	@Test
	public void clientWorksInPassiveAndActiveMode() throws Exception {
		TestFtpServer server = new TestFtpServer();
		try {
			// The last argument turns passive mode on; setPassive(false) later switches to active
			// mode.
			SimpleFtp ftp = new SimpleFtp(InetAddress.getByName("127.0.0.1"), server.port, true);
			assertTrue(ftp.connect());
			assertFalse(ftp.logon("clerk", "wrong"));
			assertTrue(ftp.logon("clerk", "secret"));
			assertEquals("/", ftp.pwd());
			assertTrue(ftp.mkd("in"));
			assertTrue(ftp.cwd("in"));
			assertEquals("/in", ftp.pwd());
			assertTrue(ftp.type(true));
			byte[] data = "4901234567890,2\r\n".getBytes();
			assertTrue(ftp.put("a.dat", data));
			assertTrue(ftp.list().contains("a.dat"));
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			assertTrue(ftp.get("a.dat", got));
			assertArrayEquals(data, got.toByteArray());
			// A missing file makes get return false rather than throw.
			assertFalse(ftp.get("missing.dat", got));

			ftp.setPassive(false);
			assertTrue(ftp.list("/in").contains("a.dat"));
			assertTrue(ftp.dele("a.dat"));
			assertTrue(ftp.cdup());
			assertTrue(ftp.rmd("in"));
			// rmd is checked on the server's disk, not only by its reply.
			assertFalse(new File(server.root, "in").exists());
			assertTrue(ftp.disconnect());

			// After disconnect the same client logs on again anonymously with no new connect(),
			// and it starts back at the root.
			assertTrue(ftp.anonymousLogon());
			assertEquals("/", ftp.pwd());
			assertTrue(ftp.disconnect());
		} finally {
			server.stop();
		}
	}

	// A server that sends the given greeting, then answers PWD, PASV, LIST (with 125) and QUIT.
	private static int scriptedServer(String greeting) throws Exception {
		// Port 0 picks a free port, and a backlog of 1 is enough because only one client connects.
		ServerSocket control = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			// The data socket listens on the same loopback address, and try-with-resources closes
			// both sockets when the script ends.
			try (Socket client = control.accept(); ServerSocket data = new ServerSocket(0, 1, control.getInetAddress())) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				OutputStream out = client.getOutputStream();
				out.write(greeting.getBytes());
				// Commands are matched whole, so only these bare commands get replies; the loop
				// ends on QUIT or when the client closes the connection.
				for (String command; (command = in.readLine()) != null && !command.equals("QUIT"); ) {
					if (command.equals("PWD")) out.write("257 \"/\" is current\r\n".getBytes());
					// PASV gives the port as two bytes, high then low: port 50000 is 195*256 + 80,
					// sent as ...,195,80.
					if (command.equals("PASV"))
						out.write(("227 Passive (127,0,0,1," + data.getLocalPort() / 256 + "," + data.getLocalPort() % 256 + ")\r\n").getBytes());
					if (command.equals("LIST")) {
						// The data connection is accepted before 125 is sent, so the client must
						// connect after PASV without waiting for the LIST reply; the transfer
						// socket closes before 226, which ends the listing.
						try (Socket transfer = data.accept()) {
							out.write("125 Data connection already open\r\n".getBytes());
							transfer.getOutputStream().write("a.dat\r\n".getBytes());
						}
						out.write("226 Done\r\n".getBytes());
					}
				}
				out.write("221 Bye\r\n".getBytes());
				control.close();
			} catch (Exception e) {
			}
		}).start();
		return control.getLocalPort();
	}

	// A multi-line greeting ends only at "220 ": an empty line or another code inside it is text.
	@Test
	public void multiLineReplyEndsAtItsOwnCode() throws Exception {
		SimpleFtp ftp = new SimpleFtp(InetAddress.getByName("127.0.0.1"),
				scriptedServer("220-Welcome\r\n\r\n100 users at most\r\n220 Ready\r\n"), false);
		assertTrue(ftp.connect());
		assertEquals("/", ftp.pwd());
		assertTrue(ftp.disconnect());
	}

	// In passive mode 125 (data connection already open) starts a transfer as 150 does.
	@Test
	public void passiveTransferTakes125() throws Exception {
		SimpleFtp ftp = new SimpleFtp(InetAddress.getByName("127.0.0.1"), scriptedServer("220 Ready\r\n"), true);
		assertTrue(ftp.connect());
		assertEquals("a.dat\r\n", ftp.list());
		assertTrue(ftp.disconnect());
	}
}
