package jp.co.obrilia.SmartScanUPLite;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * シンプルな FTP クライアント
 */
public class SimpleFtp {
    private static final String ANONYMOUS_USERID = "anonymous"; // FTP 匿名ユーザーのユーザーIDです。
	private static final int FTP_PORT_NO = 21; // FTP のポート番号です。
	private static final Pattern PASV_REPLY_MESSAGE = Pattern.compile("227 .*\\(([0-9]{1,3}),([0-9]{1,3}),([0-9]{1,3}),([0-9]{1,3}),([0-9]{1,3}),([0-9]{1,3})\\).*"); // PASV の応答です。
	private static final Pattern PWD_REPLY_MESSAGE = Pattern.compile("257 .*\"(.*)\".*"); // PWD の応答です。

	private final InetAddress address; // ホストのアドレスです。
	private final int portNo; // ホストのポート番号です。
	private boolean passive = false; // パッシブフラグです。
	private boolean debug = false; // デバッグフラグです。
	private Socket ftpCtrl; // ftp の制御ソケットです。
	private BufferedReader ctrlIn; // ftp の制御ストリーム
	private BufferedWriter ctrlOut; // ftp の制御ストリーム

	/**
	 * コンストラクター
	 *
	 * @param address ホストのアドレスです。
	 * @param portNo ホストのポート番号です。
	 * @param passive パッシブモードです。
	 */
	public SimpleFtp(final InetAddress address, final int portNo, final boolean passive) {
		this.address = address;
		this.portNo = portNo;
		this.passive = passive;
	}

	/**
	 * コンストラクター
	 *
	 * @param address ホストのIPアドレスもしくはホスト名です。
	 * @param passive パッシブモードです。
	 * @throws UnknownHostException
	 */
	public SimpleFtp(final String address, final boolean passive) throws UnknownHostException {
		this(InetAddress.getByName(address), FTP_PORT_NO, passive);
	}

	/**
	 * コンストラクター
	 *
	 * @param address ホストのアドレスです。
	 * @param passive パッシブモードです。
	 */
	public SimpleFtp(final InetAddress address, final boolean passive) {
		this(address, FTP_PORT_NO, passive);
	}

	/**
	 * ファイナライザーです。
	 */
	@Override
	protected void finalize() throws Throwable {
		// Sends QUIT if still connected; does nothing when the control socket is already null.
		disconnect(); // 一応切断しておく
		super.finalize();
	}

	/**
	 * PASV モードとアクティブモードを設定します。
	 *
	 * @param passive true ならば PASV モードを設定します。false ならばアクティブモードを設定します。
	 */
	public void setPassive(final boolean passive) {
		this.passive = passive;
	}

	/**
	 * デバッグ出力の ON/OFF を設定します。
	 *
	 * @param debug true ならばデバッグ出力します。
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * 制御ポートにコマンドを送信し応答を取得します。
	 *
	 * @param command コマンドです。
	 * @param replyMessage サーバーからの応答です。
	 * @return サーバーからの応答コードを返します。失敗した場合は 0を返します。
	 */
	private int sendCommand(final String command, final StringBuffer replyMessage) {
		try {
			// A null command only reads a reply. It is used for the 220 greeting and for the reply
			// that ends a transfer.
			if (command != null) {
				debug("FTP > %s", command);
				this.ctrlOut.write(command); // コマンドを送信します。
				this.ctrlOut.write("\r\n");
				this.ctrlOut.flush();
			}
			String endCode = null; // 複数行応答を終える応答コードです。
			for(;;) {
				String reply = this.ctrlIn.readLine();
				// End of stream returns 0, and no caller treats 0 as success.
				if (reply == null) {
					return 0;
				}
				debug("FTP < %s", reply);
				if (replyMessage != null) {
					replyMessage.append(reply);
				}
				// Inside a multi-line reply only a line that starts with the first line's code and a
				// space ends it; every other line, however short, is text.
				if (endCode != null && !reply.startsWith(endCode + " ")) {
					if (replyMessage != null) {
						replyMessage.append("\n");
					}
					continue;
				}
				int replyCode = 0;
				// The reply code comes from the first three digits, e.g. "226 Transfer complete"
				// gives 2*100+2*10+6 = 226. A line that starts a reply needs at least four characters.
				replyCode += (reply.charAt(0) - '0') * 100;
				replyCode += (reply.charAt(1) - '0') * 10;
				replyCode += (reply.charAt(2) - '0');
				// A space after the code ends the reply. Any other fourth character marks a
				// multi-line reply, so reading goes on and the lines are joined with newlines.
				if (reply.charAt(3) == ' ') {
					return replyCode;
				} else {
					endCode = reply.substring(0, 3);
					if (replyMessage != null) {
						replyMessage.append("\n");
					}
				}
			}
		} catch (IOException ex) {
		}
		return 0;
	}

