// 云端升级服务的替身（stand-in），不是真正的云端服务：只在本机回环地址上提供 agent 调用的接口，供试用与测试。
// 运行：java stubs/CloudServer.java <端口> <升级包目录> [升级策略]
// 升级包目录：<目录>/<appCode>/<versionCode>.zip；升级策略默认 0，1 为主动升级（INITIATIVE）。
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		File dir = new File(args[1]);
		int strategy = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

		// 查询比 versionCode 新的最新升级包
		server.createContext("/updateIntf/v1/check", ex -> {
			String body = read(ex);
			String appCode = field(body, "appCode");
			int asked = Integer.parseInt(field(body, "versionCode"));
			File newest = null;
			int newestVersion = asked;
			File[] files = new File(dir, appCode).listFiles((d, name) -> name.matches("\\d+\\.zip"));
			for (File f : files == null ? new File[0] : files) {
				int version = Integer.parseInt(f.getName().replace(".zip", ""));
				if (version > newestVersion) {
					newest = f;
					newestVersion = version;
				}
			}
			if (newest == null) {
				System.out.println("check " + appCode + " " + asked + ": no newer package");
				send(ex, 200, "{\"exist\":false}");
				return;
			}
			String sessionId = UUID.randomUUID().toString().replace("-", "");
			String url = String.format(":%d/download/%s/%d/%s", port, appCode, newestVersion, sessionId);
			System.out.println("check " + appCode + " " + asked + ": " + url);
			send(ex, 200, String.format("{\"exist\":true,\"downloadUrl\":\"%s\",\"md5\":\"%s\",\"strategy\":%d}", url,
					md5(newest), strategy));
		});
		// 下载：/download/<appCode>/<versionCode>/<sessionId>
		server.createContext("/download/", ex -> {
			String[] paths = ex.getRequestURI().getPath().split("/");
			File pkg = paths.length == 5 ? new File(dir, paths[2] + "/" + paths[3] + ".zip") : null;
			System.out.println("download " + ex.getRequestURI().getPath() + (pkg != null && pkg.isFile() ? "" : ": 404"));
			if (pkg == null || !pkg.isFile()) {
				send(ex, 404, "");
				return;
			}
			ex.sendResponseHeaders(200, pkg.length());
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(pkg.toPath(), out);
			}
		});
		server.createContext("/download/keepAlive", ex -> {
			System.out.println("keepAlive " + read(ex));
			send(ex, 200, "");
		});
		server.createContext("/download/completeNotify", ex -> {
			System.out.println("completeNotify " + read(ex));
			send(ex, 200, "");
		});
		server.start();
		System.out.println("cloud stand-in listening on " + server.getAddress() + ", packages in " + dir);
	}

	private static String read(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static String md5(File file) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			return String.format("%032x", new BigInteger(1, digest.digest(Files.readAllBytes(file.toPath()))));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
