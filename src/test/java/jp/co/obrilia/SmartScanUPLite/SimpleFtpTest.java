package jp.co.obrilia.SmartScanUPLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import org.junit.Test;

public class SimpleFtpTest {

	// Job 13: every command of the client against a real server, in passive and active mode.
	@Test
	public void clientWorksInPassiveAndActiveMode() throws Exception {
		TestFtpServer server = new TestFtpServer();
		try {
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
			assertFalse(ftp.get("missing.dat", got));

			ftp.setPassive(false);
			assertTrue(ftp.list("/in").contains("a.dat"));
			assertTrue(ftp.dele("a.dat"));
			assertTrue(ftp.cdup());
			assertTrue(ftp.rmd("in"));
			assertFalse(new File(server.root, "in").exists());
			assertTrue(ftp.disconnect());

			assertTrue(ftp.anonymousLogon());
			assertEquals("/", ftp.pwd());
			assertTrue(ftp.disconnect());
		} finally {
			server.stop();
		}
	}
}
