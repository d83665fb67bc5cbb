package com.veldaren.rocketl;

import com.veldaren.rocketl.experiments.ExperimentManager;

/** Process-wide launcher state, made on first use from LauncherApp.application. */
public class LauncherAppState {
    private static LauncherAppState instance;
    private final ExperimentManager experimentManager;
    /** Set while the messenger walkthrough has sent the user to make the app the default launcher. */
    private boolean walkthroughFromSmsShowFlag;
    public AppFilter mAppFilter = new AppFilter();

    private LauncherAppState() {
        experimentManager = new ExperimentManager(LauncherApp.application);
    }

    public static synchronized LauncherAppState getInstance() {
        if (instance == null) {
            instance = new LauncherAppState();
        }
        return instance;
    }

    public ExperimentManager getExperimentManager() {
        return experimentManager;
    }

    public void setWalkthroughFromSmsShowFlag(boolean flag) {
        walkthroughFromSmsShowFlag = flag;
    }
    public final InvariantDeviceProfile invariantDeviceProfile = new InvariantDeviceProfile();
}
