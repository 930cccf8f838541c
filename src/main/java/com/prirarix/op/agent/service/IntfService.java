/*
 * Talks to the cloud update service. One method posts app info and returns the newest-package
 * response; the other downloads that package to the temp zip path. During a download, an async
 * keep-alive runs for the session taken from the download path. The outcome then goes through
 * KeepAliveService.commitResult, which also ends that keep-alive. Most failures come back as null
 * or false rather than as exceptions.
 */
package com.prirarix.op.agent.service;

import com.prirarix.op.agent.config.Constant;
import com.prirarix.op.agent.model.AppInfo;
import com.prirarix.op.agent.model.CheckPkgResp;
import com.prirarix.op.agent.model.DownloadResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestTemplate;

@Service
public class IntfService {
	private static final Logger logger = LoggerFactory.getLogger(IntfService.class);
	@Autowired
	private RestTemplate restTemplate;
	@Autowired
	private Constant constant;
	@Autowired
	private KeepAliveService keepAliveService;

	/**
	 * Returns null for a non-2xx status or any exception, so callers must check for null.
	 */
	public CheckPkgResp checkNewestPkg(AppInfo info) {
		try {
			ResponseEntity<CheckPkgResp> entity = restTemplate.postForEntity(constant.getCheckPkgUrl(), info,
					CheckPkgResp.class);
			logger.debug("状态码：{}",entity.getStatusCode());
			if (!entity.getStatusCode().is2xxSuccessful()) {
				return null;
			} else {
				return entity.getBody();
			}
		} catch (Exception e) {
			logger.error("查询升级包异常", e);
			return null;
		}
	}

	public boolean downloadPkg(CheckPkgResp resp) {
		boolean suc = false;
		// The session id is the fourth path segment. "/download/x/y/S/f" splits into ["",
		// "download", "x", "y", "S", "f"], giving S. A shorter path throws here, before the try,
		// and no result is reported.
		String[] paths = resp.getDownloadUrl().split("/");
		final String sessionId = paths[4];
		String downloadUrl = constant.getDownloadUrl(resp.getDownloadUrl());
		final File dest = new File(constant.getTempFilePath());

		try {
			logger.info("开始下载升级包：{}", downloadUrl);
			if (!dest.getParentFile().exists()) {
				dest.getParentFile().mkdirs();
			}
			// The extractor starts the @Async keep-alive loop before copying the body, so the
			// session stays alive for as long as the copy takes. It runs only on responses that
			// the error handler lets through.
			ResponseExtractor<ResponseEntity<File>> responseExtractor = new ResponseExtractor<ResponseEntity<File>>() {
				@Override
				public ResponseEntity<File> extractData(ClientHttpResponse response) throws IOException {
					keepAliveService.keepAlive(sessionId);
					FileCopyUtils.copy(response.getBody(), new FileOutputStream(dest));
					return ResponseEntity.status(response.getStatusCode()).headers(response.getHeaders()).body(dest);
				}
			};

			long start = System.currentTimeMillis();
			ResponseEntity<File> entity = null;
			boolean is503 = false;
			try {
				entity = restTemplate.execute(downloadUrl, HttpMethod.GET, null, responseExtractor);
				// The default RestTemplate error handler throws HttpServerErrorException for any
				// 5xx, so a 503 normally arrives through the catch.
				is503 = entity.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE;
			} catch (HttpServerErrorException e) {
				is503 = e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE;
			}
			
			// Retries once a minute with no cap for as long as the server answers 503.
			while (is503) {
				logger.info("下载未能开始, 休眠一分钟后再试！");
				Thread.sleep(1000 * 60);
				try {
					logger.info("重新尝试下载！");
					entity = restTemplate.execute(downloadUrl, HttpMethod.GET, null, responseExtractor);
					is503 = entity.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE;
				} catch (HttpServerErrorException e) {
					is503 = e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE;
				}
			}
			// After a 5xx other than 503, entity is still null, so this line throws and the outer
			// catch leaves suc false.
			if (entity.getStatusCode().is2xxSuccessful()) {
				suc = true;
				logger.info("下载完成, 花费{}ms.", System.currentTimeMillis() - start);
			
			} else {
				suc = false;
				logger.info("下载失败, 状态码为{}", entity.getStatusCode());
			}
		} catch (Exception e) {
			logger.error("下载升级包发生异常",e);
		}
		// Runs on every path past the session lookup, whether the download succeeded or not, and
		// so stops the keep-alive loop for this session.
		DownloadResult result = new DownloadResult();
		result.setSessionId(sessionId);
		result.setSuccess(suc);
		keepAliveService.commitResult(result);
		return suc;
	}
}
