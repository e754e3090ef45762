/*
 * 広告サービスとメディアサーバのスタンドイン (本物ではない).
 * SDK のコードが動くだけの最小の代役: 127.0.0.1 の 80 (HTTP) と 443 (HTTPS) で、
 * ホスト名に関係なくパスで応答し、受けたリクエストを 1 行ずつ標準出力に出す.
 * 起動: java stubs/StubServer.java (80/443 は root 権限が要る)
 * HTTPS の鍵 stubs/stub.p12 は無ければ keytool で作り、その証明書を stubs/trust.p12 に書く (どちらもコミットしない).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

	private static final String PASS = "changeit";

	/** 広告測定: 受けたアクション (cid, pid, uid) */
	private final Set<String> actions = new HashSet<String>();
	/** メディアサーバ: 発行した af_id */
	private final Set<String> afids = new HashSet<String>();
	/** メディアサーバ: (m_owner_id, user_id, platform_id) ごとの uuid */
	private final Map<String, String> uuids = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		File p12 = new File("stubs", "stub.p12");
		if (!p12.exists()) {
			StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
			// 証明書が名乗るホストは stubs/hosts の名前そのもの
			for (String line : Files.readAllLines(new File("stubs", "hosts").toPath())) {
				String[] names = line.trim().split("\\s+");
				for (int i = 1; i < names.length; i++) {
					san.append(",dns:").append(names[i]);
				}
			}
			int rc = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=car.media.example",
					"-ext", san.toString(), "-storetype", "PKCS12", "-keystore", p12.getPath(),
					"-storepass", PASS, "-keypass", PASS).inheritIO().start().waitFor();
			if (rc != 0) {
				throw new IllegalStateException("keytool failed: " + rc);
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, PASS.toCharArray());
		}
		// テストJVMが信頼するための証明書だけのストア
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("stub", ks.getCertificate("stub"));
		try (FileOutputStream out = new FileOutputStream(new File("stubs", "trust.p12"))) {
			trust.store(out, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		StubServer handler = new StubServer();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http.createContext("/", handler);
		https.createContext("/", handler);
		http.start();
		https.start();
		System.out.println("STARTED");
		System.out.flush();
	}

	@Override
	public synchronized void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + " " + path
					+ (query == null ? "" : "?" + query));
			System.out.flush();
			Map<String, String> q = parse(query);
			int status = 200;
			String body = "";
			if (path.endsWith("/time_check.html") || path.endsWith("/analytics.php")) {
				body = "";
			} else if (path.endsWith("/check.php")) {
				body = "OK";
			} else if (path.equals("/ac/action.php")) {
				body = actions.add(q.get("cid") + "\t" + q.get("pid") + "\t" + q.get("uid")) ? "OK" : "ERROR: action is registered\n";
			} else if (path.equals("/media/get_afid.php")) {
				body = UUID.randomUUID().toString();
				afids.add(body);
			} else if (path.equals("/media/get_uuid.php")) {
				String uuid = uuids.get(owner(q));
				body = uuid == null ? "" : uuid;
			} else if (path.equals("/media/set_uuid.php")) {
				uuids.put(owner(q), q.get("uuid"));
			} else if (path.equals("/media/action.php")) {
				body = afids.remove(q.get("af_id")) ? "OK" : "NG";
			} else {
				status = 404;
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	private static String owner(Map<String, String> q) {
		return q.get("m_owner_id") + "\t" + q.get("user_id") + "\t" + q.get("platform_id");
	}

	private static Map<String, String> parse(String query) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return map;
	}
}
