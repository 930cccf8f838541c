package com.prirarix.op.agent;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

@ExtendWith(OutputCaptureExtension.class)
class AgentStartTest {

	@Test
	void mainStartsTheAgentAndServesTheApi(@TempDir File workDir, CapturedOutput output) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Agent.main(new String[] { "--server.port=" + port, "--app.workDir=" + workDir, "--app.cronJob=-" });

		assertThat(output).contains("agent启动了!");
		ResponseEntity<String> latest = new RestTemplate()
				.getForEntity("http://localhost:" + port + "/updateIntf/v1/latestUpdate", String.class);
		assertThat(latest.getStatusCode().is2xxSuccessful()).isTrue();
	}
}
