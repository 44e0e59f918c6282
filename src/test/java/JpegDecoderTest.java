/*
 * Encodes a 37×21 colour gradient with ImageIO's JPEG writer, decodes it with JpegDecoder, and
 * requires every channel of every pixel to be within 16 of the source.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** JpegDecoder with its tables (table 3) decodes a colour JPEG to the pixels that were encoded. */
public class JpegDecoderTest {

	@Test
	public void decodesAColourJpeg() throws Exception {
		// Neither side is a multiple of 8, so the decoder has to handle partial blocks at the
		// right and bottom edges.
		int w = 37, h = 21;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Each channel stays within 0..255: red goes up to 36·6 = 216, green up to 20·10 = 200,
		// and blue runs from 200 down to 92.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, (x * 6) << 16 | (y * 10) << 8 | (200 - x * 3));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		byte[] bytes = jpeg.toByteArray();

		JpegDecoder decoder = new JpegDecoder();
		assertEquals(0, decoder.decode(bytes, 0, bytes.length));
		assertEquals(w, decoder.width);
		assertEquals(h, decoder.height);
		int worst = 0;
		for (int i = 0; i < w * h; i++) {
			int decoded = decoder.rgbPixels[i], encoded = image.getRGB(i % w, i / w);
			for (int shift = 0; shift < 24; shift += 8)
				worst = Math.max(worst, Math.abs((decoded >> shift & 0xff) - (encoded >> shift & 0xff)));
		}
		assertTrue("max channel error " + worst, worst <= 16);
	}
}
