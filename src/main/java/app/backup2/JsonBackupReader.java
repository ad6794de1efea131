/*
 * Passes a backup JSON file through byte by byte while tracking just enough syntax to enforce
 * limits. Strings are scanned for valid escapes and control characters. Colons and brackets use
 * the last collected key to push a Section onto a stack. Counters cap fields per object, nesting
 * depth, value length, bytes per MMS message and bytes per record. When a dataBase64 string value
 * sits directly in a PART or FILE object, its content is skipped, and the output carries the
 * decimal offset and raw length of that content instead. Offsets count from the start of source.
 */
package app.backup2;

import app.backup.CharReader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Validating pass-through reader for backup JSON: enforces size, field and nesting limits
 * and replaces the content of each attachment's "dataBase64" string with "offset:length".
 */
public final class JsonBackupReader extends InputStream {

    public final ChannelInputStream source;
    public final byte[] buffer = new byte[8192];
    /**
     * Window of valid bytes in buffer; offset counts every byte readByte has handed out.
     */
    public int pos;
    public int limit;
    public long offset;
    public final ArrayDeque<Section> stack = new ArrayDeque<>();
    /**
     * Indexed by stack depth: the key count of each open container and whether it already had a
     * row key; both reset when a container opens at that depth.
     */
    public final int[] fieldCounts = new int[128];
    public final boolean[] rowSeen = new boolean[128];
    /**
     * Raw text of the last string collected as a possible key, escapes still encoded, at most 60
     * chars.
     */
    public final StringBuilder token = new StringBuilder();
    public int stringLen;
    /**
     * Escape state for the current string, kept across read calls because bytes arrive one at a
     * time.
     */
    public int hexLeft;
    public boolean escaped;
    public boolean inString;
    public boolean collectName;
    /**
     * keyCaptured is set by the collected string that just closed, and afterKey by a colon
     * following it; each lasts only until the next non-whitespace character outside a string.
     */
    public boolean keyCaptured;
    public boolean afterKey;
    public boolean inMms;
    public int metaCount;
    public int partCount;
    public boolean inRow;
    public int rowBytes;
    /**
     * Replacement text for a skipped attachment, returned before any more file bytes are read.
     */
    public byte[] pendingBytes;
    public int pendingPos;

    public JsonBackupReader(final ChannelInputStream source) {
        this.source = source;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    /**
     * Each byte returned advances offset by one, so afterwards offset is that byte's index plus
     * one.
     */
    public int readByte() throws IOException {
        while (pos == limit) {
            final int count = source.read(buffer);
            if (count < 0) {
                return -1;
            }
            pos = 0;
            limit = count;
        }
        offset += 1;
        return buffer[pos++] & 0xFF;
    }

    /**
     * After a backslash, 'u' plus four hex digits gives the UTF-16 code unit; any other character
     * goes through unescape, which rejects unknown escapes.
     */
    public static int readEscape(final ByteSource source) throws IOException {
        final int c = source.read();
        if (c != 'u') {
            return unescape(c);
        }
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Each digit shifts the earlier ones left by four bits, so 0,0,4,1 gives 0x41, or 65.
            value = value << 4 | hexValue(source.read());
        }
        return value;
    }

    public static int unescape(final int c) throws IOException {
        return switch (c) {
            case '"' -> '"';
            case '\\' -> '\\';
            case '/' -> '/';
            case 'b' -> '\b';
            case 'f' -> '\f';
            case 'n' -> '\n';
            case 'r' -> '\r';
            case 't' -> '\t';
            default -> throw new IOException("invalid JSON escape");
        };
    }

    /**
     * Returns 0 to 15, with 'c' giving 12; anything else, including -1 at end of input, throws, so
     * truncated escapes fail.
     */
    public static int hexValue(final int c) throws IOException {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        throw new IOException("invalid JSON escape");
    }

