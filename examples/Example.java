/*
 * Esempio: chiavi e richieste PKCS#10 con pkcs10, certificati emessi dalla CA sostitutiva di stubs/,
 * firma, seconda firma e cifra di un file con evvalio. Lavora nella cartella "esempio".
 */
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;

import ca.CertificationAuthority;
import evvalio.CertificateUtils;
import evvalio.Vault;
import evvalio.encrypterutil;
import evvalio.signerutil;
import pkcs10.PKCS10CertificateRequest;

/**
 * Every step below reads files written by the step before, and all of them go into the folder
 * "esempio" under the working directory. Running the program again therefore reuses the same file
 * names.
 */
public class Example
{
	/**
	 * The same password protects the PKCS#12 file, the key entry inside it and the Vault's later
	 * reads of that key, so all three must stay equal.
	 */
	static final String PASSWORD = "password";
	/** Chiave e richiesta con pkcs10, certificato emesso dalla CA e importato, keystore letto in un Vault. */
	static Vault vault(CertificationAuthority ca, File dir, String cf, String usage) throws Exception
	{
		PKCS10CertificateRequest p10 = new PKCS10CertificateRequest();
		// The file names built from cf and the alias "chiave" must match the ones read back in the
		// next three steps.
		p10.generateCertificate(cf, PASSWORD, "sfida", cf + ".p12", "chiave", dir.getPath(), cf + ".p10");
		System.out.println("Richiesta PKCS#10: " + new File(dir, cf + ".p10"));
		// The request is read back from disk and issued by the CA. The usage string is all that
		// separates the encryption store from the two signing stores.
		X509Certificate cert = ca.issue(Files.readAllBytes(new File(dir, cf + ".p10").toPath()), usage);
		// The keystore is loaded only after this import, so the Vault sees the issued certificate
		// under "chiave" rather than whatever was stored there before.
		p10.importCertificate(cert.getEncoded(), PASSWORD, cf + ".p12", "chiave", dir.getPath());
		System.out.println("Certificato importato: " + cert.getSubjectX500Principal());
		// Asking for the "BC" provider by name fails unless installBCProvider has already run,
		// which main does before the first call to vault.
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		FileInputStream fis = new FileInputStream(new File(dir, cf + ".p12"));
		ks.load(fis, PASSWORD.toCharArray());
		fis.close();
		return new Vault(ks, PASSWORD);
	}

	public static void main(String[] args) throws Exception
	{
		File dir = new File("esempio");
		dir.mkdirs();
		// This has to run before vault(), whose KeyStore.getInstance call names the "BC" provider.
		CertificateUtils.installBCProvider();
		CertificationAuthority ca = new CertificationAuthority();
		Vault primo = vault(ca, dir, "RSSMRA80A01H501U", "signature");
		Vault secondo = vault(ca, dir, "VRDLGU75B02F205X", "signature");
		Vault cifra = vault(ca, dir, "RSSMRA80A01H501U_CIFRA", "encryption");

		// The sign call below takes no vault, so it signs with the vault set here, and the
		// provider is set by name just after.
		signerutil.setVault(primo);
		signerutil.setProviderName("BC");
		// Files.write returns the Path it wrote. Its string form is the base name to which ".p7m"
		// and ".enc" are appended.
		String doc = Files.write(new File(dir, "documento.txt").toPath(), "Documento di prova".getBytes()).toString();
		signerutil.sign(doc, doc + ".p7m");
		System.out.println("Firmato: " + doc + ".p7m");
		// The test suite checks that addSignature rewrites the .p7m in place and keeps the first
		// signer first.
		signerutil.addSignature(doc + ".p7m", new Vault[] { secondo });
		// The envelope is parsed from the rewritten file, so the printed count covers both
		// signatures; the test suite expects 2 for this case.
		System.out.println("Firme presenti: " + signerutil.getSignersNum(
				new CMSSignedData(Files.readAllBytes(new File(doc + ".p7m").toPath())), doc + ".p7m"));

		// Index 2 is the keyEncipherment bit of X.509 key usage. getCertificate returns null when
		// no key entry's certificate has that bit set.
		encrypterutil.encrypt(doc, doc + ".enc", new X509Certificate[] { cifra.getCertificate(2) });
		System.out.println("Cifrato per " + cifra.getCertificate(2).getSubjectX500Principal() + ": " + doc + ".enc");
	}
}
