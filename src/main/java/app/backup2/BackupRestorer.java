package app.backup2;

import app.backup.CharReader;
import app.backup.ProgressUpdate;
import app.backup.RestoreSession;
import app.archive.SmsBackup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.Telephony;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public abstract class BackupRestorer {
	public static final String[] SMS_COLUMNS =
		{Sms.ADDRESS, Sms.DATE, Sms.TYPE, Sms.BODY};
	public static final String[] CALL_COLUMNS =
		{CallLog.Calls.NUMBER, CallLog.Calls.DATE,
			CallLog.Calls.DURATION, CallLog.Calls.TYPE};
	public static final String[] MMS_COLUMNS = {
		Telephony.BaseMmsColumns.DATE,
		Telephony.BaseMmsColumns.MESSAGE_BOX,
		Telephony.BaseMmsColumns.SUBJECT,
		Telephony.BaseMmsColumns.CONTENT_TYPE,
		Telephony.BaseMmsColumns.MESSAGE_ID,
		Telephony.BaseMmsColumns.TRANSACTION_ID,
		Telephony.BaseMmsColumns.MESSAGE_TYPE,
		Telephony.BaseMmsColumns.SUBJECT_CHARSET,
		Telephony.BaseMmsColumns.CONTENT_LOCATION,
	};
	public static final NullOutputStream NULL_SINK = new NullOutputStream();

	public static void hashProviderRows(DigestLedger existing, int scope,
		ContentResolver resolver, Uri uri, String[] columns, long low, long high)
		throws IOException {
		MessageDigest digest = newSha256();
		String selection = Sms.DATE + " >= ? AND " + Sms.DATE + " <= ?";
		if(low == Long.MAX_VALUE || high == Long.MIN_VALUE) selection = null;
		String[] arguments = selection == null ? null : new String[] {
			Long.toString(low), Long.toString(high)
		};
		try(Cursor cursor = resolver.query(uri, columns, selection, arguments,
			null)) {
			if(cursor == null) throw new IOException("provider unavailable");
			while(cursor.moveToNext()) {
				StringBuilder value = new StringBuilder();
				for(String column : columns) {
					int position = cursor.getColumnIndex(column);
					String content = position < 0 || cursor.isNull(position) ?
						null : cursor.getString(position);
					appendField(value, content);
				}
				existing.record(scope, digestToBase64(value, digest));
			}
		} catch(SecurityException e) {
			throw new IOException("read permission required", e);
		}
	}

	public static void hashMmsRows(DigestLedger existing,
		ContentResolver resolver) throws IOException {
		MessageDigest digest = newSha256();
		String[] selectedColumns = Arrays.copyOf(MMS_COLUMNS,
			MMS_COLUMNS.length + 1);
		int idColumn = MMS_COLUMNS.length;
		selectedColumns[idColumn] = Telephony.BaseMmsColumns._ID;
		try(Cursor cursor = resolver.query(Mms.CONTENT_URI, selectedColumns,
			null, null, null)) {
			if(cursor == null) throw new IOException("MMS provider unavailable");
			while(cursor.moveToNext()) {
				StringBuilder value = new StringBuilder();
				for(int column = 0; column < idColumn; column++) {
					String content = cursor.isNull(column) ? null :
						cursor.getString(column);
					appendField(value, normalizeColumnValue(
						MMS_COLUMNS[column], content));
				}
				String base = digestToBase64(value, digest);
				long localId = cursor.getLong(idColumn);
				existing.db.execSQL("INSERT OR IGNORE INTO mms_candidates " +
					"(digest, id) VALUES (?, ?)", new Object[] {base, localId});
				// scope 5 holds the base digests of MMS already on the device
				existing.record(5, base);
			}
		} catch(SecurityException | IllegalArgumentException e) {
			throw new IOException("MMS provider unavailable", e);
		}
	}

	public static void appendField(StringBuilder value, String field) {
		if(field == null) {
			value.append("-:");
			return;
		}
		value.append(field.length()).append(':').append(field);
	}

	public static void assignMmsThread(Context context, ContentValues message,
		ArrayList<ContentValues> addresses, HashSet<String> savedRecipients)
		throws IOException {
		if(savedRecipients != null && !savedRecipients.isEmpty()) {
			long threadId = Threads.getOrCreateThreadId(context,
				savedRecipients);
			if(threadId <= 0) throw new IOException("MMS conversation unavailable");
			message.put(Sms.THREAD_ID, threadId);
			return;
		}
		Integer box = message.getAsInteger(Telephony.BaseMmsColumns.MESSAGE_BOX);
		boolean inbox = box != null && box == Mms.MESSAGE_BOX_INBOX;
		HashSet<String> conversation = new HashSet<String>();
		HashSet<String> destinations = new HashSet<String>();
		boolean hiddenCopy = false;
		for(ContentValues row : addresses) {
			Integer type = row.getAsInteger(Mms.Addr.TYPE);
			String address = row.getAsString(Mms.Addr.ADDRESS);
			if(type == null || address == null || address.isEmpty() ||
				"insert-address-token".equals(address)) continue;
			// PDU address type codes
			if(inbox) {
				if(type == 137)
					conversation.add(address);
				else if(type == 151)
					destinations.add(address);
				else if(type == 130)
					hiddenCopy = true;
			} else if(type == 151 ||
				type == 130) {
				conversation.add(address);
			}
		}
		if(inbox && (destinations.size() > 1 || hiddenCopy))
			throw new IOException("incoming MMS group has no backup conversation");
		if(!conversation.isEmpty())
			try {
				message.put(Sms.THREAD_ID, Threads.getOrCreateThreadId(context,
					conversation));
			} catch(IllegalArgumentException | SecurityException ignored) {}
	}

	public static void resolveThreadId(ContentResolver resolver,
		ContentValues values, LruCache<String, Long> cache) {
		if(cache == null || values.containsKey(Sms.THREAD_ID)) return;
		String address = values.getAsString(Sms.ADDRESS);
		if(address == null || address.isEmpty()) return;
		Long cached = cache.get(address);
		if(cached != null) {
			if(cached != 0) values.put(Sms.THREAD_ID, cached);
			return;
		}
		Long resolved = null;
		try(Cursor cursor = resolver.query(Uri.parse("content://mms-sms/threadID")
			.buildUpon().appendQueryParameter("recipient", address)
			.build(), null, null, null, null)) {
			if(cursor != null && cursor.moveToFirst()) {
				int position = cursor.getColumnIndex(BaseColumns._ID);
				if(position < 0)
					position = cursor.getColumnIndex(Sms.THREAD_ID);
				if(position >= 0 && !cursor.isNull(position))
					resolved = cursor.getLong(position);
			}
		} catch(Exception ignored) {}
		// unresolved addresses are cached as 0
		if(address.length() <= 256)
			cache.put(address, resolved == null ? 0 : resolved);
		if(resolved != null) values.put(Sms.THREAD_ID, resolved);
	}

	public static String digestToBase64(StringBuilder value,
		MessageDigest digest) {
		return Base64.encodeToString(digest.digest(
			value.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public static void copyValue(ContentValues source, ContentValues target,
		String column) {
		if(!source.containsKey(column)) return;
		Object value = source.get(column);
		if(value instanceof String)
			target.put(column, source.getAsString(column));
		else target.put(column, source.getAsLong(column));
	}

	public static void decodeAttachmentRange(FileChannel source, String range,
		OutputStream output) throws IOException {
		// range is "offset:length" of the Base64 text inside the backup file
		int separator = range.indexOf(':');
		if(separator < 0) throw new IOException("invalid MMS attachment range");
		long offset = Long.parseLong(range.substring(0, separator));
		long length = Long.parseLong(range.substring(separator + 1));
		long size = source.size();
		if(offset < 0 || length < 0 || offset > size ||
			length > size - offset)
			throw new IOException("invalid MMS attachment range");
		byte[] chars = new byte[32768];
		byte[] bytes = new byte[24576];
		java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
		try {
			ChannelInputStream bytesAtOffset = new ChannelInputStream(offset,
				length, source);
			StreamByteSource escapes = new StreamByteSource(bytesAtOffset);
			try(EscapedStringStream readChars = new EscapedStringStream(
				bytesAtOffset, escapes)) {
				long totalDecoded = 0;
				int count;
				while(true) {
					count = 0;
					while(count < chars.length) {
						int value = readChars.read();
						if(value == -1) break;
						chars[count++] = (byte) value;
					}
					if(count == 0) break;
					// a short or '='-terminated chunk has to be the last one
					boolean completeFrame = count < chars.length || chars[count - 1] == '=';
					byte[] chunk = count == chars.length ? chars : Arrays.copyOf(chars, count);
					int written;
					try {
						written = decoder.decode(chunk, bytes);
					} finally {
						if(chunk != chars) Arrays.fill(chunk, (byte) 0);
					}
					if(completeFrame && readChars.read() != -1)
						throw new IOException("invalid MMS attachment padding");
					totalDecoded += written;
					if(totalDecoded > 67108864L)
						throw new IOException("MMS part too large");
					output.write(bytes, 0, written);
					if(completeFrame) break;
				}
			}
		} finally {
			Arrays.fill(chars, (byte) 0);
			Arrays.fill(bytes, (byte) 0);
		}
	}

	public static int readTimestampRange(JsonReader reader, BackupManifest m, boolean sms) throws IOException {
		int count = 0; reader.beginArray();
		while(reader.hasNext()) {
			Long dateMs = readRowDate(reader, sms);
			if(dateMs != null) { if(sms) { m.smsMinDate = Math.min(m.smsMinDate, dateMs); m.smsMaxDate = Math.max(m.smsMaxDate, dateMs); } else { m.callMinDate = Math.min(m.callMinDate, dateMs); m.callMaxDate = Math.max(m.callMaxDate, dateMs); } }
			if(count < Integer.MAX_VALUE) count++;
		}
		reader.endArray(); return count;
	}

	public static BackupManifest readBackupManifest(FileChannel source) throws IOException {
		BackupManifest result = new BackupManifest();
		result.smsMinDate = Long.MAX_VALUE; result.smsMaxDate = Long.MIN_VALUE;
		result.callMinDate = Long.MAX_VALUE; result.callMaxDate = Long.MIN_VALUE;
		int version = -1;
		try(JsonReader reader = openBackupReader(source)) {
			java.util.HashSet<String> topKeys = new java.util.HashSet<String>();
			reader.beginObject(); while(reader.hasNext()) {
				String key = reader.nextName();
				if(("schema".equals(key) || "sms".equals(key) || "calls".equals(key) || "mms".equals(key) || "rcs".equals(key)) && !topKeys.add(key)) throw new IOException("duplicate backup section");
				if("schema".equals(key)) version = reader.nextInt();
				else if("sms".equals(key)) result.smsCount = readTimestampRange(reader, result, true);
				else if("calls".equals(key)) result.callCount = readTimestampRange(reader, result, false);
				else if("mms".equals(key)) result.mmsCount = readMmsSection(reader, source);
				else if("rcs".equals(key)) result.rcsCount = readRcsSection(reader);
				else reader.skipValue();
			}
			reader.endObject();
			if(reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("unexpected data after backup payload");
		} catch(IllegalStateException | IllegalArgumentException e) {
			throw new IOException("invalid backup payload structure");
		}
		if(version != 2) throw new IOException("unsupported backup payload version");
		return result;
	}

	public static int readMmsSection(JsonReader reader, FileChannel source) throws IOException {
		int count = 0; reader.beginObject();
		boolean messagesSeen = false;
		while(reader.hasNext()) {
			String key = reader.nextName();
			if(!"messages".equals(key)) { reader.skipValue(); continue; }
			if(messagesSeen) throw new IOException("duplicate MMS messages section");
			messagesSeen = true;
			reader.beginArray();
			while(reader.hasNext()) {
				java.util.HashSet<String> keys = new java.util.HashSet<String>();
				reader.beginObject();
				while(reader.hasNext()) {
					String messageKey = reader.nextName();
					if(("row".equals(messageKey) || "dateMs".equals(messageKey) || "threadRecipients".equals(messageKey) || "parts".equals(messageKey) || "addresses".equals(messageKey)) && !keys.add(messageKey)) throw new IOException("duplicate MMS message field");
					if("row".equals(messageKey)) readRowDate(reader, false);
					else if("dateMs".equals(messageKey)) reader.nextLong();
					else if("threadRecipients".equals(messageKey)) readAddressSet(reader);
					else if("parts".equals(messageKey)) readAttachmentList(reader, source);
					else if("addresses".equals(messageKey)) readAttachmentList(reader, null);
					else reader.skipValue();
				}
				reader.endObject(); if(count < Integer.MAX_VALUE) count++;
			}
			reader.endArray();
		}
		reader.endObject(); return count;
	}

	public static int readRcsSection(JsonReader reader) throws IOException {
		int count = 0; reader.beginObject();
		boolean chatsSeen = false;
		while(reader.hasNext()) {
			String key = reader.nextName();
			if("chats".equals(key)) { if(chatsSeen) throw new IOException("duplicate RCS chats section"); count = readAttachmentList(reader, null); chatsSeen = true; }
			else if("files".equals(key)) readAttachmentList(reader, null);
			else reader.skipValue();
		}
		reader.endObject(); return count;
	}

	public static Long readRowDate(JsonReader reader, boolean sms) throws IOException {
		Long date = null; java.util.HashSet<String> seen = new java.util.HashSet<String>(); reader.beginObject();
		while(reader.hasNext()) { String key = normalizeKey(reader.nextName()); JsonToken token = reader.peek(); if(key != null) { if(isSkippedColumn(key) || (sms && !isKeyColumn(key))) reader.skipValue(); else { if(!seen.add(key)) throw new IOException("duplicate backup column"); if(token == JsonToken.NULL) reader.nextNull(); else if(token == JsonToken.BEGIN_OBJECT) { ContentValues ignored = new ContentValues(1); readBlobColumn(reader, ignored, key); if("date".equals(key) && ignored.containsKey(key)) date = null; } else { if(!isRestorableColumn(key, sms)) { if(token == JsonToken.STRING || token == JsonToken.NUMBER) reader.skipValue(); else throw new IOException("invalid backup row value"); continue; }
			long dateValue; if(token == JsonToken.NUMBER) dateValue = reader.nextLong(); else { String value = reader.nextString(); dateValue = 0; try { dateValue = Long.parseLong(value); } catch(NumberFormatException notNumber) {} }
			if("date".equals(key)) date = Long.valueOf(dateValue); } } } else reader.skipValue(); }
		reader.endObject(); return date;
	}


	public static int readAttachmentList(JsonReader reader, FileChannel source) throws IOException {
		int count = 0; reader.beginArray();
		while(reader.hasNext()) {
			reader.beginObject(); boolean dataSeen = false;
			while(reader.hasNext()) {
				String key = reader.nextName();
				if("row".equals(key)) readRowDate(reader, false);
				else if(source != null && "attachmentOmitted".equals(key)) reader.nextBoolean();
				else if(source != null && "dataBase64".equals(key)) {
					if(dataSeen) throw new IOException("duplicate MMS attachment"); dataSeen = true;
					try { decodeAttachmentRange(source, reader.nextString(), NULL_SINK); }
					catch(IllegalArgumentException e) { throw new IOException("invalid MMS attachment"); }
				} else reader.skipValue();
			}
			reader.endObject(); if(count < Integer.MAX_VALUE) count++;
		}
		reader.endArray(); return count;
	}

	public static boolean isRestorableColumn(String key, boolean sms) {
		if(sms) return Telephony.TextBasedSmsColumns.DATE.equals(key) ||
			Telephony.TextBasedSmsColumns.DATE_SENT.equals(key) ||
			Telephony.TextBasedSmsColumns.READ.equals(key) ||
			Telephony.TextBasedSmsColumns.STATUS.equals(key) ||
			Telephony.TextBasedSmsColumns.TYPE.equals(key) ||
			Telephony.TextBasedSmsColumns.REPLY_PATH_PRESENT.equals(key) ||
			Telephony.TextBasedSmsColumns.LOCKED.equals(key) ||
			Telephony.TextBasedSmsColumns.ERROR_CODE.equals(key) ||
			Telephony.TextBasedSmsColumns.SEEN.equals(key) ||
			Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID.equals(key) ||
			"phone_id".equals(key) ||
			"index_on_icc".equals(key) ||
			"priority".equals(key) ||
			"safe_message".equals(key) ||
			"secure_message".equals(key);
		return CallLog.Calls.DATE.equals(key) ||
			CallLog.Calls.DURATION.equals(key) ||
			CallLog.Calls.TYPE.equals(key) || "new".equals(key) ||
			CallLog.Calls.CACHED_NUMBER_TYPE.equals(key) ||
			CallLog.Calls.IS_READ.equals(key) ||
			CallLog.Calls.NUMBER_PRESENTATION.equals(key) ||
			CallLog.Calls.FEATURES.equals(key) ||
			CallLog.Calls.DATA_USAGE.equals(key) ||
			CallLog.Calls.TRANSCRIPTION_STATE.equals(key) ||
			CallLog.Calls.BLOCK_REASON.equals(key) ||
			CallLog.Calls.MISSED_REASON.equals(key);
	}

	public static boolean isSkippedColumn(String key) {
		return BaseColumns._ID.equals(key) ||
			Sms.THREAD_ID.equals(key) ||
			Sms.PERSON.equals(key) ||
			"contact_id".equals(key) ||
			"rcsdb_id".equals(key) ||
			"_data".equals(key) ||
			Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID.equals(key) ||
			"phone_id".equals(key) ||
			"index_on_icc".equals(key) ||
			"raw_contact_id".equals(key);
	}

	public static boolean isKeyColumn(String key) {
		return Sms.ADDRESS.equals(key) || Sms.DATE.equals(key) ||
			Telephony.TextBasedSmsColumns.DATE_SENT.equals(key) ||
			Sms.READ.equals(key) || Sms.SEEN.equals(key) ||
			Sms.TYPE.equals(key) || Sms.BODY.equals(key) ||
			Telephony.TextBasedSmsColumns.SUBJECT.equals(key) ||
			Telephony.TextBasedSmsColumns.SERVICE_CENTER.equals(key) ||
			Telephony.TextBasedSmsColumns.REPLY_PATH_PRESENT.equals(key) ||
			Telephony.TextBasedSmsColumns.LOCKED.equals(key) ||
			Telephony.TextBasedSmsColumns.STATUS.equals(key) ||
			Telephony.TextBasedSmsColumns.ERROR_CODE.equals(key);
	}

	public static MessageDigest newSha256() {
		try { return MessageDigest.getInstance("SHA-256"); }
		catch(NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
	}

	public static String digestRow(ContentValues row, boolean sms,
		MessageDigest output) {
		String[] columns = sms ? SMS_COLUMNS : CALL_COLUMNS;
		StringBuilder value = new StringBuilder();
		for(String column : columns) appendField(value, row.getAsString(column));
		return digestToBase64(value, output);
	}

	public static String normalizeKey(String value) {
		if(value.isEmpty()) return null;
		for(int i = 0; i < value.length(); i++) {
			char character = value.charAt(i);
			if(character != '_' && (character < 'a' || character > 'z') &&
				(character < 'A' || character > 'Z') &&
				(i <= 0 || character < '0' || character > '9')) return null;
		}
		return value.toLowerCase(Locale.ROOT);
	}

	public static String normalizeColumnValue(String column, String value) {
		if(value == null || value.length() > 64 ||
			!("date".equals(column) || "msg_box".equals(column) ||
			"m_type".equals(column) || "sub_cs".equals(column))) return value;
		try { return Long.toString(new BigDecimal(value.trim()).longValueExact()); }
		catch(NumberFormatException | ArithmeticException ignored) { return value; }
	}

	public static JsonReader openBackupReader(FileChannel source) throws IOException {
		return new JsonReader(new InputStreamReader(new JsonBackupReader(new ChannelInputStream(0L, source.size(), source)), StandardCharsets.UTF_8));
	}

	public static void readBlobColumn(JsonReader reader, ContentValues row,
		String key) throws IOException {
		String encoding = null, data = null;
		reader.beginObject();
		while(reader.hasNext()) {
			String name = reader.nextName();
			if("encoding".equals(name)) encoding = reader.nextString();
			else if("data".equals(name)) data = reader.nextString();
			else reader.skipValue();
		}
		reader.endObject();
		if("base64".equals(encoding) && data != null)
			row.put(key, Base64.decode(data, Base64.DEFAULT));
	}

	public static ContentValues readRowValues(JsonReader reader, boolean sms)
		throws IOException {
		ContentValues row = new ContentValues();
		reader.beginObject();
		while(reader.hasNext()) {
			String key = normalizeKey(reader.nextName());
			if(reader.peek() == JsonToken.NULL) reader.nextNull();
			else if(key == null || isSkippedColumn(key) ||
				(sms && !isKeyColumn(key))) reader.skipValue();
			else if(reader.peek() == JsonToken.BEGIN_OBJECT)
				readBlobColumn(reader, row, key);
			else if(isRestorableColumn(key, sms)) {
				if(reader.peek() == JsonToken.NUMBER)
					row.put(key, reader.nextLong());
				else {
					String value = reader.nextString();
					long number = 0;
					try { number = Long.parseLong(value); }
					catch(NumberFormatException notNumber) {}
					row.put(key, number);
				}
			} else if(reader.peek() == JsonToken.NUMBER) {
				String value = reader.nextString();
				try { row.put(key, Long.parseLong(value)); }
				catch(NumberFormatException integer) {
					row.put(key, Double.parseDouble(value));
				}
			} else row.put(key, reader.nextString());
		}
		reader.endObject();
		return row;
	}

	public static HashSet<String> readAddressSet(JsonReader reader)
		throws IOException {
		HashSet<String> output = new HashSet<String>();
		int count = 0; reader.beginArray();
		while(reader.hasNext()) {
			if(reader.peek() != JsonToken.STRING) throw new IOException("invalid MMS conversation address");
			String address = reader.nextString();
			if(++count > 256 || address.isEmpty() || address.length() > 512 ||
				"insert-address-token".equals(address))
				throw new IOException("invalid MMS conversation address");
			output.add(address);
		}
		reader.endArray(); return output;
	}

	public static void postProgress(CharReader progress, int completed, int total) {
		RestoreSession session = (RestoreSession) progress.source;
		long[] lastPosted = (long[]) progress.position;
		long now = SystemClock.uptimeMillis();
		// throttle intermediate updates to one per 100 ms
		if(completed != total && completed > 1 && now - lastPosted[0] < 100) return;
		lastPosted[0] = now;
		session.handler.post(new ProgressUpdate(session, completed, total));
	}

	public static RestoreCounts restoreBackup(Context context,
		JsonReader reader, FileChannel attachmentSource, DigestLedger existing,
		boolean sms, boolean calls, boolean mms, boolean rcs,
		BackupManifest bounds, CharReader progress) throws IOException {
		SQLiteDatabase ledgerDb = existing.db;
		ContentResolver resolver = context.getContentResolver();
		boolean rcsSms = rcs && bounds.rcsCount > 0;
		boolean mmsIndexed = true;
		ledgerDb.beginTransaction();
		try {
			if(sms && bounds.smsCount > 0 || rcsSms)
				hashProviderRows(existing, 1,
					resolver, Sms.CONTENT_URI, SMS_COLUMNS,
					rcsSms ? Long.MIN_VALUE : bounds.smsMinDate,
					rcsSms ? Long.MAX_VALUE : bounds.smsMaxDate);
			if(calls && bounds.callCount > 0) hashProviderRows(existing,
				2, resolver, CallLog.Calls.CONTENT_URI,
				CALL_COLUMNS, bounds.callMinDate, bounds.callMaxDate);
			if(mms && bounds.mmsCount > 0) try {
				hashMmsRows(existing, resolver);
			} catch(IOException unavailable) {
				mmsIndexed = false;
			}
			ledgerDb.setTransactionSuccessful();
		} finally {
			ledgerDb.endTransaction();
		}
		LruCache<String, Long> threads =
			new LruCache<String, Long>(256);
		int total = (sms ? bounds.smsCount : 0) +
			(calls ? bounds.callCount : 0) +
			(mms ? bounds.mmsCount : 0) + (rcs ? bounds.rcsCount : 0);
		int[] completed = new int[] { 0 };
		postProgress(progress, 0, total);
		RestoreCounts result = new RestoreCounts();
		reader.beginObject(); while(reader.hasNext()) {
			String section = reader.nextName();
			if("sms".equals(section)) {
				if(sms) restoreRows(reader, resolver, Sms.CONTENT_URI, true, existing, result,
					threads, progress, completed, total);
				else reader.skipValue();
			} else if("calls".equals(section)) {
				if(calls) restoreRows(reader, resolver, CallLog.Calls.CONTENT_URI, false, existing, result,
					null, progress, completed, total);
				else reader.skipValue();
			} else if("mms".equals(section)) {
				if(mms) {
					reader.beginObject(); while(reader.hasNext()) {
						if("messages".equals(reader.nextName())) {
						reader.beginArray(); while(reader.hasNext()) {
							if(!mmsIndexed) { reader.skipValue(); result.failed++;
								postProgress(progress, ++completed[0], total); }
							else {
							ContentValues message = new ContentValues();
							ArrayList<MmsPart> parts = new ArrayList<MmsPart>();
							ArrayList<ContentValues> rawAddresses = new ArrayList<ContentValues>();
							HashSet<String> threadRecipients = null;
							Long messageDateMs = null;
							reader.beginObject(); while(reader.hasNext()) {
								String fieldName = reader.nextName();
								if("row".equals(fieldName)) message.putAll(readRowValues(reader, false));
								else if("dateMs".equals(fieldName)) messageDateMs = Long.valueOf(reader.nextLong());
								else if("threadRecipients".equals(fieldName)) threadRecipients = readAddressSet(reader);
								else if("parts".equals(fieldName)) {
									reader.beginArray(); while(reader.hasNext()) {
										ContentValues row = new ContentValues();
										String part = null; boolean omitted = false;
										reader.beginObject(); while(reader.hasNext()) {
											String partName = reader.nextName();
											if("row".equals(partName)) row.putAll(readRowValues(reader, false));
											else if("dataBase64".equals(partName)) part = reader.nextString();
											else if("attachmentOmitted".equals(partName)) omitted |= reader.nextBoolean();
											else reader.skipValue();
										} reader.endObject(); parts.add(new MmsPart(row, part, omitted));
									} reader.endArray();
								} else if("addresses".equals(fieldName)) {
									reader.beginArray(); while(reader.hasNext()) {
										reader.beginObject(); while(reader.hasNext())
											if("row".equals(reader.nextName())) rawAddresses.add(readRowValues(reader, false));
											else reader.skipValue(); reader.endObject();
									} reader.endArray();
								} else reader.skipValue();
							} reader.endObject();
							// every part needs its data, except text parts carrying inline text
							boolean attachmentMissing = false;
							for(MmsPart part : parts) if(part.attachmentOmitted ||
								(part.dataBase64 == null && (!SmsBackup.isTextMimeType(part.values.getAsString(Mms.Part.CONTENT_TYPE)) || part.values.get(Mms.Part.TEXT) == null))) {
								attachmentMissing = true; break; }
							if(attachmentMissing) {
								result.failed ++; 
								postProgress(progress, ++completed[0], total); continue; }
							if(messageDateMs != null) message.put(Telephony.Mms.DATE,
								Long.valueOf(messageDateMs.longValue() / 1000));
							if(message.containsKey("ct")) {
								if(!message.containsKey(Telephony.BaseMmsColumns.CONTENT_TYPE))
									message.put(Telephony.BaseMmsColumns.CONTENT_TYPE,
										message.getAsString("ct"));
								message.remove("ct");
							}
							StringBuilder base = new StringBuilder();
							for(int column = 0; column < MMS_COLUMNS.length; column++) {
								String columnName = MMS_COLUMNS[column];
								appendField(base, normalizeColumnValue(columnName,
									message.getAsString(columnName)));
							}
							String baseDigest = digestToBase64(base, newSha256());
							ContentResolver mmsResolver = context.getContentResolver();
							if(existing.contains(5, baseDigest)) {
								// fingerprint the local candidates once per base digest (scope 4)
								if(!existing.contains(4, baseDigest)) {
									try(Cursor candidates = ledgerDb.rawQuery("SELECT id FROM mms_candidates WHERE digest = ? ORDER BY id", new String[] {baseDigest})) { while(candidates.moveToNext()) {
										String appDigest; try { appDigest = MmsDigests.fingerprintMms(mmsResolver, candidates.getLong(0)); if(appDigest == null) continue; } catch(IOException | SecurityException | IllegalArgumentException readFault) { continue; }
										ledgerDb.execSQL("INSERT OR REPLACE INTO restore_keys (scope, digest, copies) VALUES (?1, ?2, 1 + COALESCE((SELECT copies FROM restore_keys WHERE scope = ?1 AND digest = ?2), 0))", new Object[] {3, baseDigest + appDigest});
									}} existing.record(4, baseDigest); }
								MmsDigests digests = new MmsDigests();
								for(ContentValues address : rawAddresses) digests.addressDigests.add(java.util.Base64.getEncoder().encodeToString(MmsDigests.digestAddressRow(address, MmsDigests.ADDRESS_COLUMNS).digest()));
								boolean partsDigested = true;
								try {
									for(MmsPart part : parts) {
										String attachment = null;
										if(part.dataBase64 != null) {
											MessageDigest partMd = MmsDigests.newDigest();
											decodeAttachmentRange(attachmentSource, part.dataBase64, new DigestOutputStream(NULL_SINK, partMd));
											attachment = java.util.Base64.getEncoder().encodeToString(partMd.digest());
										}
										digests.addPart(part.values, attachment);
									}
								} catch(IOException | IllegalArgumentException readFault) {
									partsDigested = false; }
								if(partsDigested) {
									String applicationDigest = null;
									if(digests.hasParts) {
										MessageDigest fingerprint = MmsDigests.newDigest();
										java.util.Collections.sort(digests.addressDigests);
										MmsDigests.updateWithCount(fingerprint, digests.addressDigests.size());
										for(String address : digests.addressDigests) MmsDigests.updateWithString(fingerprint, address);
										java.util.Collections.sort(digests.partDigests);
										MmsDigests.updateWithCount(fingerprint, digests.partDigests.size());
										for(String part : digests.partDigests) MmsDigests.updateWithString(fingerprint, part);
										applicationDigest = java.util.Base64.getEncoder().encodeToString(fingerprint.digest());
									}
									if(applicationDigest != null) {
										// consume one matching local copy; a match means the message already exists
										boolean claimed;
										try(SQLiteStatement claim = ledgerDb.compileStatement("UPDATE restore_keys SET copies = copies - 1 WHERE scope = ? AND digest = ? AND copies > 0")) {
											claim.bindLong(1, 3);
											claim.bindString(2, baseDigest + applicationDigest);
											claimed = claim.executeUpdateDelete() != 0;
										}
										if(claimed) {
											result.skipped++;
											postProgress(progress, ++completed[0], total);
											continue;
										}
									}
								}
							}
							Uri inserted = null;
							boolean linked = false;
							try {
								assignMmsThread(context, message, rawAddresses, threadRecipients);
								String transactionId =
									message.getAsString(Telephony.BaseMmsColumns.MESSAGE_ID);
								message.remove(Telephony.BaseMmsColumns.MESSAGE_ID);
								inserted = mmsResolver.insert(
									Mms.CONTENT_URI, message);
								if(inserted == null) throw new SecurityException(
									"provider rejected MMS");
								String id = inserted.getLastPathSegment();
								for(ContentValues row : rawAddresses) {
									row.put("msg_id", Long.valueOf(Long.parseLong(id)));
									if(mmsResolver.insert(Uri.parse("content://mms/" + id + "/addr"),
										row) == null) throw new SecurityException(
										"provider rejected MMS address");
								}
								for(MmsPart part : parts) {
									part.values.put("mid",
										Long.valueOf(Long.parseLong(id)));
									Uri partUri = mmsResolver.insert(Uri.parse(
										"content://mms/" + id + "/part"), part.values);
									if(partUri == null) throw new SecurityException(
										"provider rejected MMS part");
									if(part.dataBase64 == null) continue;
									try(java.io.OutputStream target =
										mmsResolver.openOutputStream(partUri)) {
										if(target == null) throw new IOException(
											"cannot open MMS part");
										decodeAttachmentRange(attachmentSource,
											part.dataBase64, target);
									}
								}
								if(transactionId != null) {
									ContentValues marker = new ContentValues(1);
									marker.put(Telephony.BaseMmsColumns.MESSAGE_ID,
										transactionId);
									linked = true;
									if(mmsResolver.update(inserted, marker, null, null)
										!= 1) throw new IOException(
											"could not link MMS reports");
								}
								result.mmsRestored++;
							} catch(Exception ignored) {
								if(inserted != null)
									try {
										mmsResolver.delete(inserted,
											linked ? "m_id IS NULL" : null, null);
									} catch(Exception rollbackSafeOnly) {}
								result.failed++;
							}
							postProgress(progress, ++completed[0], total);
							}
						} reader.endArray(); } else { reader.skipValue(); }
					} reader.endObject();
				} else reader.skipValue();
			} else if("rcs".equals(section)) {
				if(rcs) {
					MessageDigest digest = newSha256();
					reader.beginObject(); while(reader.hasNext())
						if("chats".equals(reader.nextName())) {
						reader.beginArray(); while(reader.hasNext()) {
							ContentValues row = new ContentValues();
							reader.beginObject(); while(reader.hasNext())
								if("row".equals(reader.nextName())) row.putAll(readRowValues(reader, false));
								else reader.skipValue(); reader.endObject();
							String body = null; for(String candidate : new String[]{"body","text","message","content"}) { String value = row.getAsString(candidate); if(value != null && !value.isEmpty()) { body = value; break; } }
							String address = null; for(String candidate : new String[]{Sms.ADDRESS,"remote_uri","from","to","number"}) { String value = row.getAsString(candidate); if(value != null && !value.isEmpty()) { address = value; break; } }
							if(body == null || address == null) { result.failed++;
								postProgress(progress, ++completed[0], total); }
							else {
							ContentValues message = new ContentValues();
							message.put(Sms.ADDRESS, address); message.put(Sms.BODY, body);
							Long timestamp = row.getAsLong(Sms.DATE);
							if(timestamp == null) timestamp = row.getAsLong("timestamp");
							if(timestamp == null) timestamp = row.getAsLong("inserted_timestamp");
							if(timestamp == null) timestamp = System.currentTimeMillis();
							// values in seconds are converted to milliseconds
							if(timestamp < 10000000000L) timestamp *= 1000;
							message.put(Sms.DATE, timestamp);
							message.put(Sms.READ, row.getAsInteger(Sms.READ) == null ? 1 : row.getAsInteger(Sms.READ));
							message.put(Sms.SEEN, row.getAsInteger(Sms.SEEN) == null ? 1 : row.getAsInteger(Sms.SEEN));
							message.put(Sms.TYPE, row.getAsInteger(Sms.TYPE) == null ? Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX : row.getAsInteger(Sms.TYPE));
							String messageDigest = digestRow(message, true, digest);
							if(!existing.contains(1, messageDigest)) { resolveThreadId(resolver, message, threads);
							boolean inserted = false;
							try { inserted = resolver.insert(Sms.CONTENT_URI, message) != null; } catch(Exception reject) {}
							if(!inserted) { result.failed++;  } else { existing.record(1, messageDigest); result.rcsRestored++; } } else result.skipped++;
							postProgress(progress, ++completed[0], total);
						} }
						reader.endArray();
					} else reader.skipValue();
					reader.endObject();
				} else reader.skipValue();
			} else reader.skipValue();
		} reader.endObject();
		return result;
	}

	public static void restoreRows(JsonReader reader,
		ContentResolver resolver, Uri uri, boolean sms,
		DigestLedger existing, RestoreCounts result,
		LruCache<String, Long> threads, CharReader progress, int[] completed,
		int total) throws IOException {
		MessageDigest digest = newSha256(); int scope = sms ? 1 : 2;
		reader.beginArray(); while(reader.hasNext()) {
			ContentValues row = readRowValues(reader, sms);
			String rowDigest = digestRow(row, sms, digest);
			if(existing.contains(scope, rowDigest)) {
				result.skipped ++;
				postProgress(progress, ++completed[0], total); continue; }
			boolean inserted = false;
			try {
				if(sms) resolveThreadId(resolver, row, threads);
				inserted = resolver.insert(uri, row) != null;
			} catch(Exception reject) {}
			// retry with only the core columns the provider is known to accept
			if(!inserted) {
				ContentValues fallback = new ContentValues();
				if(sms) {
					copyValue(row, fallback, Sms.ADDRESS);
					copyValue(row, fallback, Sms.DATE);
					copyValue(row, fallback, Telephony.TextBasedSmsColumns.DATE_SENT);
					copyValue(row, fallback, Sms.BODY);
					copyValue(row, fallback, Sms.TYPE);
					copyValue(row, fallback, Sms.READ);
					copyValue(row, fallback, Sms.SEEN);
					copyValue(row, fallback, Telephony.TextBasedSmsColumns.STATUS);
					copyValue(row, fallback, Telephony.TextBasedSmsColumns.SUBJECT);
					copyValue(row, fallback, Telephony.TextBasedSmsColumns.SERVICE_CENTER);
					copyValue(row, fallback, Telephony.TextBasedSmsColumns.REPLY_PATH_PRESENT);
					copyValue(row, fallback, Telephony.TextBasedSmsColumns.LOCKED);
					copyValue(row, fallback, Telephony.TextBasedSmsColumns.ERROR_CODE);
					copyValue(row, fallback, Sms.THREAD_ID);
				} else {
					copyValue(row, fallback, CallLog.Calls.NUMBER);
					copyValue(row, fallback, CallLog.Calls.DATE);
					copyValue(row, fallback, CallLog.Calls.DURATION);
					copyValue(row, fallback, CallLog.Calls.TYPE);
					copyValue(row, fallback, "new");
					copyValue(row, fallback, CallLog.Calls.CACHED_NAME);
				}
				try { inserted = resolver.insert(uri, fallback) != null; }
				catch(Exception ignored) {}
			}
			if(inserted) {
				existing.record(scope, rowDigest);
				if(sms) result.smsRestored ++; else result.callsRestored ++;
			} else { result.failed ++;  }
			postProgress(progress, ++completed[0], total);
		}
		reader.endArray();
	}
}
