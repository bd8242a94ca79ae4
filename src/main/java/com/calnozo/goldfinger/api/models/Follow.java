/*
 * Gson-mapped follow result: a nested target user with username and follower count, plus a
 * top-level "users_i_follow_count" value.
 */
package com.calnozo.goldfinger.api.models;

import com.google.gson.annotations.SerializedName;

/**
 * Follow model.
 */
public class Follow {

  static public class TargetUser {
    @SerializedName("username")
    String username;

    @SerializedName("users_following_me_count")
    int usersFollowingCount;
  }

  @SerializedName("target_user")
  TargetUser targetUser;

  @SerializedName("users_i_follow_count")
  int usersIFollowCount;

}
