/*
 * Exercises VoiceText end to end through Robolectric: loading a runtime folder with one engine
 * directory, file and buffer synthesis, word and mark sync info, and its error paths. Each test
 * gets fresh runtime and license folders from load and an unLoad afterwards. The Frames listener
 * records every buffer size and any word or mark infos. The assertions then check byte counts,
 * text positions and error messages against them.
 */
package kr.co.evvitia.java.vtapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceTextTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final VoiceText vt = new VoiceText();
    private File runtime;

    /** Keeps every frame's size and its word or mark infos. */
    private static class Frames implements VoiceTextListener {
        final List<Integer> sizes = new ArrayList<>();
        final List<SyncWordInfo> words = new ArrayList<>();
        final List<SyncMarkInfo> marks = new ArrayList<>();
        /**
         * Starts non-null so a later null shows that the final callback passed a null buffer.
         */
        byte[] last = new byte[0];

        @Override
        public void onReadBuffer(byte[] buffer, int size) {
            sizes.add(size);
            last = buffer;
        }

        @Override
        public void onReadBufferWithWordInfo(byte[] buffer, int size, List<SyncWordInfo> wordInfo) {
            onReadBuffer(buffer, size);
            if (wordInfo != null) {
                words.addAll(wordInfo);
            }
        }

        @Override
        public void onReadBufferWithMarkInfo(byte[] buffer, int size, List<SyncMarkInfo> markInfo) {
            onReadBuffer(buffer, size);
            if (markInfo != null) {
                marks.addAll(markInfo);
            }
        }

        @Override
        public void onError(String reason) {
            // Any engine error fails the test at once.
            throw new AssertionError(reason);
        }
    }

    @Before
    public void load() throws Exception {
        runtime = folder.newFolder("runtime");
        // The folder name matches the name, sampling and type that the calls pass ("jane", 16000,
        // "d") and the getEngineInfo key.
        new File(runtime, "jane-16000-d").mkdir();
        vt.setLicensePath(folder.newFolder("license").getPath());
        vt.load(runtime.getPath());
    }

    @After
    public void unLoad() {
        vt.unLoad();
    }

    @Test
    public void synthesizesToAFileAndToBuffersWithWordsAndMarks() throws Exception {
        assertEquals(16000, vt.getEngineInfo().get("jane-16000-d").getSampling());

        // 10 characters of 100 ms and a space of 50 ms, 16-bit samples at 16 kHz, with a user
        // dictionary loaded and unloaded around it.
        vt.setLoadUserDict(1, folder.newFile("user.dic").getPath());
        Options withDictionary = new Options();
        withDictionary.setDictidx(1);
        File pcm = new File(folder.getRoot(), "hello.pcm");
        vt.textToFile("Hello world", false, false, "jane", 16000, "d", withDictionary, pcm.getPath(), 0);
        // 100 ms at 16 kHz is 1600 samples and 50 ms is 800. So (10 × 1600 + 800) × 2 bytes =
        // 33600.
        assertEquals((10 * 1600 + 800) * 2, pcm.length());

        // Loaded again after an unLoad, the engine synthesizes as before.
        vt.unLoad();
        vt.load(runtime.getPath());
        Frames plain = new Frames();
        vt.textToBuffer("Hi", false, false, 3200, "jane", 16000, "d", new Options(), 0, plain);
        // "Hi" is 2 × 1600 samples × 2 bytes = 6400 bytes. That makes two 3200-byte buffers and
        // then a -1 size ending the stream.
        assertEquals(List.of(3200, 3200, -1), plain.sizes);

        // Word positions are in the caller's text, which has text before the SSML.
        String text = "This part comes before the speech and is not said: <speak>Say hello to the world</speak>";
        Frames frames = new Frames();
        vt.textToBufferWithSyncWordInfo(text, true, true, 4000, "jane", 16000, "d", new Options(), 0, frames);
        // The last callback has size -1 and, per the next assertion, a null buffer.
        assertEquals(Integer.valueOf(-1), frames.sizes.get(frames.sizes.size() - 1));
        assertNull(frames.last);
        List<String> words = new ArrayList<>();
        for (SyncWordInfo word : frames.words) {
            // Positions index the whole caller text, prefix included, so the substring must give
            // back the word.
            assertEquals(word.getWord(), text.substring(word.getStartPosInText(), word.getEndPosInText()));
            assertTrue(word.getLength() > 0);
            // A word can arrive in several buffers, so it is kept only once to check the order.
            if (!words.contains(word.getWord())) {
                words.add(word.getWord());
            }
        }
        assertEquals(List.of("Say", "hello", "to", "the", "world"), words);

        // The mark follows 6 characters, one of them 2 bytes long in UTF-8.
        String ssml = "<speak>Héllo <mark name=\"here\"/>wörld</speak>";
        Frames marked = new Frames();
        vt.textToBufferWithSyncMarkInfo(ssml, true, true, 3200, "jane", 16000, "d", new Options(), 0, marked);
        assertTrue(marked.marks.size() > 1);
        for (SyncMarkInfo mark : marked.marks) {
            assertEquals(0, mark.getIndex());
            // The expected position is a Java char index, not a UTF-8 byte offset. "é" therefore
            // counts as one.
            assertEquals(ssml.indexOf("<mark"), mark.getPosInText());
        }
    }

    @Test
    public void reportsUnknownEnginesFailedSynthesesAndRefusedLicences() throws Exception {
        try {
            // "nobody" has no engine directory in the runtime folder.
            vt.textToFile("Hi", false, false, "nobody", 16000, "d", new Options(), folder.newFile().getPath(), 0);
            fail("an unknown engine is refused");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("nobody"));
        }
        vt.setLoadUserDict(1, folder.newFile("user.dic").getPath());
        Options withDictionary = new Options();
        withDictionary.setDictidx(1);
        try {
            // The "none" directory does not exist, so the output file can't be created.
            vt.textToFile("Hi", false, false, "jane", 16000, "d", withDictionary, folder.getRoot() + "/none/hi.pcm", 0);
            fail("a file that can't be written is reported");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("none/hi.pcm"));
        }
        // The temporary root is passed as the license path here, and a nonzero result is expected.
        assertNotEquals(0, vt.checkLicenseFile(vt.getEngineInfo().get("jane-16000-d"), folder.getRoot().getPath()));
        assertTrue(vt.getLastError().getErrmsg().contains("licence"));
    }
}
