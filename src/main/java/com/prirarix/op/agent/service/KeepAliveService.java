/*
 * Keeps a download session alive and reports its result to the cloud. keepAlive runs on an async
 * thread, posting the session id every minute until commitResult adds that id to a static set
 * shared by every instance. Ids are never removed, so once committed, a session's loop stops and
 * any later call for the same id returns at once.
 */
package com.prirarix.op.agent.service;

import com.prirarix.op.agent.config.Constant;
import com.prirarix.op.agent.model.DownloadResult;
import com.prirarix.op.agent.model.KeepAlive;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class KeepAliveService {
    private static final Logger logger = LoggerFactory.getLogger(KeepAliveService.class);
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private Constant constant;
    
    private static final Set<String> committedSessionIds = ConcurrentHashMap.newKeySet();

    @Async
    public void keepAlive(String sessionId) {
        while (!committedSessionIds.contains(sessionId)) {
            KeepAlive keepAlive = new KeepAlive();
            keepAlive.setSessionId(sessionId);
            try {
                // The response body is ignored. If the post throws, the one-minute sleep is
                // skipped and the next post follows at once.
                restTemplate.postForEntity(constant.getKeepAliveUrl(), keepAlive,null);
                Thread.sleep(1000 * 60);
            } catch (Exception e) {
                logger.error("保活异常",e);
            }
        }
    }
    public void commitResult(DownloadResult result) {
    	// The id is added before the notify post, so the keep-alive stops even if the notify
    	// fails.
    	committedSessionIds.add(result.getSessionId());
        try {
            restTemplate.postForEntity(constant.getNotifyUrl(), result,null);
        } catch (Exception e) {
            logger.error("下载结果回传异常",e);
        }
    }
}
