/*
 * Runs a package-update agent. checkCloudUpdate downloads a cloud package to a temp file, checks
 * its MD5, copies it to the remote package path, writes a JSON meta file and unzips it.
 * initiativeExecute runs on a cron schedule, reads that meta file and calls execute when the
 * strategy is initiative. execute unzips the remote or local package, checks that the update
 * script, rollback script and update JSON exist, runs the update script through ShellService, and
 * runs the rollback script if the update exits non-zero; it then writes a result file and empties
 * the package directory. Three static volatile flags are shared across calls, so downloads and
 * updates refuse to overlap and getAgentStatus can report progress.
 */
package com.prirarix.op.agent.service;

import com.prirarix.op.agent.config.AppProperties;
import com.prirarix.op.agent.config.Constant;
import com.prirarix.op.agent.config.ErrCode;
import com.prirarix.op.agent.config.Status;
import com.prirarix.op.agent.config.Strategy;
import com.prirarix.op.agent.model.AgentStatus;
import com.prirarix.op.agent.model.AppInfo;
import com.prirarix.op.agent.model.CheckPkgResp;
import com.prirarix.op.agent.model.ExecuteReq;
import com.prirarix.op.agent.model.ExecuteResp;
import com.prirarix.op.agent.model.PkgMetaData;
import com.prirarix.op.agent.model.StatusReq;
import com.prirarix.op.agent.model.UpdateInfo;
import com.prirarix.op.agent.model.UpdateResult;
import com.prirarix.op.agent.util.JacksonUtil;
import com.prirarix.op.agent.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class UpdateService {

	private static final Logger logger = LoggerFactory.getLogger(UpdateService.class);

	@Autowired
	private AppProperties prop;

	@Autowired
	private Constant constant;

	@Autowired
	private IntfService intfService;

	@Autowired
	private ShellService shellService;

	@Autowired
	private SelfUpdateService selfUpdateService;

	/**
	 * Set by execute for its whole run and cleared in its finally block; static, so every instance
	 * sees the same value.
	 */
	private volatile static boolean updating = false;

	/**
	 * True while checkCloudUpdate is in its download, verify and unpack section; execute refuses
	 * to start while it is set.
	 */
	private volatile static boolean downloading = false;

	/**
	 * Reports true when either an update or a cloud download is in progress.
	 */
	public static boolean isRunning() {
		return updating || downloading;
	}

	/**
	 * Outcome of the latest cloud download. It starts true, so getAgentStatus does not report
	 * DLFAIL before any download has run. It is cleared on a download, MD5 or copy failure and set
	 * again by the next downloadPkg result.
	 */
	private volatile static boolean isDownloadSuc = true;

	/**
	 * Runs on a Spring async executor and returns nothing; callers see the outcome only through
	 * the flags and the files it writes.
	 */
	@Async
	public void checkCloudUpdate(AppInfo appInfo) {
		// The property is lower-cased and then trimmed, so values such as " ON " also enable the
		// download.
		if (!prop.getCloudUpdate().toLowerCase().trim().equals("on")) {
			return;
		}
		logger.info("开始检测在线升级包，产品代码{}，版本代码{}...", appInfo.getAppCode(), appInfo.getVersionCode());
		CheckPkgResp resp = intfService.checkNewestPkg(appInfo);
		if (resp == null) {
			logger.error("无法获取云端升级包信息");
			return;
		}

		if (!resp.isExist()) {
			logger.info("云端不存在新升级包");
			return;
		}
		logger.info("检测到新升级包：{}，md5：{}，升级策略：{}", resp.getDownloadUrl(), resp.getMd5(), resp.getStrategy());
		// 判断升级包是否已下载
		File updateFile = new File(constant.getRemoteUpdateFilePath());
		// A package already on disk whose MD5 matches the server's is not downloaded again.
		if (updateFile.exists() && this.getMd5(updateFile.getAbsolutePath()).equals(resp.getMd5())) {
			logger.info("此升级包已下载");
			return;
		}
		if (updating || downloading) {
			logger.error("正在升级或已有下载任务在执行，退出");
			return;
		}
		try {
			// The flag is set before any work, and the outer finally clears it on every path,
			// including the early returns below.
			downloading = true;
			logger.info("下载在线升级包开始...");
			// 准备下载
			File tmpFile = new File(constant.getTempFilePath());
			isDownloadSuc = intfService.downloadPkg(resp);
			if (!isDownloadSuc) {
				FileUtils.deleteQuietly(tmpFile);
				logger.error("下载失败，任务终止");
				return;
			}

			// md5验证
			if (!this.getMd5(tmpFile.getAbsolutePath()).equals(resp.getMd5())) {
				FileUtils.deleteQuietly(tmpFile);
				isDownloadSuc = false;
				logger.error("下载文件md5与服务端不同，任务终止");
				return;
			}
			logger.info("在线升级包下载完成");

			try {
				// 复制到下载目录
				FileUtils.copyFile(tmpFile, updateFile);
				// 替换meta文件
				PkgMetaData metaData = new PkgMetaData();
				// The meta file stores the caller's current appCode and versionCode, not the
				// package's target version; initiativeExecute later sends these as the request
				// that execute checks against the package.
				metaData.setAppCode(appInfo.getAppCode());
				metaData.setVersionCode(appInfo.getVersionCode());
				metaData.setDownloadUrl(resp.getDownloadUrl());
				metaData.setExist(resp.isExist());
				metaData.setMd5(resp.getMd5());
				metaData.setStrategy(resp.getStrategy());
				FileUtils.writeStringToFile(new File(constant.getRemoteMetaFilePath()), JacksonUtil.toJson(metaData),
						Charset.forName("UTF-8"));
				// 清理目录
				File updateDir = new File(constant.getRemoteUpdateDir());
				// The old unpacked directory is removed before unzipping so files from an earlier
				// package cannot linger. execute follows the same delete-then-unzip order and then
				// reads the scripts from that directory.
				FileUtils.deleteDirectory(updateDir);

				ZipUtil.unzip(constant.getRemoteUpdateFilePath());
			} catch (IOException e) {
				// A copy or unzip failure also counts as a failed download. The temp file is
				// deleted in the finally block either way.
				isDownloadSuc = false;
				logger.error("复制文件出错", e);
			} finally {
				FileUtils.deleteQuietly(tmpFile);
			}
		} finally {
			downloading = false;
		}
	}

	/**
	 * The cron expression comes from the app.cronJob property. Only packages whose meta strategy
	 * is INITIATIVE are run here; other strategies wait for an explicit execute call. Every
	 * exception is logged and swallowed, so the schedule keeps running.
	 */
	@Scheduled(cron = "${app.cronJob}")
	public void initiativeExecute() {
		try {
			logger.info("开始执行主动升级定时任务...");
			// 找包
			File updateFile = new File(constant.getRemoteUpdateFilePath());
			if (!updateFile.exists()) {
				logger.info("找不到升级包，任务终止");
				return;
			}
			// 找meta文件
			File metaFile = new File(constant.getRemoteMetaFilePath());
			if (!metaFile.exists()) {
				logger.info("找不到meta文件，任务终止");
				return;
			}
			String meta = FileUtils.readFileToString(metaFile, Charset.forName("UTF-8"));
			PkgMetaData pkgMetaData = JacksonUtil.fromJson(meta, PkgMetaData.class);
			if (pkgMetaData.getStrategy() == Strategy.INITIATIVE.getValue()) {
				ExecuteReq executeReq = new ExecuteReq();
				executeReq.setRemote(true);
				executeReq.setAppCode(pkgMetaData.getAppCode());
				executeReq.setVersionCode(pkgMetaData.getVersionCode());
				this.execute(executeReq);
			}
			logger.info("主动升级定时任务结束");
		} catch (Exception e) {
			logger.error("执行主动升级定时任务发生异常", e);
		}
	}

	/**
	 * Every path returns an ExecuteResp. On failure, errCode tells the stages apart: UPDATING or
	 * DOWNLOADING when busy, NO_PKG, ILLEGAL for a bad package, ROLL or FAIL after a failed
	 * script, and EXCEPTION for anything thrown.
	 */
	public ExecuteResp execute(ExecuteReq req) {
		ExecuteResp ret = new ExecuteResp();

		boolean isDelete = false;
		if (updating) {
			logger.error("有升级进程在执行，退出");
			ret.setSuccess(false);
			ret.setErrCode(ErrCode.UPDATING.getValue());
			return ret;
		}
		if (downloading) {
			logger.error("有下载任务在执行，退出");
			ret.setSuccess(false);
			ret.setErrCode(ErrCode.DOWNLOADING.getValue());
			return ret;
		}
		try {
			// The flag is set inside the try, so the finally block clears it even after an early
			// return.
			updating = true;
			logger.info("开始执行升级流程...");
			String zipfilePath = req.isRemote() ? constant.getRemoteUpdateFilePath()
					: constant.getLocalUpdateFilePath();
			Path zipfile_path = Paths.get(zipfilePath);
			// 检查升级包是否存在
			if (Files.notExists(zipfile_path)) {
				logger.error("没找到升级包，流程终止");
				ret.setSuccess(false);
				ret.setErrCode(ErrCode.NO_PKG.getValue());
				return ret;
			}

			// 解压更新包
			String dirPath = req.isRemote() ? constant.getRemoteUpdateDir() : constant.getLocalUpdateDir();
			FileUtils.deleteDirectory(new File(dirPath));// 清理之前升级包产生的解压文件
			ZipUtil.unzip(zipfilePath);

			// 检查升级所需的文件是否存在
			String update_file = dirPath + "/" + Constant.UPDATE_SCRIPT;
			String rollback_file = dirPath + "/" + Constant.ROLLBACK_SCRIPT;
			String json_file = dirPath + "/" + Constant.UPDATE_JSON;
			String update_script = "";
			String rollback_script = "";
			// The script suffix and command are chosen by OS. On any other OS neither branch runs,
			// the file paths get no suffix and the script commands stay empty.
			if (SystemUtils.IS_OS_LINUX) {
				update_file = update_file + ".sh";
				rollback_file = rollback_file + ".sh";
				update_script = "./update.sh";
				rollback_script = "./rollback.sh";
			} else if (SystemUtils.IS_OS_WINDOWS) {
				update_file = update_file + ".bat";
				rollback_file = rollback_file + ".bat";
				update_script = "update.bat";
				rollback_script = "rollback.bat";
			}
			Path update_path = Paths.get(update_file);
			Path rollback_path = Paths.get(rollback_file);
			Path json_path = Paths.get(json_file);
			// All three files must exist after unzipping; if any is missing the package is
			// rejected as ILLEGAL.
			if (Files.notExists(update_path) || Files.notExists(rollback_path) || Files.notExists(json_path)) {
				logger.error("没找到升级所需文件，流程终止");
				ret.setSuccess(false);
				ret.setErrCode(ErrCode.ILLEGAL.getValue());
				return ret;
			}

			String json = FileUtils.readFileToString(new File(json_file), Charset.forName("UTF-8"));
			logger.info("升级包信息：{}", json);
			// 判断版本是否符合
			UpdateInfo info = JacksonUtil.fromJson(json, UpdateInfo.class);
			if (info == null) {
				logger.error("update.json解析错误，流程终止");
				ret.setSuccess(false);
				ret.setErrCode(ErrCode.ILLEGAL.getValue());
				return ret;
			}
			// A package whose JSON has no appCode throws here and ends with the EXCEPTION code.
			if (!info.getAppCode().equals(req.getAppCode())) {
				logger.error("产品代码不符合，流程终止");
				ret.setSuccess(false);
				ret.setErrCode(ErrCode.ILLEGAL.getValue());
				return ret;
			}
			// Versions are compared as integers. For example, to "12" with a current version "11"
			// proceeds, while "11" against "11" is rejected; a non-numeric value throws and
			// becomes EXCEPTION.
			if (Integer.parseInt(info.getTo()) <= Integer.parseInt(req.getVersionCode())) {
				logger.error("版本代码小等于当前代码，流程终止");
				ret.setSuccess(false);
				ret.setErrCode(ErrCode.ILLEGAL.getValue());
				return ret;
			}

			// 开始升级
			logger.info("执行升级脚本...");
			List<String> update_cmds = new ArrayList<String>();
			// 升级日志文件名规则：update+当前时间
			String updateLogFile = String.format("%s/update%s.log",
					prop.getWorkDir().trim().replace(" ", "\" \"") + "/logs",
					DateFormatUtils.format(new Date(), "yyyyMMddHHmmss"));
			// Set only once validation has passed, so a package rejected above stays on disk; from
			// here on the finally block empties the package directory.
			isDelete = true;
			if (SystemUtils.IS_OS_LINUX) {
				// The script is made executable because it is invoked as ./update.sh, relative to
				// dirPath, which is passed to shellService.execute.
				shellService.executeShell("chmod +x " + update_file);
				update_cmds.add("sh");
				update_cmds.add("-c");
				// The shell sends both stdout and stderr into the timestamped log file.
				update_cmds.add(update_script + " > " + updateLogFile + " 2>&1");
			} else if (SystemUtils.IS_OS_WINDOWS) {
				update_cmds.add("cmd.exe");
				update_cmds.add("/C");
				update_cmds.add(update_script + " > " + updateLogFile + " 2>&1");
			}

			// 执行升级脚本
			Future<Integer> updateTask = shellService.execute(dirPath, update_cmds);

			// Polls isDone repeatedly until the script task finishes, then reads its integer exit
			// status; 0 means success.
			int updateStatus = -1;
			while (true) {
				if (updateTask.isDone()) {

					updateStatus = updateTask.get();
					break;
				}
			}
			if (updateStatus == 0) {
				logger.info("升级脚本执行成功！");
				ret.setSuccess(true);
				// 替换自身自动升级资源包
				File self_update_file = new File(dirPath + Constant.SELF_UPDATE_FILE);
				File self_update_destfile = new File(prop.getWorkDir() + Constant.SELF_UPDATE_FILE);
				// When the package carries the agent's own update resource, the resource is copied
				// into the work dir and a self-update is triggered.
				if (self_update_file.exists()) {
					FileUtils.copyFile(self_update_file, self_update_destfile);
					selfUpdateService.selfUpdate();
				}
			} else {
				logger.info("升级脚本执行失败，开始回滚...");
				// Rollback runs only after the update script exits non-zero, and uses the same
				// log-path quoting and polling as the update.
				String rollbackLogFile = String.format("%s/rollback%s.log",
						prop.getWorkDir().trim().replace(" ", "\" \"") + "/logs",
						DateFormatUtils.format(new Date(), "yyyyMMddHHmmss"));
				// 执行回滚
				List<String> rollback_cmds = new ArrayList<String>();
				if (SystemUtils.IS_OS_LINUX) {
					shellService.executeShell("chmod +x " + rollback_file);
					rollback_cmds.add("sh");
					rollback_cmds.add("-c");
					rollback_cmds.add(rollback_script + " > " + rollbackLogFile + " 2>&1");
				} else if (SystemUtils.IS_OS_WINDOWS) {
					rollback_cmds.add("cmd.exe");
					rollback_cmds.add("/C");
					rollback_cmds.add(rollback_script + " > " + rollbackLogFile + " 2>&1");
				}
				Future<Integer> rollbackTask = shellService.execute(dirPath, rollback_cmds);
				int rollbackStatus = -1;
				while (true) {
					if (rollbackTask.isDone()) {
						rollbackStatus = rollbackTask.get();
						break;
					}
				}
				// ROLL means the update failed but the rollback succeeded; FAIL means both failed.
				// success is false in both cases.
				if (rollbackStatus == 0) {
					logger.error("回滚成功！");
					ret.setSuccess(false);
					ret.setErrCode(ErrCode.ROLL.getValue());
				} else {
					logger.error("回滚失败！");
					ret.setSuccess(false);
					ret.setErrCode(ErrCode.FAIL.getValue());
				}
			}
			// 生成升级结果文件
			UpdateResult result = new UpdateResult();
			result.setAppCode(req.getAppCode());
			result.setFrom(req.getVersionCode());
			result.setSuccess(ret.isSuccess());
			result.setErrCode(ret.getErrCode());
			result.setTo(info.getTo());
			result.setVersion(info.getVersion());
			result.setUpdateTime(new Date());
			FileUtils.writeStringToFile(new File(constant.getResultFilePath()), JacksonUtil.toJson(result),
					Charset.forName("UTF-8"));
			return ret;
		} catch (Exception e) {
			logger.error("执行升级发生异常", e);
			ret.setSuccess(false);
			ret.setErrCode(ErrCode.EXCEPTION.getValue());
			return ret;
		} finally {
			updating = false;
			// Empties the whole directory that holds the package, but only after the scripts stage
			// was reached; a cleanup IOException is only logged.
			if (isDelete) {
				String zipfilePath = req.isRemote() ? constant.getRemoteUpdateFilePath()
						: constant.getLocalUpdateFilePath();
				File zipFile = new File(zipfilePath);
				String parentPath = zipFile.getParent() + "/";
				try {
					FileUtils.cleanDirectory(new File(parentPath));
				} catch (IOException e) {
					logger.error("清理目录失败", e);
				}
			}
		}
	}

	/**
	 * For a remote request the checks run in priority order: updating, downloading, last download
	 * failed, then READY only when both the unpacked dir and the package exist. For a local
	 * request, any state other than updating re-extracts the package each time. Any exception
	 * reports NOT_READY.
	 */
	public AgentStatus getAgentStatus(StatusReq req) {
		AgentStatus status = new AgentStatus();

		boolean isRemote = req.isRemote();
		String updateFilePath = isRemote ? constant.getRemoteUpdateFilePath() : constant.getLocalUpdateFilePath();
		String updateDirPath = isRemote ? constant.getRemoteUpdateDir() : constant.getLocalUpdateDir();
		File updateDir = new File(updateDirPath);
		File updateFile = new File(updateFilePath);
		try {
			// 检测状态
			if (isRemote) {
				if (updating) {
					status.setStatus(Status.UPDATING.getValue());
					status.setInfo(this.getUpdateInfo(isRemote));
				} else if (downloading) {
					status.setStatus(Status.DOWNLOADING.getValue());
				} else if (!isDownloadSuc) {
					status.setStatus(Status.DLFAIL.getValue());
				} else {
					if (updateDir.isDirectory() && updateFile.exists()) {
						status.setStatus(Status.READY.getValue());
						status.setInfo(this.getUpdateInfo(isRemote));
					} else {
						status.setStatus(Status.NOT_READY.getValue());
					}
				}
			} else {
				if (updating) {
					status.setStatus(Status.UPDATING.getValue());
					status.setInfo(this.getUpdateInfo(isRemote));
				} else {
					if (updateFile.exists()) {
						// 清理目录
						FileUtils.deleteDirectory(updateDir);
						ZipUtil.unzip(updateFilePath);
						status.setStatus(Status.READY.getValue());
						status.setInfo(this.getUpdateInfo(isRemote));
					} else {
						status.setStatus(Status.NOT_READY.getValue());
					}
				}
			}

		} catch (Exception e) {
			logger.error("", e);
			status.setStatus(Status.NOT_READY.getValue());
		}

		return status;
	}

	/**
	 * Returns null when no result file exists or reading it fails; otherwise returns whatever
	 * JacksonUtil parses.
	 */
	public UpdateResult getLatestUpdateResult() {
		// 检测结果文件
		try {
			File resultFile = new File(constant.getResultFilePath());
			if (!resultFile.exists()) {
				return null;
			}

			String result = FileUtils.readFileToString(resultFile, Charset.forName("UTF-8"));

			return JacksonUtil.fromJson(result, UpdateResult.class);
		} catch (IOException e) {
			logger.error("getLatestUpdateResult异常", e);
		}
		return null;
	}

	/**
	 * Returns an empty UpdateInfo when the JSON file is absent or unreadable, so status callers
	 * always receive an object from this path.
	 */
	private UpdateInfo getUpdateInfo(boolean isRemote) {
		UpdateInfo info = new UpdateInfo();
		String updateDirPath = isRemote ? constant.getRemoteUpdateDir() : constant.getLocalUpdateDir();
		try {
			File jsonFile = new File(updateDirPath + "/" + Constant.UPDATE_JSON);
			if (jsonFile.exists()) {
				String json = FileUtils.readFileToString(jsonFile, Charset.forName("UTF-8"));

				info = JacksonUtil.fromJson(json, UpdateInfo.class);
			}
		} catch (IOException e) {
			logger.error("getUpdateInfo异常", e);
		}
		return info;
	}

	/**
	 * Returns the hex MD5 of the file's contents, or null on any error; the stream is closed in
	 * finally, and close errors are ignored.
	 */
	private String getMd5(String filePath) {
		InputStream is = null;
		String md5 = null;
		try {
			is = new FileInputStream(filePath);
			md5 = DigestUtils.md5Hex(is);
		} catch (Exception e) {
			logger.error("getMd5 error", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return md5;
	}
}
