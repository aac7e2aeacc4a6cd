/*
 * Finds the device's storage volumes by running shell commands and parsing their text output, then
 * publishes the results in static fields. Load reads /proc/partitions, a vold or fstab mount
 * table, directory listings and busybox df output, then merges and filters them into mSdcardList.
 * It finishes by testing each volume for writability and storing the passing paths in
 * mSdcardWorkPath. The Get* lookups and Remount read those lists, so Load must have run first;
 * until then mSdcardList is null.
 */
package com.cl253.smssdk.util.sdcard;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.cl253.smssdk.util.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 *
 * Sdcard管理类
 * <p>
 * 需要配合busybox命令
 *
 */
@SuppressLint("DefaultLocale")
public class SdcardManager {
    private static final String TAG = SdcardManager.class.getSimpleName();

    public static String DataLocalPath = "/data/local/tmp";
    /**
     * Set at the end of Load to a comma-joined trace of raw command output plus one entry per
     * final volume. Each volume entry looks like ",sdcard:/mnt/sdcard-97744-4028800-true-5-true",
     * which is name, available, used, local, MountPoint and mounted.
     */
    public static String SdcardInfomation;
    /**
     * Location of the busybox binary that Load uses for df; Remount instead runs busybox from the
     * command search path.
     */
    public static String BusyboxPath = "/data/local/tmp/busybox";

    /**
     * MountNames that passed the write test, in mSdcardList order; rebuilt on every Load.
     */
    public static ArrayList<String> mSdcardWorkPath;
    /**
     * Final volume list from the last Load; null until Load has run.
     */
    public static ArrayList<SdcardInfo> mSdcardList;

