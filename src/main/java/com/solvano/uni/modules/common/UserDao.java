/*
 * Keeps the current user's id and name as two preference entries through BaseDao; a user counts as
 * logged in only while both entries are non-empty.
 */
package com.solvano.uni.modules.common;

import android.content.Context;

import com.solvano.uni.utils.StringUtils;

public class UserDao extends BaseDao {

    private Context context;
    public final static String USER_ID = "USER_ID";
    public final static String USER_NAME = "USER_NAME";

    //构造函数
    public UserDao(Context context) {
        this.context = context;
    }

    //查找用户
    public User findCurrent() {
        String id = find(context, USER_ID);
        String username = find(context, USER_NAME);
        // If either entry is missing or empty, no user is returned, so a half-saved user reads as
        // logged out.
        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(username)) {
            return null;
        }
        return new User(id, username);
    }

    //判断是否登录,判断currentUser是否为null.
    public boolean isLogin() {
        return findCurrent() != null;
    }

    //保存用户
    public void save(User user) {
        // Passing null logs out by removing both entries.
        if (user == null)
            clear();
        else {
            String id = user.getId();
            String userName = user.getName();
            // A null id or name removes that key through BaseDao.save, which then makes
            // findCurrent return null.
            save(context, USER_ID, id);
            save(context, USER_NAME, userName);
        }
    }

    //清除用户
    public void clear() {
        delete(context, USER_ID);
        delete(context, USER_NAME);
    }

}
