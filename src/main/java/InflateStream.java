/*
 * Works as an InputStream in one of two modes chosen by the constructor. The one-argument
 * constructor builds a DEFLATE decompressor. Its bulk read runs a state machine over block
 * headers, stored blocks and fixed or dynamic Huffman blocks, writing into a 32 KB circular window
 * that also serves as back-reference history; single-byte reads go through the bulk read. The
 * four-argument constructor sets mode 1, a buffered pass-through that counts bytes into bytesRead
 * and Main's totals and can echo them to a DumpWriter. The inflate constructor also fills the
 * static Main.lengthBase and Main.distanceBase tables that decodeBlock reads.
 */
import java.io.IOException;
import java.io.InputStream;

public final class InflateStream extends InputStream {
    private InputStream source;
    /**
     * 6 reads the next block header, 0 reads a stored block's length and 3 copies its bytes, 1 and
     * 2 build fixed or dynamic trees, and 4 and 5 decode with them.
     */
    private int state;
    private byte[] window;
    /**
     * Next write index in window.
     */
    private int windowPos;
    /**
     * Source index of the back-reference being copied.
     */
    private int windowReadPos;
    /**
     * Index where the current read call stops filling; decoding pauses when windowPos reaches it
     * and resumes on the next call.
     */
    private int windowEnd;
    /**
     * Bytes left in an interrupted back-reference copy or stored block.
     */
    private int copyRemaining;
    /**
     * Source byte count in pass-through mode; reused as the final-block flag while inflating.
     */
    public int bytesRead;
    /**
     * When inflating, the unconsumed bits of the last source byte (least significant first) and
     * how many remain. In pass-through mode, the read index and remaining count of the singleByte
     * buffer.
     */
    private int bitBuffer;
    private int bitCount;
    /**
     * Flat arrays of child-slot pairs. 574 slots fit the 287 internal nodes of a 288-symbol tree,
     * and 62 fit the 31 of a 32-symbol tree.
     */
    private short[] literalTree;
    private short[] distanceTree;
    /**
     * Scratch lengths reused for the fixed tables, the 19 code-length codes and the distance
     * lengths.
     */
    private byte[] codeLengths;
    /**
     * One-byte buffer for read while inflating; a 512-byte refill buffer in pass-through mode.
     */
    private byte[] singleByte;
    private int mode;
    /**
     * Counting into Main's totals needs both trackStats and countStats; dumping needs trackStats
     * plus tracing enabled.
     */
    private boolean trackStats;
    private DumpWriter dumpTarget;
    private boolean countStats;

    public InflateStream(InputStream input) {
        // Starting in state 6 makes the first read parse a block header.
        state = 6;
        window = new byte[32768];
        bytesRead = 0;
        bitCount = 0;
        codeLengths = new byte[288];
        singleByte = new byte[1];
        source = input;
        Main.distanceBase = new int[30];
        Main.distanceBase[0] = 1;
        Main.distanceBase[1] = 2;
        // For i=1 the value is 1+1+1=3 and for i=4 it is 4+2+1=7, giving bases 1, 2, 3, 4, 5, 7,
        // 9, 13 and so on.
        for (int i = 1; i < 29; i++) {
            Main.distanceBase[i + 1] = (1 << (i >> 1)) + (1 << (i - 1 >> 1)) + 1;
        }
        Main.lengthBase = new int[29];
        int length = 3;
        for (int code = 0; code < 28; code++) {
            Main.lengthBase[code] = length;
            // Codes above 7 grow the base by 2^((code-4)/4). Codes 0-7 give 3-10, code 8 gives 11,
            // code 9 gives 13 and code 12 gives 19; code 28 is fixed at 258.
            length += code >= 8 ? 1 << (code - 4 >> 2) : 1;
        }
        Main.lengthBase[28] = 258;
        literalTree = new short[574];
        distanceTree = new short[62];
    }

    /**
     * Reads count bits least-significant first, refilling one source byte at a time; the first bit
     * read becomes bit 0 of the result.
     */
    private final int readBits(int count) throws IOException {
        int result = 0;
        for (int i = 0; i < count; i++) {
            if (bitCount == 0) {
                bitBuffer = source.read();
                bitCount = 8;
            }
            result |= (bitBuffer & 1) << i;
            bitBuffer >>= 1;
            bitCount--;
        }
        return result;
    }

