package com.calvotor.sgn.sgnfw.common.actplugin;

/**
 * Implemented by a plug-in that wants the activity's onResume.
 */
public interface CallbackOnResume {
    void onResume();
}
