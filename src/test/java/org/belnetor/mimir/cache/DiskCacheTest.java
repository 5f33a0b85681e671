/*
 * Tests DiskCache as a name-keyed store on disk: plain streams, serialized Java objects, expiry by
 * age, and removal of an entry held in both plain and compressed form. A last test checks that
 * building the same trained image network twice writes its cached .gz file only once. Entries stay
 * on disk between tests, so trainedNetworkCache clears its entry before it builds.
 */
package org.belnetor.mimir.cache;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.belnetor.mimir.deepnet.network.ImageNetworkMetadata;
import org.belnetor.mimir.deepnet.network.NetworkPredictor;
import org.belnetor.mimir.utils.Json;
import org.belnetor.mimir.utils.TestUtils;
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
        // Reading back "first" shows that testAndCache left the existing entry unchanged rather
        // than writing the new stream.
        DiskCache.testAndCache("note.txt", text("second"));
        Assert.assertEquals("first", Files.readString(DiskCache.getCacheFile("note.txt").toPath()));
        // clear returns true here because it removed a file.
        Assert.assertTrue(DiskCache.clear("note.txt"));
        Assert.assertFalse(DiskCache.isCached("note.txt"));

        // The list round-trips through the cache, and loadJavaObject returns a list equal to [1,
        // 2, 3].
        DiskCache.cacheJavaObject("numbers", new ArrayList<>(Arrays.asList(1, 2, 3)));
        Assert.assertEquals(Arrays.asList(1, 2, 3), DiskCache.loadJavaObject("numbers"));

        // Bundles and .gz entries expire once made and last read before the limit; empty entries
        // always go
        DiskCache.cache("empty.smbundle", text(""));
        // With a one-hour limit the just-written "numbers" entry is kept, while the zero-byte
        // bundle is removed even though it is new.
        DiskCache.clearExpired(3600);
        Assert.assertTrue(DiskCache.isCached("numbers"));
        Assert.assertFalse(DiskCache.isCached("empty.smbundle"));
        // The 20 ms pause gives "numbers" a nonzero age, so a limit of 0 seconds removes it.
        Thread.sleep(20);
        DiskCache.clearExpired(0);
        Assert.assertFalse(DiskCache.isCached("numbers"));
    }

    @Test
    public void clearBothForms() {
        DiskCache.cache("both", text("plain"));
        // Under the same name "both", one copy is stored as a plain file and one as a compressed
        // object, so clear has two files to delete and isCached must see neither.
        DiskCache.cacheJavaObject("both", "compressed");
        Assert.assertTrue(DiskCache.clear("both"));
        Assert.assertFalse(DiskCache.isCached("both"));
    }

    @Test
    public void trainedNetworkCache() throws Exception {
        // A trained image network whose 60 x 60 convolution kernel takes it past the size of a
        // cached network
        ObjectNode model = (ObjectNode) Json.readObject("simple_image_regression.json.gz")
            .get(0).get("model");
        model.put("resource", "deepnet/wide0001");
        ObjectNode imageNetwork = (ObjectNode) model.get("network").get("image_network");
        ArrayNode kernel = ((ObjectNode) imageNetwork.get("layers").get(0)).putArray("kernel");
        // A fixed seed of 1 makes the 60 x 60 x 3 x 4 = 43,200 kernel weights the same on every
        // run.
        Random random = new Random(1);
        for (int row = 0; row < 60; row++) {
            ArrayNode kernelRow = kernel.addArray();
            for (int column = 0; column < 60; column++) {
                ArrayNode channels = kernelRow.addArray();
                for (int channel = 0; channel < 3; channel++) {
                    ArrayNode filters = channels.addArray();
                    for (int filter = 0; filter < 4; filter++) {
                        filters.add(random.nextGaussian() / 100);
                    }
                }
            }
        }
        // The cache name is derived from the image network and its resource name, and the
        // compressed file sits under that name plus DiskCache._GZ.
        String objectFile = new ImageNetworkMetadata(imageNetwork, "deepnet_wide0001").objectFile();
        File cached = DiskCache.getCacheFile(objectFile + DiskCache._GZ);
        // Clearing first means the first prediction has to write the cached file, which the next
        // assertion relies on.
        DiskCache.clear(objectFile);

        List<Object> input = Arrays.asList(TestUtils.getTestFile("pattern.png"), 12.0);
        double[] first = NetworkPredictor.createNetwork(model).predict(input);
        Assert.assertTrue(cached.isFile());
        long written = cached.lastModified();
        // The pause makes a rewrite by the second build show up as a changed modification time.
        Thread.sleep(20);
        double[] second = NetworkPredictor.createNetwork(model).predict(input);
        Assert.assertEquals(written, cached.lastModified());
        // A tolerance of 0 requires the network loaded from cache to give exactly the same outputs
        // as the one that wrote it.
        Assert.assertArrayEquals(first, second, 0);
    }
}
