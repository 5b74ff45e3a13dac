/*
 * Holds the current user's three totals, named concern, issue and collect, as strings mapped by
 * Gson from myTotalConcern, myTotalIssue and myTotalCollect. Because they are strings, they must
 * be parsed before any arithmetic, and a missing key leaves its field null.
 */
package com.lorririx.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 登录后请求我的信息返回的数据
 * 
 *
 */
public class UserLoginInfo {

    @SerializedName("myTotalConcern")
    private String totalConcern;

    @SerializedName("myTotalIssue")
    private String totalIssue;

    @SerializedName("myTotalCollect")
    private String totalCollect;

    public String getTotalConcern() {
        return totalConcern;
    }

    public void setTotalConcern(String totalConcern) {
        this.totalConcern = totalConcern;
    }

    public String getTotalIssue() {
        return totalIssue;
    }

    public void setTotalIssue(String totalIssue) {
        this.totalIssue = totalIssue;
    }

    public String getTotalCollect() {
        return totalCollect;
    }

    public void setTotalCollect(String totalCollect) {
        this.totalCollect = totalCollect;
    }

    @Override
    public String toString() {
        return "UserLoginInfo [totalConcern=" + totalConcern + ", totalIssue="
                + totalIssue + ", totalCollect=" + totalCollect + "]";
    }
}
