/*
 * Adds nothing to BaseAppManager; AppContext uses it to find the current activity.
 */
package com.belretro.yjxchuan;

import com.belretro.androidcore.BaseAppManager;

public class AppManager extends BaseAppManager {
}