    @Override
    public int read() throws IOException {
        int c;
        // Pending bytes skip all scanning and readByte, so they never advance offset, but the MMS
        // and record counters at the end still count them.
        if (pendingBytes != null) {
            c = pendingBytes[pendingPos++] & 0xFF;
            if (pendingPos == pendingBytes.length) {
                pendingBytes = null;
            }
        } else if ((c = readByte()) < 0) {
            return -1;
        } else if (inString) {
            // Counts raw string bytes, escapes included, from the opening quote on.
            if (++stringLen > 4 * 1024 * 1024) {
                throw new IOException("backup metadata value is too large");
            }
            // Decoded values are thrown away: hexValue and unescape run only to reject bad
            // escapes, and the raw bytes are returned unchanged.
            if (hexLeft > 0) {
                hexValue(c);
                hexLeft--;
            } else if (escaped) {
                escaped = false;
                if (c == 'u') {
                    hexLeft = 4;
                } else {
                    unescape(c);
                }
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '"') {
                inString = false;
                keyCaptured = collectName;
            } else if (c < 0x20) {
                throw new IOException("invalid JSON string");
            }
            // After 60 chars collection stops; because keyCaptured copies collectName at the
            // closing quote, longer names never act as keys.
            if (inString && collectName) {
                if (token.length() < 60) {
                    token.append((char) c);
                } else {
                    collectName = false;
                }
            }
        } else if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            stringLen = 0;
        } else {
            // A value outside any open container counts as being under DOCUMENT.
            final Section parent = stack.isEmpty() ? Section.DOCUMENT : stack.peek();
            // Reached at the first non-whitespace character after a dataBase64 key and colon
            // inside a PART or FILE; token still holds the key because it is cleared only when the
            // next string starts.
            if (afterKey && (parent == Section.PART || parent == Section.FILE)
                && matchesToken("dataBase64")) {
                if (c != '"') {
                    throw new IOException("attachment data must be a JSON string");
                }
                afterKey = false;
                // The opening quote has already advanced offset, so start is the index of the
                // first content byte.
                final long start = offset;
                while (true) {
                    final int value = readByte();
                    if (value == '"') {
                        break;
                    }
                    if (value < 0x20) {
                        throw new IOException("invalid MMS attachment string");
                    }
                    if (value == '\\') {
                        final int escapedValue = readByte();
                        if (escapedValue != 'u') {
                            unescape(escapedValue);
                        } else {
                            for (int i = 0; i < 4; i++) {
                                hexValue(readByte());
                            }
                        }
                    }
                }
                // After the closing quote is read, offset is one past it. For example, with the
                // opening quote at 100, start is 101; content QUJD fills 101 to 104, the closing
                // quote sits at 105 and offset is 106, so the length is 106 - 101 - 1 = 4. The
                // caller gets the opening quote now and 101:4" next.
                pendingBytes = (start + ":" + (offset - start - 1) + "\"")
                    .getBytes(StandardCharsets.US_ASCII);
                pendingPos = 0;
            } else if (c == ':') {
                final int top = stack.size() - 1;
                // Counts colons, i.e. keys, in the innermost open container; at document level top
                // is -1 and nothing is counted.
                if (top >= 0 && ++fieldCounts[top] > 1024) {
                    throw new IOException("backup object has too many fields");
                }
                // Only a collected key counts, and a second row key in the same MESSAGE, PART,
                // ADDRESS, CHAT or FILE object is rejected.
                if (keyCaptured && (parent == Section.MESSAGE || parent == Section.PART
                    || parent == Section.ADDRESS || parent == Section.CHAT
                    || parent == Section.FILE) && matchesToken("row")) {
                    if (rowSeen[top]) {
                        throw new IOException("duplicate message row");
                    }
                    rowSeen[top] = true;
                }
                stringLen = 0;
                afterKey = keyCaptured;
            } else if (c == '{' || c == '[') {
                stringLen = 0;
                // Keeps stack.size(), used as an index just below, inside the 128-entry per-depth
                // arrays.
                if (stack.size() >= 128) {
                    throw new IOException("backup payload is nested too deeply");
                }
                fieldCounts[stack.size()] = 0;
                rowSeen[stack.size()] = false;
                final Section child;
                // Objects inside list sections take their kind from the parent alone; other
                // containers need the key just before them. For example, "mms":{ under ROOT gives
                // MMS, "messages":[ inside it gives MESSAGES, and each { in that array gives
                // MESSAGE.
                if (c == '{') {
                    if (parent == Section.DOCUMENT) {
                        child = Section.ROOT;
                    } else if (parent == Section.MESSAGES) {
                        child = Section.MESSAGE;
                    } else if (parent == Section.PARTS) {
                        child = Section.PART;
                    } else if (parent == Section.ADDRESSES) {
                        child = Section.ADDRESS;
                    } else if (parent == Section.CHATS) {
                        child = Section.CHAT;
                    } else if (parent == Section.FILES) {
                        child = Section.FILE;
                    } else if (parent == Section.SMS || parent == Section.CALLS
                        || afterKey && (parent == Section.CHAT || parent == Section.FILE)
                        && matchesToken("row")) {
                        child = Section.RECORD;
                    } else if (parent == Section.ROOT && afterKey) {
                        if (matchesToken("mms")) {
                            child = Section.MMS;
                        } else if (matchesToken("rcs")) {
                            child = Section.RCS;
                        } else {
                            child = Section.OTHER;
                        }
                    } else {
                        // Inside OTHER no strings are collected and no rule matches an OTHER
                        // parent, so the whole subtree stays OTHER.
                        child = Section.OTHER;
                    }
                } else if (afterKey && parent == Section.ROOT && matchesToken("sms")) {
                    child = Section.SMS;
                } else if (afterKey && parent == Section.ROOT && matchesToken("calls")) {
                    child = Section.CALLS;
                } else if (afterKey && parent == Section.MMS
                    && matchesToken("messages")) {
                    child = Section.MESSAGES;
                } else if (afterKey && parent == Section.MESSAGE
                    && matchesToken("parts")) {
                    child = Section.PARTS;
                } else if (afterKey && parent == Section.MESSAGE
                    && matchesToken("addresses")) {
                    child = Section.ADDRESSES;
                } else if (afterKey && parent == Section.RCS
                    && matchesToken("chats")) {
                    child = Section.CHATS;
                } else if (afterKey && parent == Section.RCS
                    && matchesToken("files")) {
                    child = Section.FILES;
                } else {
                    child = Section.OTHER;
                }
                stack.push(child);
                // Each MESSAGE starts a fresh metadata byte budget and a fresh part and address
                // count.
                if (child == Section.MESSAGE) {
                    inMms = true;
                    metaCount = 0;
                    partCount = 0;
                }
                if (child == Section.RECORD) {
                    inRow = true;
                    rowBytes = 1;
                }
                // Parts and addresses share one counter per message, so together they may not
                // exceed 4096.
                if (child == Section.PART || child == Section.ADDRESS) {
                    if (++partCount > 4096) {
                        throw new IOException("MMS has too many parts or addresses");
                    }
                }
                afterKey = false;
                keyCaptured = false;
            } else if ((c == '}' || c == ']') && !stack.isEmpty()) {
                stringLen = 0;
                final Section closed = stack.pop();
                if (closed == Section.MESSAGE) {
                    inMms = false;
                }
                if (closed == Section.RECORD) {
                    inRow = false;
                }
                keyCaptured = false;
                afterKey = false;
            } else if (c == '"') {
                stringLen = 0;
                inString = true;
                // A string is collected as a possible key only in tracked sections and not when it
                // is a value after a key, so in "type":"x" only type is collected.
                collectName = parent != Section.OTHER && !afterKey;
                token.setLength(0);
            } else if (c == ',') {
                stringLen = 0;
            } else if (++stringLen > 4 * 1024 * 1024) {
                throw new IOException("backup metadata value is too large");
            }
            // Any character other than a colon ends the window for the last key, so a key affects
            // only the value that directly follows it.
            if (c != ':') {
                afterKey = false;
            }
            keyCaptured = false;
        }
        // Every byte returned inside an MMS message counts, including string content and
        // replacement text, up to 8 MiB.
        if (inMms && c >= 0) {
            if (++metaCount > 8 * 1024 * 1024) {
                throw new IOException("MMS metadata is too large");
            }
        }
        if (inRow && c >= 0) {
            if (++rowBytes > 8 * 1024 * 1024) {
                throw new IOException("backup row is too large");
            }
        }
        return c;
    }

    public boolean matchesToken(final String name) throws IOException {
        int index = 0;
        int matched = 0;
        while (index < token.length()) {
            int value = token.charAt(index);
            if (value == '\\') {
                final int[] position = {index + 1};
                value = readEscape(new CharReader(this, position));
                index = position[0];
            } else {
                index++;
            }
            // A token that runs past name or differs fails at once; the final check rejects a
            // token that is only a prefix of name.
            if (matched == name.length() || name.charAt(matched) != value) {
                return false;
            }
            matched++;
        }
        return matched == name.length();
    }

    /**
     * Every byte goes through the single-byte read so it passes the same checks. Returns a short
     * count if input ends mid-call, and -1 only when nothing was read for a nonzero request.
     */
    @Override
    public int read(final byte[] target, final int offset, final int length) throws IOException {
        if (offset < 0 || length < 0 || offset > target.length - length) {
            throw new IndexOutOfBoundsException();
        }
        int count = 0;
        while (count < length) {
            final int value = read();
            if (value < 0) {
                break;
            }
            target[offset + count++] = (byte) value;
        }
        return count == 0 && length != 0 ? -1 : count;
    }

}
