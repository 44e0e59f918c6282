/*
 * Builds page streams by hand, each a leading byte 24 followed by places, and reads them back with
 * ChunkReader and InflateStream. A text place is 'L', a two-byte length and UTF-8 bytes, closed by
 * a 'Q' place. A '2' place carries an int length and raw deflate data that holds the places after
 * it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.Deflater;

import org.junit.Test;

/** The page stream's coding: UTF-8 text places, and the deflated part after a '2' place. */
public class PageStreamTest {

	private static byte[] textPlace(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] utf8 = text.getBytes("UTF-8");
		out.writeByte('L');
		// DataOutputStream writes the length as two big-endian bytes, which allows up to 65535.
		out.writeShort(utf8.length);
		out.write(utf8);
		out.writeByte('Q');
		return bytes.toByteArray();
	}

	private static String readText(byte[] stream) throws Exception {
		ChunkReader reader = new ChunkReader(new ByteArrayInputStream(stream));
		ChunkReader place = reader.nextPlace();
		// A '2' place is skipped, and the reader then yields the places from its packed data.
		if (place.placeType == '2') place = reader.nextPlace();
		assertEquals('L', place.placeType);
		// Only the first decoderBufferLength chars of stringValues are the text.
		String text = new String(place.stringValues, 0, place.decoderBufferLength);
		assertEquals('Q', reader.nextPlace().placeType);
		return text;
	}

	@Test
	public void textPlacesDecodeUtf8() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(24);
		// "ü", "ß", the dash and the check mark take two or three bytes each in UTF-8, so the byte
		// count and the char count differ.
		stream.write(textPlace("Grüße – ✓"));
		assertEquals("Grüße – ✓", readText(stream.toByteArray()));
	}

	@Test
	public void placesAfterTheCompressionPlaceInflate() throws Exception {
		StringBuffer sb = new StringBuffer();
		// About 300 varied numbers. 299 × 7919 still fits in an int.
		for (int i = 0; i < 300; i++) sb.append("line ").append(i * 7919 % 1000).append(" ü ");
		String text = sb.toString();
		// level 0: stored blocks (the page server's deflate, PageLoadTest, gives compressed ones)
		Deflater deflater = new Deflater(0, true);
		deflater.setInput(textPlace(text));
		deflater.finish();
		byte[] packed = new byte[20000];
		int packedLength = deflater.deflate(packed);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);
		out.writeByte(24);
		out.writeByte('2');
		out.writeInt(packedLength);
		out.write(packed, 0, packedLength);
		assertEquals(text, readText(stream.toByteArray()));
	}

	/** A read runs on across the blocks that a flush ends, stored or coded, and stops where the data ends. */
	@Test(timeout = 10000)
	public void blocksAfterAFlushFollowOnAndTheDataEnds() throws Exception {
		byte[] data = textPlace("one block, and the next block after the flush");
		// Covers both stored blocks (level 0) and coded blocks (level 9).
		for (int level : new int[] { 0, 9 }) {
			Deflater deflater = new Deflater(level, true);
			deflater.setInput(data, 0, 12);
			byte[] packed = new byte[1000];
			// SYNC_FLUSH ends the block after the first 12 bytes and adds an empty stored block,
			// so the data holds a block boundary in the middle of a place.
			int packedLength = deflater.deflate(packed, 0, packed.length, Deflater.SYNC_FLUSH);
			deflater.setInput(data, 12, data.length - 12);
			deflater.finish();
			packedLength += deflater.deflate(packed, packedLength, packed.length - packedLength);
			InflateStream in = new InflateStream(new ByteArrayInputStream(packed, 0, packedLength));
			byte[] read = new byte[data.length + 100];
			// One read must deliver every byte across both blocks, even though the buffer has 100
			// spare.
			assertEquals(data.length, in.read(read, 0, read.length));
			assertArrayEquals(data, java.util.Arrays.copyOf(read, data.length));
			// After the final block the stream reports end of data. The test's timeout catches a
			// read that blocks instead.
			assertEquals(-1, in.read());
		}
	}
}
