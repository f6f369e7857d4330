/*
 * Checks the app's daily log: starting the app writes to today's file in the KDSBLE folder on
 * external storage, removes logs older than seven days, keeps newer ones, and carries on when the
 * folder holds stray files or the log can't be written. logFile() builds the dated name that the
 * app is expected to use.
 */
package com.sz.tci.blekds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @After
    public void tearDown() {
        Peripheral.closeAll();
    }

    /**
     * Takes the local date minus daysBack days as yyyyMMdd; for example, 0 gives today's
     * KDSLog_<yyyyMMdd>.log inside KDSBLE.
     */
    private static File logFile(int daysBack) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -daysBack);
        String name = "KDSLog_" + new SimpleDateFormat("yyyyMMdd").format(day.getTime()) + ".log";
        return new File(Environment.getExternalStorageDirectory(), "KDSBLE/" + name);
    }

    @Test
    public void stepsAreLoggedToTodaysFileAndOldFilesAreRemoved() throws Exception {
        File eightDaysBack = logFile(8);
        File sixDaysBack = logFile(6);
        // The folder is created here because the app has not started yet.
        eightDaysBack.getParentFile().mkdirs();
        assertTrue(eightDaysBack.createNewFile());
        assertTrue(sixDaysBack.createNewFile());

        // Opening the start page runs the launch steps that create the log, write to it and remove
        // old files.
        Peripheral.open(StartActivity.class, null);

        List<String> lines = Files.readAllLines(logFile(0).toPath());
        assertTrue(lines.get(0).endsWith(" Log_createFileSuccess_file: " + logFile(0).getName()));
        assertTrue(lines.stream().anyMatch(l -> l.endsWith(" APP_didFinishLaunching")));
        assertTrue(lines.stream().anyMatch(l -> l.endsWith(" Log_removeExpiredFolderNamed: " + eightDaysBack.getName())));
        assertFalse(eightDaysBack.exists());
        assertTrue("a file of the last seven days stays", sixDaysBack.exists());
        // Only today's file and the six-day-old file are left.
        assertEquals(2, eightDaysBack.getParentFile().list().length);
    }

    @Test
    public void aStrayFileInTheFolderOrAnUnwritableLogStopsNoStep() throws Exception {
        File folder = logFile(0).getParentFile();
        folder.mkdirs();
        // One name outside the log pattern and one with a non-date part, which the cleanup must
        // pass over.
        assertTrue(new File(folder, "notes").createNewFile());
        assertTrue(new File(folder, "KDSLog_copy.log").createNewFile());
        Peripheral.open(StartActivity.class, null);
        assertTrue(Files.readAllLines(logFile(0).toPath()).stream().anyMatch(l -> l.endsWith(" APP_didFinishLaunching")));

        assertTrue(logFile(0).delete());
        // A directory at today's path makes the log file unwritable.
        assertTrue("today's log can't be written", logFile(0).mkdir());
        // The test passes only if writeLog returns without throwing.
        Utils.writeLog("Click_startSearch");
    }
}
