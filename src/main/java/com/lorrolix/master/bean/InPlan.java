/*
 * Collects distinct JobDetail entries plus two one-way flags, in-plan and out-plan, which can be
 * set but never cleared; count folds both flags into one code.
 */
package com.lorrolix.master.bean;

import java.util.ArrayList;

public class InPlan {
    ArrayList<JobDetail> aljds = new ArrayList<>();
    boolean isInPlan = false;
    boolean isOutPlan = false;

    public InPlan() {
    }

    public void setInPlan() {
        this.isInPlan = true;
    }

    public void setOutPlan() {
        this.isOutPlan = true;
    }

    public boolean isInPlan() {
        return isInPlan;
    }

    public boolean isOutPlan() {
        return isOutPlan;
    }

    /**
     * Encodes the flags as a sum: in-plan adds 1 and out-plan adds 2, so both gives 3 and neither
     * gives 0.
     */
    public int count() {
        if (isInPlan) {
            if (isOutPlan) {
                return 3;
            } else {
                return 1;
            }
        } else if (isOutPlan) {
            return 2;
        } else {
            return 0;
        }

    }

    /**
     * Appends jd only when no stored entry equals it; JobDetail keeps Object's equals, so the same
     * instance passed twice is stored once.
     */
    public void setJobDetail(JobDetail jd) {
        boolean isIn = false;
        for(int i=0;i<aljds.size();i++) {
            if (aljds.get(i).equals(jd)) {
                isIn = true;
                break;
            }
        }
        if(!isIn){
            aljds.add(jd);
        }

    }

    public ArrayList<JobDetail> getJobDetails() {
        return aljds;
    }
}