    @SuppressLint("DefaultLocale")
    public static void Load() {
        String result;
        String execResult = "";

        result = SdCardShellUtil.execute("cat", "/etc/vold.conf", "/");

        ArrayList<SdcardInfo> sdcardlist = new ArrayList<SdcardInfo>();

        execResult += "partitions:";
        String partitions = SdCardShellUtil.execute("cat", "/proc/partitions", "/");
        execResult += partitions;
        String devicevalue = "";

        if (!TextUtils.isEmpty(partitions)) {
            // Splitting on "\n+" drops blank lines.
            String[] partitionslist = partitions.split("\n+");
            ArrayList<String> devicename = new ArrayList<String>();

            for (int i = 0; i < partitionslist.length; i++) {
                // Each /proc/partitions row has four columns: major, minor, block count and name.
                // Rows with major 179 and a seven-character name containing mmcblk, such as
                // mmcblk1, are taken as whole MMC devices. The header row also has four columns
                // but fails the 179 test.
                String[] disklist = partitionslist[i].trim().split("\\s+");
                if (disklist.length == 4) {
                    if (disklist[0].equals("179") && disklist[3].length() == 7 && disklist[3].contains("mmcblk")) {
                        devicename.add(disklist[3]);
                    }
                }
            }
            // 取第一个只有一个分区的块设备的分区名
            if (devicename.size() > 0) {
                // Example: partitions mmcblk0p1 to mmcblk0p5 and mmcblk1p1 give mmcblk0 a count of
                // 5, so it is passed over. They give mmcblk1 a count of 1, so devicevalue becomes
                // mmcblk1p1. If no device has exactly one partition, devicevalue stays "".
                for (int j = 0; j < devicename.size(); j++) {
                    int count = 0;
                    String mmcblk = "";
                    for (int i = 0; i < partitionslist.length; i++) {
                        String[] list = partitionslist[i].trim().split("\\s+");
                        if (list.length == 4) {
                            if (list[0].equals("179") && list[3].length() > 7 && list[3].contains(devicename.get(j))) {
                                count++;
                                mmcblk = list[3];
                            }
                        }
                    }
                    if (count == 1) {
                        devicevalue = mmcblk;
                        break;
                    }
                }

            }
        }


        boolean bSlave = false;
        // The getprop output is matched below only by substring, so a trailing newline does not
        // matter.
        String model = SdCardShellUtil.execute("getprop", "ro.product.model", "/");

        // For the two named models, internal_sd.fstab is tried first, with vold.fstab as the
        // fallback. Other devices try vold.fstab, then internal_sd.fstab, then external_sd.fstab.
        // A missing file is detected from the error text cat prints, which reaches result because
        // execute merges stderr.
        if (model != null && (model.contains("U9510") || model.contains("C8813Q"))) {
            bSlave = true;
            result = SdCardShellUtil.execute("cat", "/etc/internal_sd.fstab", "/");
            if (result != null && result.contains("No such file or directory")) {
                bSlave = false;
                //如果文件不存在，执行其他的
                result = SdCardShellUtil.execute("cat", "/etc/vold.fstab", "/");
            }
        } else {
            result = SdCardShellUtil.execute("cat", "/etc/vold.fstab", "/");
            if (result != null && result.contains("No such file or directory")) {
                bSlave = true;
                result = SdCardShellUtil.execute("cat", "/etc/internal_sd.fstab", "/");
            }
            if (result != null && result.contains("No such file or directory")) {
                bSlave = true;
                result = SdCardShellUtil.execute("cat", "/etc/external_sd.fstab", "/");
            }
        }

        execResult += ",result:" + result;

        if (IsValidate(result)) {
            String[] lines = result.split("\n+");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                // Only dev_mount lines count, and a line is treated as commented out only when #
                // is its first character.
                if (line.contains("dev_mount") && line.indexOf("#") != 0) {
                    String[] values = line.trim().split("\\s+");
                    // Fields are dev_mount, label, mount path, partition and optional device
                    // paths. Lines with exactly four fields are kept; when a fifth field exists,
                    // it must contain mmc.
                    if (values.length >= 4) {
                        if (!(values.length > 4 && !values[4].contains("mmc"))) {
                            SdcardInfo sdcard = new SdcardInfo();
                            sdcard.IsMount = false;
                            sdcard.Available = 0;
                            sdcard.Used = 0;
                            // A partition of "auto" marks a removable card; any other value marks
                            // local storage, and only a numeric partition is kept in MountPoint.
                            // Example: "dev_mount sdcard /mnt/sdcard 5 /devices/platform/mmc_host"
                            // gives MountName /mnt/sdcard, MountPoint 5 and IsLocal true.
                            if (values[3].equals("auto")) {
                                sdcard.IsLocal = false;
                            } else {
                                //如果是数字，说明是路径
                                if (values[3].matches("[0-9]+")) {
                                    sdcard.MountPoint = values[3];
                                } else {
                                    sdcard.MountPoint = "";
                                }
                                sdcard.IsLocal = true;
                            }

                            // The mount path is cut at its first colon, so "/mnt/sdcard:x" becomes
                            // "/mnt/sdcard".
                            String path = values[2].split(":")[0];
                            sdcard.MountName = path;

                            // Paths are compared without regard to case. A later local entry
                            // replaces an earlier one with the same path, while a later removable
                            // entry is dropped, so the local entry wins whatever order the lines
                            // come in.
                            boolean exist = false;
                            for (int p = 0; p < sdcardlist.size(); p++) {
                                if (path.equalsIgnoreCase(sdcardlist.get(p).MountName)) {
                                    if (sdcard.IsLocal) {
                                        sdcardlist.set(p, sdcard);
                                    }
                                    exist = true;
                                }
                            }

                            if (!exist) {
                                sdcardlist.add(sdcard);
                            }
                        }
                    }
                }
            }
        }

        boolean bLocalSDcardExist = false;
        boolean bExternalSDExist = false;
        boolean bSdExist = false;
        // Looks for a removable entry and for one named /sdcard, which decide below whether
        // /sdcard is added and how it is classed.
        for (int i = 0; i < sdcardlist.size(); i++) {
            SdcardInfo info = sdcardlist.get(i);
            if (info.IsLocal) {
                bLocalSDcardExist = true;
            }

            if (!info.IsLocal) {
                bExternalSDExist = true;
            }

            if (info.MountName.toLowerCase().equals("/sdcard")) {
                bSdExist = true;
            }
        }

