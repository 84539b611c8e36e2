/*
 * Converts an AWT Image into an uncompressed 24-bit BMP stream. The constructor asks the toolkit
 * to load the image with this object as observer. Once width and height are known, prepare
 * allocates the pixel array and runs the image back through this same object as an RGB filter, and
 * filterRGB copies each pixel into that array. imageUpdate sets done and notifies when loading
 * ends or fails, and write waits on that flag before emitting the headers and rows.
 */
package marimba.desktop;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import marimba.gui.ImageCache;
import marimba.io.FastOutputStream;

/**
 * Microsoft Windows BMP (Bitmap for Windows) file format.
 */
public final class BMP extends RGBImageFilter implements ImageObserver {
    public static boolean img2bmp(Image img, OutputStream out) throws IOException {
	return new BMP(img).write(out);
    }

    BMP(Image img) {
	prepare(img);

	// If the size was not yet known, prepare returned false; this call lets imageUpdate retry
	// prepare once the toolkit reports width and height.
	Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this);
    }

    // image data
    boolean done = false;
    Image img;
    int[] data;
    int width, height;

    // load
    boolean prepare(Image img) {
	int w = img.getWidth(this), h = img.getHeight(this);
	if (w < 0 || h < 0)
	    return false;
	// The constructor and the fetcher's imageUpdate may both get here: the first sets up.
	synchronized (this) {
	    if (data != null)
		return true;
	    width = w;
	    height = h;
	    data = new int[w*h];
	}

	Toolkit tk = Toolkit.getDefaultToolkit();
	ImageProducer ip = new FilteredImageSource(img.getSource(), this);
	tk.prepareImage(tk.createImage(ip), -1, -1, this);
	return true;
    }

    // filter
    public int filterRGB(int x, int y, int rgb) {
	// Stores the pixel at row-major index y*width+x and returns it unchanged; the filtered image
	// serves only to deliver pixels here.
	data[y*width+x] = rgb;
	return rgb;
    }

    // observe
    public synchronized boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
	// Returning false stops further updates for that image, while true keeps them coming when
	// prepare still sees a negative size.
	if (data == null && (flags & (ImageObserver.WIDTH|ImageObserver.HEIGHT)) != 0) {
            if (prepare(img)) return false;
            else return true;
	} else if ((flags & (ImageObserver.ALLBITS|ImageObserver.ERROR)) != 0) {
	    done = true;
	    notify();
	    return false;
	}
	return true;
    }

    // write
    void writeWord(OutputStream out, int val) throws IOException {
	// Little-endian, low byte first, so the header word 0x4D42 goes out as 0x42 then 0x4D.
	out.write(val & 0xFF);
	val >>= 8;
	out.write(val & 0xFF);
    }

    void writeDword(OutputStream out, int val) throws IOException {
	out.write(val & 0xFF);
	val >>= 8;
	out.write(val & 0xFF);
	val >>= 8;
	out.write(val & 0xFF);
	val >>= 8;
	out.write(val & 0xFF);
    }

    synchronized boolean write(OutputStream out) throws IOException {
	try {
	    while (!done)
		wait();
	} catch (InterruptedException e) {
	    return false;
	}

	// Write WIN BMPFILEHEADER
	writeWord(out, 0x4D42);
	// The file size is 54 header bytes plus each row's 3*width bytes rounded up to a multiple of
	// four: width 3 and height 2 give 54 + 12*2 = 78.
	writeDword(out, 54 + ((3 * width + 3) & ~3) * height);
	writeWord(out, 0);		// reserved
	writeWord(out, 0);		// reserved
	writeDword(out, 14 + 40);	// offset

	// Write WIN BMPINFOHEADER
	writeDword(out, 40);		// biSize
	writeDword(out, width);		// biWidth
	writeDword(out, height);	// biHeight
	writeWord(out, 1);		// biPlanes
	writeWord(out, 24);		// biBitCount
	writeDword(out, 0);		// biCompression
	writeDword(out, 0);		// empty size data
	writeDword(out, 0);
	writeDword(out, 0);
	writeDword(out, 0);
	writeDword(out, 0);

	// write image data, bottom row first
	for (int y = height, rows = width*(height-1); y-- > 0; rows -= 2*width) {
	    // rows starts at the first pixel of the bottom row. The inner loop advances it by width,
	    // and the outer step subtracts 2*width to reach the row above: for width 3 and height 2 it
	    // reads indices 3..5, then 0..2.
	    for (int x = width; x-- > 0; ) {
		int bgr = data[rows++];
		// Writing from the low byte up gives blue, green, red, and alpha is dropped.
		out.write(bgr & 0xFF);
		bgr >>= 8;
		out.write(bgr & 0xFF);
		bgr >>= 8;
		out.write(bgr & 0xFF);
	    }
	    // Pads each row to four bytes: width 3 makes 9 bytes, so three zeros follow.
	    for (int l = 0; (3 * width + l) % 4 != 0; l++)
		out.write(0);
	}
	return true;
    }

    /**
     * Returning this makes every consumer the filter serves fill the one shared data array.
     */
    public Object clone() {
	return this;
    }

    // main
    public static void main(String[] args) throws MalformedURLException,IOException {
	if (args.length < 1 || args.length > 2) {
	    System.err.println("img2bmp <url> [<bmpfile>]");
	    System.exit(2);
	}

	Image img = ImageCache.get(new URL(args[0]));
	OutputStream out = (args.length == 1) ? 
	    (OutputStream)System.out :  new FastOutputStream(args[1]);
	boolean done = img2bmp(img, out);
	out.flush();
	System.exit(done ? 0 : 1);
    }
}
