package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * Base class of a plug-in that follows an activity's lifecycle. Building one registers it with the
 * hook, which then hands it each lifecycle event whose Callback interface it implements.
 */
public abstract class ActivityPlugin {

    public ActivityPlugin(ActivityPluginHook pluginHook) {
        pluginHook.register(this);
    }
}
