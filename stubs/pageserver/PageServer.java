/*
 * Stand-in for the browser's page server: a small HTTP server that fetches the page it is asked for
 * (http(s):// from the web, file:///path from the local disk) and writes it as the stream of typed places
 * the browser reads (ChunkReader).
 *
 * Request: GET /?u=URL[&b=BASE], or POST with the form data as body (forwarded as a POST).
 * Reply: 200 application/octet-stream: version byte 24, then the places up to 'Q' (with --deflate: a '2'
 * place with the uncompressed length, then the raw deflate of the places); 502 with a short text when
 * the page can't be fetched (connection refused, unknown host, HTTP status >= 400, missing file).
 *
 * Run: java -cp target/classes pageserver.PageServer [--port 8081] [--deflate] [--log FILE]
 * Log, one line per request: TIME METHOD u=U post=BODY_BYTES status=CODE NOTE
 */
package pageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;
import javax.swing.text.*;
import javax.swing.text.html.*;
import javax.swing.text.html.parser.ParserDelegator;

public final class PageServer {

	static final int VERSION = 24, MAX_IMAGE_WIDTH = 200, MAX_FETCH = 4 << 20;
	static boolean deflate;
	static PrintStream log = System.out;

	public static void main(String[] args) throws IOException {
		int port = 8081;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port") && i + 1 < args.length) port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--deflate")) deflate = true;
			else if (args[i].equals("--log") && i + 1 < args.length) log = new PrintStream(new FileOutputStream(args[++i], true), true, "UTF-8");
			else {
				System.err.println("usage: PageServer [--port N] [--deflate] [--log FILE]");
				System.exit(2);
			}
		}
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", PageServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.err.println("page server on http://127.0.0.1:" + port + "/" + (deflate ? " (deflate)" : ""));
	}

	// ---- HTTP side

	static void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod(), query = ex.getRequestURI().getRawQuery(), pageUrl = param(query, "u"), note, type;
		byte[] post = readAll(ex.getRequestBody()), reply;
		int status = 200;
		try {
			if (pageUrl == null || pageUrl.trim().isEmpty()) throw new IllegalArgumentException("missing u parameter");
			reply = new PageWriter(fetch(resolve(param(query, "b"), pageUrl.trim()), method.equals("POST") ? post : null)).stream();
			note = reply.length + " bytes";
			type = "application/octet-stream";
		} catch (IOException | RuntimeException e) {
			status = e instanceof IllegalArgumentException ? 400 : e instanceof IOException ? 502 : 500;
			note = e.toString();
			reply = ("page server: " + (status == 502 ? "cannot fetch " + pageUrl + ": " : "") + e + "\n").getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=utf-8";
		}
		synchronized (log) {
			log.println(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + " " + method + " u=" + pageUrl
					+ " post=" + post.length + " status=" + status + " " + note);
			log.flush();
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	/** The URL-decoded value of the named query parameter, or null. */
	static String param(String query, String name) throws UnsupportedEncodingException {
		if (query != null) for (String kv : query.split("&"))
			if (kv.startsWith(name + "=")) return URLDecoder.decode(kv.substring(name.length() + 1), "UTF-8");
		return null;
	}

	static String resolve(String base, String url) throws MalformedURLException {
		if (base != null && !base.isEmpty()) return new URL(new URL(base), url).toString();
		return url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? url : "http://" + url;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int count; (count = in.read(chunk)) > 0 && out.size() < MAX_FETCH; ) out.write(chunk, 0, count);
		in.close();
		return out.toByteArray();
	}

	// ---- fetching

	static final class Fetched {
		String url, type;
		byte[] data;
	}

	/** Fetches url (http(s) or file), following redirects; post != null sends it as a form POST. */
	static Fetched fetch(String url, byte[] post) throws IOException {
		Fetched fetched = new Fetched();
		for (int hops = 0; hops < 10; hops++) {
			URL address = new URL(fetched.url = url);
			if (address.getProtocol().equals("file")) {
				File file = new File(URLDecoder.decode(address.getPath().replace("+", "%2B"), "UTF-8"));
				fetched.type = URLConnection.guessContentTypeFromName(file.getName());
				fetched.data = readAll(new FileInputStream(file));
				return fetched;
			}
			HttpURLConnection connection = (HttpURLConnection) address.openConnection();
			connection.setInstanceFollowRedirects(false); // followed below, also from http to https
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; page server stand-in)");
			if (post != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setFixedLengthStreamingMode(post.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(post);
				}
			}
			int code = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if (code >= 300 && code < 400 && location != null) {
				url = new URL(address, location).toString();
				if (code != 307 && code != 308) post = null;
				connection.disconnect();
				continue;
			}
			if (code >= 400) throw new IOException("HTTP " + code + " from " + url);
			fetched.type = connection.getContentType();
			fetched.data = readAll(connection.getInputStream());
			return fetched;
		}
		throw new IOException("too many redirects");
	}

	static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?\\s*([\\w.:-]+)", Pattern.CASE_INSENSITIVE),
			META_CHARSET = Pattern.compile("<meta[^>]+charset\\s*=\\s*[\"']?\\s*([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

	/** Decodes a page by the charset of its Content-Type or meta tag, else as UTF-8 if valid, else windows-1252. */
	static String decode(byte[] data, String type) {
		Matcher matcher = CHARSET.matcher(type == null ? "" : type);
		if (!matcher.find()) matcher = META_CHARSET.matcher(new String(data, 0, Math.min(data.length, 4096), StandardCharsets.ISO_8859_1));
		try {
			if (matcher.find(0)) return new String(data, Charset.forName(matcher.group(1)));
		} catch (RuntimeException unknownCharset) {
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			return new String(data, Charset.forName("windows-1252"));
		}
	}

	// ---- colours, attributes, text

	static final Map<String, Integer> NAMED = new HashMap<>();
	static {
		String[] names = ("black 000000 silver c0c0c0 gray 808080 grey 808080 white ffffff maroon 800000 red ff0000 "
				+ "purple 800080 fuchsia ff00ff magenta ff00ff green 008000 lime 00ff00 olive 808000 yellow ffff00 "
				+ "navy 000080 blue 0000ff teal 008080 aqua 00ffff cyan 00ffff orange ffa500 brown a52a2a pink ffc0cb "
				+ "darkred 8b0000 darkgreen 006400 darkblue 00008b lightgray d3d3d3 lightgrey d3d3d3 darkgray a9a9a9 "
				+ "darkgrey a9a9a9 gold ffd700").split(" ");
		for (int i = 0; i < names.length; i += 2) NAMED.put(names[i], Integer.parseInt(names[i + 1], 16));
	}

	/** Parses a named, #rgb, #rrggbb or rrggbb colour to 0xRRGGBB; -1 if it isn't one. */
	static int parseColor(String color) {
		if (color == null) return -1;
		color = color.trim().toLowerCase(Locale.ROOT);
		if (NAMED.containsKey(color)) return NAMED.get(color);
		if (color.startsWith("#")) color = color.substring(1);
		if (color.matches("[0-9a-f]{3}")) color = color.replaceAll("(.)", "$1$1");
		return color.matches("[0-9a-f]{6}") ? Integer.parseInt(color, 16) : -1;
	}

	static int rgb565(int rgb) {
		return (rgb >> 16 & 0xff) >> 3 << 11 | (rgb >> 8 & 0xff) >> 2 << 5 | (rgb & 0xff) >> 3;
	}

	/** The declarations of a style attribute, lower case. */
	static Map<String, String> css(String style) {
		Map<String, String> declarations = new HashMap<>();
		if (style != null) for (String decl : style.toLowerCase(Locale.ROOT).split(";")) {
			int colon = decl.indexOf(':');
			if (colon > 0) declarations.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
		}
		return declarations;
	}

	static String attr(AttributeSet attrs, String name, String dflt) {
		Object key = HTML.getAttributeKey(name), value = attrs.getAttribute(key != null ? key : name);
		return value == null ? dflt : value.toString();
	}

	static int intAttr(AttributeSet attrs, String name) {
		Matcher matcher = Pattern.compile("^\\s*(\\d{1,6})").matcher(attr(attrs, name, ""));
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
	}

	/** Drops control characters and replaces characters beyond the BMP (the phone decodes at most 3-byte UTF-8). */
	static String clean(String text) {
		StringBuilder cleaned = new StringBuilder(text.length());
		for (char c : text.toCharArray())
			if (Character.isHighSurrogate(c)) cleaned.append('?');
			else if (!Character.isLowSurrogate(c) && (c >= ' ' || c == '\n')) cleaned.append(c);
		return cleaned.length() > 20000 ? cleaned.substring(0, 20000) : cleaned.toString();
	}

	static String collapse(String text) {
		return text.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
	}

	// ---- page writing

	/** Parses the fetched page and writes its places. */
	static final class PageWriter extends HTMLEditorKit.ParserCallback {
		static final Set<String> BLOCKS = new HashSet<>(Arrays.asList(("p div h1 h2 h3 h4 h5 h6 ul ol dl dt dd li tr table "
				+ "caption blockquote pre center address form fieldset legend section article header footer nav main "
				+ "aside figure figcaption menu dir noscript details summary").split(" ")));
		static final Set<String> INDENTS = new HashSet<>(Arrays.asList("ul ol dl dir menu dd blockquote".split(" ")));
		static final Set<String> EMPTY = new HashSet<>(Arrays.asList(
				"br img hr input base meta link area param wbr col embed source track frame isindex keygen".split(" ")));

		/** An open element and the text style inside it: bits 1 bold, 2 italic, 4 underline; size 0-2; 0xRRGGBB. */
		static final class Frame {
			final String tag;
			int bits, size = 1, color, count;
			boolean link;

			Frame(String tag, Frame parent) { // inherits the parent's style
				this.tag = tag;
				if (parent != null) { bits = parent.bits; size = parent.size; color = parent.color; }
			}

			int key() {
				return bits | size << 3 | rgb565(color) << 5;
			}
		}

		interface Step {
			void run() throws IOException;
		}

		final Fetched page;
		final ByteArrayOutputStream buf = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buf);
		final Deque<Frame> stack = new ArrayDeque<>();
		final List<Integer> styles = new ArrayList<>();
		final Map<String, Integer> imageIds = new HashMap<>();
		final Map<String, byte[]> jpegs = new HashMap<>();
		final StringBuilder text = new StringBuilder();
		final List<Object[]> options = new ArrayList<>();
		URL base;
		String title, sinkTag;
		StringBuilder sink; // collects the text of title, option, textarea and button
		AttributeSet sinkAttrs, select;
		int textKey, curStyle = -1, indent, lastIndent, skip, pre;
		boolean lineStart = true, spacePending, inLink, section;

		PageWriter(Fetched page) throws IOException {
			this.page = page;
			base = new URL(page.url);
			stack.push(new Frame("", null));
		}

		byte[] stream() throws IOException {
			String type = page.type == null ? "" : page.type.toLowerCase(Locale.ROOT), html = decode(page.data, page.type).replace("\uFEFF", "");
			if (type.startsWith("image/")) {
				image(page.url, page.data, "", 0, 0);
			} else if (type.contains("html") || type.contains("xml") || type.isEmpty() && html.trim().startsWith("<")) {
				new ParserDelegator().parse(new StringReader(html), this, true);
			} else { // plain text: keep its lines
				pre = 1;
				handleText(html.toCharArray(), 0);
			}
			flushText();
			byte[] body = buf.toByteArray();
			buf.reset();
			out.writeByte('A');
			utf(title == null || collapse(title).isEmpty() ? page.url : collapse(title));
			out.writeByte('N');
			utf(page.url);
			out.write(body);
			out.writeByte('Q');
			byte[] places = buf.toByteArray();
			buf.reset();
			out.writeByte(VERSION);
			if (!deflate) {
				out.write(places);
				return buf.toByteArray();
			}
			out.writeByte('2');
			out.writeInt(places.length);
			Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true); // raw deflate, no zlib header
			try (DeflaterOutputStream zip = new DeflaterOutputStream(out, deflater)) {
				zip.write(places);
			}
			deflater.end();
			return buf.toByteArray();
		}

		// -- writing places

		/** Writes a type byte followed by unsigned shorts. */
		void place(char type, int... shorts) throws IOException {
			out.writeByte(type);
			for (int value : shorts) out.writeShort(value);
		}

		void bytes(int... bytes) throws IOException {
			for (int value : bytes) out.writeByte(value);
		}

		/** STR: unsigned short byte length + UTF-8. */
		void str(String value) throws IOException {
			byte[] utf8 = clean(value).getBytes(StandardCharsets.UTF_8);
			out.writeShort(utf8.length);
			out.write(utf8);
		}

		void utf(String... strings) throws IOException {
			for (String string : strings) out.writeUTF(clean(string == null ? "" : string));
		}

		/** Called before anything visible; a new line gets the current indent if it changed. */
		void content() throws IOException {
			if (lineStart && indent != lastIndent) place('z', (lastIndent = indent) * 10);
			lineStart = false;
		}

		/** Writes the pending text run (its style first), with a pending space at its end. */
		void flushText() throws IOException {
			if (spacePending && !lineStart) text.append(' ');
			spacePending = false;
			if (text.length() == 0) return;
			if (!styles.contains(textKey)) {
				styles.add(textKey);
				bytes('X', textKey & 7, textKey >> 3 & 3);
				out.writeShort(textKey >>> 5);
			}
			if (styles.indexOf(textKey) != curStyle) place('y', curStyle = styles.indexOf(textKey));
			for (int i = 0; i < text.length(); i += 4000) {
				out.writeByte('T');
				str(text.substring(i, Math.min(text.length(), i + 4000)));
			}
			text.setLength(0);
		}

		void newline() throws IOException {
			spacePending = false;
			flushText();
			place('V');
			lineStart = true;
		}

		void block() throws IOException {
			if (!lineStart || text.length() > 0) newline();
		}

		void addText(String added) throws IOException {
			for (char c : added.toCharArray()) {
				int key = stack.peek().key();
				if (text.length() > 0 && key != textKey) flushText();
				if (text.length() == 0) {
					content();
					textKey = key;
				}
				if (spacePending) text.append(' ');
				spacePending = false;
				text.append(c == '\u00a0' || c == '\t' ? ' ' : c);
			}
		}

		// -- parser callbacks

		static void safely(Step step) {
			try {
				step.run();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void handleText(char[] data, int pos) {
			if (sink != null) sink.append(data);
			else if (skip == 0 && select == null) safely(() -> {
				for (char c : data)
					if (pre > 0 && c == '\n') newline();
					else if (Character.isWhitespace(c) && (pre == 0 || c == '\r')) spacePending |= pre == 0 && (!lineStart || text.length() > 0);
					else addText(String.valueOf(c));
			});
		}

		@Override
		public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
			safely(() -> start(tag.toString(), attrs, attrs.isDefined(IMPLIED)));
		}

		@Override
		public void handleEndTag(HTML.Tag tag, int pos) {
			safely(() -> end(tag.toString()));
		}

		@Override
		public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
			// Tags the parser doesn't know (button, section, ...) arrive here, their end tags marked ENDTAG.
			safely(() -> {
				if (attrs.isDefined(HTML.Attribute.ENDTAG)) end(tag.toString());
				else start(tag.toString(), attrs, false);
			});
		}

		void start(String tag, AttributeSet attrs, boolean implied) throws IOException {
			if (tag.matches("script|style")) skip++;
			if (skip > 0 || sink != null && !tag.equals("option")) return;
			if (tag.matches("title|option|textarea") || tag.equals("button") && attr(attrs, "type", "submit").equalsIgnoreCase("submit")) {
				endSink();
				if (tag.equals("option") && select == null) return;
				flushText();
				sink = new StringBuilder();
				sinkTag = tag;
				sinkAttrs = attrs.copyAttributes();
				return;
			}
			if (BLOCKS.contains(tag) && !implied) block();
			if (tag.matches("h[1-6]") && curStyle >= 0 && !section) { // the first heading after some text: the section
				section = true;
				place('H');
			}
			for (String name : new String[] {attr(attrs, "id", null), tag.equals("a") ? attr(attrs, "name", null) : null})
				if (name != null) { // a named anchor: 'k' '#' name, on the line where it stands
					flushText();
					bytes('k', '#');
					utf(name);
				}
			Map<String, String> css = css(attr(attrs, "style", null));
			Frame frame = new Frame(tag, stack.peek());
			if (tag.matches("b|strong|th|h[1-6]") || css.getOrDefault("font-weight", "").matches("bold.*|[6-9]00")) frame.bits |= 1;
			if (tag.matches("i|em|cite|var|dfn|address") || css.getOrDefault("font-style", "").matches("italic|oblique")) frame.bits |= 2;
			if (tag.matches("u|ins") || css.getOrDefault("text-decoration", "").contains("underline")) frame.bits |= 4;
			if (tag.matches("h[1-6]|big")) frame.size = 2;
			if (tag.equals("small")) frame.size = 0;
			int rgb = parseColor(css.containsKey("color") ? css.get("color") : attr(attrs, tag.equals("body") ? "text" : "color", null));
			if (rgb >= 0) frame.color = rgb;
			if (!EMPTY.contains(tag)) stack.push(frame);
			if (INDENTS.contains(tag)) indent++;
			if (tag.equals("pre")) pre++;
			if (tag.matches("td|th")) spacePending = !lineStart || text.length() > 0;

			if (tag.equals("body")) {
				String bg = css.containsKey("background-color") ? css.get("background-color") : css.get("background");
				rgb = parseColor(bg == null ? attr(attrs, "bgcolor", null) : bg.split("\\s+")[0]);
				if (rgb >= 0) place('D', rgb565(rgb));
			} else if (tag.equals("base") && attr(attrs, "href", null) != null) {
				base = new URL(base, attr(attrs, "href", null));
			} else if (tag.equals("br")) {
				newline();
			} else if (tag.equals("hr")) {
				block();
				rgb = parseColor(attr(attrs, "color", null));
				place('R', rgb565(rgb >= 0 ? rgb : 0x808080));
				newline();
			} else if (tag.equals("li")) {
				Frame list = null;
				for (Frame enclosing : stack) if (list == null && enclosing.tag.matches("ul|ol")) list = enclosing;
				if (list == null || list.tag.equals("ul")) addText("\u2022 ");
				else addText((list.count = intAttr(attrs, "value") > 0 ? intAttr(attrs, "value") : list.count + 1) + ". ");
			} else if (tag.equals("a") && !attr(attrs, "href", "").trim().isEmpty()) {
				if (inLink) endLink();
				flushText();
				content();
				out.writeByte('L');
				String href = absolute(attr(attrs, "href", "")), here = absolute(page.url).replaceFirst("#.*", "") + "#";
				str(href.startsWith(here) ? href.substring(here.length() - 1) : href); // into this page: "#name"
				frame.link = inLink = true;
			} else if (tag.equals("img") && !attr(attrs, "src", "").trim().isEmpty()) {
				flushText();
				image(absolute(attr(attrs, "src", null)), null, attr(attrs, "alt", ""), intAttr(attrs, "width"), intAttr(attrs, "height"));
			} else if (tag.equals("form")) {
				String action = attr(attrs, "action", "").trim();
				content();
				out.writeByte('F');
				utf(action.isEmpty() ? page.url : absolute(action));
				out.writeByte(attr(attrs, "method", "").trim().equalsIgnoreCase("post") ? 1 : 0);
				utf(attr(attrs, "enctype", ""));
			} else if (tag.equals("input")) {
				input(attrs);
			} else if (tag.equals("select")) {
				flushText();
				select = attrs.copyAttributes();
				options.clear();
			}
		}

		void end(String tag) throws IOException {
			if (tag.matches("script|style")) skip = Math.max(0, skip - 1);
			if (skip > 0 || tag.matches("script|style")) return;
			if (sink != null && (tag.equals(sinkTag) || tag.equals("select"))) endSink();
			if (sink != null) return;
			if (tag.equals("select") && select != null) {
				content();
				out.writeByte('s');
				utf(attr(select, "name", ""));
				out.writeByte(attr(select, "multiple", null) != null ? 1 : 0);
				out.writeShort(options.size());
				for (Object[] option : options) {
					out.writeByte('o');
					utf((String) option[0], (String) option[1]);
					out.writeByte((Boolean) option[2] ? 1 : 0);
				}
				select = null;
			}
			boolean open = false;
			for (Frame frame : stack) open |= tag.equals(frame.tag);
			while (open && stack.size() > 1) { // close the element and any left open inside it
				Frame frame = stack.pop();
				if (frame.link) endLink();
				if (INDENTS.contains(frame.tag)) indent--;
				if (frame.tag.equals("pre")) pre--;
				if (frame.tag.equals(tag)) break;
			}
			if (open && BLOCKS.contains(tag)) block();
		}

		/** Ends the title, option, textarea or button whose text was being collected. */
		void endSink() throws IOException {
			if (sink == null) return;
			String sinkText = sink.toString(), label = collapse(sinkText), name = attr(sinkAttrs, "name", "");
			sink = null;
			if (sinkTag.equals("title")) {
				if (title == null) title = sinkText;
			} else if (sinkTag.equals("option")) {
				options.add(new Object[] {attr(sinkAttrs, "value", label), label, attr(sinkAttrs, "selected", null) != null});
			} else if (sinkTag.equals("textarea")) {
				content();
				bytes('x', Math.min(127, intAttr(sinkAttrs, "cols")));
				utf(name, sinkText.replaceFirst("^\r?\n", ""));
			} else { // submit button: its label is its value
				content();
				out.writeByte('u');
				utf(name, label.isEmpty() ? attr(sinkAttrs, "value", "Submit") : label);
			}
		}

		void endLink() throws IOException {
			flushText();
			place('E');
			inLink = false;
			for (Frame frame : stack) frame.link = false;
		}

		void input(AttributeSet attrs) throws IOException {
			String type = attr(attrs, "type", "text").trim().toLowerCase(Locale.ROOT), value = attr(attrs, "value", null);
			if (type.matches("reset|button|file")) return;
			flushText();
			if (!type.equals("hidden")) content();
			if (type.matches("hidden|password|checkbox|radio")) out.writeByte(type.equals("hidden") ? 'h' : type.charAt(0));
			else if (type.matches("submit|image")) out.writeByte('u');
			else bytes('x', Math.min(127, intAttr(attrs, "size")));
			if (type.matches("checkbox|radio") && value == null) value = "on";
			if (type.matches("submit|image")) value = attr(attrs, "alt", value != null ? value : "Submit");
			utf(attr(attrs, "name", ""), value);
			if (type.matches("checkbox|radio")) out.writeByte(attr(attrs, "checked", null) != null ? 1 : 0);
		}

		String absolute(String href) {
			try {
				return new URL(base, href.trim()).toString();
			} catch (MalformedURLException e) {
				return href.trim();
			}
		}

		/** Writes an 'I' place for the image at src (fetched unless data is given), or a 'J' placeholder. */
		void image(String src, byte[] data, String alt, int w, int h) throws IOException {
			if (!jpegs.containsKey(src)) {
				byte[] jpeg = null;
				try {
					BufferedImage img = ImageIO.read(new ByteArrayInputStream(data != null ? data : (data = fetch(src, null).data)));
					if (img != null) jpeg = jpeg(img, data, w, h);
				} catch (IOException | RuntimeException e) {
					jpeg = null;
				}
				jpegs.put(src, jpeg);
				if (jpeg != null) imageIds.put(src, imageIds.size()); // ids 0, 1, 2... for the images sent
			}
			byte[] jpeg = jpegs.get(src);
			content();
			if (jpeg == null) {
				place('J', w > 0 ? Math.min(w, 65535) : 16, h > 0 ? Math.min(h, 65535) : 16);
				return;
			}
			BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(jpeg));
			place('I', decoded.getWidth(), decoded.getHeight(), imageIds.get(src));
			str(alt);
			out.writeInt(jpeg.length);
			out.write(jpeg);
		}

		/** The image as a baseline JPEG, sized by the width/height attributes and at most 200 px wide. */
		static byte[] jpeg(BufferedImage img, byte[] original, int w, int h) throws IOException {
			int naturalWidth = img.getWidth(), naturalHeight = img.getHeight();
			if (w <= 0 && h <= 0) {
				w = naturalWidth;
				h = naturalHeight;
			} else if (w <= 0) w = Math.max(1, naturalWidth * h / naturalHeight);
			else if (h <= 0) h = Math.max(1, naturalHeight * w / naturalWidth);
			if (w > MAX_IMAGE_WIDTH) {
				h = Math.max(1, h * MAX_IMAGE_WIDTH / w);
				w = MAX_IMAGE_WIDTH;
			}
			h = Math.min(h, 4096);
			if (w == naturalWidth && h == naturalHeight && isBaselineJpeg(original)) return original;
			BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, Color.WHITE, null);
			g.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(rgb, "jpeg", jpeg); // baseline JFIF, quality 0.75
			return jpeg.toByteArray();
		}

		/** True for a JPEG with a baseline frame (SOF0/SOF1), the kind the phone's decoder reads. */
		static boolean isBaselineJpeg(byte[] data) {
			if (data.length < 4 || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8) return false;
			for (int i = 2; i + 3 < data.length && (data[i] & 0xff) == 0xff; ) {
				int marker = data[i + 1] & 0xff;
				if (marker == 0xc0 || marker == 0xc1) return true;
				if (marker >= 0xc2 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc || marker == 0xda) return false;
				i += marker == 0xff ? 1 : 2 + ((data[i + 2] & 0xff) << 8 | (data[i + 3] & 0xff));
			}
			return false;
		}
	}
}
