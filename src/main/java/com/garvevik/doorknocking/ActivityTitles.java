package com.garvevik.doorknocking;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at the index of R.array.activity_000_classes, whose entries are
     * relative to the package. An unknown index gives the app's label.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();

        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName name = new ComponentName(context,
                    context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }

        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
