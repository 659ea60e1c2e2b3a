/*
 * Holds the five account strings given to its constructor and exposes four of them through
 * getters; it has no setters, so an instance never changes after it is created.
 */
package com.velmenix.beanclass;

// A bank account the user added for withdrawals
public class Bank {
    private String holderName, bankName, IFSCCode, accNum, id;

    /**
     * Stores the arguments as given, nulls included.
     */
    public Bank(String holderName, String bankName, String IFSCCode, String accNum, String id) {
        this.holderName = holderName;
        this.bankName = bankName;
        this.IFSCCode = IFSCCode;
        this.accNum = accNum;
        this.id = id;
    }

    public String getBankName() {
        return bankName;
    }

    public String getIFSCCode() {
        return IFSCCode;
    }

    public String getAccNum() {
        return accNum;
    }

    public String getId() {
        return id;
    }
}
