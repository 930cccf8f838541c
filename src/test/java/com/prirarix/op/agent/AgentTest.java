package com.prirarix.op.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.prirarix.op.agent.config.AppProperties;
import com.prirarix.op.agent.config.Status;
import com.prirarix.op.agent.model.AgentStatus;
import com.prirarix.op.agent.model.AppInfo;
import com.prirarix.op.agent.model.PkgMetaData;
import com.prirarix.op.agent.model.StatusReq;
import com.prirarix.op.agent.model.UpdateResult;
import com.prirarix.op.agent.service.UpdateService;
import com.prirarix.op.agent.util.JacksonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "app.cronJob=-")
class AgentTest {
	private static final String URL = "/updateIntf/v1/";
	private static File workDir;
	private static File cloudDir;
	private static File cloudLog;
	private static Process cloud;

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private AppProperties prop;
	@Autowired
	private UpdateService updateService;

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) throws Exception {
		workDir = Files.createTempDirectory("agent").toFile();
		cloudDir = Files.createTempDirectory("cloud").toFile();
		cloudLog = new File(cloudDir, "cloud.log");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// 云端升级服务使用 stubs/ 中的替身
		cloud = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CloudServer.java",
				String.valueOf(port), cloudDir.getAbsolutePath()).redirectErrorStream(true).redirectOutput(cloudLog)
				.start();
		await(() -> cloudLog().contains("listening"));
		registry.add("app.workDir", workDir::getAbsolutePath);
		registry.add("app.cloudPort", () -> port);
	}

	@AfterAll
	static void stopCloud() {
		cloud.destroy();
	}

	@BeforeEach
	void cleanWorkDir() throws Exception {
		for (String name : new String[] { "local", "remote", "tmp.zip", ".latestUpdate" }) {
			FileUtils.deleteQuietly(new File(workDir, name));
		}
	}

	@Test
	void localStatusIsReadyWithTheInfoOfAPlacedPackage() throws Exception {
		assertThat(status(false).getStatus()).isEqualTo(Status.NOT_READY.getValue());

		writePackage(new File(workDir, "local/update.zip"), "demo", "2");
		AgentStatus status = status(false);

		assertThat(status.getStatus()).isEqualTo(Status.READY.getValue());
		assertThat(status.getInfo().getAppCode()).isEqualTo("demo");
		assertThat(status.getInfo().getTo()).isEqualTo("2");
		assertThat(new File(workDir, "local/update/update.sh")).exists();
	}

	@Test
	void latestUpdateAnswersTheRecordedResult() throws Exception {
		assertThat(rest.getForObject(URL + "latestUpdate", String.class)).isNull();

		FileUtils.writeStringToFile(new File(workDir, ".latestUpdate"),
				"{\"appCode\":\"demo\",\"from\":\"1\",\"to\":\"2\",\"success\":true,\"updateTime\":1796000000000}",
				StandardCharsets.UTF_8);
		UpdateResult result = rest.getForObject(URL + "latestUpdate", UpdateResult.class);

		assertThat(result.getTo()).isEqualTo("2");
		assertThat(result.isSuccess()).isTrue();
		assertThat(result.getUpdateTime().getTime()).isEqualTo(1796000000000L);
	}

	@Test
	void checkUpdateDownloadsTheNewerPackage() throws Exception {
		File pkg = new File(cloudDir, "demo/2.zip");
		writePackage(pkg, "demo", "2");
		assertThat(status(true).getStatus()).isEqualTo(Status.NOT_READY.getValue());

		checkUpdate("demo", "1");
		await(() -> status(true).getStatus() == Status.READY.getValue());

		PkgMetaData meta = JacksonUtil.fromJson(read(new File(workDir, "remote/.meta")), PkgMetaData.class);
		assertThat(meta.getAppCode()).isEqualTo("demo");
		assertThat(meta.getVersionCode()).isEqualTo("1");
		assertThat(meta.getMd5()).isEqualTo(DigestUtils.md5Hex(FileUtils.readFileToByteArray(pkg)));
		assertThat(status(true).getInfo().getTo()).isEqualTo("2");
		String sessionId = meta.getDownloadUrl().split("/")[4];
		await(() -> cloudLog().contains("completeNotify {\"sessionId\":\"" + sessionId + "\",\"success\":true}"));

		// 已下载的升级包不再下载
		checkUpdate("demo", "1");
		await(() -> cloudLog().split("check demo 1:").length == 3);
		Thread.sleep(500);
		assertThat(cloudLog().split("download /download/demo/").length).isEqualTo(2);
	}

	@Test
	void checkUpdateWritesNothingWithoutNewerPackageOrWhenOff() throws Exception {
		writePackage(new File(cloudDir, "same/2.zip"), "same", "2");
		checkUpdate("same", "2");
		await(() -> cloudLog().contains("check same 2: no newer package"));

		prop.setCloudUpdate("off");
		try {
			checkUpdate("same", "1");
			Thread.sleep(500);
		} finally {
			prop.setCloudUpdate("on");
		}
		assertThat(cloudLog()).doesNotContain("check same 1");
		assertThat(new File(workDir, "remote")).doesNotExist();
	}

	@Test
	void failedDownloadReportsDlfailUntilADownloadSucceeds() throws Exception {
		writePackage(new File(cloudDir, "fail/2.zip"), "fail", "2");
		new File(workDir, "tmp.zip").mkdirs(); // 下载的临时文件无法写入

		checkUpdate("fail", "1");
		await(() -> status(true).getStatus() == Status.DLFAIL.getValue());
		assertThat(cloudLog()).contains("\"success\":false");
		assertThat(new File(workDir, "remote/update.zip")).doesNotExist();

		checkUpdate("fail", "1");
		await(() -> status(true).getStatus() == Status.READY.getValue());
	}

	@Test
	void initiativeExecuteRunsOnlyAnInitiativePackage() throws Exception {
		File pkg = new File(workDir, "remote/update.zip");
		writePackage(pkg, "demo", "2");
		File meta = new File(workDir, "remote/.meta");
		FileUtils.writeStringToFile(meta, "{\"appCode\":\"demo\",\"versionCode\":\"1\",\"strategy\":0}",
				StandardCharsets.UTF_8);
		updateService.initiativeExecute();
		assertThat(pkg).exists();
		assertThat(new File(workDir, ".latestUpdate")).doesNotExist();

		FileUtils.writeStringToFile(meta, "{\"appCode\":\"demo\",\"versionCode\":\"1\",\"strategy\":1}",
				StandardCharsets.UTF_8);
		updateService.initiativeExecute();
		assertThat(pkg).doesNotExist();
		assertThat(rest.getForObject(URL + "latestUpdate", UpdateResult.class).getTo()).isEqualTo("2");
	}

	private void checkUpdate(String appCode, String versionCode) {
		AppInfo info = new AppInfo();
		info.setAppCode(appCode);
		info.setVersionCode(versionCode);
		rest.postForEntity(URL + "checkUpdate", info, Void.class);
	}

	private AgentStatus status(boolean remote) {
		StatusReq req = new StatusReq();
		req.setRemote(remote);
		return rest.postForObject(URL + "status", req, AgentStatus.class);
	}

	private static String cloudLog() throws Exception {
		return read(cloudLog);
	}

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertThat(System.currentTimeMillis()).as("timed out").isLessThan(end);
			Thread.sleep(100);
		}
	}

	/** 生成升级包：update/update.sh、update/rollback.sh、update/update.json */
	static void writePackage(File zip, String appCode, String to) throws Exception {
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			entry(out, "update/update.sh", "echo \"updating " + appCode + " to " + to + "\"\n");
			entry(out, "update/rollback.sh", "echo rollback\n");
			entry(out, "update/update.json",
					"{\"appCode\":\"" + appCode + "\",\"to\":\"" + to + "\",\"version\":\"1." + to + "\",\"note\":\"x\"}");
		}
	}

	private static void entry(ZipOutputStream out, String name, String content) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		out.write(content.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	}
}