    /**
     * Assigns canonical codes: symbols of each length, in symbol order, take consecutive codes,
     * and zero lengths are skipped. For lengths A=1, B=2, C=2: A gets 0 in slot 0; B gets 10,
     * creating node 2 at slot 1 and landing in slot 2; C gets 11 and lands in slot 3.
     */
    private static final void buildHuffmanTree(byte[] lengths, int maxSymbol, short[] tree) {
        int nextNode = 2;
        int maxCode = 0;
        for (int i = 0; i < tree.length; i++) {
            tree[i] = 0;
        }
        for (int len = 1; len <= 16; len++) {
            for (int sym = 0; sym <= maxSymbol; sym++) {
                if (lengths[sym] == len) {
                    int path = 0;
                    int j = len;
                    // Walks the code's bits from the most significant, creating internal nodes as
                    // needed; the last bit picks the slot for the leaf.
                    while (--j >= 0) {
                        if ((maxCode & 1 << j) != 0) {
                            path++;
                        }
                        if (j == 0) {
                            break;
                        }
                        if (tree[path] == 0) {
                            tree[path] = (short) nextNode;
                            path = nextNode;
                            nextNode += 2;
                        } else {
                            path = tree[path];
                        }
                    }
                    // Setting bit 15 makes the short negative, which is how decodeSymbol
                    // recognises a leaf.
                    tree[path] = (short) (sym | 0x8000);
                    maxCode++;
                }
            }
            // Shifting at each new length keeps codes prefix-free: longer codes start past every
            // prefix already given to shorter ones.
            maxCode <<= 1;
        }
    }

    /**
     * Takes one bit per step from the root into child slot node+bit until a negative leaf appears;
     * the low 12 bits are the symbol.
     */
    private int decodeSymbol(short[] tree) throws IOException {
        short node = 0;
        while (node >= 0) {
            if (bitCount == 0) {
                bitBuffer = source.read();
                bitCount = 8;
            }
            node = tree[node + (bitBuffer & 1)];
            bitBuffer >>= 1;
            bitCount--;
        }
        return node & 0xFFF;
    }

    private byte[] readCodeLengths(short[] tree, int count) throws IOException {
        byte[] result = new byte[count];
        int i = 0;
        while (i < count) {
            int len = decodeSymbol(tree);
            int repeat;
            byte value;
            if (len < 16) {
                result[i++] = (byte) len;
            } else {
                // Symbol 16 reads 2 bits for 3-6 repeats of the previous length, 17 reads 3 bits
                // for 3-10 zeros, and 18 reads 7 bits plus 11 for 11-138 zeros. A 16 with nothing
                // before it, or a run past count, is rejected.
                repeat = readBits(len != 18 ? len - 14 : 7) + 3;
                if (len == 18) {
                    repeat += 8;
                }
                if ((len == 16 && i == 0) || repeat > count - i) {
                    throw new IOException("Invalid code lengths");
                }
                value = len <= 16 ? result[i - 1] : 0;
                while (repeat-- > 0) {
                    result[i++] = value;
                }
            }
        }
        return result;
    }

