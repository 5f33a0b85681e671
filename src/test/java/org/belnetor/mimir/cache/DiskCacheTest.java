package org.belnetor.mimir.cache;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class DiskCacheTest {

    private static ByteArrayInputStream text(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void cacheLoadAndClear() throws Exception {
        // testAndCache keeps what is already there
        DiskCache.cache("note.txt", text("first"));
        DiskCache.testAndCache("note.txt", text("second"));
        Assert.assertEquals("first", Files.readString(DiskCache.getCacheFile("note.txt").toPath()));
        Assert.assertTrue(DiskCache.clear("note.txt"));
        Assert.assertFalse(DiskCache.isCached("note.txt"));

        DiskCache.cacheJavaObject("numbers", new ArrayList<>(Arrays.asList(1, 2, 3)));
        Assert.assertEquals(Arrays.asList(1, 2, 3), DiskCache.loadJavaObject("numbers"));

        // Bundles and .gz entries expire once made and last read before the limit; empty entries
        // always go
        DiskCache.cache("empty.smbundle", text(""));
        DiskCache.clearExpired(3600);
        Assert.assertTrue(DiskCache.isCached("numbers"));
        Assert.assertFalse(DiskCache.isCached("empty.smbundle"));
        Thread.sleep(20);
        DiskCache.clearExpired(0);
        Assert.assertFalse(DiskCache.isCached("numbers"));
    }
}
