/*
 * Runs the agent's main class in a separate JVM with the test class path, a free port and a
 * temporary work dir. The test waits for the start message in the merged output, then checks that
 * latestUpdate answers 2xx and that logs was created under that work dir.
 */
package com.prirarix.op.agent;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

class AgentStartTest {

	@Test
	void mainStartsTheAgentAndServesTheApi(@TempDir File workDir) throws Exception {
		int port = AgentTest.freePort();
		File output = new File(workDir, "out.log");
		Process agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Agent.class.getName(), "--server.port=" + port,
				"--app.workDir=" + workDir).redirectErrorStream(true).redirectOutput(output).start();
		try {
			AgentTest.await(() -> FileUtils.readFileToString(output, StandardCharsets.UTF_8).contains("agent启动了!"));

			ResponseEntity<String> latest = new RestTemplate()
					.getForEntity("http://localhost:" + port + "/updateIntf/v1/latestUpdate", String.class);
			assertThat(latest.getStatusCode().is2xxSuccessful()).isTrue();
			assertThat(new File(workDir, "logs")).isDirectory();
		} finally {
			// Sits in finally so the child JVM ends even when the wait or an assertion fails.
			agent.destroy();
		}
	}
}
