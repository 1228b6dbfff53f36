/*
 * Looks up a screen's class name in a string array, resolves that activity's label through the
 * package manager, and falls back to the application label.
 */
package com.torvevio.soudan.sonlikaer;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityNames
{
    private ActivityNames()
    {
    }

    /**
     * The label of the app's screen at index in R.array.activity_000_classes, or the app's own
     * label for an index outside that list, such as -1.
     */
    static String getName(Context context, int index)
    {
        PackageManager packageManager = context.getPackageManager();
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < names.length)
        {
            try
            {
                // Array entries are relative to the package, so the package name and a dot are put
                // in front; for example, "Home" becomes the package name followed by ".Home".
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + names[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // A listed class that the package manager can't find falls through to the app's
                // label below.
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
