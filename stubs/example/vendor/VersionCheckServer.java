/*
 * Stands in for the maker's version server, www.vendor.example, which can't be had here. It serves
 * POST /smartphone_app_management/ver_check.php over HTTPS on 127.0.0.1:443 with the key in
 * stubs/vendor.p12 and answers from a table of published versions, one line a package:
 *     package_name=latest versionCode,lowest versionCode still allowed,download address
 * "SAME" when current_versioncode is the latest or newer, "T" + address when it is below the lowest
 * allowed, "F" + address otherwise, and 404 for a package the table doesn't hold.
 */
package example.vendor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class VersionCheckServer {
	public static HttpsServer start(Path versions) throws Exception {
		final Properties table = new Properties();
		try (Reader in = Files.newBufferedReader(versions)) {
			table.load(in);
		}
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get("stubs/vendor.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keyManagers.getKeyManagers(), null, null);
		// Under Robolectric, Conscrypt comes first among the providers, and the JDK's TLS engine can't
		// build its table of curves through it; the table is built once, so it is built here without it.
		Provider conscrypt = Security.getProvider("Conscrypt");
		if (conscrypt != null) Security.removeProvider("Conscrypt");
		try {
			tls.createSSLEngine();
		} finally {
			if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
		}

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/smartphone_app_management/ver_check.php", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2)
					form.put(URLDecoder.decode(nameValue[0], UTF_8), URLDecoder.decode(nameValue[1], UTF_8));
			}
			String published = table.getProperty(form.getOrDefault("package_name", ""));
			int status = 404;
			String reply = "Not Found";
			if (published != null) {
				String[] version = published.split(",", 3);
				int current = Integer.parseInt(form.get("current_versioncode"));
				status = 200;
				if (current >= Integer.parseInt(version[0].trim()))
					reply = "SAME";
				else
					reply = (current < Integer.parseInt(version[1].trim()) ? "T" : "F") + version[2].trim();
			}
			byte[] body = reply.getBytes(UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
