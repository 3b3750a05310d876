/*
 * Conversioni interne dei testi PEM.
 */
package evvalio;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class utilInner
{
	/**
	 * Corpo Base64 di un testo PEM, senza le righe -----BEGIN e -----END.
	 */
	public static ByteArrayOutputStream pemToB64(InputStream is) throws Exception
	{
		ByteArrayOutputStream b64 = new ByteArrayOutputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "US-ASCII"));
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (!line.startsWith("-----")) b64.write(line.trim().getBytes("US-ASCII"));
		}
		return b64;
	}
}
