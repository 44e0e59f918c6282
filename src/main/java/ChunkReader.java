import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream of typed places, each a type byte followed by a payload whose layout depends on
 * the type. Every call to nextPlace returns the same shared instance, so a caller must copy what
 * it needs before the next call.
 */
public final class ChunkReader {

	/*  Property: extCmdId
	    First string read by the command places. */
	public String extCmdId;
	public int status;
	private byte[] buffer;
	public int rowCount;
	/*  Property: input
	    Stream the places are read from; handed on to the returned place. */
	public DataInputStream input;
	/*  Property: isCompressed
	    Set by a 'C' place and copied into the following command place. */
	public boolean isCompressed;
	public int rootValue;
	/*  Property: hasCurrentRoot
	    Cleared when the stream ends or a 'Q' place is read. */
	public boolean hasCurrentRoot;
	public char[] stringValues;
	/*  Property: placeType
	    Type byte of the current place. */
	public char placeType;
	public int rowCount2;
	/*  Property: version
	    Stream version byte; in a returned place it holds a second value read for several place types. */
	public int version;
	public byte[] decoderBuffer;
	public int decoderBufferLength;
	public short shortValue;
	public byte byteValue;
	/*  Property: extUrl
	    Second string read by the command places. */
	public String extUrl;
	public short keysSupported;
	public int tagIndex;
	public int tagCount;
	public String strData;
	private InputStream sourceStream;
	public short unsignedShortValue;
	public int cacheData;
	/*  Property: pps
	    Shared instance that is reset and filled by every call to nextPlace. */
	private ChunkReader pps;
	/*  Property: isWap
	    False when the stream's version byte is not 24. */
	public boolean isWap = true;
	public char cmd;
	public int extCmdParamCount;
	public int flags;
	public int offset;
	public int counter;
	public String label;
	public String name;
	private String detail;
	/*  Property: isNested
	    Set when the place was preceded by a '+' place. */
	public boolean isNested;

