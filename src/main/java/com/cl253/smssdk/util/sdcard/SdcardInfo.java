/*
 * Describes one storage volume found by SdcardManager.Load: its path, whether it is local or
 * removable, its partition reference, its filesystem, and df space figures.
 */
package com.cl253.smssdk.util.sdcard;

/**
 *
 * Sdcard信息类
 *
 */
public class SdcardInfo {
    public String MountPoint = "";
    public String MountName = "";
    public boolean IsMount = false;
    public boolean IsLocal = false;
    public String FileSystem = "";
    public long Available = 0;
    public long Used = 0;

    /**
     * Set only by Clear; no shown code sets it back to false.
     */
    private boolean empty = false;

    public void Clear() {
        empty = true;
        MountPoint = "";
        MountName = "";
        IsMount = false;
        IsLocal = false;
        FileSystem = "";
        Available = 0;
        Used = 0;
    }

    public boolean IsEmpty() {
        return this.empty;
    }

}
