package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * Implemented by a plug-in that wants the activity's onStart.
 */
public interface CallbackOnStart {
    void onStart();
}