	public ChunkReader(InputStream stream) {
		try {
	        // The shared place gets isWap before the version byte is read, and again at 77 once
	        // the version is known.
	        pps = new ChunkReader();
	        pps.isWap = isWap;
	        hasCurrentRoot = true;
	        buffer = new byte[4];
	        decoderBuffer = new byte[1536];
			this.isCompressed = false;
			sourceStream = stream;
			input = new DataInputStream(sourceStream);
			// The first byte of the stream is the version. Later places check it to decide whether
			// optional fields are present.
			version = input.readUnsignedByte();
			if (version != 0x18)
				isWap = false;
			pps.isWap = isWap;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/* Method: readText
	   Reads a length-prefixed byte block and decodes it into the given array; returns the decoded length. */
	private int readText(char[] string) throws IOException {
		// The length prefix is an unsigned short, so at most 65535 bytes are read here.
		int stringLength;
		// The byte buffer only grows. A block of 2000 bytes replaces the 1536-byte buffer, and
		// later blocks reuse the larger one.
		if ((stringLength = input.readUnsignedShort()) > decoderBuffer.length) {
			decoderBuffer = new byte[stringLength];
		}
		input.readFully(this.decoderBuffer, 0, stringLength);
		// A char array that is too short is replaced. If it is the shared place's array, the place
		// is pointed at the new one, so the returned length matches the array the place holds. For
		// example, 600 chars no longer fit in the initial 512 and get a 600-char array.
		if (stringLength > string.length) {
			char[] larger = new char[stringLength];
			if (pps != null && string == pps.stringValues) {
				pps.stringValues = larger;
			}
			string = larger;
		}
		return Browser.decodeChars(this.decoderBuffer, 0, stringLength, string, 0);
	}

    public final ChunkReader nextPlace() throws IOException
    {
    	ChunkReader shared;
    	
		(shared = pps).input = null;
        shared.placeType = '\055'; //45
        shared.unsignedShortValue = 0;
        shared.strData = null;
        shared.decoderBuffer = null;
        shared.rowCount = 0;
        shared.version = 0;
        shared.rootValue = 0;
        shared.name = null;
        shared.tagIndex = 0;
        shared.detail = null;
        shared.extCmdId = null;
        shared.extUrl = null;
        shared.byteValue = 0;
        shared.shortValue = 0;
        shared.isNested = false;
        shared.isCompressed = false;
        shared.rowCount2 = 0;
        shared.keysSupported = 0;
        shared.cmd = '\055';

        try {
            shared.placeType = (char)input.readUnsignedByte();
        } catch(Exception ex) {
        	
            // A failed read of the type byte ends the stream. The returned place keeps type '-'
            // and a null input.
            hasCurrentRoot = false;
            return pps;
        }
        pps.input = input;
        switch(pps.placeType) {

        case 12: // '\f'
            pps.cacheData = input.readInt();
            break;

        case 37: // '%'
        case 97: // 'a'
        case 98: // 'b'
        case 99: // 'c'
        case 101: // 'e'
        case 104: // 'h'
        case 105: // 'i'
        case 111: // 'o'
        case 112: // 'p'
        case 114: // 'r'
        case 115: // 's'
        case 117: // 'u'
        case 120: // 'x'
            // The pending 'C' flag goes into this place's hasCurrentRoot. It is cleared at 192, so
            // it applies to one command place only.
            pps.hasCurrentRoot = isCompressed;
            switch(pps.placeType) {
            case 37: // '%'
            case 97: // 'a'
            case 98: // 'b'
            case 101: // 'e'
            case 104: // 'h'
            case 105: // 'i'
            case 112: // 'p'
            case 117: // 'u'
                pps.extCmdId = input.readUTF();
                pps.extUrl = input.readUTF();
                break;
            case 99: // 'c'
            case 114: // 'r'
                pps.extCmdId = input.readUTF();
                pps.extUrl = input.readUTF();
                pps.isCompressed = input.readByte() != 0;
                break;
            case 111: // 'o'
                pps.extCmdId = input.readUTF();
                pps.extUrl = input.readUTF();
                pps.isCompressed = input.readByte() != 0;
                break;
            case 115: // 's'
                pps.extCmdId = input.readUTF();
                pps.isCompressed = input.readByte() != 0;
                pps.shortValue = input.readShort();
                break;
            case 120: // 'x'
                // The extra byte is present only from stream version 24 on.
                if (version > 23) {
                    pps.byteValue = input.readByte();
                }
                pps.extCmdId = input.readUTF();
                pps.extUrl = input.readUTF();
                break;
            default:
                break;
            }
            isCompressed = false;
            break;

        case 43: // '+'
            // prefix: read the following place and mark it as nested
            nextPlace();
            pps.isNested = true;
            break;

        case 48: // '0'
            pps.rowCount2 = input.readUnsignedByte();
            break;

        case 49: // '1'
        	if (!isWap) {
        		
	            rootValue = input.readInt();
	            // From here on every read goes through the 512 wrapper, because input is rebuilt
	            // on the wrapped stream.
	            sourceStream = new SizedInputStream(sourceStream, 512);
	            input = new DataInputStream(sourceStream);
        	}
            break;

        case 50: // '2'
        	if (isWap) {
        		
	            rootValue = input.readInt();
	            // Later places are read through the inflating stream. Only the WAP variant
	            // switches streams for '2'; otherwise only the int is consumed.
	            sourceStream = new InflateStream(sourceStream);
	            input = new DataInputStream(sourceStream);
        	} else
        		rootValue = input.readInt();
            break;

        case 51: // '3'
            rootValue = input.readInt();
            break;

        case 64: // '@'
            pps.keysSupported = (short)input.readUnsignedByte();
            pps.rowCount = (short)input.readUnsignedByte();
            // The name field exists only from stream version 22 on.
            if (version > 21) {
                pps.name = input.readUTF();
            }
            break;

        case 65: // 'A'
            pps.label = input.readUTF();
            break;

        case 67: // 'C'
            isCompressed = true;
            break;

        case 68: // 'D'
        case 82: // 'R'
        case 122: // 'z'
            pps.unsignedShortValue = (short)input.readUnsignedShort();
            break;

        case 70: // 'F'
            pps.name = input.readUTF();
            pps.tagIndex = input.readUnsignedByte();
            pps.detail = input.readUTF();
            // An empty detail string is stored as null, so callers need only test for null.
            if (pps.detail != null && pps.detail.length() == 0) {
                pps.detail = null;
            }
            break;

        case 73: // 'I'
            pps.rowCount = input.readUnsignedShort();
            pps.version = input.readUnsignedShort();
            pps.cacheData = input.readUnsignedShort();
            // The decoded text goes into the place's char array. decoderBufferLength holds its
            // length, not the array length.
            pps.decoderBufferLength = readText(pps.stringValues);
            break;

        case 74: // 'J'
            pps.rowCount = input.readUnsignedShort();
            pps.version = input.readUnsignedShort();
            break;

        case 75: // 'K'
            pps.rowCount = input.readUnsignedShort();
            pps.version = input.readUnsignedShort();
            pps.keysSupported = (short)input.readUnsignedShort();
            break;

        case 76: // 'L'
        case 80: // 'P'
        case 84: // 'T'
        case 85: // 'U'
        case 87: // 'W'
        case 90: // 'Z'
        case 94: // '^'
        case 109: // 'm'
            pps.decoderBufferLength = readText(pps.stringValues);
            break;

        case 77: // 'M'
            pps.label = input.readUTF();
            pps.strData = input.readUTF();
            break;

        case 78: // 'N'
            pps.strData = input.readUTF();
            break;

        case 79: // 'O'
            pps.cmd = (char)input.readUnsignedShort();
            // The two remaining shorts are read and dropped so the next place starts at the right
            // byte.
            input.readUnsignedShort();
            input.readUnsignedShort();
            break;

        case 81: // 'Q'
            hasCurrentRoot = false;
            break;

        case 83: // 'S'
            input.readFully(buffer);
            // The place shares the reader's 4-byte buffer, and the next 'S' place overwrites it.
            pps.decoderBuffer = buffer;
            break;

        case 88: // 'X'
        {
            int first = input.readUnsignedByte();
            int second = input.readUnsignedByte();
            int value = input.readUnsignedShort();
            pps.rowCount = first;
            pps.version = second;
            pps.cacheData = value;
            break;
        }

        case 89: // 'Y'
            pps.keysSupported = (short)input.readUnsignedByte();
            break;

        case 92: // '\\'
        {
            // skip a length-prefixed block
            input.readUnsignedShort();
            int skipLength = input.readUnsignedShort();
            // skipBytes may stop early at end of stream. A short skip is raised as an IOException
            // so the stream does not lose alignment.
            if (input.skipBytes(skipLength) < skipLength) {
                throw new IOException();
            }
            break;
        }

        case 107: // 'k'
            pps.cmd = (char)input.readUnsignedByte();
            pps.strData = input.readUTF();
            break;

        case 116: // 't'
            pps.cacheData = input.readInt();
            break;

        case 121: // 'y'
            pps.keysSupported = (short)input.readUnsignedShort();
            break;

        default:
            break;
        }
        return pps;
    }

	public ChunkReader() {
		placeType = '-';
		stringValues = new char[512];
	}

	/* Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