    /**
     * Copies byte by byte so overlapping references repeat: distance 1 with length 5 writes the
     * previous byte five times. Returns true when the fill target is reached, leaving
     * copyRemaining for the next call.
     */
    private boolean copyPending() {
        while (copyRemaining-- > 0) {
            window[windowPos++] = window[windowReadPos++];
            if (windowReadPos == 32768) {
                windowReadPos = 0;
            }
            if (windowEnd == windowPos) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decodes literals and length/distance pairs until symbol 256. Returns false at the end of the
     * block, or true when the fill target is reached mid-block so the state is kept. A copy left
     * over from the previous call is finished first.
     */
    private boolean decodeBlock() throws IOException {
        int sym;
        int dist;
        if (copyRemaining > 0 && copyPending()) {
            return true;
        }
        while ((sym = decodeSymbol(literalTree)) != 256) {
            if (sym > 256) {
                sym = sym - 257;
                if (sym >= Main.lengthBase.length) {
                    throw new IOException("Invalid length code");
                }
                copyRemaining = Main.lengthBase[sym];
                if (sym > 7 && sym != 28) {
                    // Codes 8-27 read (code-4)/4 extra bits, so code 8 reads one.
                    copyRemaining += readBits(sym - 4 >> 2);
                }
                sym = decodeSymbol(distanceTree);
                if (sym >= Main.distanceBase.length) {
                    throw new IOException("Invalid distance code");
                }
                dist = Main.distanceBase[sym];
                if (sym > 3) {
                    // Distance codes above 3 read (code-2)/2 extra bits, so code 4 reads one.
                    dist += readBits(sym - 2 >> 1);
                }
                windowReadPos = windowPos - dist;
                // Wraps backward around the circular window.
                if (windowReadPos < 0) {
                    windowReadPos = 32768 + windowReadPos;
                }
                if (copyPending()) {
                    return true;
                }
            } else {
                window[windowPos++] = (byte) sym;
            }
            if (windowEnd == windowPos) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets up pass-through only: the window, trees and tables stay unset, so only the mode 1
     * branches may run.
     */
    public InflateStream(DumpWriter dumpTarget, InputStream input, boolean trackStats, boolean countStats) {
        mode = 1;
        bitCount = 0;
        singleByte = new byte[512];
        source = input;
        bytesRead = 0;
        this.dumpTarget = dumpTarget;
        this.trackStats = trackStats;
        this.countStats = countStats;
    }

    /**
     * Inflating decodes one byte through the bulk read. Pass-through serves from the 512-byte
     * buffer and refills it from source when empty, counting and dumping each refill.
     */
    public final int read() throws IOException {
        if (mode != 1) {
            if (read(singleByte, 0, 1) < 0) {
                return -1;
            }
            return singleByte[0] & 0xFF;
        }
        if (bitCount < 1) {
            bitBuffer = 0;
            bitCount = source.read(singleByte, 0, 512);
            if (bitCount > 0) {
                this.bytesRead += bitCount;
                if (trackStats && countStats) {
                    Main.totalBytesRead += bitCount;
                    Main.totalBytesReadLong += bitCount;
                }
                if (dumpTarget != null && dumpTarget.output != null &&
                        (Settings.traceEnabled || Main.traceAll) && trackStats) {
                    for (int i = 0; i < bitCount; i++) {
                        dumpTarget.output.write(singleByte[i]);
                    }
                }
            }
            if (bitCount < 0) {
                return -1;
            }
        }
        bitCount--;
        return singleByte[bitBuffer++] & 0xFF;
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        if (mode != 1) {
            // The fill restarts at the front once the window end was reached, so one call never
            // crosses the array end and returns at most 32768 bytes.
            if (windowPos == 32768) {
                windowPos = 0;
            }
            int chunk = 32768 - windowPos;
            if (length < chunk) {
                chunk = length;
            }
            windowEnd = windowPos + chunk;
            while (windowEnd != windowPos) {
                switch (state) {
                    case 0:
                        // Clearing bitCount drops the rest of the current byte to reach a byte
                        // boundary; LEN is read, then the two-byte complement is skipped.
                        bitCount = 0;
                        copyRemaining = readBits(16);
                        source.skip(2);
                        state = 3;
                        break;
                    case 1:
                        int i = 0;
                        // Fixed lengths per DEFLATE: 8 bits for 0-143, 9 for 144-255, 7 for
                        // 256-279, 8 for 280-287, and 5 for every distance code.
                        while (i < 144) {
                            codeLengths[i++] = 8;
                        }
                        while (i < 256) {
                            codeLengths[i++] = 9;
                        }
                        while (i < 280) {
                            codeLengths[i++] = 7;
                        }
                        while (i < 288) {
                            codeLengths[i++] = 8;
                        }
                        buildHuffmanTree(codeLengths, 287, literalTree);
                        for (i = 0; i < 32; i++) {
                            codeLengths[i] = 5;
                        }
                        buildHuffmanTree(codeLengths, 31, distanceTree);
                        state = 4;
                        // fall through
                    case 4:
                        if (!decodeBlock()) {
                            state = 6;
                        }
                        // Rechecks the fill target; when decodeBlock returns false the block is
                        // over and the next header is due.
                        continue;
                    case 2:
                        // Dynamic header: literal/length code count (257-288), distance code count
                        // (1-32) and code-length code count (4-19).
                        int hlit = readBits(5) + 257;
                        int hdist = readBits(5) + 1;
                        int hclen = readBits(4) + 4;
                        // Maps read order to the standard symbol order 16, 17, 18, 0, 8, 7, 9, 6,
                        // 10, 5 and so on: i=5 gives 7 and i=6 gives 9. Entries at or past hclen
                        // are zero.
                        for (i = 0; i < 19; i++) {
                            int idx;
                            if (i < 3) {
                                idx = i + 16;
                            } else if (i == 3) {
                                idx = 0;
                            } else if ((i & 1) == 1) {
                                idx = 7 - (i - 5 >> 1);
                            } else {
                                idx = 8 + (i - 4 >> 1);
                            }
                            codeLengths[idx] = i >= hclen ? 0 : (byte) readBits(3);
                        }
                        short[] clTree = new short[36];
                        buildHuffmanTree(codeLengths, 18, clTree);
                        // Literal and distance lengths come as one sequence, so a run may cross
                        // from one set to the other; the first hlit entries build literalTree and
                        // the rest go to codeLengths for distanceTree.
                        byte[] lengths = readCodeLengths(clTree, hlit + hdist);
                        buildHuffmanTree(lengths, hlit - 1, literalTree);
                        System.arraycopy(lengths, hlit, codeLengths, 0, hdist);
                        buildHuffmanTree(codeLengths, hdist - 1, distanceTree);
                        state = 5;
                        // fall through
                    case 5:
                        if (decodeBlock()) {
                            continue;
                        }
                        // fall through
                    default:
                        // while inflating, bytesRead holds the final-block flag of the current block
                        if (bytesRead != 1) {
                            // Reads BFINAL then BTYPE; BTYPE 0, 1 or 2 selects the stored, fixed
                            // or dynamic state.
                            bytesRead = readBits(1);
                            state = readBits(2);
                        } else {
                            // the final block has ended, and the data with it
                            chunk -= windowEnd - windowPos;
                            windowEnd = windowPos;
                            // When nothing was produced, the call reports end of stream.
                            if (chunk == 0) {
                                return -1;
                            }
                        }
                        continue;
                    case 3:
                        break;
                }
                // Stored bytes go straight from source into the window, stopping at the fill
                // target with the rest kept in copyRemaining.
                while (copyRemaining > 0) {
                    copyRemaining--;
                    window[windowPos++] = (byte) source.read();
                    if (windowEnd == windowPos) {
                        break;
                    }
                }
                if (copyRemaining == 0) {
                    state = 6;
                }
            }
            // The chunk is the last bytes written and is contiguous because windowPos did not wrap
            // within this call.
            System.arraycopy(window, windowPos - chunk, buffer, offset, chunk);
            return chunk;
        }
        // Bytes still buffered by single-byte reads are drained first so both read paths stay in
        // order; then source is read directly until length is met or the stream ends.
        if (bitCount > 0) {
            int s = Browser.min(bitCount, length);
            System.arraycopy(singleByte, bitBuffer, buffer, offset, s);
            bitCount -= s;
            bitBuffer += s;
            offset += s;
            length -= s;
            total = s;
        }
        while (length > 0) {
            // This local shadows the field; this.bytesRead keeps the running total.
            int bytesRead = source.read(buffer, offset, length);
            if (bytesRead < 0) {
                return total == 0 ? -1 : total;
            }
            this.bytesRead += bytesRead;
            if (trackStats && countStats) {
                Main.totalBytesRead += bytesRead;
                Main.totalBytesReadLong += bytesRead;
            }
            if (dumpTarget != null && dumpTarget.output != null &&
                    (Settings.traceEnabled || Main.traceAll) && trackStats) {
                for (int i = offset; i < offset + bytesRead; i++) {
                    dumpTarget.output.write(buffer[i]);
                }
            }
            total += bytesRead;
            length -= bytesRead;
            offset += bytesRead;
        }
        return total;
    }

    /**
     * Neither mode supports mark.
     */
    public final boolean markSupported() {
        if (mode != 1) {
            return false;
        }
        return false;
    }

    public final void close() throws IOException {
        source.close();
    }
}
