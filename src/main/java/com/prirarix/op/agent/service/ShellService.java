/*
 * Runs external commands and returns their exit status, using -1 for any exception. execute takes
 * an argument list and an optional working directory, and it never reads output. The two
 * string-based methods hand the command to Runtime.exec, log each stdout line and wait for exit.
 * One returns a Future on an async thread; the other returns an int on the caller's thread.
 */
package com.prirarix.op.agent.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;

@Service
public class ShellService {
    private static final Logger logger = LoggerFactory.getLogger(ShellService.class);

    
    @Async
    public Future<Integer> execute(String path,List<String> cmds) {
        logger.info("开始执行脚本{}",StringUtils.join(cmds, ","));

        int exitStatus;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmds);
            // A blank path keeps the JVM's current working directory; SelfUpdateService passes ""
            // for this.
            if (StringUtils.isNotBlank(path)) {
            	pb.directory(new File(path));
            }
            Process p = pb.start();
            // The returned Future is already complete, so a caller that ignores it still has the
            // command run to the end on the async thread.
            exitStatus = p.waitFor();
        } catch (Exception e) {
            exitStatus = -1;
            logger.error("执行脚本出错", e);
        }
        logger.info("执行脚本结束，返回值是{}", exitStatus);
        return new AsyncResult<Integer>(exitStatus);
    }

    @Async
    public Future<Integer> asyncExecuteShell(String script) {
        logger.info("开始执行脚本{}", script);

        BufferedReader reader = null;
        int exitStatus;
        try {
            // Runtime.exec(String) splits on whitespace, so "chmod +x /w/a.sh" becomes three
            // arguments.
            Process p = Runtime.getRuntime().exec(script);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            // Only stdout is read, line by line to end of stream, before waiting for the exit
            // code.
            while ((line = reader.readLine()) != null) {
                logger.info(line);
            }
            p.waitFor();
            exitStatus = p.exitValue();
        } catch (Exception e) {
            exitStatus = -1;
            logger.error("执行脚本出错", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        logger.info("执行脚本结束，返回值是{}", exitStatus);
        return new AsyncResult<Integer>(exitStatus);
    }

    /**
     * Same steps as asyncExecuteShell, but it runs on the caller's thread and returns the status
     * directly.
     */
    public int executeShell(String script) {
        logger.info("开始执行脚本{}", script);

        BufferedReader reader = null;
        int exitStatus;
        try {
            Process p = Runtime.getRuntime().exec(script);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                logger.info(line);
            }
            p.waitFor();
            exitStatus = p.exitValue();
        } catch (Exception e) {
            exitStatus = -1;
            logger.error("执行脚本出错", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        logger.info("执行脚本结束，返回值是{}", exitStatus);
        return exitStatus;
    }
}
