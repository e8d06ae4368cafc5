package com.calvotor.sgn.sgnfw.common.actplugin;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an activity and the plug-ins registered on it. The activity hands its lifecycle events to
 * the hook, and the hook hands each one, in registration order, to every plug-in that implements
 * the matching Callback interface.
 */
public class ActivityPluginHook {

    private final Activity mActivity;

    private final List<ActivityPlugin> mPlugins = new ArrayList<>();

    public ActivityPluginHook(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    void register(ActivityPlugin plugin) {
        mPlugins.add(plugin);
    }

    public void onCreate(Bundle savedInstanceState) {
        for (ActivityPlugin plugin : mPlugins) {
            if (plugin instanceof CallbackOnCreate) {
                ((CallbackOnCreate) plugin).onCreate(savedInstanceState);
            }
        }
    }

    public void onStart() {
        for (ActivityPlugin plugin : mPlugins) {
            if (plugin instanceof CallbackOnStart) {
                ((CallbackOnStart) plugin).onStart();
            }
        }
    }

    public void onResume() {
        for (ActivityPlugin plugin : mPlugins) {
            if (plugin instanceof CallbackOnResume) {
                ((CallbackOnResume) plugin).onResume();
            }
        }
    }

    public void onDestroy() {
        for (ActivityPlugin plugin : mPlugins) {
            if (plugin instanceof CallbackOnDestroy) {
                ((CallbackOnDestroy) plugin).onDestroy();
            }
        }
    }
}
