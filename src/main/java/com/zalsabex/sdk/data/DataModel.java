/*
 * Plain result holders the SDK hands back to the game. Each result type carries a flag with a
 * GGErrorCode value next to its data. The lists in FriendGroup start empty, so code can add to
 * them without a null check.
 */
package com.zalsabex.sdk.data;

import java.util.ArrayList;
import java.util.List;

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

    /** The app's friends, grouped by platform. */
    public static class FriendGroupsRet {
        public int flag;
        public List<FriendGroup> groups;
    }

    public static class FriendGroup {
        public int platform;
        /**
         * Both lists start empty rather than null.
         */
        public List<String> ids = new ArrayList<>();
        public List<IdInfo> idInfoList = new ArrayList<>();
    }

    public static class IdInfo {
        public String openId;
        public long uid;
    }

    /** The asked friends' details. */
    public static class GroupFriendsInfoRet {
        public int flag;
        public List<GroupUserInfo> info;
    }

    public static class GroupUserInfo {
        public int platform;
        public String openID;
        public String nickName;
        public String iconURL;
        public int gender;
    }
}
