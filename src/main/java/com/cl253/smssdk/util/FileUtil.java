/*
 * Singleton storage helper. It detects external storage through SdcardManager's first work path or
 * the standard mounted state, resolves app and external paths, and measures free and total space
 * with StatFs. It also copies and deletes trees, and reads or writes byte arrays from external
 * paths, app-private files, assets and raw resources. The constructor calls SdcardManager.Load
 * once, and existSD, getSDCardPath and the size methods try GetFirstWorkPath before the
 * Environment fallback. The save and load methods are synchronized on the instance and return
 * false or null on failure instead of throwing.
 */
package com.cl253.smssdk.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;

import com.cl253.smssdk.util.sdcard.SdcardManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private static FileUtil fileUtil;

    private FileUtil() {
        try {
            // A Load failure is only logged; the instance is still created.
            SdcardManager.Load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static FileUtil getInstance() {
        if (fileUtil == null) {
            fileUtil = new FileUtil();
        }
        return fileUtil;
    }

    public boolean existSD() {
        // A non-null work path counts as external storage even when the primary volume is not
        // mounted.
        if (SdcardManager.GetFirstWorkPath() != null) {
            return true;
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public String getFilesDirPath(Context context) {
        // /data/data/(包名)/files
        File dir = context.getFilesDir();
        return dir.getPath();
    }

    public String getFileCachePath(Context context) {
        // /data/data/(包名)/cache
        File dir = context.getCacheDir();
        return dir.getPath();
    }

    /**
     * Returns the SdcardManager path when set, else the primary external directory, or null when
     * existSD is false.
     */
    public String getSDCardPath() {
        if (existSD()) {
            String path = SdcardManager.GetFirstWorkPath();
            if (path != null) {
                return path;
            } else {
                File dir = Environment.getExternalStorageDirectory();
                return dir.getPath();
            }
        }
        return null;
    }

    public boolean deleteDir(File dir) {
        // Depth-first: children go before their parent, and the first failure stops the walk and
        // returns false, leaving the rest in place.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Blocks until the process exits; true means it launched and finished, whatever its exit
     * status.
     */
    public boolean runCommand(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns -1 only when srcDir is missing; results of nested copies are not checked, so 0 means
     * only that the source existed.
     */
    public int copyDir(String srcDir, String desDir) {
        File file_src = new File(srcDir);
        if (!file_src.exists()) {
            return -1;
        }

        // 获得源文件夹下的文件
        File[] cpfile = file_src.listFiles();

        // 有子目录是要递归调用的
        File file = new File(desDir); //创建目标文件夹
        if (!file.exists()) {
            file.mkdirs();
        }
        for (int i = 0; i < cpfile.length; i++) {
            if (cpfile[i].isDirectory()) {
                //递归调用
                copyDir(cpfile[i].getPath() + "/", desDir + cpfile[i].getName() + "/");
            } else {
                CopyFile(cpfile[i].getPath(), desDir + cpfile[i].getName());
            }
        }
        return 0;
    }

    /**
     * Copies in 1 KB chunks, replacing des; returns 0 on success and -1 on any exception.
     */
    public int CopyFile(String src, String des) {
        try {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(des);
            // 注意要用byte，而不是char
            byte[] bb = new byte[1024];
            int i = 0;
            while ((i = in.read(bb)) > 0) {
                out.write(bb, 0, i);
            }
            in.close();
            out.close();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * @param path 保存文件路径
     * @param data 待保存数据内容
     * @Description: 保存数据到SDCard中
     */
    public synchronized boolean SaveDataBySd(String path, byte[] data) {
        // Writes only when existSD is true; otherwise returns false without touching path.
        if (existSD()) {
            //判断待存储路径是否存在
            String dir = path.substring(0, path.lastIndexOf("/") + 1).trim();
            File fl = new File(dir);
            if (!fl.exists()) {
                //不存在则创建路径
                fl.mkdirs();
            }
            File file = new File(path);
            FileOutputStream outStream;
            try {
                // An existing file is overwritten, not appended to.
                outStream = new FileOutputStream(file);
                outStream.write(data);
                outStream.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * @param context 上下文
     * @param path    保存文件路径(/data/data/files/)
     * @param data    待保存数据内容
     * @Description: 保存数据到MEM中
     */
    public synchronized boolean SaveDataByMem(Context context, String path, byte[] data, int mode) {
        FileOutputStream mFOS = null;
        try {
            // openFileOutput takes a bare name inside the app's files directory and throws for
            // names containing a separator; mode decides whether content is replaced or appended.
            mFOS = context.openFileOutput(path, mode);
            mFOS.write(data);
            mFOS.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public synchronized boolean SaveDataByMem(Context context, String path, byte[] data) {
        // MODE_PRIVATE replaces any existing file.
        return SaveDataByMem(context, path, data, Context.MODE_PRIVATE);
    }

    /**
     * @param context 上下文
     * @param path    加载文件路径
     * @Description: 从SDCard中加载path文件的数据
     */
    public synchronized byte[] LoadDataBySd(Context context, String path) {
        FileInputStream mFIS = null;
        byte[] mBuffer = null;
        File mFile = new File(path);
        // A missing file returns null without an exception.
        if (mFile.exists()) {
            try {
                mFIS = new FileInputStream(mFile);
                mBuffer = InputStreamUtils.InputStreamTOByte(mFIS);
                return mBuffer;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the stream is closed after the early return too.
                if (mFIS != null) {
                    try {
                        mFIS.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * @param context 上下文
     * @param path    加载文件路径
     * @Description: 从MEM中加载path文件的数据
     */
    public synchronized byte[] LoadDataByMem(Context context, String path) {
        FileInputStream mFIS = null;
        byte[] mBuffer = null;
        try {
            // A missing file throws FileNotFoundException, caught as IOException, so null is
            // returned.
            mFIS = context.openFileInput(path);
            mBuffer = InputStreamUtils.InputStreamTOByte(mFIS);
            return mBuffer;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mFIS != null) {
                try {
                    mFIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * @param context 上下文
     * @param path    加载文件路径
     * @Description: 从assets中加载path文件的数据
     */
    public synchronized byte[] LoadDataByAsset(Context context, String path) {
        AssetManager mAssetManager = context.getAssets();
        InputStream mIS = null;
        byte[] mBuffer = null;
        try {
            // path is relative to the assets root, e.g. "dir/x.bin".
            mIS = mAssetManager.open(path);
            mBuffer = InputStreamUtils.InputStreamTOByte(mIS);
            return mBuffer;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mIS != null) {
                try {
                    mIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * @param context 上下文
     * @param id      加载文件ID
     * @Description: 从raw中加载id文件的数据
     */
    public synchronized byte[] LoadDataByRaw(Context context, int id) {
        InputStream mIS = null;
        byte[] mBuffer = null;
        Resources resources = context.getResources();
        try {
            // An unknown id raises Resources.NotFoundException, which is unchecked and reaches the
            // caller; read errors return null.
            mIS = resources.openRawResource(id);
            mBuffer = InputStreamUtils.InputStreamTOByte(mIS);
            return mBuffer;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mIS != null) {
                try {
                    mIS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public int getRawByName(Context context, String name) {
        Resources re = context.getResources();
        // Cuts at the first dot, e.g. "beep.mp3" becomes "beep"; a name without a dot makes
        // substring throw. getIdentifier returns 0 when no raw resource matches.
        String path = name.substring(0, name.indexOf("."));
        return re.getIdentifier(path, "raw", context.getPackageName());
    }

    /**
     * Free bytes on the work path or primary external directory, or -1 without external storage;
     * checkStorageSpace treats -1 as no space.
     */
    public long getSDAvailableSize() {
        if (existSD()) {
            String path = SdcardManager.GetFirstWorkPath();
            if (path != null) {
                return getAvailableSize(path);
            }
            File dir = Environment.getExternalStorageDirectory();
            return getAvailableSize(dir.getPath());
        } else {
            return -1;
        }
    }

    public long getSDTotalSize() {
        if (existSD()) {
            String path = SdcardManager.GetFirstWorkPath();
            if (path != null) {
                return getTotalSize(path);
            }
            File dir = Environment.getExternalStorageDirectory();
            return getTotalSize(dir.getPath());
        } else {
            return -1;
        }
    }


    public long getAvailableSize(String path) {
        StatFs fs = new StatFs(path);
        fs.restat(path);
        // The cast widens the first operand before multiplying, so 1,000,000 blocks of 4096 bytes
        // gives 4,096,000,000 without int overflow.
        return (long) fs.getAvailableBlocks() * fs.getBlockSize();
    }

    public long getTotalSize(String path) {
        StatFs fs = new StatFs(path);
        fs.restat(path);
        return (long) fs.getBlockCount() * fs.getBlockSize();
    }

}
