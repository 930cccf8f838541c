package com.prirarix.op.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.prirarix.op.agent.config.Status;
import com.prirarix.op.agent.model.AgentStatus;
import com.prirarix.op.agent.model.StatusReq;
import com.prirarix.op.agent.model.UpdateResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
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

	@Autowired
	private TestRestTemplate rest;

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) throws Exception {
		workDir = Files.createTempDirectory("agent").toFile();
		registry.add("app.workDir", workDir::getAbsolutePath);
	}

	@BeforeEach
	void cleanWorkDir() throws Exception {
		for (String name : new String[] { "local", "remote", ".latestUpdate" }) {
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

	private AgentStatus status(boolean remote) {
		StatusReq req = new StatusReq();
		req.setRemote(remote);
		return rest.postForObject(URL + "status", req, AgentStatus.class);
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
