/*
 * Checks that LocalVideoManager.scan walks an album folder under CommConst.RESOURCE_PATH, stores
 * only the media it accepts, and picks up new files on later non-full scans. write creates
 * zero-filled files of a given size. scan registers a listener and blocks until the manager
 * reports OP_DONE and stops scanning. stored reads the stored rows back as paths relative to the
 * album, sorted so the assertions do not depend on scan or query order.
 */
package com.lorririx.localmedia;

import static org.junit.Assert.*;

import com.lorririx.constants.CommConst;
import com.lorririx.db.helper.DBQueryListListener;
import com.lorririx.entity.LocalFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoManagerTest {

    /**
     * The folder being scanned, placed inside the fresh resource path that setUp creates before
     * every test.
     */
    private File album;

    /** A resource folder of its own (other tests point CommConst.RESOURCE_PATH at theirs, with their media in it). */
    @Before
    public void setUp() throws Exception {
        // Every test gets a new temporary directory, so files written by earlier tests are never
        // part of this scan.
        CommConst.RESOURCE_PATH = Files.createTempDirectory("resource").toFile().getPath() + "/";
        album = new File(CommConst.RESOURCE_PATH, "album");
    }

    @Test
    public void scanStoresSupportedMediaAndRescanReplacesAChangedDir() throws Exception {
        write("a.mp4", 20000);
        write("sub/b.jpg", 20000);
        write("small.mp4", 10240); // not over 10240 bytes
        write("notes.txt", 20000); // unknown suffix
        scan(true);
        assertEquals(Arrays.asList("a.mp4", "sub/b.jpg"), stored());

        // The upper-case suffix appears in the expected list, so suffix matching ignores case.
        write("c.MP4", 20000);
        // Pushing the album's modification time a minute into the future makes the non-full scan
        // see the folder as changed and rescan it.
        album.setLastModified(System.currentTimeMillis() + 60000);
        scan(false);
        assertEquals(Arrays.asList("a.mp4", "c.MP4", "sub/b.jpg"), stored());

        write("later/d.mp4", 20000); // a new folder under one that is older than the last scan
        // The album's time is set ten minutes into the past, yet the new sub folder must still be
        // found, so a non-full scan still looks below parents that count as unchanged.
        album.setLastModified(System.currentTimeMillis() - 600000);
        scan(false);
        assertEquals(Arrays.asList("a.mp4", "c.MP4", "later/d.mp4", "sub/b.jpg"), stored());
    }

    private void write(String name, int size) throws Exception {
        File file = new File(album, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }

    private void scan(boolean full) throws Exception {
        final LocalVideoManager manager = LocalVideoManager.getInstance();
        final CountDownLatch done = new CountDownLatch(1);
        manager.setOnLocalMediaChangedListener(new LocalVideoManager.OnLocalMediaChangedListener() {
            @Override
            public void onChanged(int op, String dir) {
                if (op == LocalVideoManager.OP_DONE) {
                    done.countDown();
                }
            }
        });
        manager.scan(full);
        // OP_DONE is not taken as the end on its own. The loop below also polls isScanning until
        // it clears, so the next scan never starts while one is still running.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        while (manager.isScanning()) {
            Thread.sleep(10);
        }
    }

    private List<String> stored() {
        final List<String> names = new ArrayList<String>();
        // The callback's results are read synchronously: names is sorted right after
        // getAllLocalFile returns, so this relies on onResult having run by then.
        LocalVideoManager.getInstance().getAllLocalFile(new DBQueryListListener<LocalFile>() {
            @Override
            public void onResult(ArrayList<LocalFile> files, boolean isSuccess) {
                for (LocalFile f : files) {
                    // Joining path and name and then cutting the album prefix plus its separator
                    // turns, for example, "<album>/sub" and "b.jpg" into "sub/b.jpg".
                    names.add(new File(f.getPath(), f.getName()).getPath()
                            .substring(album.getPath().length() + 1));
                }
            }
        });
        Collections.sort(names);
        return names;
    }
}