        //如果没有sdcard,增加
        if (bSdExist == false) {
            // /sdcard is added only when ls output shows neither a missing path nor a permission
            // error. It is classed as local when the table already held a removable card, and as
            // removable otherwise.
            String sdcardinfo = SdCardShellUtil.execute("ls", "/sdcard", "/");
            if (sdcardinfo != null && !sdcardinfo.contains("No such file or directory")
                    && !sdcardinfo.contains("Permission denied")) {
                SdcardInfo sdcard = new SdcardInfo();
                sdcard.IsMount = false;
                sdcard.Available = 0;
                sdcard.Used = 0;

                if (bExternalSDExist) {
                    sdcard.IsLocal = true;
                } else {
                    sdcard.IsLocal = false;
                }

                sdcard.MountName = "/sdcard";
                sdcardlist.add(sdcard);
            }
        }

        // The flag is reused to check the list for /emmc; an /emmc added below is always classed
        // as local.
        bSdExist = false;
        for (int i = 0; i < sdcardlist.size(); i++) {
            SdcardInfo info = sdcardlist.get(i);
            if (info.MountName.toLowerCase().equals("/emmc")) {
                bSdExist = true;
            }
        }

        //如果没有emmc,增加
        if (bSdExist == false) {
            String sdcardinfo = SdCardShellUtil.execute("ls", "/emmc", "/");
            if (sdcardinfo != null && !sdcardinfo.contains("No such file or directory")
                    && !sdcardinfo.contains("Permission denied")) {
                SdcardInfo sdcard = new SdcardInfo();
                sdcard.IsMount = false;
                sdcard.Available = 0;
                sdcard.Used = 0;
                sdcard.IsLocal = true;
                sdcard.MountName = "/emmc";
                sdcardlist.add(sdcard);
            }
        }

        String cmdString = BusyboxPath;

        // Whole-system df output is only logged; it is not used to fill any volume.
        String dfResult = SdCardShellUtil.adbshellexecute(cmdString + " df");
        execResult += ",dfresult:" + dfResult;

        for (int i = 0; i < sdcardlist.size(); i++) {
            SdcardInfo sdcard = sdcardlist.get(i);

            // The command string is split on whitespace and only stdout is captured. An empty
            // result passes IsValidate, but the parser finds no numbers in it, so the zeroed space
            // figures stay.
            String mstr = SdCardShellUtil.adbshellexecute(cmdString + " df " + sdcard.MountName);
            execResult += "," + sdcard.MountName + ":" + mstr;

            if (IsValidate(mstr)) {
                if (mstr == null || mstr.contains("can't find mount point")) {
                    sdcard.Available = 0;
                    sdcard.Used = 0;
                } else {
                    //原始数据内容如下：
                    //Filesystem        Mounted on      size    used    available
//					/dev/block/mmcblk0p5 /mnt/sdcard       7125473280 4245397504 2880075776
//					Filesystem             1K-blocks           Used     Available Use% Mounted on
//					/dev/block/vold/179:51
//					                     4126544      4028800        97744  98% /sdcard
                    mstr = mstr.replaceAll("\\s+", " ").trim();
                    String[] sdcardvalue_slave = mstr.split("Mounted on");
                    for (int p = 0; p < sdcardvalue_slave.length; p++) {
                        String value = sdcardvalue_slave[p];
                        if (!value.contains("Filesystem")) {
                            String[] sdcardvalues = value.trim().split("\\s+");
                            // For "/dev/block/vold/179:51 4126544 4028800 97744 98% /sdcard": [0]
                            // filesystem, [2] used 4028800, [3] available 97744 (1K blocks), [5]
                            // mount point. A piece whose used and available fields aren't numbers,
                            // such as an error line, is skipped.
                            if (sdcardvalues.length > 5 && sdcardvalues[2].matches("[0-9]+")
                                    && sdcardvalues[3].matches("[0-9]+")) {
                                sdcard.Available = Long.parseLong(sdcardvalues[3]);
                                sdcard.Used = Long.parseLong(sdcardvalues[2]);
                                sdcard.FileSystem = sdcardvalues[0];
                                sdcard.IsMount = true;
                                //修正下挂载点MountName
                                if (sdcardvalues[5].indexOf("/") == 0) {
                                    sdcard.MountName = sdcardvalues[5];
                                }

                                //fuse 认为是本地存储
                                if (sdcard.FileSystem.contains("fuse")) {
                                    sdcard.IsLocal = true;
                                }
                            }
                        }
                    }
                }
            } else {
                sdcard.Available = 0;
                sdcard.Used = 0;
            }
            sdcardlist.set(i, sdcard);
        }

