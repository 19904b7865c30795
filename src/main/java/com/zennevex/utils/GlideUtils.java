package com.zennevex.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.daltenix.Account.UserInfo;

/**
 * Image loading through Glide.
 */
public class GlideUtils {

    // The signed-in user's picture; without one the view keeps the icon its layout gives it.
    public static void showUserIcon(Context context, ImageView imageView) {
        String headPic = UserInfo.getInstance().mHeadPic;
        if (TextUtils.isEmpty(headPic)) {
            return;
        }
        Glide.with(context).load(headPic).placeholder(imageView.getDrawable())
                .error(imageView.getDrawable()).into(imageView);
    }
}
