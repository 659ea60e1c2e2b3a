/*
 * Stores seven values fixed by its constructor and exposes five of them through getters; it has no
 * setters.
 */
package com.velmenix.beanclass;

// A corporate entity or tech park a user can sign up under
public class Entity {
    private String corp, corpEmail, corpCode, segCode, segName;
    /**
     * These are boxed Booleans and can be null, so unboxing getEmpIdFlag() in a condition throws
     * NullPointerException when it is null.
     */
    private Boolean parkFlag, empIdFlag;

    public Entity(String corp, String corpEmail, String corpCode, String segCode, String segName, Boolean parkFlag, Boolean empIdFlag) {
        this.corp = corp;
        this.corpEmail = corpEmail;
        this.corpCode = corpCode;
        this.segCode = segCode;
        this.segName = segName;
        this.parkFlag = parkFlag;
        this.empIdFlag = empIdFlag;
    }

    public String getCorp() {
        return corp;
    }

    public String getCorpEmail() {
        return corpEmail;
    }

    public String getCorpCode() {
        return corpCode;
    }

    public String getSegCode() {
        return segCode;
    }

    public Boolean getEmpIdFlag() {
        return empIdFlag;
    }
}
