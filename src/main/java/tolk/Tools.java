package tolk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Helpers shared by all packages: logging, time stamps, files and Base64. */
public class Tools {

	private static final SecureRandom random = new SecureRandom();

	private static final String randomChars =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

//-----------------------------------------------------------------------------
	/** Writes one line with the time and the writer's tag to standard output. */
	public static void logger(String who, String msg) {
		System.out.println(dateFormat(dateGetNow())+" ["+who+"] "+msg);
	} // logger

//-----------------------------------------------------------------------------
	/** @return now in milliseconds */
	public static long dateGetNow() {
		return System.currentTimeMillis();
	} // dateGetNow

//-----------------------------------------------------------------------------
	/** @return the given time as local date and time, to the millisecond */
	public static String dateFormat(long stamp) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(stamp));
	} // dateFormat

//-----------------------------------------------------------------------------
	/**
	 * The time stamp of a request.
	 * @param format 1, the only form the callers ask: date and time
	 */
	public static String dateNow(int format) {
		return dateFormat(dateGetNow());
	} // dateNow

//-----------------------------------------------------------------------------
	/**
	 * Now in UTC plus an amount of a Calendar field, as a SAML dateTime.
	 * @param field a java.util.Calendar field, such as Calendar.DATE or Calendar.HOUR
	 */
	public static String samlDateNowPlus(int field, int amount) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.add(field, amount);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(cal.getTimeZone());
		return sdf.format(cal.getTime());
	} // samlDateNowPlus

//-----------------------------------------------------------------------------
	/** @return the text of the file, or null when it cannot be read */
	public static String readFile(String dir, String name) {
		try {
			return new String(Files.readAllBytes(new File(dir, name).toPath()),
				StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger("Tool", "readFile: "+e);
			return null;
		}
	} // readFile

//-----------------------------------------------------------------------------
	/** @return Base64 text without line breaks */
	public static String base64Encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	} // base64Encode

//-----------------------------------------------------------------------------
	/** @return the decoded text, or null when the input is no Base64 */
	public static String base64Decode(byte[] data) {
		try {
			return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			logger("Tool", "base64Decode: "+e);
			return null;
		}
	} // base64Decode

//-----------------------------------------------------------------------------
	/** Logs the bytes in hexadecimal. */
	public static void printByteArray(String label, byte[] data) {
		StringBuffer sb = new StringBuffer(label);
		for (int i = 0; i < data.length; i++) {
			sb.append(String.format(" %02x", data[i]));
		}
		logger("Tool", sb.toString());
	} // printByteArray

//-----------------------------------------------------------------------------
	/** @return the text with every unprintable character replaced by '.' */
	public static String makePrintable(String text) {
		return text.replaceAll("[^\\x20-\\x7e]", ".");
	} // makePrintable

//-----------------------------------------------------------------------------
	/** @return n random letters and digits */
	public static String randomString(int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			sb.append(randomChars.charAt(random.nextInt(randomChars.length())));
		}
		return sb.toString();
	} // randomString

} // class Tools
