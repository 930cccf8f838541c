/*
 * Exposes the agent's update operations as JSON HTTP endpoints under /updateIntf/v1. Each handler
 * passes its request body to UpdateService and returns that service's result unchanged, and
 * cross-origin requests are accepted on every endpoint.
 */
package com.prirarix.op.agent.web;

import com.prirarix.op.agent.model.AgentStatus;
import com.prirarix.op.agent.model.AppInfo;
import com.prirarix.op.agent.model.ExecuteReq;
import com.prirarix.op.agent.model.ExecuteResp;
import com.prirarix.op.agent.model.StatusReq;
import com.prirarix.op.agent.model.UpdateResult;
import com.prirarix.op.agent.service.UpdateService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("/updateIntf/v1")
public class UpdateIntfController {

    @Autowired
    private UpdateService updateService;

    /**
     * The handler returns void, so a successful call yields an empty response body whatever the
     * check finds.
     */
    @PostMapping("checkUpdate")
    public void checkUpdate(@RequestBody AppInfo info) {
        updateService.checkCloudUpdate(info);
    }

    @PostMapping("status")
    public AgentStatus status(@RequestBody StatusReq req) {
        return updateService.getAgentStatus(req);
    }

    @PostMapping("execute")
    public ExecuteResp execute(@RequestBody ExecuteReq req) {
        return updateService.execute(req);
    }

    /**
     * This is the only GET endpoint, and it takes no input.
     */
    @GetMapping("latestUpdate")
    public UpdateResult latestUpdate() {
        return updateService.getLatestUpdateResult();
    }
}
