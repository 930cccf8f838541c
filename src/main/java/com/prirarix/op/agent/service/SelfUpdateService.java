/*
 * Replaces the agent from agent.zip in the work directory. It deletes the old selfupdate folder,
 * waits for UpdateService to go idle, passes the archive to ZipUtil.unzip and launches the
 * platform's selfupdate script. The static selfUpdating flag is set while this runs and reset in
 * finally on every exit, including the early return.
 */
package com.prirarix.op.agent.service;

import com.prirarix.op.agent.config.AppProperties;
import com.prirarix.op.agent.config.Constant;
import com.prirarix.op.agent.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class SelfUpdateService {
	private static final Logger logger = LoggerFactory.getLogger(SelfUpdateService.class);
	@Autowired
	private AppProperties prop;
	@Autowired
	private ShellService shellService;
	private static boolean selfUpdating = false;

	@Async
	public void selfUpdate() {
		try {
			File selfDir = new File(prop.getWorkDir() + "/selfupdate");
			if (selfDir.isDirectory()) {
				FileUtils.deleteDirectory(selfDir);
			}
			Thread.sleep(2000);  // 等待2s再更新
			// Polls every 10 s while an update is running. Setting selfUpdating below ends the
			// loop after one pass. If the flag is already true on entry, the body never runs and
			// finally resets it.
			while (!selfUpdating) {
				if (UpdateService.isRunning()) {
					Thread.sleep(1000 * 10);
					continue;
				}
				logger.info("自更新开始...");
				selfUpdating = true;
				String self_update_path = prop.getWorkDir() + Constant.SELF_UPDATE_FILE;
				File self_update_file = new File(self_update_path);
				if (!self_update_file.exists()) {
					logger.error("找不到自更新文件，流程终止");
					return;
				}
				ZipUtil.unzip(self_update_path);
				String selfUpdateScript = prop.getWorkDir() + Constant.SELF_UPDATE_SCRIPT;
				if (SystemUtils.IS_OS_LINUX) {
					selfUpdateScript += ".sh";
					Future<Integer> chmodTask = shellService.asyncExecuteShell("chmod +x " + selfUpdateScript);
					int chmodStatus = -1;
					while (!chmodTask.isDone());
					chmodStatus = chmodTask.get();
					if (chmodStatus == 0) {
						// sh -c receives the script path as $0, and nohup with & puts it in the
						// background, so the sh call returns at once while the script keeps
						// running.
						shellService.execute("", Arrays.asList("sh", "-c", "nohup \"$0\" > /dev/null 2>&1 &", selfUpdateScript));
					}
				} else if (SystemUtils.IS_OS_WINDOWS) {
					selfUpdateScript += ".bat";
					List<String> update_cmds = new ArrayList<String>();
					update_cmds.add("cmd.exe");
					update_cmds.add("/C");
					update_cmds.add(selfUpdateScript + " >null 2>&1");
					shellService.execute("", update_cmds);
				}
				logger.info("自更新结束");
			}
		} catch (Exception e) {
			logger.error("自更新失败", e);
		}finally {
			selfUpdating = false;
		}
	}

}
