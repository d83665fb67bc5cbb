package com.veldaren.rocketl;

/** The launcher grid: icon size in dp and the number of columns of a row. */
public class InvariantDeviceProfile {
    public float iconSize = 48;
    public int numColumns = 5;
}
