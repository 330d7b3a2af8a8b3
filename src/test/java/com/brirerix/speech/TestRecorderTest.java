/*
 * Checks that TestRecorder appends each write, in order, to NAME.pcm in a folder under external
 * storage until close. It also checks that a recorder made with false as its last argument creates
 * no folder at all.
 */
package com.brirerix.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TestRecorderTest {

    @Test
    public void writesPcmIntoItsFolderOnlyWhenAllowed() throws Exception {
        TestRecorder recorder = new TestRecorder("debug", "take", true);
        recorder.write(new byte[] {1, 2});
        recorder.write(new byte[] {3});
        recorder.close();
        TestRecorder off = new TestRecorder("quiet", "take", false);
        off.write(new byte[] {1});
        off.close();

        File external = Environment.getExternalStorageDirectory();
        // The writes join in order, so {1, 2} followed by {3} reads back as three bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(external, "debug/take.pcm").toPath()));
        // The folder itself is absent, so the disabled recorder touched nothing on disk.
        assertFalse(new File(external, "quiet").exists());
    }
}
