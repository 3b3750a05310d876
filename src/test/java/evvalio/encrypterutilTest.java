package evvalio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class encrypterutilTest
{
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	static X509Certificate firma, cifra;
	static PrivateKey chiaveCifra;
	static final byte[] DATI = "dati da cifrare".getBytes();

	@BeforeClass
	public static void chiavi() throws Exception
	{
		firma = chiavitest.vault(tmp.getRoot(), "FIRMA", "signature").getCertificate(1);
		Vault v = chiavitest.vault(tmp.getRoot(), "CIFRA", "encryption");
		cifra = v.getCertificate(2);
		chiaveCifra = v.getPrivateKey(2);
	}

	private File file(String name, byte[] content) throws Exception
	{ return Files.write(new File(tmp.getRoot(), name).toPath(), content).toFile(); }

	private byte[] leggi(String path) throws Exception
	{ return Files.readAllBytes(new File(path).toPath()); }

	@Test
	public void encryptOpensWithRecipientKey() throws Exception
	{
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.toBase64String(cifra.getEncoded()) + "\n-----END CERTIFICATE-----\n";
		String b64 = Base64.toBase64String(cifra.getEncoded());
		assertArrayEquals(DATI, chiavitest.decifra(encrypterutil.encrypt(DATI, new X509Certificate[] { cifra }), chiaveCifra));
		assertArrayEquals(DATI, chiavitest.decifra(encrypterutil.encrypt(DATI, new String[] { pem }), chiaveCifra));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encrypterutil.encrypt(new ByteArrayInputStream(DATI), out, new X509Certificate[] { cifra });
		assertArrayEquals(DATI, chiavitest.decifra(out.toByteArray(), chiaveCifra));

		String in = file("in.txt", DATI).getPath(), enc = tmp.getRoot() + "/in.txt.enc";
		encrypterutil.encrypt(in, enc, new String[] { b64 });
		assertArrayEquals(DATI, chiavitest.decifra(leggi(enc), chiaveCifra));
		assertEquals(CMSEnvelopedDataGenerator.AES256_CBC, new CMSEnvelopedData(leggi(enc)).getEncryptionAlgOID());
	}

	@Test
	public void recipientsNeedKeyEncipherment() throws Exception
	{
		try {
			encrypterutil.encrypt(DATI, new X509Certificate[] { firma });
			fail("certificato di sola firma accettato");
		} catch (Exception e) {
			assertEquals("I certificati specificati non sono adeguati per la cifra", e.getMessage());
		}
		byte[] enc = encrypterutil.encrypt(DATI, new X509Certificate[] { firma, null, cifra });
		assertEquals(1, new CMSEnvelopedData(enc).getRecipientInfos().size());
		assertArrayEquals(DATI, chiavitest.decifra(enc, chiaveCifra));
	}

	@Test
	public void streamEncryptWritesCompleteEnvelope() throws Exception
	{
		byte[] grandi = new byte[3 * parameters.PAR_STREAMBUFFERSIZE + 5];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encrypterutil.stream_encrypt(new ByteArrayInputStream(grandi), out, new X509Certificate[] { null, cifra });
		CMSEnvelopedData ed = new CMSEnvelopedData(out.toByteArray());
		assertEquals(CMSEnvelopedDataGenerator.AES256_CBC, ed.getEncryptionAlgOID());
		assertArrayEquals(grandi, chiavitest.decifra(out.toByteArray(), chiaveCifra));

		String in = file("s.txt", DATI).getPath(), enc = tmp.getRoot() + "/s.enc";
		encrypterutil.stream_encrypt(in, enc, new X509Certificate[] { cifra });
		assertArrayEquals(DATI, chiavitest.decifra(leggi(enc), chiaveCifra));
		encrypterutil.stream_encrypt(in, enc, new String[] { Base64.toBase64String(cifra.getEncoded()) });
		assertArrayEquals(DATI, chiavitest.decifra(leggi(enc), chiaveCifra));
	}
}
