/*
 * Parses JSON by recursive descent with one character of lookahead: c holds the current character,
 * -1 at end of input, and pos counts the characters read, for error messages. parseObject primes c
 * with the first read; every parse method starts with c on its opening character and returns with
 * c on the character after its value, which lets the caller test for a comma, bracket or end right
 * after.
 */
package splg.json;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one JSON document (RFC 8259) from a reader. Malformed input gives an IOException.
 */
public class JsonParser {
	private final Reader reader;
	private int c;
	private int pos;

	public JsonParser(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Reads the whole input, which must hold exactly one JSON object.
	 */
	public JsonObject parseObject() throws IOException {
		next();
		skipSpace();
		if (c != '{') {
			throw error("expected '{'");
		}
		JsonObject o = parseValue().asObject();
		skipSpace();
		// Only whitespace may follow the object; a second "}" fails here.
		if (c != -1) {
			throw error("unexpected content after the object");
		}
		return o;
	}

	private JsonValue parseValue() throws IOException {
		skipSpace();
		switch (c) {
		case '{':
			return new JsonValue(parseMembers());
		case '[':
			return new JsonValue(parseElements());
		case '"':
			return new JsonValue(parseString());
		case 't':
			word("true");
			return new JsonValue(Boolean.TRUE);
		case 'f':
			word("false");
			return new JsonValue(Boolean.FALSE);
		case 'n':
			word("null");
			return new JsonValue(null);
		default:
			if (c == '-' || (c >= '0' && c <= '9')) {
				return new JsonValue(parseNumber());
			}
			// A trailing comma in an array ends here as "unexpected character ']'".
			throw error(c == -1 ? "unexpected end of input" : "unexpected character '" + (char) c + "'");
		}
	}

	private JsonObject parseMembers() throws IOException {
		JsonObject o = new JsonObject();
		next();
		skipSpace();
		if (c == '}') {
			next();
			return o;
		}
		while (true) {
			skipSpace();
			// A trailing comma in an object, e.g. {"a": 1,} or ",,", fails here with "expected a
			// member name".
			if (c != '"') {
				throw error("expected a member name");
			}
			String name = parseString();
			skipSpace();
			expect(':');
			// A repeated name replaces the earlier value but keeps its first position in the
			// LinkedHashMap.
			o.members.put(name, parseValue());
			skipSpace();
			if (c == '}') {
				next();
				return o;
			}
			expect(',');
		}
	}

	private List<JsonValue> parseElements() throws IOException {
		List<JsonValue> l = new ArrayList<>();
		next();
		skipSpace();
		if (c == ']') {
			next();
			return l;
		}
		while (true) {
			l.add(parseValue());
			skipSpace();
			if (c == ']') {
				next();
				return l;
			}
			expect(',');
		}
	}

	private String parseString() throws IOException {
		StringBuilder sb = new StringBuilder();
		next();
		while (c != '"') {
			// c < 0x20 also covers -1, so end of input and raw control characters both count as
			// unterminated.
			if (c == -1 || c < 0x20) {
				throw error("unterminated string");
			}
			if (c == '\\') {
				next();
				switch (c) {
				case '"':
				case '\\':
				case '/':
					sb.append((char) c);
					break;
				case 'b':
					sb.append('\b');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'u':
					int u = 0;
					for (int i = 0; i < 4; i++) {
						next();
						int d = Character.digit(c, 16);
						if (d < 0) {
							throw error("invalid \\u escape");
						}
						u = u * 16 + d;
					}
					sb.append((char) u);
					break;
				default:
					throw error("invalid escape");
				}
			} else {
				sb.append((char) c);
			}
			next();
		}
		next();
		return sb.toString();
	}

	private BigDecimal parseNumber() throws IOException {
		StringBuilder sb = new StringBuilder();
		// Collects any run of number characters and leaves validation to BigDecimal, so "1-2"
		// fails there as an invalid number.
		while (c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E' || (c >= '0' && c <= '9')) {
			sb.append((char) c);
			next();
		}
		try {
			return new BigDecimal(sb.toString());
		} catch (NumberFormatException e) {
			throw error("invalid number " + sb);
		}
	}

	private void word(String w) throws IOException {
		for (int i = 0; i < w.length(); i++) {
			if (c != w.charAt(i)) {
				throw error("expected " + w);
			}
			next();
		}
	}

	private void expect(int ch) throws IOException {
		if (c != ch) {
			throw error("expected '" + (char) ch + "'");
		}
		next();
	}

	private void skipSpace() throws IOException {
		while (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
			next();
		}
	}

	private void next() throws IOException {
		c = reader.read();
		// pos counts chars as the Reader returns them, UTF-16 units and not bytes, and the final
		// -1 read counts too.
		pos++;
	}

	private IOException error(String message) {
		return new IOException("Invalid JSON at character " + pos + ": " + message);
	}
}