	/**
	 * データコネクションを作成します。
	 *
	 * @param command コマンドです。
	 * @return 成功した場合は Socket を返します。失敗した場合は null を返します。
	 * @throws IOException
	 */
	private Socket creatDataConnection(final String command) throws IOException {
		if (this.passive) {
			// パッシブモードでデータコネクションを作成します。
			return creatDataConnectionPasv(command);
		}
		// アクティブモードでデータコネクションを作成します。
		return creatDataConnectionPort(command);
	}

	/**
	 * PORTコマンドでデータコネクションを作成します。
	 *
	 * @param command コマンドです。
	 * @return 成功した場合は Socket を返します。失敗した場合は null を返します。
	 * @throws IOException
	 */
	private Socket creatDataConnectionPort(final String command) throws IOException {
		ServerSocket listener = null;
		Socket ftpData = null;
		try {
			// Binding to the control socket's local address makes PORT advertise the interface the
			// server already reaches. Port 0 picks a free port, and backlog 1 allows the single
			// data connection.
			listener = new ServerSocket(0, 1, this.ftpCtrl.getLocalAddress()); // サーバーソケットを作成します。
			byte[] ip = listener.getInetAddress().getAddress();
			int port = listener.getLocalPort();
			debug("INFO: Open data connection. (%d.%d.%d.%d:%d)", ip[0] & 0xFF, ip[1] & 0xFF, ip[2] & 0xFF, ip[3] & 0xFF, port);
			// The port is sent as high and low bytes, so 50000 becomes 195,80. The & 0xFF turns
			// signed address bytes into 0-255, e.g. -64 into 192. A four-byte IPv4 address is
			// assumed.
			String cmdPort = "PORT " + (ip[0] & 0xFF) + "," + (ip[1] & 0xFF) + "," + (ip[2] & 0xFF) + "," + (ip[3] & 0xFF) + "," + ((port / 0x100) & 0xFF) + "," + (port & 0xFF);
			if (sendCommand(cmdPort, null) == 200) {
				int reply = sendCommand(command, null);
				if (reply == 150 || reply == 125) {
					// Accept is only reached after a 150 or 125 reply, when the server connects back
					// to the listener.
					ftpData = listener.accept(); // データコネクションを作成します。
				}
			}
			return ftpData;
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (listener != null) {
				// Only the listener is closed here; the accepted data socket is returned open to
				// the caller.
				listener.close();
			}
		}
	}

	/**
	 * PASVコマンドでデータコネクションを作成します。
	 *
	 * @param command コマンドです。
	 * @return 成功した場合は Socket を返します。失敗した場合は null を返します。
	 * @throws IOException
	 */
	private Socket creatDataConnectionPasv(String command) throws IOException {
		Socket ftpData = null;
		try {
			StringBuffer msg = new StringBuffer();
			if (sendCommand("PASV", msg) == 227) {
				Matcher match = PASV_REPLY_MESSAGE.matcher(msg.toString());
				if (match.find() && match.groupCount() == 6) {
					String address = new StringBuilder().append(match.group(1)).append(".").append(match.group(2)).append(".").append(match.group(3)).append(".").append(match.group(4)).toString();
					// The port comes from the last two numbers, e.g. (192,168,1,2,195,80) gives
					// 195*256+80 = 50000.
					int portNo = Integer.parseInt(match.group(5)) * 256 + Integer.parseInt(match.group(6));
					debug("INFO: Connect data connection. (%s:%d)", address, portNo);
					// The data socket is connected before the transfer command is sent. If the
					// reply is neither 150 nor 125 (already open), the socket is closed and null is
					// returned.
					ftpData = new Socket(address, portNo);
					int reply = sendCommand(command, null);
					if (reply != 150 && reply != 125) {
						ftpData.close();
						ftpData = null;
					}
				}
			}
		} catch (NumberFormatException e) {
			;
		} catch (IOException ex) {
			if (ftpData != null) {
				ftpData.close();
			}
			throw ex;
		}
		return ftpData;
	}

