/*
 * Carries three int job ids: previous, current and next. Each starts at 0 and is stored as given,
 * so nothing checks their order or that they differ, and an id that was never set reads as 0.
 */
package com.bralanex.driverapp.pojo;

public class PrevNextJobInfo {
    private int prevJobId;
    private int currentJobId;
    private int nextJobId;

    public int getPrevJobId() {
        return prevJobId;
    }

    public void setPrevJobId(int prevJobId) {
        this.prevJobId = prevJobId;
    }

    public int getCurrentJobId() {
        return currentJobId;
    }

    public void setCurrentJobId(int currentJobId) {
        this.currentJobId = currentJobId;
    }

    public int getNextJobId() {
        return nextJobId;
    }

    public void setNextJobId(int nextJobId) {
        this.nextJobId = nextJobId;
    }
}
