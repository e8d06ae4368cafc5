package com.calvotor.sgn.sgnfw.common.actplugin;

import android.os.Bundle;

/**
 * Implemented by a plug-in that wants the activity's onCreate.
 */
public interface CallbackOnCreate {
    void onCreate(Bundle savedInstanceState);
}
