package marimba.desktop;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import marimba.gui.ImageCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An image loaded by URL is written as a 24-bit BMP, bottom row first, rows padded to 4 bytes.
 */
public class BMPTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void writesA24BitBmp() throws Exception {
	BufferedImage img = new BufferedImage(5, 2, BufferedImage.TYPE_INT_RGB);
	img.setRGB(0, 0, 0xff0000);	// top left red
	img.setRGB(4, 1, 0x0000ff);	// bottom right blue
	File f = tmp.newFile("in.png");
	ImageIO.write(img, "png", f);

	// Loaded anew each time: the fetcher and the constructor race to set the size up.
	for (int i = 0; i < 300; i++) {
	    ImageCache.flush(null);
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    assertTrue(BMP.img2bmp(ImageCache.get(f.toURI().toURL()), out));
	    byte[] b = out.toByteArray();
	    assertEquals('B', b[0]);
	    assertEquals('M', b[1]);
	    assertEquals(5, b[18]);		// width
	    assertEquals(2, b[22]);		// height
	    assertEquals(24, b[28]);	// bits per pixel
	    int row = 16;			// 5 pixels of 3 bytes, padded to 16
	    assertEquals(54 + 2 * row, b.length);
	    // bottom row first, blue green red
	    assertEquals((byte) 0xff, b[54 + 4 * 3]);
	    assertEquals(0, b[54 + 4 * 3 + 2]);
	    assertEquals((byte) 0xff, b[54 + row + 2]);
	    assertEquals(0, b[54 + row]);
	}
    }
}
