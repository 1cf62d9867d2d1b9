/*
 * Writes a 200x100 PNG into the external files folder, scales it by 0.5 through ResourcesUtils and
 * checks the result; both file names are resolved against that same folder.
 */
package com.bradaza.tools;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesUtilsTest {
    @Test
    public void resizesPngUnderExternalFilesDir() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB), "png",
                new File(dir, "in.png"));

        // A factor of 0.5 halves each side, so 200x100 becomes 100x50.
        ResourcesUtils.resizeImageOnDeviceStorage("in.png", "out.png", 0.5f);

        BufferedImage out = ImageIO.read(new File(dir, "out.png"));
        assertEquals(100, out.getWidth());
        assertEquals(50, out.getHeight());
    }
}
