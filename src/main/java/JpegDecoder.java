/*
 * Decodes a JPEG byte stream into packed RGB pixels, one chunk of input per call to decode. decode
 * runs a state machine that skips the first two bytes and then searches for markers. It parses
 * frame, Huffman, quantization, restart and scan segments, then entropy-decodes 8x8 blocks and
 * runs an integer inverse DCT on each. After each complete MCU row it converts that row's buffered
 * YCbCr samples into rgbPixels. The bit-reading, Huffman and sign-extension helpers share the
 * instance's bit buffer and input cursor. All state survives between calls, so successive chunks
 * go to the same instance, and a positive return value counts the trailing bytes left unconsumed.
 * Clamping and color conversion read static tables that the first constructor loads.
 */
import java.io.DataInputStream;

/**
 * Results are published through the public fields: width and height come from the frame header,
 * and rgbPixels holds width*height row-major entries, each packed as red << 16 | green << 8 |
 * blue.
 */
public final class JpegDecoder {
  /**
   * HUFFBITS is the longest code length that the 256-entry fast lookup in decodeHuffman resolves
   * directly; MAX_COMPONENTS sizes every per-component array, and frames declaring more components
   * are rejected.
   */
  private static final int HUFFBITS = 8, MAX_COMPONENTS = 3;

  /**
   * These static tables are shared by all instances and filled by the first constructor call that
   * finds clampTable null; clampTable has 768 entries and is indexed with offsets of 256 or 384.
   */
  private static short[] clampTable = null;
  private static short[] redOffsets = null, blueOffsets = null;
  /**
   * zigzagOrder maps each natural coefficient index j to that coefficient's position in stream
   * order; quantTable[j] multiplies entry j of every quantization table as it is read.
   */
  private static int[] zigzagOrder = null, quantTable = null;
  private byte[] inputBuffer;
  private int inputPos, inputRemaining;
  /**
   * pendingSkip counts bytes still to be skipped, possibly across calls; segmentLength counts the
   * unread bytes of the segment being parsed.
   */
  private int state, pendingSkip, segmentLength, componentCount;
  private int[] componentIds = new int[MAX_COMPONENTS],
      verticalSampling = new int[MAX_COMPONENTS],
      horizontalSampling = new int[MAX_COMPONENTS];
  /**
   * paddedWidth and paddedHeight are the image size rounded up to whole MCUs; they are set only
   * for frames with more than one component.
   */
  private int maxVSampling, maxHSampling, paddedWidth, paddedHeight;
  /**
   * Number of 8x8 blocks covering one line of each component at its own resolution; times 8 it is
   * the row stride of componentPixels.
   */
  private int[] blocksPerLine = new int[MAX_COMPONENTS];
  private int scanComponentCount;
  /**
   * Maps a position in the current scan to the frame component index.
   */
  private int[] scanComponents = new int[MAX_COMPONENTS];
  /**
   * currentScanComponent selects whose block comes next, blockInMcu counts that component's blocks
   * in the current MCU, and restartIndex counts MCUs since the last restart.
   */
  private int currentScanComponent, blockInMcu, restartIndex, restartInterval;
  /**
   * Blocks of each component decoded in the current MCU row, used to place each block and reset by
   * computeMcuCount.
   */
  private int[] decodedBlocks = new int[MAX_COMPONENTS];
  /**
   * Despite the name, counts blocks (not MCUs) still to decode before the current MCU row is
   * complete.
   */
  private int mcusRemaining;
  /**
   * One MCU row of samples per component, laid out as rows of blocksPerLine*8 bytes.
   */
  private byte[][] componentPixels = new byte[MAX_COMPONENTS][];
  private int mcuRowsDone;
  public int[] rgbPixels;
  public int width, height;
  /**
   * Two entries per component: the even slot is the DC Huffman table id, the odd slot the AC table
   * id.
   */
  private int[] tableSelectors = new int[2 * MAX_COMPONENTS];
  /**
   * Huffman arrays are indexed by table id (0 to 15), then by code length minus one.
   */
  private int[][] maxCodes = new int[16][], valueOffsets = new int[16][];
  private short[][] firstSymbolIndex = new short[16][];
  private byte[][] huffmanValues = new byte[16][], huffmanLookup = new byte[16][];
  /**
   * Last DC value of each component; each block's decoded DC difference is added to it.
   */
  private short[] dcPredictors = new short[MAX_COMPONENTS];
  /**
   * bitBuffer holds bitCount valid bits aligned at bit 31, so the next bits are always read from
   * the top.
   */
  private int bitBuffer, bitCount;
  private int[] quantTableIds = new int[MAX_COMPONENTS];
  private int[][] quantTables = new int[4][];

  /**
   * Loads the static tables on first use, then puts this instance in state 0 with no components
   * and no restart interval.
   */
  public JpegDecoder() {
    if (clampTable == null) {
      DataInputStream in = null;
      try {
        in = AppConfig.openTable((byte) 3);
        clampTable = new short[3 * 256];
        redOffsets = new short[256];
        blueOffsets = new short[256];
        zigzagOrder = new int[64];
        quantTable = new int[64];
        // each table is stored as running deltas
        short value = 0;
        for (int i = 0; i < 3 * 256; i++)
          clampTable[i] = value += in.readShort();
        value = 0;
        for (int i = 0; i < 256; i++)
          redOffsets[i] = value += in.readShort();
        value = 0;
        for (int i = 0; i < 256; i++)
          blueOffsets[i] = value += in.readShort();
        value = 0;
        for (int i = 0; i < 64; i++)
          zigzagOrder[i] = value += in.readShort();
        value = 0;
        for (int i = 0; i < 64; i++)
          quantTable[i] = value += in.readShort();
      } catch (Throwable t) {
        // tables stay as far as they could be read
      } finally {
        AppConfig.closeStream(in);
      }
    }
    // State 0 makes the first call skip two bytes before marker search starts.
    state = 0;
    pendingSkip = 0;
    componentCount = 0;
    restartInterval = 0;
    for (int i = 0; i < MAX_COMPONENTS; ++i) {
      componentPixels[i] = null;
      maxCodes[i] = null;
      valueOffsets[i] = null;
      firstSymbolIndex[i] = null;
      huffmanValues[i] = null;
      huffmanLookup[i] = null;
    }
  }

  /**
   * Sets mcusRemaining to the block count of one MCU row and clears decodedBlocks. For a
   * single-component scan that is the component's line width in blocks: width 100, hs 1, maxH 2
   * gives ceil(100/2) = 50 samples, (50+7)>>3 = 7 blocks. For an interleaved scan it is the blocks
   * per MCU times MCUs per row: 4:2:0 gives 4+1+1 = 6, and width 100 with maxH 2 pads to 112, so 6
   * * 7 = 42.
   */
  private void computeMcuCount() {
    if (scanComponentCount == 1) {
      int component = scanComponents[currentScanComponent];
      mcusRemaining =
          ((((((((horizontalSampling[component] * width) + maxHSampling - 1)) / maxHSampling)) + 7) >> 3));
      decodedBlocks[scanComponents[currentScanComponent]] = 0;
    } else {
      mcusRemaining = 0;
      for (int i = 0; i < scanComponentCount; ++i) {
        mcusRemaining +=
            verticalSampling[scanComponents[i]]
                * horizontalSampling[scanComponents[i]];
        decodedBlocks[scanComponents[i]] = 0;
      }
      mcusRemaining =
          mcusRemaining * (paddedWidth / (8 * maxHSampling));
    }
  }

