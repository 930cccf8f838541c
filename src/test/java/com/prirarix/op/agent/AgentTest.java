/*
 * Runs the agent in-process on a random port against a separate JVM that serves zip packages from
 * a temporary folder. The tests drive the endpoints under /updateIntf/v1/ and check the replies,
 * the files in the work dir and the lines that JVM logs. The static initializer fixes app.workDir
 * and properties() starts the server before the shared context is built. cleanWorkDir resets the
 * work dir between tests, but the cloud log grows for the whole class, so log checks use app codes
 * unique to each test or count occurrences.
 */
package com.prirarix.op.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.prirarix.op.agent.config.AppProperties;
import com.prirarix.op.agent.config.ErrCode;
import com.prirarix.op.agent.config.Status;
import com.prirarix.op.agent.model.AgentStatus;
import com.prirarix.op.agent.model.AppInfo;
import com.prirarix.op.agent.model.ExecuteReq;
import com.prirarix.op.agent.model.ExecuteResp;
import com.prirarix.op.agent.model.PkgMetaData;
import com.prirarix.op.agent.model.StatusReq;
import com.prirarix.op.agent.model.UpdateResult;
import com.prirarix.op.agent.service.UpdateService;
import com.prirarix.op.agent.util.JacksonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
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

/**
 * "-" is the cron value Spring's scheduling reads as disabled; the initiative test calls
 * initiativeExecute itself.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "app.cronJob=-")
class AgentTest {
	private static final String URL = "/updateIntf/v1/";
	/**
	 * Made unique by the millisecond clock and absolute, so the agent and the assertions resolve
	 * the same folder.
	 */
	private static final File workDir = new File("target/work-" + System.currentTimeMillis()).getAbsoluteFile();
	/**
	 * Set in properties(): cloudDir holds packages as <appCode>/<versionCode>.zip, and cloudLog
	 * takes the server's merged output, which the tests search.
	 */
	private static File cloudDir;
	private static File cloudLog;
	private static Process cloud;

	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private AppProperties prop;
	@Autowired
	private UpdateService updateService;

	static {
		// 与命令行参数一样在日志初始化前给出，日志目录 <workDir>/logs 才会建在这里
		System.setProperty("app.workDir", workDir.getPath());
	}

	/**
	 * Runs before the context is built, so the server must be up and its port registered here. The
	 * java launcher runs the single source file directly from a path relative to the working
	 * directory, so tests must start from the project root.
	 */
	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) throws Exception {
		cloudDir = Files.createTempDirectory("cloud").toFile();
		cloudLog = new File(cloudDir, "cloud.log");
		int port = freePort();
		// 云端升级服务使用 stubs/ 中的替身
		cloud = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CloudServer.java",
				String.valueOf(port), cloudDir.getAbsolutePath()).redirectErrorStream(true).redirectOutput(cloudLog)
				.start();
		// Waiting for the start line keeps checkUpdate from being called before the server accepts
		// connections.
		await(() -> cloudLog().contains("listening"));
		registry.add("app.cloudPort", () -> port);
	}

	@AfterAll
	static void stopCloud() {
		cloud.destroy();
	}

	/**
	 * Removes the agent's packages, update record and self-update files but keeps logs.
	 * deleteQuietly also removes folders, and the failed-download test leaves tmp.zip as one.
	 */
	@BeforeEach
	void cleanWorkDir() throws Exception {
		for (String name : new String[] { "local", "remote", "tmp.zip", ".latestUpdate", "agent.zip", "selfupdate" }) {
			FileUtils.deleteQuietly(new File(workDir, name));
		}
	}

	@Test
	void localStatusIsReadyWithTheInfoOfAPlacedPackage() throws Exception {
		assertThat(status(false).getStatus()).isEqualTo(Status.NOT_READY.getValue());

		writePackage(new File(workDir, "local/update.zip"), "demo", "2");
		// The status call alone unpacks local/update.zip to local/update and reports READY with
		// the app code and to from its update.json.
		AgentStatus status = status(false);

		assertThat(status.getStatus()).isEqualTo(Status.READY.getValue());
		assertThat(status.getInfo().getAppCode()).isEqualTo("demo");
		assertThat(status.getInfo().getTo()).isEqualTo("2");
		assertThat(new File(workDir, "local/update/update.sh")).exists();

		// Text that no longer opens as a zip turns the status back to NOT_READY.
		FileUtils.writeStringToFile(new File(workDir, "local/update.zip"), "not a zip", StandardCharsets.UTF_8);
		assertThat(status(false).getStatus()).isEqualTo(Status.NOT_READY.getValue());
	}

	@Test
	void latestUpdateIsEmptyWithoutARecord() {
		// Without a .latestUpdate record the body is empty, and getForObject turns that into null.
		assertThat(rest.getForObject(URL + "latestUpdate", String.class)).isNull();
	}

	@Test
	void checkUpdateDownloadsTheNewerPackage() throws Exception {
		File pkg = new File(cloudDir, "demo/2.zip");
		writePackage(pkg, "demo", "2");
		// The remote status stays NOT_READY until the download, which runs asynchronously, has
		// finished.
		assertThat(status(true).getStatus()).isEqualTo(Status.NOT_READY.getValue());

		checkUpdate("demo", "1");
		await(() -> status(true).getStatus() == Status.READY.getValue());

		// .meta keeps the asked version code 1, not the package's 2, and the server's MD5 hex of
		// the zip. The package's own version shows as to 2.
		PkgMetaData meta = JacksonUtil.fromJson(read(new File(workDir, "remote/.meta")), PkgMetaData.class);
		assertThat(meta.getAppCode()).isEqualTo("demo");
		assertThat(meta.getVersionCode()).isEqualTo("1");
		assertThat(meta.getMd5()).isEqualTo(DigestUtils.md5Hex(FileUtils.readFileToByteArray(pkg)));
		assertThat(status(true).getInfo().getTo()).isEqualTo("2");
		// The URL has the form :<port>/download/demo/2/<sessionId>, so splitting on "/" puts the
		// session id at index 4.
		String sessionId = meta.getDownloadUrl().split("/")[4];
		await(() -> cloudLog().contains("completeNotify {\"sessionId\":\"" + sessionId + "\",\"success\":true}"));

		// 已下载的升级包不再下载
		checkUpdate("demo", "1");
		// Splitting on a phrase gives one more piece than its occurrences while text follows the
		// last one. Here 3 pieces mean both checks reached the server, and after the pause 2
		// pieces of the download phrase mean a single download.
		await(() -> cloudLog().split("check demo 1:").length == 3);
		Thread.sleep(500);
		assertThat(cloudLog().split("download /download/demo/").length).isEqualTo(2);
	}

	@Test
	void checkUpdateWritesNothingWithoutNewerPackageOrWhenOff() throws Exception {
		writePackage(new File(cloudDir, "same/2.zip"), "same", "2");
		// The server has version 2 and the check asks for 2, so it answers with no newer package.
		checkUpdate("same", "2");
		await(() -> cloudLog().contains("check same 2: no newer package"));

		// AppProperties is the shared bean, so off reaches the running agent at once and must be
		// reset in finally for the other tests.
		prop.setCloudUpdate("off");
		try {
			checkUpdate("same", "1");
			Thread.sleep(500);
		} finally {
			prop.setCloudUpdate("on");
		}
		// With cloudUpdate off no check reaches the server and no remote folder appears.
		assertThat(cloudLog()).doesNotContain("check same 1");
		assertThat(new File(workDir, "remote")).doesNotExist();
	}

	@Test
	void failedDownloadReportsDlfailUntilADownloadSucceeds() throws Exception {
		writePackage(new File(cloudDir, "fail/2.zip"), "fail", "2");
		new File(workDir, "tmp.zip").mkdirs(); // 下载的临时文件无法写入

		checkUpdate("fail", "1");
		// The failed download reports DLFAIL, sends success false to the server and leaves no
		// remote/update.zip.
		await(() -> status(true).getStatus() == Status.DLFAIL.getValue());
		assertThat(cloudLog()).contains("\"success\":false");
		assertThat(new File(workDir, "remote/update.zip")).doesNotExist();

		// The test leaves the tmp.zip folder in place, yet a repeated check must still end READY.
		checkUpdate("fail", "1");
		await(() -> status(true).getStatus() == Status.READY.getValue());
	}

	@Test
	void initiativeExecuteRunsOnlyAnInitiativePackage() throws Exception {
		// The package and .meta are written directly, so only the strategy field differs between
		// the two runs.
		File pkg = new File(workDir, "remote/update.zip");
		writePackage(pkg, "demo", "2");
		File meta = new File(workDir, "remote/.meta");
		FileUtils.writeStringToFile(meta, "{\"appCode\":\"demo\",\"versionCode\":\"1\",\"strategy\":0}",
				StandardCharsets.UTF_8);
		// Strategy 0 is not INITIATIVE, so the package stays and no record is written.
		updateService.initiativeExecute();
		assertThat(pkg).exists();
		assertThat(new File(workDir, ".latestUpdate")).doesNotExist();

		FileUtils.writeStringToFile(meta, "{\"appCode\":\"demo\",\"versionCode\":\"1\",\"strategy\":1}",
				StandardCharsets.UTF_8);
		// Strategy 1 is INITIATIVE: the package runs and is removed, and latestUpdate shows to 2.
		updateService.initiativeExecute();
		assertThat(pkg).doesNotExist();
		assertThat(rest.getForObject(URL + "latestUpdate", UpdateResult.class).getTo()).isEqualTo("2");
	}

	@Test
	void executeRunsTheUpdateScriptAndRecordsTheResult() throws Exception {
		writePackage(new File(workDir, "local/update.zip"), "app", "2");

		ExecuteResp resp = execute("app", "1");

		assertThat(resp.isSuccess()).isTrue();
		UpdateResult result = rest.getForObject(URL + "latestUpdate", UpdateResult.class);
		assertThat(result.getAppCode()).isEqualTo("app");
		assertThat(result.getFrom()).isEqualTo("1");
		assertThat(result.getTo()).isEqualTo("2");
		// updateJson builds version as "1." plus to, giving "1.2".
		assertThat(result.getVersion()).isEqualTo("1.2");
		assertThat(result.isSuccess()).isTrue();
		assertThat(result.getUpdateTime()).isNotNull();
		// Update logs are picked by name prefix and sorted by path; the last must hold the echo
		// line of update.sh.
		File[] logs = new File(workDir, "logs").listFiles((dir, name) -> name.startsWith("update"));
		Arrays.sort(logs);
		assertThat(read(logs[logs.length - 1])).contains("updating app to 2");
		assertThat(new File(workDir, "local").list()).isEmpty();
	}

	@Test
	void failedUpdateRollsBack() throws Exception {
		File zip = new File(workDir, "local/update.zip");
		// update.sh exits 3, so the update fails; rollback.sh exits 0, so the result is ROLL.
		writeZip(zip, "update/update.sh", "exit 3\n", "update/rollback.sh", "exit 0\n", "update/update.json",
				updateJson("demo", "2"));
		assertThat(execute("demo", "1").getErrCode()).isEqualTo(ErrCode.ROLL.getValue());

		// When rollback.sh also fails, the result is success false with FAIL.
		writeZip(zip, "update/update.sh", "exit 3\n", "update/rollback.sh", "exit 1\n", "update/update.json",
				updateJson("demo", "2"));
		ExecuteResp resp = execute("demo", "1");
		assertThat(resp.isSuccess()).isFalse();
		assertThat(resp.getErrCode()).isEqualTo(ErrCode.FAIL.getValue());
	}

	@Test
	void executeRefusesAMissingOrIllegalPackage() throws Exception {
		assertThat(execute("demo", "1").getErrCode()).isEqualTo(ErrCode.NO_PKG.getValue());

		File zip = new File(workDir, "local/update.zip");
		writeZip(zip, "update/update.sh", "exit 0\n", "update/update.json", updateJson("demo", "2"));
		// Each case breaks one rule in turn, and each must give ILLEGAL.
		assertThat(execute("demo", "1").getErrCode()).as("no rollback.sh").isEqualTo(ErrCode.ILLEGAL.getValue());

		writeZip(zip, "update/update.sh", "exit 0\n", "update/rollback.sh", "exit 0\n", "update/update.json", "{");
		assertThat(execute("demo", "1").getErrCode()).as("unreadable update.json").isEqualTo(ErrCode.ILLEGAL.getValue());

		writePackage(zip, "other", "2");
		assertThat(execute("demo", "1").getErrCode()).as("other app code").isEqualTo(ErrCode.ILLEGAL.getValue());
		// A to of 2 is not above the current version 2.
		assertThat(execute("other", "2").getErrCode()).as("to not above").isEqualTo(ErrCode.ILLEGAL.getValue());
		assertThat(new File(workDir, ".latestUpdate")).doesNotExist();
	}

	@Test
	void successfulUpdateStartsTheSelfUpdate() throws Exception {
		// The script changes into its own folder and writes its argument count, so the file shows
		// how the agent launched it.
		ByteArrayOutputStream agent = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(agent)) {
			entry(out, "selfupdate/selfupdate.sh", "cd \"$(dirname \"$0\")\" && echo \"started $#\" > started.txt\n");
		}
		writeZip(new File(workDir, "local/update.zip"), "update/update.sh", "exit 0\n", "update/rollback.sh",
				"exit 0\n", "update/update.json", updateJson("demo", "2"), "update/agent.zip", agent.toByteArray());

		assertThat(execute("demo", "1").isSuccess()).isTrue();
		assertThat(new File(workDir, "agent.zip")).exists();
		File started = new File(workDir, "selfupdate/started.txt");
		// The script is started without waiting, and File.length is 0 while the file is missing,
		// so the test polls.
		await(() -> started.length() > 0);
		assertThat(read(started)).as("no shell operators passed as arguments").isEqualTo("started 0\n");
	}

	/**
	 * The tests read results right after this returns, so execute must finish before it replies.
	 */
	private ExecuteResp execute(String appCode, String versionCode) {
		ExecuteReq req = new ExecuteReq();
		req.setAppCode(appCode);
		req.setVersionCode(versionCode);
		return rest.postForObject(URL + "execute", req, ExecuteResp.class);
	}

	/**
	 * The reply body is dropped; downloads continue after the call, so callers poll with await.
	 */
	private void checkUpdate(String appCode, String versionCode) {
		AppInfo info = new AppInfo();
		info.setAppCode(appCode);
		info.setVersionCode(versionCode);
		rest.postForEntity(URL + "checkUpdate", info, Void.class);
	}

	/**
	 * true asks about the package downloaded under remote/, false about the one placed under
	 * local/.
	 */
	private AgentStatus status(boolean remote) {
		StatusReq req = new StatusReq();
		req.setRemote(remote);
		return rest.postForObject(URL + "status", req, AgentStatus.class);
	}

	/**
	 * Rereads the whole log on each call, so polling sees new lines.
	 */
	private static String cloudLog() throws Exception {
		return read(cloudLog);
	}

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	/**
	 * Port 0 lets the OS pick a free port; the socket closes before returning so the caller can
	 * bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Polls every 100 ms and fails with "timed out" after 30 s; a condition that throws ends the
	 * wait at once.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertThat(System.currentTimeMillis()).as("timed out").isLessThan(end);
			Thread.sleep(100);
		}
	}

	/** 生成升级包：update/update.sh、update/rollback.sh、update/update.json */
	private static void writePackage(File zip, String appCode, String to) throws Exception {
		// The script only echoes "updating <appCode> to <to>", the line the execute test finds in
		// the update log.
		writeZip(zip, "update/update.sh", "echo \"updating " + appCode + " to " + to + "\"\n", "update/rollback.sh",
				"echo rollback\n", "update/update.json", updateJson(appCode, to));
	}

	private static String updateJson(String appCode, String to) {
		return "{\"appCode\":\"" + appCode + "\",\"to\":\"" + to + "\",\"version\":\"1." + to + "\",\"note\":\"x\"}";
	}

	/** 依次为条目名与内容（String 或 byte[]） */
	private static void writeZip(File zip, Object... entries) throws Exception {
		// Creates missing folders such as local/ or the package folder demo/.
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Arguments come in name and content pairs; an odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < entries.length; i += 2) {
				entry(out, (String) entries[i], entries[i + 1]);
			}
		}
	}

	private static void entry(ZipOutputStream out, String name, Object content) throws Exception {
		out.putNextEntry(new ZipEntry(name));
		// A byte[] is written as it is; anything else is cast to String and written as UTF-8, so
		// other types throw ClassCastException.
		out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	}
}
