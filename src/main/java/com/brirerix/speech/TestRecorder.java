/*
 * Writes raw bytes to a .pcm file in a named directory under external storage, but only when
 * recording is enabled at construction; otherwise every method returns at once. The file is opened
 * in the constructor and named by the given file name, or by the current time as yyyyMMddHHmmss
 * when that name is empty.
 */
package com.brirerix.speech;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TestRecorder {
    private boolean mCanRecord = false;
    private FileOutputStream os;
    private String mFileName = "";

    /**
     * Recording stays off here, so this instance never opens or writes a file.
     */
    public TestRecorder(String name) {
        open(name);
    }

    /**
     * Both fields are set before open(), which reads them.
     */
    public TestRecorder(String name, String fileName, boolean mCanRecord) {
        this.mCanRecord = mCanRecord;
        this.mFileName = fileName;
        open(name);
    }

    public TestRecorder(String name, boolean mCanRecord) {
        this.mCanRecord = mCanRecord;
        open(name);
    }

    private void open(String name) {
        if (!mCanRecord) {
            return;
        }
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String s = formatter.format(date);
        File path = new File(Environment.getExternalStorageDirectory(), name);
        if (!path.exists()) {
            // mkdir creates only the last directory level.
            path.mkdir();
        }
        s = mFileName.isEmpty() ? s : mFileName;
        String file = Environment.getExternalStorageDirectory() + "/" + name + "/" + s + ".pcm";
        try {
            // If opening fails, os stays null, and write() and close() skip it.
            os = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] data) {
        if (!mCanRecord) {
            return;
        }
        if (os != null) {
            try {
                os.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void close() {
        if (!mCanRecord || os == null) {
            return;
        }
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
