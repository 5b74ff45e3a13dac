/*
 * Holds one user's profile summary for Gson: id, nickname, portrait image, a content id, a follow
 * flag, follower and like counts, and a list of UserGeneratedContent. @SerializedName maps
 * userName, totalConcernPeopleCount and totalAppreciateCount to the JSON keys nickName,
 * totalConcern and totalAppreciate.
 */
package com.lorririx.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserDetailInfo {

    // 分享者的用户ID
    private String userId;

    // 分享者的用户昵称
    @SerializedName("nickName")
    private String userName;

    // 分享者的用户头像
    private String portraitImage;

    // 当前这条分享信息的content ID
    @Expose(serialize = false)
    private String contentId;

    // 当前用户是否已经被该分享者关注了，1：已经被关注，0：没有被关注
    private int isConcerned;

    // 该分享者一共被多少人关注了
    @SerializedName("totalConcern")
    private int totalConcernPeopleCount;

    // 该分享者一共点过多少次赞
    @SerializedName("totalAppreciate")
    private int totalAppreciateCount;
    
    // 该分享者的分享列表
    private ArrayList<UserGeneratedContent> ugcList;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPortraitImage() {
        return portraitImage;
    }

    public void setPortraitImage(String userPortraitImage) {
        this.portraitImage = userPortraitImage;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * Returns the int as stored, 1 for followed and 0 for not, so test it with == 1.
     */
    public int isConcerned() {
        return isConcerned;
    }

    public void setConcerned(int isConcerned) {
        this.isConcerned = isConcerned;
    }

    public int getTotalAppreciateCount() {
        return totalAppreciateCount;
    }

    /**
     * Sets totalAppreciateCount, the field Gson fills from totalAppreciate.
     */
    public void setTotalAppreciateCountunt(int totalAppreciateCount) {
        this.totalAppreciateCount = totalAppreciateCount;
    }

    public int getTotalConcernPeopleCount() {
        return totalConcernPeopleCount;
    }

    public void setTotalConcernPeopleCount(int totalConcernPeopleCount) {
        this.totalConcernPeopleCount = totalConcernPeopleCount;
    }

    public ArrayList<UserGeneratedContent> getUgcList() {
        return ugcList;
    }

    /**
     * Stores the given list itself, so later changes to it show through getUgcList.
     */
    public void setUgcList(ArrayList<UserGeneratedContent> ugcList) {
        this.ugcList = ugcList;
    }

}
