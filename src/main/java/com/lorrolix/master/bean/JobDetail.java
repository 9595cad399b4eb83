/*
 * Read-only record of one job: family id, status text, job id, service name and parent service
 * name, a type, start and end time strings, a parent service id and the list of Menu items
 * attached to the job.
 */
package com.lorrolix.master.bean;

import java.util.ArrayList;

/**
 * No equals or hashCode override, so two instances with identical fields still count as different
 * entries in InPlan.setJobDetail.
 */
public class JobDetail {
    int familyId;
    String jobStatus;
    int jobId;
    String serviceName;
    String serviceParentName;
    int jType;

    String jStarttime;
    String jEndtime;
    int sParent;
    ArrayList<Menu> jobMenu;

    public JobDetail(int familyId, String jobStatus, int jobId, String serviceName, String serviceParentName, int jType, String jStarttime, String jEndtime, int sParent, ArrayList<Menu> jobMenu) {
        this.familyId = familyId;
        this.jobStatus = jobStatus;
        this.jobId = jobId;
        this.serviceName = serviceName;
        this.serviceParentName = serviceParentName;
        this.jType = jType;
        this.jStarttime = jStarttime;
        this.jEndtime = jEndtime;
        this.sParent = sParent;
        this.jobMenu = jobMenu;
    }

    public int getFamilyId() {
        return familyId;
    }

    public String getJobStatus() {
        return jobStatus;
    }

    public int getJobId() {
        return jobId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceParentName() {
        return serviceParentName;
    }

    public int getjType() {
        return jType;
    }

    public String getjStarttime() {
        return jStarttime;
    }

    public String getjEndtime() {
        return jEndtime;
    }

    public int getSParent() {
        return sParent;
    }

    /**
     * Returns the list the constructor received rather than a copy, so callers share it and can
     * modify it.
     */
    public ArrayList<Menu> getJobMenu() {
        return jobMenu;
    }
}
