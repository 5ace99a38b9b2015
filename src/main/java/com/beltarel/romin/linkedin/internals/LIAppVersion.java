/*
 * Checks whether the LinkedIn app package is installed with a version code of at least
 * BuildConfig.LI_APP_SUPPORTED_VER_CODE (123); the public method supplies the fixed package name
 * to a private check.
 */
package com.beltarel.romin.linkedin.internals;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

/**
 * Class responsible for getting installed LinkedIn application checks: whether it is installed or not, version code
 */
public class LIAppVersion {

    public static final String LI_APP_PACKAGE_NAME = "com.linkedin.android";

    public static boolean isLIAppCurrent(@NonNull Context ctx) {
        return isLIAppCurrent(ctx, LI_APP_PACKAGE_NAME);
    }

    private static boolean isLIAppCurrent(@NonNull Context context, @NonNull String packageName) {

        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);

            // An installed version below 123 skips this return and reaches the final false; a
            // missing package makes getPackageInfo throw NameNotFoundException, which also yields
            // false.
            if (packageInfo.versionCode >= BuildConfig.LI_APP_SUPPORTED_VER_CODE)
                return true;

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return false;
    }

}
