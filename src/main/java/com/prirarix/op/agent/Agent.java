/*
 * Boots the Spring application with asynchronous methods and scheduled tasks enabled, and
 * registers the one RestTemplate that the services inject for their HTTP calls.
 */
package com.prirarix.op.agent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;

@EnableAsync
@EnableScheduling
@SpringBootApplication
public class Agent{

	private static final Logger logger = LoggerFactory.getLogger(Agent.class);

	public static void main(String[] args) throws Exception {
		SpringApplication.run(Agent.class, args);
		// Logs only after run() has returned, which is once the application context has started.
		logger.info("agent启动了!");
	}

	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}

}
