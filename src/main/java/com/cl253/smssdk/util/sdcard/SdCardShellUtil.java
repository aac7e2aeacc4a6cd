/*
 * Runs external commands and returns their standard output as a String, which SdcardManager uses
 * to read system files and call busybox. The ProcessBuilder variants take arguments as separate
 * strings, merge stderr into the output, and can set a working directory. The Runtime.exec
 * variants split one command string on whitespace. Only the last variant writes to the process's
 * input and checks its exit status. Each variant returns null when the process cannot be started,
 * and logs exceptions instead of throwing them.
 */
package com.cl253.smssdk.util.sdcard;

import com.cl253.smssdk.util.MLog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SdCardShellUtil {
    private static final String TAG = SdCardShellUtil.class.getSimpleName();

    /**
     * 执行shell命令
     *
     * @param Path 执行cmds命令的路径
     */
    public static String executeArray(String[] cmds, String Path) {
        // Stays null if building or starting the process throws. Once the process has started it
        // becomes "", so a read error returns whatever output was read so far rather than null.
        String result = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(cmds);
            if (Path != null) {
                // With a null Path the child inherits this process's working directory.
                processBuilder.directory(new File(Path));
            }
            // Merging stderr puts error text such as "No such file or directory" into the returned
            // string, and SdcardManager.Load looks for that text.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            result = "";
            InputStream is = process.getInputStream();
            // Output is read in 1024-byte chunks, and each chunk is decoded with the platform
            // default charset before being appended.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                result = result + new String(buffer, 0, len);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The whole cmd string is treated as the program name, not split on spaces. For example, "cat
     * /etc/vold.fstab" would be looked up as a single executable, so cmd must not carry arguments.
     */
    public static String execute(String cmd, String Path) {
        String result = null;
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            if (Path != null) {
                processBuilder.directory(new File(Path));
            }
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            result = "";
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                result = result + new String(buffer, 0, len);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * SdcardManager calls this as execute("cat", "/etc/vold.fstab", "/"), so the command runs with
     * / as its working directory.
     */
    public static String execute(String cmd, String arg, String Path) {
        String result = null;
        try {
            // arg is passed as a single argument, so spaces inside it do not split it.
            ProcessBuilder processBuilder = new ProcessBuilder(cmd, arg);
            if (Path != null) {
                processBuilder.directory(new File(Path));
            }
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            result = "";
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                result = result + new String(buffer, 0, len);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runtime.exec(String) splits cmdstr on whitespace with no quoting, and stderr is not merged,
     * so only standard output comes back.
     */
    public static String adbshellexecute(String cmdstr) {
        String strResult = null;
        try {
            Process process = Runtime.getRuntime().exec(cmdstr);
            strResult = "";

            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                strResult = strResult + new String(buffer, 0, len);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }

    /**
     * A null envp makes the child inherit the current environment, and a null Path leaves the
     * working directory unchanged.
     */
    public static String adbshellexecute(String cmdstr, String[] envp, String Path) {
        String strResult = null;
        try {
            Process process = null;
            if (Path != null) {
                process = Runtime.getRuntime().exec(cmdstr, envp, new File(Path));
            } else {
                process = Runtime.getRuntime().exec(cmdstr, envp);
            }
            strResult = "";

            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                strResult = strResult + new String(buffer, 0, len);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;
    }

    /**
     * Starts cmd, writes wrCmd and then "exit" to its stdin, and reads its output while it runs,
     * so a full pipe can't block it.
     */
    public static String adbshellexecute(String cmd, String wrCmd) {
        MLog.i(TAG, "adbshellexecute cmd wrCmd =" + cmd + wrCmd);

        String strResult = null;
        DataOutputStream dos = null;
        InputStream is = null;
        boolean supported = false;
        try {
            // The input lines are written before any output is read, so a shell passed as cmd runs
            // wrCmd and then exits, which lets the read loop below reach end of stream.
            Process process = Runtime.getRuntime().exec(cmd);
            dos = new DataOutputStream(process.getOutputStream());
            dos.writeBytes(wrCmd + "\n");
            dos.flush();

            dos.writeBytes("exit\n");
            dos.flush();

            String output = "";
            is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                output = output + new String(buffer, 0, len);
            }

            // Wait for the command to finish
            int exitStatus = process.waitFor();
            // A non-zero exit status discards the collected output and returns null, so callers
            // can treat null as failure.
            if (exitStatus == 0) {
                supported = true;
            }

            if (supported) {
                strResult = output;
            }

        } catch (Exception ex) {
            // Any exception leaves strResult null, and it is logged through MLog instead of
            // printed.
            MLog.i(TAG, "adbshellexecute ex =" + ex.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strResult;
    }
}
