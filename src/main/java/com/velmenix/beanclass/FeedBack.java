package com.velmenix.beanclass;

// The driver's rating of one rider of the current drive, sent to the backend when the drive ends
public class FeedBack {
    private String riderUserId, driverTripId, riderTripId, place;
    /**
     * Only rate can change after construction. The ids and place stay fixed.
     */
    private float rate;

    /**
     * rate comes fourth, before place. All the other arguments are strings, so their order is not
     * checked.
     */
    public FeedBack(String riderUserId, String driverTripId, String riderTripId, float rate, String place) {
        this.riderUserId = riderUserId;
        this.driverTripId = driverTripId;
        this.riderTripId = riderTripId;
        this.rate = rate;
        this.place = place;
    }

    public String getRiderUserId() {
        return riderUserId;
    }

    public String getDriverTripId() {
        return driverTripId;
    }

    public String getRiderTripId() {
        return riderTripId;
    }

    public String getPlace() {
        return place;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }
}
