package com.velmenix.beanclass;

import java.io.Serializable;

// One cost slab: from kmsStart to kmsEnd kilometres the cost is cost
public class SlabRates implements Serializable {
    /**
     * These are boxed, so they stay null until set. Unboxing an unset value throws
     * NullPointerException.
     */
    private Double cost, kmsStart, kmsEnd;

    public Double getCost() {
        return cost;
    }

    public void setCost(Double cost) {
        this.cost = cost;
    }

    public Double getKmsStart() {
        return kmsStart;
    }

    public void setKmsStart(Double kmsStart) {
        this.kmsStart = kmsStart;
    }

    public Double getKmsEnd() {
        return kmsEnd;
    }

    public void setKmsEnd(Double kmsEnd) {
        this.kmsEnd = kmsEnd;
    }
}