        // 根据FileSystem过滤；
        ArrayList<String> arrFileSystem = new ArrayList<String>();
        ArrayList<SdcardInfo> arrSDCardList = new ArrayList<SdcardInfo>();
        ArrayList<String> arrFilterFileSystem = new ArrayList<String>();
        boolean bLocalCheck = false;
        boolean bExternalCheck = false;
        // Collects each distinct non-empty FileSystem that df reported.
        for (int i = 0; i < sdcardlist.size(); ++i) {
            SdcardInfo sdcard = sdcardlist.get(i);
            if (!arrFileSystem.contains(sdcard.FileSystem)) {
                if (sdcard.FileSystem != "") {
                    arrFileSystem.add(sdcard.FileSystem);
                }
            }
        }
        // Keeps the first volume in list order for each filesystem and records whether a local and
        // a removable volume survived. Example: /mnt/sdcard and /emmc both on /dev/fuse, plus
        // /storage/sdcard1 on /dev/block/vold/179:97, leave /mnt/sdcard and /storage/sdcard1.
        for (int i = 0; i < sdcardlist.size(); ++i) {
            SdcardInfo sdcard = sdcardlist.get(i);
            if (arrFileSystem.contains(sdcard.FileSystem)) {
                if (!arrFilterFileSystem.contains(sdcard.FileSystem)) {
                    arrFilterFileSystem.add(sdcard.FileSystem);
                    arrSDCardList.add(sdcard);
                    if (sdcard.IsLocal) {
                        bLocalCheck = true;
                    } else {
                        bExternalCheck = true;
                    }
                }
            }
        }
        // Volumes with no df filesystem only fill gaps. The first such local volume is added if no
        // local volume survived, and the first such removable volume likewise. The result
        // therefore holds one volume per filesystem plus at most one fallback of each kind.
        for (int i = 0; i < sdcardlist.size(); ++i) {
            SdcardInfo sdcard = sdcardlist.get(i);
            if (bLocalCheck == false) {
                if (sdcard.IsLocal) {
                    if (sdcard.FileSystem == "") {
                        arrSDCardList.add(sdcard);
                        bLocalCheck = true;
                    }

                }
            }
            if (bExternalCheck == false) {
                if (!sdcard.IsLocal) {
                    if (sdcard.FileSystem == "") {
                        arrSDCardList.add(sdcard);
                        bExternalCheck = true;
                    }
                }
            }
        }
        sdcardlist = arrSDCardList;

        for (int i = 0; i < sdcardlist.size(); i++) {
            SdcardInfo sdcard = sdcardlist.get(i);
            execResult += ",sdcard:" + sdcard.MountName + "-" + String.valueOf(sdcard.Available) + "-" + String.valueOf(sdcard.Used);
            if (sdcard.IsLocal) {
                execResult += "-true";
            } else {
                // Removable volumes take the single-partition name found in /proc/partitions as
                // MountPoint, replacing anything set from the table. Remount then uses it as
                // /dev/block/<name>.
                sdcard.MountPoint = devicevalue;
                execResult += "-false";
            }
            execResult += "-" + sdcard.MountPoint;


            if (sdcard.IsMount) {
                execResult += "-true";
            } else {
                execResult += "-false";
            }
        }

