/*
 * A RecordModel whose dubbing data comes from a match. It adds the match id, the question number
 * and three phase strings, and it inherits RecordModel's getters, which put Constants.baseImageUrl
 * in front of the url and image paths.
 */
package com.up72.childrendub.model;

/**
 *
 *     该配音数据来自于比赛
 *
 */
public class MatchModel extends RecordModel {

    private int ssId;//比赛主Id
    private int materiralId;//配音第几题
    private String procedurePhases;//何时比赛
    private String currentPhases;//当前为该比赛的第几阶段
    private String stage;//比赛阶段

    public int getSsId() {
        return ssId;
    }

    public void setSsId(int ssId) {
        this.ssId = ssId;
    }

    public int getMateriralId() {
        return materiralId;
    }

    public void setMateriralId(int materiralId) {
        this.materiralId = materiralId;
    }

    public String getProcedurePhases() {
        return procedurePhases;
    }

    public void setProcedurePhases(String procedurePhases) {
        this.procedurePhases = procedurePhases;
    }

    public String getCurrentPhases() {
        return currentPhases;
    }

    public void setCurrentPhases(String currentPhases) {
        this.currentPhases = currentPhases;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    /**
     * Leaves stage out and appends RecordModel's text after the closing brace, for example
     * MatchModel{ssId=1, materiralId=2, procedurePhases='a', currentPhases='b'} RecordModel{...}.
     */
    @Override
    public String toString() {
        return "MatchModel{" +
                "ssId=" + ssId +
                ", materiralId=" + materiralId +
                ", procedurePhases='" + procedurePhases + '\'' +
                ", currentPhases='" + currentPhases + '\'' +
                "} " + super.toString();
    }
}
