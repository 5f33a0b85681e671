/*
 * Checks that a ThreadedPredictor with two threads gives the same predictions, within
 * TestUtils.aboutEquals, as predicting each point one at a time with the same pretrained network.
 * The eight points alternate between a dog image and a bus image.
 */
package org.belnetor.mimir.concurrency;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belnetor.mimir.concurrent.ThreadedPredictor;
import org.belnetor.mimir.deepnet.network.Network;
import org.belnetor.mimir.image.ImageTest;
import org.belnetor.mimir.utils.TestUtils;
import org.junit.Assert;
import org.junit.Test;

public class ConcurrencyTest {

    public void testImages(String name) {
        Network network = ImageTest.createPretrained(name);

        File dog = TestUtils.getTestFile("dog.jpg");
        File bus = TestUtils.getTestFile("bus.jpg");

        Map<String, Object> dogPoint = new HashMap<String, Object>();
        Map<String, Object> busPoint = new HashMap<String, Object>();

        // Both points put their image file under the same key, so the network reads the two images
        // from the same input field.
        dogPoint.put("000000", dog);
        busPoint.put("000000", bus);

        List<Object> points = new ArrayList<Object>();
        for (int i = 0; i < 4; i++) {
            points.add(dogPoint);
            points.add(busPoint);
        }

        // Size 8 matches the four dog and bus pairs added above.
        double[][] oneAtATime = new double[8][];
        for (int i = 0; i < points.size(); i++) {
            oneAtATime[i] = network.predict((Map<String, Object>) points.get(i));
        }

        // With 8 points and 2 threads, each group holds ceil(8/2) = 4 points, starting at 0 and 4.
        // createThreads is never called, so predict starts temporary threads and stops them
        // itself.
        ThreadedPredictor threaded = new ThreadedPredictor(network, 2);
        double[][] allTogether = threaded.predict(points);

        Assert.assertTrue(TestUtils.aboutEquals(oneAtATime, allTogether));
    }

    @Test
    public void testResnet18() {
        testImages("resnet18");
    }
}