        // The lists are published before checkAllSDcardPathCanWork runs, because that method reads
        // mSdcardList.
        SdcardInfomation = execResult;
        mSdcardList = sdcardlist;

        checkAllSDcardPathCanWork();
    }

    /**
     * Instance method that works on the static mSdcardList, so Load must run first. For each
     * volume with a MountPoint, it runs busybox mount and then busybox mount with -o remount, both
     * as vfat. A numeric MountPoint n maps to /dev/block/vold/179:n, and any other value maps to
     * /dev/block/<MountPoint>. Only the last remount's output is logged.
     */
    public void Remount(boolean bReadOlny) {
        String remountString = "";
        for (int i = 0; i < mSdcardList.size(); i++) {
            SdcardInfo sdcardinfo = mSdcardList.get(i);
            if (sdcardinfo.MountPoint != "") {
                //举例
                //mount -r -w -t vfat /dev/block/vold/179:49 /mnt/external_sd/
                String busybox = "busybox";
                if (sdcardinfo.MountPoint.matches("[0-9]+")) {
                    SdCardShellUtil.adbshellexecute(busybox + " mount -r -w -t vfat /dev/block/vold/179:" + sdcardinfo.MountPoint + " " + sdcardinfo.MountName);
                    remountString = SdCardShellUtil.adbshellexecute(busybox + " mount -r -w -o remount -t vfat /dev/block/vold/179:" + sdcardinfo.MountPoint + " " + sdcardinfo.MountName);
                } else {
                    SdCardShellUtil.adbshellexecute(busybox + " mount -r -w -t vfat /dev/block/" + sdcardinfo.MountPoint + " " + sdcardinfo.MountName);
                    remountString = SdCardShellUtil.adbshellexecute(busybox + " mount -r -w -o remount -t vfat /dev/block/" + sdcardinfo.MountPoint + " " + sdcardinfo.MountName);
                }
            }
        }

        MLog.i(TAG, "SdcardManager = " + remountString);
    }


    /**
     * Returns the first local volume in list order, or null if there is none; throws
     * NullPointerException if Load has not run.
     */
    public static SdcardInfo GetLocalSdcard() {
        for (int i = 0; i < mSdcardList.size(); i++) {
            SdcardInfo sdcardinfo = mSdcardList.get(i);
            if (sdcardinfo.IsLocal) {
                return sdcardinfo;
            }
        }
        return null;
    }

    /**
     * Same search as GetLocalSdcard, returning only the volume's MountName.
     */
    public static String GetLocalSdcardPath() {
        for (int i = 0; i < mSdcardList.size(); i++) {
            SdcardInfo sdcardinfo = mSdcardList.get(i);
            if (sdcardinfo.IsLocal) {
                return sdcardinfo.MountName;
            }
        }
        return null;
    }

    /**
     * Returns the first removable volume in list order, or null if there is none; requires Load to
     * have run.
     */
    public static SdcardInfo GetExtelSdcard() {
        for (int i = 0; i < mSdcardList.size(); i++) {
            SdcardInfo sdcardinfo = mSdcardList.get(i);
            if (!sdcardinfo.IsLocal) {
                return sdcardinfo;
            }
        }
        return null;
    }

    /**
     * Same search as GetExtelSdcard, returning only the volume's MountName.
     */
    public static String GetExtelSdcardPath() {
        for (int i = 0; i < mSdcardList.size(); i++) {
            SdcardInfo sdcardinfo = mSdcardList.get(i);
            if (!sdcardinfo.IsLocal) {
                return sdcardinfo.MountName;
            }
        }
        return null;
    }

    /**
     * Returns the first volume that df reported figures for, whether local or removable, or null
     * if there is none.
     */
    public static SdcardInfo GetFirstSdcard() {
        for (int i = 0; i < mSdcardList.size(); i++) {
            SdcardInfo sdcardinfo = mSdcardList.get(i);
            if (sdcardinfo.IsMount) {
                return sdcardinfo;
            }
        }
        return null;
    }

    /**
     * Same search as GetFirstSdcard, returning only the volume's MountName.
     */
    public static String GetFirstSdcardPath() {
        for (int i = 0; i < mSdcardList.size(); i++) {
            SdcardInfo sdcardinfo = mSdcardList.get(i);
            if (sdcardinfo.IsMount) {
                return sdcardinfo.MountName;
            }
        }
        return null;
    }

    public static String GetFirstWorkPath() {
        // Returns null when Load has not run or when no volume passed the write test.
        if (mSdcardWorkPath != null && mSdcardWorkPath.size() > 0) {
            return mSdcardWorkPath.get(0);
        }

        return null;
    }

    public static String GetWorkPath(int index) {
        // index must not be negative; an index past the end returns null.
        if (mSdcardWorkPath != null && mSdcardWorkPath.size() > index) {
            return mSdcardWorkPath.get(index);
        }

        return null;
    }

    private static void checkAllSDcardPathCanWork() {
        // Rebuilt from scratch, testing each volume's MountName in mSdcardList order.
        mSdcardWorkPath = new ArrayList<String>();

        MLog.d(TAG, "checkAllSDcardPathCanWork start");

        for (int i = 0; i < mSdcardList.size(); i++) {
            SdcardInfo info = mSdcardList.get(i);
            if (checkSDcardPathCanWork(info.MountName)) {
                mSdcardWorkPath.add(info.MountName);
                MLog.i(TAG, "SDcardPathCanWork:" + info.MountName);
            }
        }

        MLog.i(TAG, "checkAllSDcardPathCanWork finish");
    }

    private static boolean checkSDcardPathCanWork(String path) {
        File folder = new File(path);

        String tmpfile = path;

        // The test file name is the path plus its own last segment plus ".txt": "/mnt/sdcard"
        // gives "/mnt/sdcard/sdcard.txt", and a name with no slash, "x", gives "x/x.txt".
        int iIndex = tmpfile.lastIndexOf("/");
        if (iIndex >= 0) {
            tmpfile = tmpfile + tmpfile.substring(iIndex, tmpfile.length()) + ".txt";
        } else {
            tmpfile = tmpfile + "/" + tmpfile + ".txt";
        }

        // A directory that exists and reports itself writable is accepted without writing.
        // Otherwise the path string is written to the test file and read back, and any mismatch
        // rejects the path, including the empty string returned after a failed write.
        if (!(folder.exists() && folder.isDirectory() && folder.canWrite())) {
            writeContentToFile(tmpfile, tmpfile);
            String strRead = readContentFromFile(tmpfile);
            if (!strRead.equals(tmpfile)) {
                return false;
            }
        }

        // The result of delete is ignored, so a test file that was never created does no harm.
        File fTmp = new File(tmpfile);
        fTmp.delete();
        return true;
    }

    /**
     * Replaces the file with content encoded in the platform default charset. An IOException while
     * opening or writing is swallowed, so callers detect failure by reading the file back.
     */
    public static void writeContentToFile(String filePath, String content) {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(filePath);
            fout.write(content.getBytes());
            fout.flush();
        } catch (IOException e) {
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sizes the buffer from available() and reads once, returning the decoded bytes, or "" when
     * the file cannot be opened or read.
     */
    public static String readContentFromFile(String filePath) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            byte[] data = new byte[fis.available()];
            fis.read(data);
            return new String(data);
        } catch (IOException e) {
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Null, or output containing apkolfail, counts as invalid; everything else is valid, including
     * an empty string.
     */
    public static boolean IsValidate(String strresult) {
        if (strresult == null || strresult.contains("apkolfail")) {
            return false;
        } else {
            return true;
        }
    }
}
