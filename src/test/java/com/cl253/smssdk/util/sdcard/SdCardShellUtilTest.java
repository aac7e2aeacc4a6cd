/*
 * Runs real shell commands on the host through SdCardShellUtil and checks the exact text each
 * runner returns, when stderr is kept, and that a command that cannot start gives null. It also
 * checks that SdcardManager.Load leaves its static fields set.
 */
package com.cl253.smssdk.util.sdcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SdCardShellUtilTest {

    @Test
    public void runnersReturnExactlyTheOutput() {
        assertEquals("hi\n", SdCardShellUtil.execute("echo", "hi", null));
        assertEquals("/\n", SdCardShellUtil.execute("pwd", "/"));
        // executeArray returns stderr after stdout, so both echo lines appear.
        assertEquals("out\nerr\n", SdCardShellUtil.executeArray(new String[] {"sh", "-c", "echo out; echo err >&2"}, null));
        assertEquals("a b\n", SdCardShellUtil.adbshellexecute("echo a b"));
        assertEquals("/tmp\n", SdCardShellUtil.adbshellexecute("pwd", null, "/tmp"));
        // A command with no output gives an empty string, not null.
        assertEquals("", SdCardShellUtil.adbshellexecute("true"));
    }

    @Test
    public void stderrIsMergedOnlyByTheProcessBuilderRunners() {
        assertTrue(SdCardShellUtil.execute("ls", "/no-such-dir", "/").contains("No such file or directory"));
        // The single-string adbshellexecute drops stderr, so a failing ls gives an empty string,
        // while execute includes the error text.
        assertEquals("", SdCardShellUtil.adbshellexecute("ls /no-such-dir"));
    }

    @Test
    public void aCommandThatCannotStartGivesNull() {
        assertNull(SdCardShellUtil.execute("no-such-command-x", null));
        assertNull(SdCardShellUtil.adbshellexecute("no-such-command-x"));
        assertNull(SdCardShellUtil.adbshellexecute("no-such-command-x", "echo hi"));
    }

    @Test(timeout = 20000)
    public void writtenCommandOutputIsReturnedWithoutPadding() {
        assertEquals("hi\n", SdCardShellUtil.adbshellexecute("sh", "echo hi"));
        // All 200000 bytes of output must come back at that exact length; the timeout fails the
        // test rather than leaving it blocked.
        assertEquals(200000, SdCardShellUtil.adbshellexecute("sh", "yes | head -c 200000").length());
        // A script that exits with status 3 and prints nothing gives null here.
        assertNull(SdCardShellUtil.adbshellexecute("sh", "exit 3"));
    }

    @Test
    public void loadRunsHereAndLeavesItsListsSet() {
        SdcardManager.Load();

        assertNotNull(SdcardManager.mSdcardList);
        assertNotNull(SdcardManager.mSdcardWorkPath);
        assertTrue(SdcardManager.SdcardInfomation.startsWith("partitions:"));
        // An index equal to the list size, one past the last entry, gives null.
        assertNull(SdcardManager.GetWorkPath(SdcardManager.mSdcardWorkPath.size()));
        assertTrue(SdcardManager.IsValidate(""));
        assertFalse(SdcardManager.IsValidate(null));
        assertFalse(SdcardManager.IsValidate("x apkolfail"));
    }
}