	/**
	 * ホストに接続します。
	 *
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean connect() {
		try {
			// When already connected, nothing is sent and false is returned.
			if (this.ftpCtrl == null) {
				this.ftpCtrl = new Socket(this.address, this.portNo);
				this.ctrlOut = new BufferedWriter(new OutputStreamWriter(this.ftpCtrl.getOutputStream()));
				this.ctrlIn = new BufferedReader(new InputStreamReader(this.ftpCtrl.getInputStream()));
				// The server's 220 greeting must be read before any command is sent.
				if (sendCommand(null, null) == 220) {
					return true;
				}
				disconnect();
			}
		} catch (IOException ex) {
			try {
				if (this.ctrlIn != null) {
					this.ctrlIn.close();
				}
				if (this.ctrlOut != null) {
					this.ctrlOut.close();
				}
				if (this.ftpCtrl != null) {
					this.ftpCtrl.close();
				}
			} catch (IOException e) {
			}
			// The fields are cleared so that a later connect() can try again.
			this.ftpCtrl = null;
			this.ctrlOut = null;
			this.ctrlIn = null;
		}
		return false;
	}

	/**
	 * ホストとの接続を切断します。
	 *
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean disconnect() {
		if (this.ftpCtrl == null) {
			return false;
		}
		boolean flag = true;
		// The streams and socket are closed and cleared even when QUIT gets no 221, so the object
		// always ends up disconnected.
		if (sendCommand("QUIT", null) != 221) {
			flag = false;
		}
		try {
			if (this.ctrlIn != null) {
				this.ctrlIn.close();
			}
		} catch (IOException ex) {
			flag = false;
		} finally {
			this.ctrlIn = null;
		}
		try {
			if (this.ctrlOut != null) {
				this.ctrlOut.close();
			}
		} catch (IOException ex) {
			flag = false;
		} finally {
			this.ctrlOut = null;
		}
		try {
			if (this.ftpCtrl != null) {
				this.ftpCtrl.close();
			}
		} catch (IOException ex) {
			flag = false;
			return false;
		} finally {
			this.ftpCtrl = null;
		}
		return flag;
	}

	/**
	 * 匿名でログオンします。
	 *
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean anonymousLogon() {
		return logon(ANONYMOUS_USERID, "anonymous");
	}

	/**
	 * 匿名でログオンします。
	 *
	 * @param email メールアドレスです。
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean anonymousLogon(final String email) {
		return logon(ANONYMOUS_USERID, email);
	}

	/**
	 * ログオンします。
	 *
	 * @param account アカウントです。
	 * @param password パスワードです。
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean logon(final String account, final String password) {
		if (account == null || password == null) {
			return false;
		}
		boolean flag = true;
		if (this.ftpCtrl == null) {
			if (!connect()) { // 未接続ならば接続します。
				return false;
			}
		}
		// PASS is sent even when USER is not answered with 331. The result is true only for 331
		// followed by 230, so a server that answers USER with 230 yields false.
		if (sendCommand("USER " + account, null) != 331) {
			flag = false;
		}
		if (sendCommand("PASS " + password, null) != 230) {
			flag = false;
		}
		return flag;
	}

	/**
	 * タイプを設定します。
	 *
	 * @param binaryMode true ならばバイナリモードにします。false ならばASCIIモードにします。
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean type(final boolean binaryMode) {
		if (this.ftpCtrl == null) {
			return false;
		}
		boolean flag = true;
		if (sendCommand(binaryMode ? "TYPE I" : "TYPE A", null) != 200) {
			flag = false;
		}
		return flag;
	}

	/**
	 * ファイルを転送します。
	 *
	 * @param fileName ファイル名です。
	 * @param data ファイルデータです。
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean put(final String fileName, final byte[] data) {
		if (this.ftpCtrl == null || fileName == null || fileName.length() == 0 || data == null) {
			return false;
		}
		boolean flag = true;
		Socket ftpData = null;
		OutputStream dataOut = null;
		InputStream dataIn = null;
		try {
			ftpData = creatDataConnection("STOR " + fileName);
			if (ftpData == null) {
				return false;
			}
			dataOut = ftpData.getOutputStream();
			dataIn = ftpData.getInputStream();
			dataOut.write(data);
			// Closing the output marks the end of the file for the server. Only after that does
			// the server send the 226 reply read next.
			dataOut.close();
			dataOut = null;
			if (sendCommand(null, null) != 226) {
				flag = false;
			}
		} catch (IOException ex) {
			flag = false;
		} finally {
			if (dataIn != null) {
				try {
					dataIn.close();
				} catch (IOException ex) {
					flag = false;
				} finally {
					dataIn = null;
				}
			}
			if (dataOut != null) {
				try {
					dataOut.close();
				} catch (IOException ex) {
					flag = false;
				} finally {
					dataOut = null;
				}
			}
			if (ftpData != null) {
				try {
					ftpData.close();
				} catch (IOException ex) {
					flag = false;
				}
				ftpData = null;
			}
		}
		return flag;
	}

	/**
	 * ファイルを受信します。
	 *
	 * @param fileName ファイル名です。
	 * @param stream ファイルデータを受信するストリームです。
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean get(String fileName, OutputStream stream) {
		if (this.ftpCtrl == null || fileName == null || fileName.length() == 0 || stream == null) {
			return false;
		}
		boolean flag = true;
		Socket ftpData = null;
		OutputStream dataOut = null;
		InputStream dataIn = null;
		try {
			ftpData = creatDataConnection("RETR " + fileName);
			if (ftpData == null) {
				return false;
			}
			dataOut = ftpData.getOutputStream();
			dataIn = ftpData.getInputStream();
			byte[] buf = new byte[1024];
			for(;;) {
				int len = dataIn.read(buf);
				if (len == -1) {
					break;
				}
				// The caller's stream is only written to and is never closed here.
				stream.write(buf, 0, len);
			}
			dataIn.close();
			dataIn = null;
			// Only 226 confirms the whole transfer. Otherwise the result is false even though data
			// may already be in stream.
			if (sendCommand(null, null) != 226) {
				flag = false;
			}
		} catch (IOException ex) {
			flag = false;
		} finally {
			if (dataIn != null) {
				try {
					dataIn.close();
				} catch (IOException ex) {
					flag = false;
				} finally {
					dataIn = null;
				}
			}
			if (dataOut != null) {
				try {
					dataOut.close();
				} catch (IOException ex) {
					flag = false;
				} finally {
					dataOut = null;
				}
			}
			if (ftpData != null) {
				try {
					ftpData.close();
				} catch (IOException ex) {
					flag = false;
				}
				ftpData = null;
			}
		}
		return flag;
	}

	/**
	 * ファイルを削除します。
	 *
	 * @param fileName ファイル名です。
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean dele(final String fileName) {
		if (this.ftpCtrl == null || fileName == null || fileName.length() == 0) {
			return false;
		}
		boolean flag = true;
		if (sendCommand("DELE " + fileName, null) != 250) {
			flag = false;
		}
		return flag;
	}

	/**
	 * カレントディレクトリを1つ上へ移動します。
	 *
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean cdup() {
		if (this.ftpCtrl == null) {
			return false;
		}
		boolean flag = true;
		if (sendCommand("CDUP", null) != 250) {
			flag = false;
		}
		return flag;
	}

	/**
	 * カレントディレクトリを指定ディレクトリに変更します。
	 *
	 * @param path ディレクトリを指定します。
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean cwd(final String path) {
		if (this.ftpCtrl == null || path == null || path.length() == 0) {
			return false;
		}
		boolean flag = true;
		if (sendCommand("CWD " + path, null) != 250) {
			flag = false;
		}
		return flag;
	}

	/**
	 * ディレクトリを削除します。
	 *
	 * @param path ディレクトリを指定します。
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean rmd(final String path) {
		if (this.ftpCtrl == null || path == null || path.length() == 0) {
			return false;
		}
		boolean flag = true;
		if (sendCommand("RMD " + path, null) != 250) {
			flag = false;
		}
		return flag;
	}

	/**
	 * ディレクトリを作成します。
	 *
	 * @param path ディレクトリを指定します。
	 * @return 成功した場合は true を返します。失敗した場合は false を返します。
	 */
	public boolean mkd(final String path) {
		if (this.ftpCtrl == null || path == null || path.length() == 0) {
			return false;
		}
		boolean flag = true;
		if (sendCommand("MKD " + path, null) != 257) {
			flag = false;
		}
		return flag;
	}

