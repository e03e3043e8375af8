package com.zalsabex.sdk.data;

/**
 * What the SDK's calls answer the game with; flag is GGErrorCode's code.
 */
public class DataModel {

    /** The signed-in account's info. */
    public static class UserInfoRet {
        public int flag;
        public UserInfo userInfo;
    }

    public static class UserInfo {
        public String openID;
    }
}
