/*
 * Read-only record of one skill: its id, a usLevel value and its name, all set once by the
 * constructor.
 */
package com.lorrolix.master.bean;

public class Skill {
    int skillId;
    int usLevel;
    String skName;

    public Skill(int skillId, int usLevel, String skName) {
        this.skillId = skillId;
        this.usLevel = usLevel;
        this.skName = skName;
    }

    public int getSkillId() {
        return skillId;
    }

    public int getUsLevel() {
        return usLevel;
    }

    public String getSkName() {
        return skName;
    }

}
