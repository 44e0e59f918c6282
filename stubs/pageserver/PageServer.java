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
		String method = ex.getRequestMethod(), query = ex.getRequestURI().getRawQuery(), u = param(query, "u"), note, type;
		byte[] post = readAll(ex.getRequestBody()), reply;
		int status = 200;
		try {
			if (u == null || u.trim().isEmpty()) throw new IllegalArgumentException("missing u parameter");
			reply = new PageWriter(fetch(resolve(param(query, "b"), u.trim()), method.equals("POST") ? post : null)).stream();
			note = reply.length + " bytes";
			type = "application/octet-stream";
		} catch (IOException | RuntimeException e) {
			status = e instanceof IllegalArgumentException ? 400 : e instanceof IOException ? 502 : 500;
			note = e.toString();
			reply = ("page server: " + (status == 502 ? "cannot fetch " + u + ": " : "") + e + "\n").getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=utf-8";
		}
		synchronized (log) {
			log.println(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + " " + method + " u=" + u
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

	static String resolve(String base, String u) throws MalformedURLException {
		if (base != null && !base.isEmpty()) return new URL(new URL(base), u).toString();
		return u.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? u : "http://" + u;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0 && out.size() < MAX_FETCH; ) out.write(b, 0, n);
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
		Fetched f = new Fetched();
		for (int hops = 0; hops < 10; hops++) {
			URL u = new URL(f.url = url);
			if (u.getProtocol().equals("file")) {
				File file = new File(URLDecoder.decode(u.getPath().replace("+", "%2B"), "UTF-8"));
				f.type = URLConnection.guessContentTypeFromName(file.getName());
				f.data = readAll(new FileInputStream(file));
				return f;
			}
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setInstanceFollowRedirects(false); // followed below, also from http to https
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			c.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; page server stand-in)");
			if (post != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.setFixedLengthStreamingMode(post.length);
				try (OutputStream out = c.getOutputStream()) {
					out.write(post);
				}
			}
			int code = c.getResponseCode();
			String location = c.getHeaderField("Location");
			if (code >= 300 && code < 400 && location != null) {
				url = new URL(u, location).toString();
				if (code != 307 && code != 308) post = null;
				c.disconnect();
				continue;
			}
			if (code >= 400) throw new IOException("HTTP " + code + " from " + url);
			f.type = c.getContentType();
			f.data = readAll(c.getInputStream());
			return f;
		}
		throw new IOException("too many redirects");
	}

	static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?\\s*([\\w.:-]+)", Pattern.CASE_INSENSITIVE),
			META_CHARSET = Pattern.compile("<meta[^>]+charset\\s*=\\s*[\"']?\\s*([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

	/** Decodes a page by the charset of its Content-Type or meta tag, else as UTF-8 if valid, else windows-1252. */
	static String decode(byte[] d, String type) {
		Matcher m = CHARSET.matcher(type == null ? "" : type);
		if (!m.find()) m = META_CHARSET.matcher(new String(d, 0, Math.min(d.length, 4096), StandardCharsets.ISO_8859_1));
		try {
			if (m.find(0)) return new String(d, Charset.forName(m.group(1)));
		} catch (RuntimeException unknownCharset) {
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(d)).toString();
		} catch (CharacterCodingException e) {
			return new String(d, Charset.forName("windows-1252"));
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
	static int parseColor(String s) {
		if (s == null) return -1;
		s = s.trim().toLowerCase(Locale.ROOT);
		if (NAMED.containsKey(s)) return NAMED.get(s);
		if (s.startsWith("#")) s = s.substring(1);
		if (s.matches("[0-9a-f]{3}")) s = s.replaceAll("(.)", "$1$1");
		return s.matches("[0-9a-f]{6}") ? Integer.parseInt(s, 16) : -1;
	}

	static int rgb565(int rgb) {
		return (rgb >> 16 & 0xff) >> 3 << 11 | (rgb >> 8 & 0xff) >> 2 << 5 | (rgb & 0xff) >> 3;
	}

	/** The declarations of a style attribute, lower case. */
	static Map<String, String> css(String style) {
		Map<String, String> m = new HashMap<>();
		if (style != null) for (String decl : style.toLowerCase(Locale.ROOT).split(";")) {
			int c = decl.indexOf(':');
			if (c > 0) m.put(decl.substring(0, c).trim(), decl.substring(c + 1).trim());
		}
		return m;
	}

	static String attr(AttributeSet a, String name, String dflt) {
		Object key = HTML.getAttributeKey(name), v = a.getAttribute(key != null ? key : name);
		return v == null ? dflt : v.toString();
	}

	static int intAttr(AttributeSet a, String name) {
		Matcher m = Pattern.compile("^\\s*(\\d{1,6})").matcher(attr(a, name, ""));
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	/** Drops control characters and replaces characters beyond the BMP (the phone decodes at most 3-byte UTF-8). */
	static String clean(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray())
			if (Character.isHighSurrogate(c)) b.append('?');
			else if (!Character.isLowSurrogate(c) && (c >= ' ' || c == '\n')) b.append(c);
		return b.length() > 20000 ? b.substring(0, 20000) : b.toString();
	}

	static String collapse(String s) {
		return s.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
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
			Deflater z = new Deflater(Deflater.BEST_COMPRESSION, true); // raw deflate, no zlib header
			try (DeflaterOutputStream zip = new DeflaterOutputStream(out, z)) {
				zip.write(places);
			}
			z.end();
			return buf.toByteArray();
		}

		// -- writing places

		/** Writes a type byte followed by unsigned shorts. */
		void place(char type, int... shorts) throws IOException {
			out.writeByte(type);
			for (int s : shorts) out.writeShort(s);
		}

		void bytes(int... bytes) throws IOException {
			for (int b : bytes) out.writeByte(b);
		}

		/** STR: unsigned short byte length + UTF-8. */
		void str(String s) throws IOException {
			byte[] b = clean(s).getBytes(StandardCharsets.UTF_8);
			out.writeShort(b.length);
			out.write(b);
		}

		void utf(String... strings) throws IOException {
			for (String s : strings) out.writeUTF(clean(s == null ? "" : s));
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

		void addText(String s) throws IOException {
			for (char c : s.toCharArray()) {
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
		public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			safely(() -> start(t.toString(), a, a.isDefined(IMPLIED)));
		}

		@Override
		public void handleEndTag(HTML.Tag t, int pos) {
			safely(() -> end(t.toString()));
		}

		@Override
		public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
			// Tags the parser doesn't know (button, section, ...) arrive here, their end tags marked ENDTAG.
			safely(() -> {
				if (a.isDefined(HTML.Attribute.ENDTAG)) end(t.toString());
				else start(t.toString(), a, false);
			});
		}

		void start(String tag, AttributeSet a, boolean implied) throws IOException {
			if (tag.matches("script|style")) skip++;
			if (skip > 0 || sink != null && !tag.equals("option")) return;
			if (tag.matches("title|option|textarea") || tag.equals("button") && attr(a, "type", "submit").equalsIgnoreCase("submit")) {
				endSink();
				if (tag.equals("option") && select == null) return;
				flushText();
				sink = new StringBuilder();
				sinkTag = tag;
				sinkAttrs = a.copyAttributes();
				return;
			}
			if (BLOCKS.contains(tag) && !implied) block();
			if (tag.matches("h[1-6]") && curStyle >= 0 && !section) { // the first heading after some text: the section
				section = true;
				place('H');
			}
			for (String name : new String[] {attr(a, "id", null), tag.equals("a") ? attr(a, "name", null) : null})
				if (name != null) { // a named anchor: 'k' '#' name, on the line where it stands
					flushText();
					bytes('k', '#');
					utf(name);
				}
			Map<String, String> css = css(attr(a, "style", null));
			Frame f = new Frame(tag, stack.peek());
			if (tag.matches("b|strong|th|h[1-6]") || css.getOrDefault("font-weight", "").matches("bold.*|[6-9]00")) f.bits |= 1;
			if (tag.matches("i|em|cite|var|dfn|address") || css.getOrDefault("font-style", "").matches("italic|oblique")) f.bits |= 2;
			if (tag.matches("u|ins") || css.getOrDefault("text-decoration", "").contains("underline")) f.bits |= 4;
			if (tag.matches("h[1-6]|big")) f.size = 2;
			if (tag.equals("small")) f.size = 0;
			int rgb = parseColor(css.containsKey("color") ? css.get("color") : attr(a, tag.equals("body") ? "text" : "color", null));
			if (rgb >= 0) f.color = rgb;
			if (!EMPTY.contains(tag)) stack.push(f);
			if (INDENTS.contains(tag)) indent++;
			if (tag.equals("pre")) pre++;
			if (tag.matches("td|th")) spacePending = !lineStart || text.length() > 0;

			if (tag.equals("body")) {
				String bg = css.containsKey("background-color") ? css.get("background-color") : css.get("background");
				rgb = parseColor(bg == null ? attr(a, "bgcolor", null) : bg.split("\\s+")[0]);
				if (rgb >= 0) place('D', rgb565(rgb));
			} else if (tag.equals("base") && attr(a, "href", null) != null) {
				base = new URL(base, attr(a, "href", null));
			} else if (tag.equals("br")) {
				newline();
			} else if (tag.equals("hr")) {
				block();
				rgb = parseColor(attr(a, "color", null));
				place('R', rgb565(rgb >= 0 ? rgb : 0x808080));
				newline();
			} else if (tag.equals("li")) {
				Frame list = null;
				for (Frame x : stack) if (list == null && x.tag.matches("ul|ol")) list = x;
				if (list == null || list.tag.equals("ul")) addText("\u2022 ");
				else addText((list.count = intAttr(a, "value") > 0 ? intAttr(a, "value") : list.count + 1) + ". ");
			} else if (tag.equals("a") && !attr(a, "href", "").trim().isEmpty()) {
				if (inLink) endLink();
				flushText();
				content();
				out.writeByte('L');
				String href = absolute(attr(a, "href", "")), here = absolute(page.url).replaceFirst("#.*", "") + "#";
				str(href.startsWith(here) ? href.substring(here.length() - 1) : href); // into this page: "#name"
				f.link = inLink = true;
			} else if (tag.equals("img") && !attr(a, "src", "").trim().isEmpty()) {
				flushText();
				image(absolute(attr(a, "src", null)), null, attr(a, "alt", ""), intAttr(a, "width"), intAttr(a, "height"));
			} else if (tag.equals("form")) {
				String action = attr(a, "action", "").trim();
				content();
				out.writeByte('F');
				utf(action.isEmpty() ? page.url : absolute(action));
				out.writeByte(attr(a, "method", "").trim().equalsIgnoreCase("post") ? 1 : 0);
				utf(attr(a, "enctype", ""));
			} else if (tag.equals("input")) {
				input(a);
			} else if (tag.equals("select")) {
				flushText();
				select = a.copyAttributes();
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
				for (Object[] o : options) {
					out.writeByte('o');
					utf((String) o[0], (String) o[1]);
					out.writeByte((Boolean) o[2] ? 1 : 0);
				}
				select = null;
			}
			boolean open = false;
			for (Frame x : stack) open |= tag.equals(x.tag);
			while (open && stack.size() > 1) { // close the element and any left open inside it
				Frame f = stack.pop();
				if (f.link) endLink();
				if (INDENTS.contains(f.tag)) indent--;
				if (f.tag.equals("pre")) pre--;
				if (f.tag.equals(tag)) break;
			}
			if (open && BLOCKS.contains(tag)) block();
		}

		/** Ends the title, option, textarea or button whose text was being collected. */
		void endSink() throws IOException {
			if (sink == null) return;
			String s = sink.toString(), label = collapse(s), name = attr(sinkAttrs, "name", "");
			sink = null;
			if (sinkTag.equals("title")) {
				if (title == null) title = s;
			} else if (sinkTag.equals("option")) {
				options.add(new Object[] {attr(sinkAttrs, "value", label), label, attr(sinkAttrs, "selected", null) != null});
			} else if (sinkTag.equals("textarea")) {
				content();
				bytes('x', Math.min(127, intAttr(sinkAttrs, "cols")));
				utf(name, s.replaceFirst("^\r?\n", ""));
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
			for (Frame x : stack) x.link = false;
		}

		void input(AttributeSet a) throws IOException {
			String type = attr(a, "type", "text").trim().toLowerCase(Locale.ROOT), value = attr(a, "value", null);
			if (type.matches("reset|button|file")) return;
			flushText();
			if (!type.equals("hidden")) content();
			if (type.matches("hidden|password|checkbox|radio")) out.writeByte(type.equals("hidden") ? 'h' : type.charAt(0));
			else if (type.matches("submit|image")) out.writeByte('u');
			else bytes('x', Math.min(127, intAttr(a, "size")));
			if (type.matches("checkbox|radio") && value == null) value = "on";
			if (type.matches("submit|image")) value = attr(a, "alt", value != null ? value : "Submit");
			utf(attr(a, "name", ""), value);
			if (type.matches("checkbox|radio")) out.writeByte(attr(a, "checked", null) != null ? 1 : 0);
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
			BufferedImage size = ImageIO.read(new ByteArrayInputStream(jpeg));
			place('I', size.getWidth(), size.getHeight(), imageIds.get(src));
			str(alt);
			out.writeInt(jpeg.length);
			out.write(jpeg);
		}

		/** The image as a baseline JPEG, sized by the width/height attributes and at most 200 px wide. */
		static byte[] jpeg(BufferedImage img, byte[] original, int w, int h) throws IOException {
			int nw = img.getWidth(), nh = img.getHeight();
			if (w <= 0 && h <= 0) {
				w = nw;
				h = nh;
			} else if (w <= 0) w = Math.max(1, nw * h / nh);
			else if (h <= 0) h = Math.max(1, nh * w / nw);
			if (w > MAX_IMAGE_WIDTH) {
				h = Math.max(1, h * MAX_IMAGE_WIDTH / w);
				w = MAX_IMAGE_WIDTH;
			}
			h = Math.min(h, 4096);
			if (w == nw && h == nh && isBaselineJpeg(original)) return original;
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
		static boolean isBaselineJpeg(byte[] d) {
			if (d.length < 4 || (d[0] & 0xff) != 0xff || (d[1] & 0xff) != 0xd8) return false;
			for (int i = 2; i + 3 < d.length && (d[i] & 0xff) == 0xff; ) {
				int m = d[i + 1] & 0xff;
				if (m == 0xc0 || m == 0xc1) return true;
				if (m >= 0xc2 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc || m == 0xda) return false;
				i += m == 0xff ? 1 : 2 + ((d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff));
			}
			return false;
		}
	}
}
