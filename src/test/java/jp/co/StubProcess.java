package jp.co;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/**
 * テスト用: stubs/StubServer.java を別プロセスで起動し、受けたリクエストのログを読む.
 */
public class StubProcess {

	private static final File LOG = new File("target/stub.log");
	private static Process process = null;

	/** 起動していなければ起動する(JVMの終了で止まる) */
	public static synchronized void start() throws Exception {
		if (isUp()) {
			return;
		}
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
		final Process p = process;
		// Destroys the process when the test JVM exits, even if stop is never called.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		// Polls every 100 ms, up to 300 times, giving the server about 30 seconds to open port
		// 443.
		for (int i = 0; i < 300 && !isUp(); i++) {
			Thread.sleep(100);
		}
		if (!isUp()) {
			throw new IllegalStateException("stub server did not start: see " + LOG);
		}
	}

	/** 止める(サーバが応答しない場合のテスト用) */
	public static synchronized void stop() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor();
			process = null;
		}
	}

	/** ログの現在の行数 */
	public static int mark() throws Exception {
		// Counts every log line, including the startup message and any stack traces, not only
		// requests.
		return lines().size();
	}

	/** mark以降に受けたリクエスト */
	public static List<String> since(int mark) throws Exception {
		List<String> lines = lines();
		// Throws if mark is larger than the current log, and returns a view over the list that was
		// just read.
		return lines.subList(mark, lines.size());
	}

	private static List<String> lines() throws Exception {
		return LOG.exists() ? Files.readAllLines(LOG.toPath()) : new java.util.ArrayList<String>();
	}

	private static boolean isUp() {
		try (Socket s = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