	/**
	 * ディレクトリの内容を取得します。
	 *
	 * @return 成功した場合はコンテンツを返します。失敗した場合は null を返します。
	 */
	public String list() {
		return list(null);
	}

	/**
	 * ディレクトリの内容を取得します。
	 *
	 * @param path ディレクトリを指定します。null ならばカレントディレクトリになります。
	 * @return 成功した場合はコンテンツを返します。失敗した場合は null を返します。
	 */
	public String list(final String path) {
		if (this.ftpCtrl == null) {
			return null;
		}
		Socket ftpData = null;
		OutputStream dataOut = null;
		InputStream dataIn = null;
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		String command = "LIST";
		if (path != null) {
			command += " " + path;
		}
		try {
			ftpData = creatDataConnection(command);
			if (ftpData == null) {
				// Failure after connecting returns an empty string, not null. Null is returned
				// only when not connected.
				return result.toString();
			}
			dataOut = ftpData.getOutputStream();
			dataIn = ftpData.getInputStream();
			byte[] buf = new byte[1024];
			for(;;) {
				int len = dataIn.read(buf);
				if (len == -1) {
					break;
				}
				result.write(buf, 0, len);
			}
			result.flush();
			dataIn.close();
			dataIn = null;
			if (sendCommand(null, null) != 226) {
				// Any failure discards the whole listing, so partial output is never returned.
				result.reset();
			}
		} catch (IOException ex) {
			result.reset();
		} finally {
			if (dataIn != null) {
				try {
					dataIn.close();
				} catch (IOException ex) {
					result.reset();
				} finally {
					dataIn = null;
				}
			}
			if (dataOut != null) {
				try {
					dataOut.close();
				} catch (IOException ex) {
					result.reset();
				} finally {
					dataOut = null;
				}
			}
			if (ftpData != null) {
				try {
					ftpData.close();
				} catch (IOException ex) {
					result.reset();
				}
				ftpData = null;
			}
		}
		// The bytes are decoded with the platform default charset.
		return result.toString();
	}

	/**
	 * カレントディレクトリを取得します。
	 *
	 * @return カレントディレクトリを返します。失敗した場合は null を返します。
	 */
	public String pwd() {
		if (this.ftpCtrl == null) {
			return null;
		}
		String path = null;
		StringBuffer reply = new StringBuffer();
		if (sendCommand("PWD", reply) == 257) {
			Matcher match = PWD_REPLY_MESSAGE.matcher(reply.toString());
			// The greedy group runs up to the last quote, e.g. 257 "/pub" is current gives /pub.
			if (match.find() && match.groupCount() == 1) {
				path = match.group(1);
			}
		}
		return path;
	}

	/**
	 * デバッグ文字列を出力します。
	 *
	 * @param format フォーマットです。
	 * @param args 引数です。
	 */
	private void debug(String format, Object... args) {
		if (this.debug) {
			System.out.println(String.format(format, args));
		}
	}
}