  /**
   * Consumes bytes from buffer[offset..offset+length) until input runs short, an error occurs or
   * end of image is seen. It returns 0 when all input was used or skipped, -1 for malformed data,
   * and otherwise the number of trailing bytes not consumed. An internal -2 means "incomplete
   * segment or block" and is converted into that count.
   */
  public final int decode(byte[] buffer, int offset, int length) {
    int result = 0;
    inputBuffer = buffer;
    inputPos = offset;
    inputRemaining = length;
    // decode until there is an error
    for (; result == 0;) {
      // A skip longer than the available input consumes everything and carries the rest of the
      // skip into the next call.
      while (pendingSkip > 0) {
        if (pendingSkip >= inputRemaining) {
          pendingSkip -= inputRemaining;
          return 0;
        }
        inputPos += pendingSkip;
        inputRemaining -= pendingSkip;
        pendingSkip = 0;
      }
      switch (state) {
        case 6: // end of image, ignore all input
          return 0;
        case 1: // searching for first marker
        case 2: // searching for next marker
          // A marker needs two bytes, so a lone last byte is reported as unconsumed instead of
          // being dropped.
          if (inputRemaining < 2)
            return inputRemaining;
          // The scan ends as soon as a case changes state, sets a pending skip or records an
          // error.
          for (; inputRemaining >= 2 && result == 0 && pendingSkip == 0
              && (state == 1 || state == 2);) {
            if ((inputBuffer[inputPos] & 0xFF) != 0xFF) {
              ++inputPos;
              --inputRemaining;
              continue;
            }
            // found marker
            switch (inputBuffer[inputPos + 1] & 0xFF) {
              // 0xFF 0x00 is a stuffed data byte and 0xFF 0xFF is fill; advancing one byte lets
              // the next iteration look at the following byte.
              case 0x00:
              case 0xFF:
                --inputRemaining;
                ++inputPos;
                continue;
              case 0xC0: // start of frame
              case 0xC1:
                if (inputRemaining < 4)
                  return inputRemaining;
                // The length field counts itself, so segmentLength is reduced by 2 once the marker
                // and length are consumed.
                segmentLength =
                    ((inputBuffer[inputPos + 2] & 0xFF) << 8 | (inputBuffer[inputPos + 3] & 0xFF));
                if (inputRemaining < 10)
                  return inputRemaining;
                // After these four bytes the cursor is on the sample precision byte, which is not
                // stored; height follows at +1, width at +3 and the component count at +5.
                inputRemaining -= 4;
                inputPos += 4;
                segmentLength -= 2;
                width =
                    ((inputBuffer[inputPos + 3] & 0xFF) << 8 | (inputBuffer[inputPos + 4] & 0xFF));
                height =
                    ((inputBuffer[inputPos + 1] & 0xFF) << 8 | (inputBuffer[inputPos + 2] & 0xFF));
                componentCount = (inputBuffer[inputPos + 5] & 0xFF);
                // The long cast keeps the size check itself from overflowing before rgbPixels is
                // allocated.
                if ((long) width * height > Integer.MAX_VALUE
                    || componentCount < 1 || componentCount > MAX_COMPONENTS) {
                  componentCount = 0;
                  result = -1;
                  break;
                }
                rgbPixels = new int[width * height];
                // Every component defaults to DC table 0 and AC table 4 until a scan header
                // overrides the pair.
                for (int c = 0; c < MAX_COMPONENTS; ++c) {
                  tableSelectors[c << 1] = 0;
                  tableSelectors[(c << 1) + 1] = 4;
                }
                resetDecoderState();
                // Six bytes are consumed: precision, height, width and count; segmentLength then
                // covers the 3-byte component entries and anything after them, which state 3
                // reads.
                inputPos += 6;
                inputRemaining -= 6;
                segmentLength -= 6;
                state = 3;
                continue;
              case 0xC4: { // huffman table
                if (inputRemaining < 4) {
                  result = -2;
                  break;
                }
                int tableLength =
                    ((inputBuffer[inputPos + 2] & 0xFF) << 8 | (inputBuffer[inputPos + 3] & 0xFF));
                // The whole segment must be buffered. With -2 the cursor stays on the marker, so
                // the segment is parsed again once more input arrives.
                if (inputRemaining < tableLength + 2) {
                  result = -2;
                  break;
                }
                tableLength -= 2;
                inputPos += 4;
                inputRemaining -= 4;
                for (; tableLength > 0;) {
                  // The class bit 0x10 becomes 4, so DC tables get ids 0-3 and AC tables 4-7: byte
                  // 0x11 gives 1 | 4 = 5.
                  int tableId = (inputBuffer[inputPos] & 0xF)
                      | ((inputBuffer[inputPos] & 0x10) >> 2);
                  ++inputPos;
                  --inputRemaining;
                  --tableLength;
                  // read bit lengths for this table
                  int n = 0, numCodes = 0;
                  // bitCounts[j] is the number of codes of length j+1.
                  short[] bitCounts = new short[16];
                  for (int j = 0; j < 16; ++j) {
                    bitCounts[j] = (short) (inputBuffer[inputPos + j] & 0xFF);
                    numCodes += bitCounts[j];
                  }
                  // create huffman size table
                  int[] codeLengths = new int[numCodes + 1];
                  int[] huffCode = new int[numCodes];
                  for (int l = 0; l < 16; ++l)
                    for (int j = 1; j <= bitCounts[l]; ++j, ++n)
                      codeLengths[n] = l + 1;
                  // terminate huffman size list
                  codeLengths[n] = 0;
                  int valueCount = n;
                  // calculate huffman codes
                  int k = 0, code = 0;
                  // The trailing 0 in codeLengths stops both loops; if the table has no codes at
                  // all, codeLengths[0] is 0 and nothing is assigned.
                  int codeLengthSize = codeLengths[0];
                  while (codeLengths[k] != 0) {
                    while (codeLengths[k] == codeLengthSize)
                      huffCode[k++] = code++;
                    if (codeLengths[k] != 0) {
                      while (codeLengths[k] != codeLengthSize) {
                        code <<= 1;
                        codeLengthSize++;
                      }
                    }
                  }
                  // For the example above, length 2 gets firstSymbolIndex 0, first code 0 and max
                  // code 1, and length 3 gets 2, 4 and 4; lengths without codes get max code -1,
                  // so decodeHuffmanSlow always reads another bit past them.
                  valueOffsets[tableId] = new int[16];
                  maxCodes[tableId] = new int[16];
                  firstSymbolIndex[tableId] = new short[16];
                  // for each code length with valid values
                  k = 0;
                  for (int l = 0; l < 16; ++l) {
                    if (bitCounts[l] == 0)
                      maxCodes[tableId][l] = -1;
                    else {
                      // index of the first value of this length
                      firstSymbolIndex[tableId][l] = (short) k;
                      // first code of this length
                      valueOffsets[tableId][l] = huffCode[k];
                      k += bitCounts[l] - 1;
                      // max code for this length
                      maxCodes[tableId][l] = huffCode[k];
                      ++k;
                    }
                  }
                  inputPos += 16;
                  inputRemaining -= 16;
                  tableLength -= 16;
                  huffmanValues[tableId] = new byte[valueCount];
                  for (int l = 0; l < valueCount; ++l)
                    huffmanValues[tableId][l] = inputBuffer[inputPos + l];
                  inputPos += valueCount;
                  inputRemaining -= valueCount;
                  tableLength -= valueCount;
                  // lookup table for codes up to HUFFBITS long: code sizes, then values
                  huffmanLookup[tableId] = new byte[2 * (1 << HUFFBITS)];
                  for (int l = 0; l < (1 << HUFFBITS); ++l)
                    huffmanLookup[tableId][l] = (HUFFBITS + 1);
                  k = 0;
                  for (int l = 1; l <= HUFFBITS; ++l)
                    for (int j = 0; j < bitCounts[l - 1]; ++j, ++k) {
                      // A code of length l fills every 8-bit pattern that starts with it: code 01
                      // of length 2 gives base 64 and fills entries 64-127 with size 2.
                      int lookupBase = huffCode[k] << (HUFFBITS - l);
                      for (n = 0; n < (1 << (HUFFBITS - l)); ++n) {
                        huffmanLookup[tableId][lookupBase | n] = (byte) l;
                        huffmanLookup[tableId][(1 << HUFFBITS) + (lookupBase | n)] =
                            huffmanValues[tableId][k];
                      }
                    }
                }
                result = 0;
                continue;
              }
              case 0xD9: // end of image
                inputPos += 2;
                inputRemaining -= 2;
                state = 6;
                continue;
              case 0xDB: { // read quantization tables
                if (inputRemaining < 4) {
                  result = -2;
                  break;
                }
                int tableLength =
                    ((inputBuffer[inputPos + 2] & 0xFF) << 8 | (inputBuffer[inputPos + 3] & 0xFF));
                if (inputRemaining < tableLength + 2) {
                  result = -2;
                  break;
                }
                inputPos += 4;
                inputRemaining -= 4;
                tableLength -= 2;
                while (tableLength > 0) {
                  // A nonzero high nibble means 64 big-endian 16-bit entries (128 bytes);
                  // otherwise the table has 64 single bytes.
                  boolean words = (inputBuffer[inputPos] & 0xF0) != 0;
                  int tableId = (inputBuffer[inputPos] & 0xF);
                  ++inputPos;
                  --inputRemaining;
                  --tableLength;
                  // Table ids above 3 and truncated tables are both rejected with -1.
                  if (tableId >= quantTables.length || tableLength < (words ? 128 : 64)) {
                    result = -1;
                    break;
                  }
                  quantTables[tableId] = new int[64];
                  if (!words)
                    for (int j = 0; j < 64; ++j) {
                      // Entry j in natural order is read from stream position zigzagOrder[j], so
                      // quantTables share the index order that the IDCT's dequantization uses.
                      int zigzagpos = zigzagOrder[j];
                      quantTables[tableId][j] =
                          (inputBuffer[inputPos + zigzagpos] & 0xFF)
                              * quantTable[j];
                    }
                  else
                    for (int j = 0; j < 64; ++j) {
                      int zigzagpos = zigzagOrder[j];
                      quantTables[tableId][j] =
                          ((inputBuffer[inputPos + (zigzagpos << 1)] & 0xFF) << 8 | (inputBuffer[inputPos
                              + (zigzagpos << 1) + 1] & 0xFF))
                              * quantTable[j];
                    }
                  if (!words) {
                    inputPos += 64;
                    tableLength -= 64;
                    inputRemaining -= 64;
                  } else {
                    inputPos += 128;
                    tableLength -= 128;
                    inputRemaining -= 128;
                  }
                }
                if (result != 0)
                  break;
                continue;
              }
              case 0xDD: // read restart interval
                if (inputRemaining < 4)
                  return inputRemaining;
                // The length is read first so bytes beyond the 2-byte interval can be skipped; a
                // standard length of 4 leaves pendingSkip at 0 after the adjustment below.
                pendingSkip =
                    ((inputBuffer[inputPos + 2] & 0xFF) << 8 | (inputBuffer[inputPos + 3] & 0xFF));
                if (inputRemaining < 6)
                  return inputRemaining;
                restartInterval =
                    ((inputBuffer[inputPos + 4] & 0xFF) << 8 | (inputBuffer[inputPos + 5] & 0xFF));
                restartIndex = 0;
                inputPos = inputPos + 6;
                inputRemaining -= 6;
                // Six bytes were consumed, four of which the length field counts (itself plus the
                // interval).
                pendingSkip -= 4;
                continue;
              case 0xDA: // read scan header
                if (inputRemaining < 4)
                  return inputRemaining;
                segmentLength =
                    ((inputBuffer[inputPos + 2] & 0xFF) << 8 | (inputBuffer[inputPos + 3] & 0xFF));
                if (inputRemaining < segmentLength + 2)
                  return inputRemaining;
                scanComponentCount = (inputBuffer[inputPos + 4] & 0xFF);
                // The segment must hold the count byte, 2 bytes per component and the fixed
                // trailing bytes; a scan cannot name more components than the frame has.
                if (scanComponentCount < 1 || scanComponentCount > componentCount
                    || segmentLength < 6 + 2 * scanComponentCount) {
                  result = -1;
                  break;
                }
                inputPos += 5;
                inputRemaining -= 5;
                // This removes the length field and the count byte; each component entry then
                // takes 2 bytes, and whatever remains is skipped after the loop. For 3 components
                // and length 12 that leaves 12 - 3 - 6 = 3 bytes.
                segmentLength -= 3;
                // retrieve component ids and huffman table selectors
                for (int i = 0; i < scanComponentCount; ++i) {
                  int componentId = (inputBuffer[inputPos] & 0xFF);
                  // An id that matches no frame component falls back to the scan position itself.
                  scanComponents[i] = i;
                  for (int j = 0; j < componentCount; ++j)
                    if (componentId == componentIds[j]) {
                      scanComponents[i] = j;
                      j = componentCount;
                    }
                  // The high nibble selects the DC table and the low nibble the AC table, offset
                  // by 4 to match the DHT id mapping; both tables and the component's quantization
                  // table must already exist.
                  int tables = (inputBuffer[inputPos + 1] & 0xFF);
                  if (4 + (tables & 0xF) >= huffmanLookup.length
                      || huffmanLookup[tables >> 4] == null
                      || huffmanLookup[4 + (tables & 0xF)] == null
                      || quantTables[quantTableIds[scanComponents[i]]] == null) {
                    result = -1;
                    break;
                  }
                  tableSelectors[scanComponents[i] << 1] = tables >> 4;
                  tableSelectors[(scanComponents[i] << 1) + 1] = 4 + (tables & 0xF);
                  inputPos += 2;
                  inputRemaining -= 2;
                  segmentLength -= 2;
                }
                if (result != 0)
                  break;
                // A new scan starts with cleared predictors and bits, the first component and the
                // block count of its first MCU row.
                resetDecoderState();
                restartIndex = 0;
                currentScanComponent = 0;
                blockInMcu = 0;
                mcuRowsDone = 0;
                computeMcuCount();
                inputPos += segmentLength;
                inputRemaining -= segmentLength;
                state = 4;
                continue;
              default: // skip markers with data that we don't process
                if (inputRemaining < 4)
                  return inputRemaining;
                // The segment's own length, minus the two length bytes consumed here, is skipped
                // through pendingSkip, which can span calls.
                pendingSkip =
                    ((inputBuffer[inputPos + 2] & 0xFF) << 8 | (inputBuffer[inputPos + 3] & 0xFF));
                inputPos += 4;
                inputRemaining -= 4;
                pendingSkip -= 2;
                continue;
            }
          }
          continue;
        case 3: // read the rest of the frame header
          // All component entries must be present at once; otherwise the cursor stays on them and
          // they are reported unconsumed.
          if (inputRemaining < componentCount * 3)
            return inputRemaining;
          // read the properties of each component
          for (int i = 0; i < componentCount; ++i) {
            componentIds[i] = (inputBuffer[inputPos] & 0xFF);
            // The high nibble is the horizontal sampling factor and the low nibble the vertical
            // one, each limited to 1-4; the third byte picks one of four quantization tables.
            int samp = (inputBuffer[inputPos + 1] & 0xFF), vs = samp & 0xF, hs;
            hs = samp >>> 4;
            if (hs < 1 || hs > 4 || vs < 1 || vs > 4
                || (inputBuffer[inputPos + 2] & 0xFF) >= quantTables.length) {
              result = -1;
              break;
            }
            if (hs > maxHSampling)
              maxHSampling = hs;
            if (vs > maxVSampling)
              maxVSampling = vs;
            horizontalSampling[i] = hs;
            verticalSampling[i] = vs;
            quantTableIds[i] = (inputBuffer[inputPos + 2] & 0xFF);
            inputPos += 3;
            inputRemaining -= 3;
            segmentLength -= 3;
          }
          // On error the component count is cleared and the nonzero result ends decode with -1.
          if (result != 0) {
            componentCount = 0;
            continue;
          }
          // Bytes after the component list are skipped before marker search resumes.
          if (segmentLength > 0)
            pendingSkip = segmentLength;
          // calculate mcu block geometry
          for (int i = 0; i < componentCount; ++i) {
            // The line is rounded up to whole blocks: width 100, hs 2, maxH 2 gives (100+7)>>3 =
            // 13 blocks.
            blocksPerLine[i] =
                ((((width * horizontalSampling[i] + maxHSampling - 1) / maxHSampling) + 7) >> 3);
            // Each component buffer holds vs block rows, one MCU row of that component.
            componentPixels[i] =
                new byte[64 * blocksPerLine[i] * verticalSampling[i]];
          }
          mcuRowsDone = 0;
          if (componentCount > 1) {
            // Rounded up to whole MCUs: width 100 with maxH 2 gives 16 * ceil(100/16) = 112.
            paddedWidth =
                (maxHSampling << 3)
                    * ((width + 8 * maxHSampling - 1) / (maxHSampling << 3));
            paddedHeight =
                (maxVSampling << 3)
                    * ((height + 8 * maxVSampling - 1) / (maxVSampling << 3));
          }
          state = 2;
          continue;
        case 4: { // decode
          // fp holds one block's coefficients in stream order; it is zeroed before each block
          // because only nonzero AC values are written.
          short[] fp = new short[64];
          int status;
          for (;;) {
            int component = scanComponents[currentScanComponent];
            for (int i = 0; i < 64; ++i)
              fp[i] = 0;
            // decode component data for next 8x8 block; on missing input the
            // stream position and bit buffer are rolled back
            int startInputLength = inputRemaining;
            int savedBitBuffer = bitBuffer, savedBitCount = bitCount;
            // decodedBlocks, mcusRemaining and dcPredictors change only after a block completes,
            // so a rolled-back block is decoded again from the same bits on the next call.
            int blockResult;
            decodeBlock: {
              // The DC symbol is a bit count r, and the next r bits hold the difference from the
              // component's previous DC value.
              int r = decodeHuffman(tableSelectors[component << 1]);
              if (r < 0) {
                inputPos -= startInputLength - inputRemaining;
                inputRemaining = startInputLength;
                bitBuffer = savedBitBuffer;
                bitCount = savedBitCount;
                blockResult = r;
                break decodeBlock;
              }
              int bits = readBits(r);
              if (bits < 0) {
                inputPos -= startInputLength - inputRemaining;
                inputRemaining = startInputLength;
                bitBuffer = savedBitBuffer;
                bitCount = savedBitCount;
                blockResult = bits;
                break decodeBlock;
              }
              // extendSign turns the r raw bits into a signed difference: r = 3 with bits 2 gives
              // -5, with bits 5 gives 5.
              fp[0] = (short) (extendSign(r, bits) + dcPredictors[component]);
              // decode AC components until end of block
              int acTable = tableSelectors[(component << 1) + 1];
              for (int k = 1; k < 64; ++k) {
                r = decodeHuffman(acTable);
                if (r < 0) {
                  inputPos -= startInputLength - inputRemaining;
                  inputRemaining = startInputLength;
                  bitBuffer = savedBitBuffer;
                  bitCount = savedBitCount;
                  blockResult = r;
                  break decodeBlock;
                }
                // Each AC symbol packs a run of zero coefficients in its high nibble and the size
                // of the next value in its low nibble.
                int extraBits = r & 0xF;
                int run = r >> 4;
                // 0 bits: done or long run of 0 coefficients
                if (extraBits == 0) {
                  // Size 0 with run 15 skips 16 positions (15 here plus the loop increment); any
                  // other size-0 symbol ends the block.
                  if (run != 0xF)
                    break;
                  k += run;
                } else {
                  bits = readBits(extraBits);
                  if (bits < 0) {
                    inputPos -= startInputLength - inputRemaining;
                    inputRemaining = startInputLength;
                    bitBuffer = savedBitBuffer;
                    bitCount = savedBitCount;
                    blockResult = bits;
                    break decodeBlock;
                  }
                  k += run;
                  // Clamping keeps an oversized run from writing past fp.
                  if (k >= 64)
                    k = 63;
                  fp[k] = (short) extendSign(extraBits, bits);
                }
              }
              // save dc coeff for next block
              dcPredictors[component] = fp[0];
              blockResult = 0;
            }
            if (blockResult != 0) {
              status = blockResult;
              break;
            }
            // calculate x/y locations for the current block
            int mcuColumn =
                decodedBlocks[component]
                    / (verticalSampling[component] * horizontalSampling[component]);
            int mcuBlock =
                decodedBlocks[component]
                    % (verticalSampling[component] * horizontalSampling[component]);
            int x =
                mcuColumn
                    * horizontalSampling[component]
                    + mcuBlock
                    % horizontalSampling[component];
            // Blocks beyond the stored line width are still decoded, which keeps the bit position
            // and DC predictor right, but they are not written.
            if (x < blocksPerLine[component]) {
              // IDCT
              int pDst =
                  (x + (mcuBlock / horizontalSampling[component]
                      * blocksPerLine[component] << 3)) << 3;
              byte[] pixels = componentPixels[component];
              int srcXStride = blocksPerLine[component] << 3;
              int[] inMem = new int[64];
              int[] tempQt = quantTables[quantTableIds[component]];
              // dequantize in natural order, first butterfly of each row
              for (int i = 0; i < 64; i += 8) {
                // The DC term is always dequantized; the seven AC multiplies and the butterfly run
                // only when the row has a nonzero AC coefficient, since an all-zero row stays
                // unchanged.
                inMem[i] = fp[zigzagOrder[i]] * tempQt[i];
                inMem[i + 1] = fp[zigzagOrder[i + 1]];
                inMem[i + 2] = fp[zigzagOrder[i + 2]];
                inMem[i + 3] = fp[zigzagOrder[i + 3]];
                inMem[i + 4] = fp[zigzagOrder[i + 4]];
                inMem[i + 5] = fp[zigzagOrder[i + 5]];
                inMem[i + 6] = fp[zigzagOrder[i + 6]];
                inMem[i + 7] = fp[zigzagOrder[i + 7]];
                if (inMem[i + 1] != 0 || inMem[i + 2] != 0 || inMem[i + 3] != 0 || inMem[i + 4] != 0
                    || inMem[i + 5] != 0 || inMem[i + 6] != 0 || inMem[i + 7] != 0) {
                  inMem[i + 1] *= tempQt[i + 1];
                  inMem[i + 2] *= tempQt[i + 2];
                  inMem[i + 3] *= tempQt[i + 3];
                  inMem[i + 4] *= tempQt[i + 4];
                  inMem[i + 5] *= tempQt[i + 5];
                  inMem[i + 6] *= tempQt[i + 6];
                  inMem[i + 7] *= tempQt[i + 7];
                  int z1 = inMem[i + 1] + inMem[i + 7];
                  int z3 = inMem[i + 3] + inMem[i + 5];
                  int z2 = inMem[i + 1] - inMem[i + 7];
                  inMem[i + 1] = inMem[i + 4];
                  inMem[i + 4] = inMem[i + 5] - inMem[i + 3];
                  inMem[i + 3] = inMem[i + 2] + inMem[i + 6];
                  inMem[i + 2] = inMem[i + 2] - inMem[i + 6];
                  inMem[i + 5] = z1 - z3;
                  inMem[i + 6] = z2;
                  inMem[i + 7] = z1 + z3;
                }
              }
              // first butterfly of each column
              for (int i = 0; i < 8; i++) {
                if (inMem[i + 8] != 0 || inMem[i + 16] != 0 || inMem[i + 24] != 0 || inMem[i + 32] != 0
                    || inMem[i + 40] != 0 || inMem[i + 48] != 0 || inMem[i + 56] != 0) {
                  int z1 = inMem[i + 8] + inMem[i + 56];
                  int z3 = inMem[i + 24] + inMem[i + 40];
                  int z2 = inMem[i + 8] - inMem[i + 56];
                  inMem[i + 8] = inMem[i + 32];
                  inMem[i + 32] = inMem[i + 40] - inMem[i + 24];
                  inMem[i + 24] = inMem[i + 16] + inMem[i + 48];
                  inMem[i + 16] = inMem[i + 16] - inMem[i + 48];
                  inMem[i + 40] = z1 - z3;
                  inMem[i + 48] = z2;
                  inMem[i + 56] = z1 + z3;
                }
              }
              // rotations
              {
                // fixedMultiply drops 11 bits of scale, so each rotation product keeps the
                // magnitude of its input times the constant divided by 2048.
                int z1 = fixedMultiply(inMem[4] + inMem[6], 1567);
                inMem[2] = fixedMultiply(inMem[2], 2896);
                inMem[4] = -fixedMultiply(inMem[4], 2217) - z1;
                inMem[5] = fixedMultiply(inMem[5], 2896);
                inMem[6] = fixedMultiply(inMem[6], 5352) - z1;
              }
              {
                int z1 = fixedMultiply(inMem[12] + inMem[14], 1567);
                inMem[10] = fixedMultiply(inMem[10], 2896);
                inMem[12] = -fixedMultiply(inMem[12], 2217) - z1;
                inMem[13] = fixedMultiply(inMem[13], 2896);
                inMem[14] = fixedMultiply(inMem[14], 5352) - z1;
              }
              {
                int z1 = fixedMultiply(inMem[28] + inMem[30], 1567);
                inMem[26] = fixedMultiply(inMem[26], 2896);
                inMem[28] = -fixedMultiply(inMem[28], 2217) - z1;
                inMem[29] = fixedMultiply(inMem[29], 2896);
                inMem[30] = fixedMultiply(inMem[30], 5352) - z1;
              }
              {
                int z1 = fixedMultiply(inMem[60] + inMem[62], 1567);
                inMem[58] = fixedMultiply(inMem[58], 2896);
                inMem[60] = -fixedMultiply(inMem[60], 2217) - z1;
                inMem[61] = fixedMultiply(inMem[61], 2896);
                inMem[62] = fixedMultiply(inMem[62], 5352) - z1;
              }
              {
                int z1 = fixedMultiply(inMem[20] + inMem[22], 2217);
                inMem[16] = fixedMultiply(inMem[16], 2896);
                inMem[17] = fixedMultiply(inMem[17], 2896);
                inMem[18] <<= 1;
                inMem[19] = fixedMultiply(inMem[19], 2896);
                inMem[20] = -fixedMultiply(inMem[20], 3135) - z1;
                inMem[21] <<= 1;
                inMem[22] = fixedMultiply(inMem[22], 7568) - z1;
                inMem[23] = fixedMultiply(inMem[23], 2896);
              }
              {
                int z1 = fixedMultiply(inMem[44] + inMem[46], 2217);
                inMem[40] = fixedMultiply(inMem[40], 2896);
                inMem[41] = fixedMultiply(inMem[41], 2896);
                inMem[42] <<= 1;
                inMem[43] = fixedMultiply(inMem[43], 2896);
                inMem[44] = -fixedMultiply(inMem[44], 3135) - z1;
                inMem[45] <<= 1;
                inMem[46] = fixedMultiply(inMem[46], 7568) - z1;
                inMem[47] = fixedMultiply(inMem[47], 2896);
              }
              {
                int temp = inMem[32];
                inMem[32] = -fixedMultiply(temp, 3784) - fixedMultiply(inMem[48], 1567);
                inMem[48] = -fixedMultiply(temp, 1567) + fixedMultiply(inMem[48], 3784);
              }
              if (inMem[33] == 0 && inMem[34] == 0 && inMem[35] == 0 && inMem[36] == 0 && inMem[37] == 0
                  && inMem[38] == 0 && inMem[39] == 0) {
                // simplified rotations when row 4 has no AC terms
                inMem[33] = -fixedMultiply(inMem[49], 1567);
                inMem[49] = fixedMultiply(inMem[49], 3784);
                inMem[34] = -fixedMultiply(inMem[50], 2217);
                inMem[50] = fixedMultiply(inMem[50], 5352);
                inMem[35] = -fixedMultiply(inMem[51], 1567);
                inMem[51] = fixedMultiply(inMem[51], 3784);
                inMem[37] = -fixedMultiply(inMem[53], 2217);
                inMem[53] = fixedMultiply(inMem[53], 5352);
                inMem[39] = -fixedMultiply(inMem[55], 1567);
                inMem[55] = fixedMultiply(inMem[55], 3784);
                int tmp1 = fixedMultiply(-inMem[54] + inMem[52], 2896);
                int tmp2 = fixedMultiply(-inMem[54] - inMem[52], 2896);
                int a = inMem[54] << 1;
                int b = -inMem[52] << 1;
                inMem[36] = tmp1 + a;
                inMem[38] = tmp2 - b;
                inMem[52] = tmp2 + b;
                inMem[54] = -tmp1 + a;
              } else {
                int temp = inMem[33];
                inMem[33] = -fixedMultiply(temp, 3784) - fixedMultiply(inMem[49], 1567);
                inMem[49] = -fixedMultiply(temp, 1567) + fixedMultiply(inMem[49], 3784);
                temp = inMem[34];
                inMem[34] = -fixedMultiply(temp, 5352) - fixedMultiply(inMem[50], 2217);
                inMem[50] = -fixedMultiply(temp, 2217) + fixedMultiply(inMem[50], 5352);
                temp = inMem[35];
                inMem[35] = -fixedMultiply(temp, 3784) - fixedMultiply(inMem[51], 1567);
                inMem[51] = -fixedMultiply(temp, 1567) + fixedMultiply(inMem[51], 3784);
                temp = inMem[37];
                inMem[37] = -fixedMultiply(temp, 5352) - fixedMultiply(inMem[53], 2217);
                inMem[53] = -fixedMultiply(temp, 2217) + fixedMultiply(inMem[53], 5352);
                temp = inMem[39];
                inMem[39] = -fixedMultiply(temp, 3784) - fixedMultiply(inMem[55], 1567);
                inMem[55] = -fixedMultiply(temp, 1567) + fixedMultiply(inMem[55], 3784);
                int diff = inMem[36] - inMem[54];
                int sum = inMem[38] + inMem[52];
                int tmp1 = fixedMultiply(diff + sum, 2896);
                int tmp2 = fixedMultiply(diff - sum, 2896);
                int a = (inMem[36] + inMem[54]) << 1;
                int b = (inMem[38] - inMem[52]) << 1;
                inMem[36] = tmp1 + a;
                inMem[38] = tmp2 - b;
                inMem[52] = tmp2 + b;
                inMem[54] = -tmp1 + a;
              }
              // final stage, rows
              for (int i = 0; i < 64; i += 8) {
                int j15 = inMem[i + 7];
                int j14 = inMem[i + 6] - inMem[i + 7];
                int t1 = j14 - inMem[i + 5];
                int t2 = j14;
                int t3 = inMem[i] - inMem[i + 1];
                int t4 = inMem[i + 2] - inMem[i + 3];
                int t5 = t3 + t4;
                int t6 = t3 - t4;
                int t7 = inMem[i] + inMem[i + 1];
                int t8 = t7 + inMem[i + 3];
                int t9 = t7 - inMem[i + 3];
                int t10 = inMem[i + 4] - t1;
                inMem[i] = t8 + j15;
                inMem[i + 1] = t5 + t2;
                inMem[i + 2] = t6 - t1;
                inMem[i + 3] = t9 - t10;
                inMem[i + 4] = t9 + t10;
                inMem[i + 5] = t6 + t1;
                inMem[i + 6] = t5 - t2;
                inMem[i + 7] = t8 - j15;
              }
              // final stage, columns
              for (int i = 0; i < 8; i++) {
                int j15 = inMem[i + 56];
                int j14 = inMem[i + 48] - inMem[i + 56];
                int t1 = j14 - inMem[i + 40];
                int t2 = j14;
                int t3 = inMem[i] - inMem[i + 8];
                int t4 = inMem[i + 16] - inMem[i + 24];
                int t5 = t3 + t4;
                int t6 = t3 - t4;
                int t7 = inMem[i] + inMem[i + 8];
                int t8 = t7 + inMem[i + 24];
                int t9 = t7 - inMem[i + 24];
                int t10 = inMem[i + 32] - t1;
                inMem[i] = t8 + j15;
                inMem[i + 8] = t5 + t2;
                inMem[i + 16] = t6 - t1;
                inMem[i + 24] = t9 - t10;
                inMem[i + 32] = t9 + t10;
                inMem[i + 40] = t6 + t1;
                inMem[i + 48] = t5 - t2;
                inMem[i + 56] = t8 - j15;
              }
              // store clamped samples
              int idx = pDst;
              for (int i = 0; i < 64; i += 8) {
                // Shifting right by 11 removes the fixed-point scale; the +384 offset keeps
                // results from -384 to 383 inside the 768-entry clampTable.
                pixels[idx] = (byte) clampTable[(inMem[i] >> 11) + 384];
                pixels[idx + 1] = (byte) clampTable[(inMem[i + 1] >> 11) + 384];
                pixels[idx + 2] = (byte) clampTable[(inMem[i + 2] >> 11) + 384];
                pixels[idx + 3] = (byte) clampTable[(inMem[i + 3] >> 11) + 384];
                pixels[idx + 4] = (byte) clampTable[(inMem[i + 4] >> 11) + 384];
                pixels[idx + 5] = (byte) clampTable[(inMem[i + 5] >> 11) + 384];
                pixels[idx + 6] = (byte) clampTable[(inMem[i + 6] >> 11) + 384];
                pixels[idx + 7] = (byte) clampTable[(inMem[i + 7] >> 11) + 384];
                idx += srcXStride;
              }
            }
            // Counters advance only after a block is fully decoded, so a rolled-back block never
            // counts.
            ++decodedBlocks[component];
            --mcusRemaining;
            // When the row's block count reaches zero, every component's buffer holds the full MCU
            // row.
            if (mcusRemaining == 0) {
              // a full MCU row is decoded: convert it to RGB
              int mcuHeight = maxVSampling << 3;
              // mcuTop is the first image row covered by this MCU row; each row spans
              // 8*maxVSampling lines.
              int mcuTop = mcuHeight * mcuRowsDone;
              // source positions and steps in 11 bit fixed point
              int mcxrgba[] = new int[3];
              int yld[] = new int[3];
              int xld[] = new int[3];
              int mcxd[] = new int[3];
              if (componentCount == 3) {
                mcxrgba[0] = 0;
                // Vertical steps are in 11-bit fixed point: vs 1 with maxV 2 gives 1024, so a
                // source row is reused for two output rows.
                yld[0] = (verticalSampling[0] << 11) / maxVSampling;
                mcxd[0] = (horizontalSampling[0] << 11) / maxHSampling;
                mcxrgba[1] = 0;
                yld[1] = (verticalSampling[1] << 11) / maxVSampling;
                mcxd[1] = (horizontalSampling[1] << 11) / maxHSampling;
                mcxrgba[2] = 0;
                yld[2] = (verticalSampling[2] << 11) / maxVSampling;
                mcxd[2] = (horizontalSampling[2] << 11) / maxHSampling;
              }
              for (int row = 0; row < mcuHeight; ++row) {
                // Rows past the image height are skipped, and pixels are written only for
                // three-component frames.
                if (mcuTop + row < height && componentCount == 3) {
                  int idx = (mcuTop + row) * width;
                  // The whole part of the fixed-point row position times the stride
                  // 8*blocksPerLine gives the start of the source row.
                  int srcYOffset = (mcxrgba[0] >> 11) * blocksPerLine[0] << 3;
                  mcxrgba[0] += yld[0];
                  xld[0] = 0;
                  int srcCbOffset = (mcxrgba[1] >> 11) * blocksPerLine[1] << 3;
                  mcxrgba[1] += yld[1];
                  xld[1] = 0;
                  int srcCrOffset = (mcxrgba[2] >> 11) * blocksPerLine[2] << 3;
                  mcxrgba[2] += yld[2];
                  xld[2] = 0;
                  // 0 == y, 1 == cb, 2 == cr.
                  if (horizontalSampling[0] == 2 && horizontalSampling[1] == 1
                      && horizontalSampling[2] == 1) {
                    // one Cb/Cr pair shared by two Y pixels
                    int half = width >> 1;
                    for (int k = 0; k < half; ++k) {
                      int y1 = componentPixels[0][srcYOffset + (k << 1)] & 0xFF;
                      int cb = componentPixels[1][srcCbOffset + k] & 0xFF;
                      int cr = componentPixels[2][srcCrOffset + k] & 0xFF;
                      short red = redOffsets[cr];
                      short blue = blueOffsets[cb];
                      cb -= 128;
                      cr -= 128;
                      // Green subtracts a weighted sum of centered Cb and Cr, shifted right by 11;
                      // red and blue come from the offset tables indexed by the raw bytes.
                      int green = cb * 705 + cr * 1463 >> 11;
                      rgbPixels[idx++] =
                          (clampTable[y1 + red + 256] << 16)
                              | (clampTable[y1 - green + 256] << 8)
                              | clampTable[y1 + blue + 256];
                      int y2 = componentPixels[0][srcYOffset + (k << 1) + 1] & 0xFF;
                      rgbPixels[idx++] =
                          (clampTable[y2 + red + 256] << 16)
                              | (clampTable[y2 - green + 256] << 8)
                              | clampTable[y2 + blue + 256];
                    }
                    // odd width: last pixel
                    if ((width & 1) != 0) {
                      int y1 = componentPixels[0][srcYOffset + width - 1] & 0xFF;
                      int cb = componentPixels[1][srcCbOffset + (width - 1 >> 1)] & 0xFF;
                      int cr = componentPixels[2][srcCrOffset + (width - 1 >> 1)] & 0xFF;
                      short blue = clampTable[y1 + blueOffsets[cb] + 256];
                      cb -= 128;
                      cr -= 128;
                      short green = clampTable[y1 - (cb * 705 + cr * 1463 >> 11) + 256];
                      // cr was centered above, so cr + 128 indexes redOffsets with the original
                      // byte.
                      short red = clampTable[y1 + redOffsets[cr + 128] + 256];
                      rgbPixels[idx] = red << 16 | green << 8 | blue;
                    }
                  } else if (horizontalSampling[0] == 1 && horizontalSampling[1] == 1
                      && horizontalSampling[2] == 1) {
                    for (int k = 0; k < width; ++k) {
                      int y1 = componentPixels[0][srcYOffset + k] & 0xFF;
                      int cb = componentPixels[1][srcCbOffset + k] & 0xFF;
                      int cr = componentPixels[2][srcCrOffset + k] & 0xFF;
                      short blue = clampTable[y1 + blueOffsets[cb] + 256];
                      cb -= 128;
                      cr -= 128;
                      short green = clampTable[y1 - (cb * 705 + cr * 1463 >> 11) + 256];
                      short red = clampTable[y1 + redOffsets[cr + 128] + 256];
                      rgbPixels[idx++] = red << 16 | green << 8 | blue;
                    }
                  } else {
                    // arbitrary sampling: step through each component
                    for (int k = 0; k < width; ++k) {
                      int yx = xld[0] >> 11;
                      xld[0] += mcxd[0];
                      int y = componentPixels[0][srcYOffset + yx] & 0xFF;
                      int cbx = xld[1] >> 11;
                      xld[1] += mcxd[1];
                      int cb = componentPixels[1][srcCbOffset + cbx] & 0xFF;
                      int crx = xld[2] >> 11;
                      xld[2] += mcxd[2];
                      int cr = componentPixels[2][srcCrOffset + crx] & 0xFF;
                      short blue = clampTable[y + blueOffsets[cb] + 256];
                      cb -= 128;
                      cr -= 128;
                      short green = clampTable[y - (cb * 705 + cr * 1463 >> 11) + 256];
                      short red = clampTable[y + redOffsets[cr + 128] + 256];
                      rgbPixels[idx++] = red << 16 | green << 8 | blue;
                    }
                  }
                }
              }
              ++mcuRowsDone;
              // A single-component scan ends after the block rows of that component: height 75, vs
              // 1, maxV 2 gives ceil(75/2) = 38 lines, (38+7)>>3 = 5 rows. An interleaved scan
              // ends after paddedHeight / (8*maxV) MCU rows.
              if ((scanComponentCount > 1 && mcuRowsDone >= paddedHeight / (8 * maxVSampling))
                  || (scanComponentCount == 1 && mcuRowsDone >= ((((((verticalSampling[component] * height) + maxVSampling - 1) / maxVSampling) + 7) >> 3)))) {
                // scan complete
                state = 2;
                status = 0;
                break;
              }
              // The next MCU row needs a fresh block count and cleared per-component block
              // counters.
              computeMcuCount();
            }
            ++blockInMcu;
            // An interleaved MCU takes vs*hs blocks of each component in turn; in a
            // single-component scan each block is its own MCU.
            if (blockInMcu >= verticalSampling[component]
                * horizontalSampling[component] || scanComponentCount == 1) {
              blockInMcu = 0;
              // after all components were decoded, reset to 0
              ++currentScanComponent;
              if (currentScanComponent >= scanComponentCount) {
                currentScanComponent = 0;
                ++restartIndex;
              }
            }
            // restart interval reached: look for the restart marker
            if (restartIndex == restartInterval && restartInterval > 0) {
              restartIndex = 0;
              resetDecoderState();
              state = 5;
              status = 0;
              break;
            }
          }
          result = status;
          continue;
        }
        case 5: // finding a marker
          while (state == 5) {
            if (inputRemaining < 2)
              return inputRemaining;
            // 0xFF 0x00 is stuffed data, not a marker, so it is passed over byte by byte.
            if ((inputBuffer[inputPos] & 0xFF) == 0xFF
                && inputBuffer[inputPos + 1] != 0) {
              if ((inputBuffer[inputPos + 1] & 0xFF) >= 0xD0
                  && (inputBuffer[inputPos + 1] & 0xFF) <= 0xD7) {
                // restart marker: continue decoding
                state = 4;
                inputPos += 2;
                inputRemaining -= 2;
                continue;
              }
              // Any other marker is left unconsumed so that marker search in state 2 handles it.
              state = 2;
              continue;
            }
            ++inputPos;
            --inputRemaining;
          }
          continue;
        case 0: // before first marker
          if (inputRemaining < 2)
            return inputRemaining;
          // The first two bytes are skipped without being checked.
          inputPos += 2;
          inputRemaining -= 2;
          state = 1;
          continue;
      }
    }
    if (result == -2)
      return inputRemaining;
    return result;
  }

