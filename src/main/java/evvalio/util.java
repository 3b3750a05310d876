/*
 * Lettura e copia di flussi e file.
 */
package evvalio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class util
{
	/**
	 * Copia in a out a blocchi di bufSize byte e chiude out: un flusso CMS e' completo solo
	 * dopo la chiusura.
	 */
	public static void fromInToOut(InputStream in, OutputStream out, int bufSize) throws Exception
	{
		byte[] buffer = new byte[bufSize];
		int read;
		while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
		out.close();
	}

	/**
	 * Legge il flusso fino alla fine; size e' la dimensione iniziale del buffer.
	 */
	public static byte[] getBytesFromIs(InputStream is, int size) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(size);
		byte[] buffer = new byte[parameters.PAR_STREAMBUFFERSIZE];
		int read;
		while ((read = is.read(buffer)) != -1) bos.write(buffer, 0, read);
		return bos.toByteArray();
	}

	public static byte[] getBytesFromFile(String fileName) throws Exception
	{ return Files.readAllBytes(Paths.get(fileName)); }

	/**
	 * true quando i byte sono testo Base64 (spazi e a capo ammessi); un DER non lo e'.
	 */
	public static boolean isBase64Encoded(byte[] buffer)
	{
		if (buffer == null || buffer.length == 0) return false;
		for (byte b : buffer)
		{
			boolean base64 = (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
					|| b == '+' || b == '/' || b == '=' || b == '\r' || b == '\n' || b == ' ' || b == '\t';
			if (!base64) return false;
		}
		return true;
	}
}