  /**
   * Called at each frame, scan and restart, because DC prediction and bit alignment start over at
   * each of these points.
   */
  private void resetDecoderState() {
    for (int i = 0; i < MAX_COMPONENTS; ++i)
      dcPredictors[i] = 0;
    bitBuffer = 0;
    bitCount = 0;
  }

  /**
   * Takes the top numBits of the left-aligned buffer: with bitBuffer 0xA0000000, readBits(3)
   * returns 5 and shifts the rest up. It returns -2 when fewer bits are available even after a
   * refill, leaving the buffer untouched.
   */
  private int readBits(int numBits) {
    if (numBits == 0)
      return 0;
    if (bitCount < numBits) {
      fillBitBuffer();
      if (bitCount < numBits)
        return -2;
    }
    int result = bitBuffer >>> (32 - numBits);
    bitBuffer <<= numBits;
    bitCount -= numBits;
    return result;
  }

  /**
   * Values below 2^(n-1) are negative: n = 3, code 2 gives 2 - 8 + 1 = -5. For n = 0, Java masks
   * the shift to 1 << 31, a negative value, so a code of 0 comes back as 0.
   */
  private static int extendSign(int numBits, int code) {
    if (code < 1 << (numBits - 1))
      return code + (-1 << numBits) + 1;
    return code;
  }

  // decodes one huffman symbol, using the lookup table for short codes
  private int decodeHuffman(int tableId) {
    // Near a marker or the end of input fewer than 8 bits may be buffered, so the slow path
    // decodes bit by bit from length 1.
    if (bitCount < HUFFBITS) {
      fillBitBuffer();
      if (bitCount < HUFFBITS)
        return decodeHuffmanSlow(tableId, 1);
    }
    // The top 8 bits index the lookup directly; if the stored size is at most 8, only that many
    // bits are consumed.
    int symbol = bitBuffer >>> (32 - HUFFBITS);
    byte codeSize;
    if ((codeSize = huffmanLookup[tableId][symbol]) <= HUFFBITS) {
      bitBuffer <<= codeSize;
      bitCount -= codeSize;
      return huffmanLookup[tableId][symbol + (1 << HUFFBITS)] & 0xFF;
    }
    return decodeHuffmanSlow(tableId, HUFFBITS + 1);
  }

  /**
   * Reads minimumBits bits, then appends one bit at a time while the code exceeds the largest code
   * of its length. The symbol index is the length's first index plus the offset from its first
   * code: with the DHT example, code 4 at length 3 gives 2 + (4 - 4) = 2. It returns -1 when no
   * length up to 16 matches and -2 when input runs out.
   */
  private int decodeHuffmanSlow(int tableId, int minimumBits) {
    int code, i = minimumBits - 1;
    if ((code = readBits(minimumBits)) < 0)
      return code;
    for (; i < 16 && (code > maxCodes[tableId][i]); ++i) {
      int bit;
      if ((bit = readBits(1)) < 0)
        return bit;
      code = (code << 1) | bit;
    }
    if (i >= 16)
      return -1;
    int firstSymbolCode = firstSymbolIndex[tableId][i];
    int huffCode = valueOffsets[tableId][i];
    int symbol = firstSymbolCode + (code - huffCode);
    if (symbol < 0 || symbol >= huffmanValues[tableId].length)
      return -1;
    return huffmanValues[tableId][symbol] & 0xFF;
  }

  /**
   * Refills while at least 8 bits are free, stopping at a real marker or when a 0xFF has no
   * following byte yet; for 0xFF 0x00 both bytes are consumed and only 0xFF enters the buffer.
   */
  private void fillBitBuffer() {
    // read bytes until a marker is reached, skipping stuffed zero bytes
    for (; bitCount <= 24 && inputRemaining > 0;) {
      int b = (inputBuffer[inputPos] & 0xFF);
      if (b == 0xFF)
        if (inputRemaining < 2 || inputBuffer[inputPos + 1] != 0)
          return;
        else {
          ++inputPos;
          --inputRemaining;
        }
      ++inputPos;
      --inputRemaining;
      // The byte lands just below the valid bits: with bitCount 0 it fills bits 31-24, and with
      // bitCount 8 it fills bits 23-16.
      bitBuffer |= (b << (24 - bitCount));
      bitCount += 8;
    }
  }

  /**
   * Drops 8 bits from x and 3 from y before multiplying, dividing the product by about 2^11:
   * fixedMultiply(4096, 2896) = 16 * 362 = 5792.
   */
  private static int fixedMultiply(int x, int y) {
    return (x >> 8) * (y >> 3);
  }
}
