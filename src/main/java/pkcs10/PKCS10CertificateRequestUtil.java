/*
 * Generates the key pair and the PKCS#10 request for a certificate, and imports the certificate
 * issued for it. The key pair is kept under an alias in a PKCS#12 file (Bouncy Castle "BC"
 * keystore) with a self-signed certificate until the issued one is imported over it.
 */
package pkcs10;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import evvalio.CertificateUtils;
import evvalio.util;
import evvalio.utils;

public class PKCS10CertificateRequestUtil 
{
	/**
	 * Every method below asks for the "BC" provider by name, so it is registered as soon as an
	 * instance exists.
	 */
	public PKCS10CertificateRequestUtil()
	{ CertificateUtils.installBCProvider(); }

	public void generateCertificate( 
			String cf, String keystorePassword, String challengePassword, 
			String keystoreFile, String alias, String cartella_dest, String pkcs10request, 
			String partOfDN)
	throws Exception
	{
		// This shorter overload fixes the RSA modulus at 2048 bits.
		generateCertificate(cf, keystorePassword, challengePassword, keystoreFile, 
				alias, cartella_dest, pkcs10request, partOfDN, 2048);
	}

	public void generateCertificate( 
			String cf, String keystorePassword, String challengePassword, 
			String keystoreFile, String alias, String cartella_dest, String pkcs10request, 
			String partOfDN, int keySize)
	throws Exception
	{
		// An RSA key is generated in memory on each call. Nothing is written until both the
		// request and the self-signed certificate are ready.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
		kpg.initialize(keySize);
		KeyPair kp = kpg.generateKeyPair();
		// partOfDN is prefixed to cf as plain text. For example, "O=Prova, CN=" followed by "UNO"
		// gives "O=Prova, CN=UNO". The prefix must end with an attribute type and "=" for the
		// result to parse as a name.
		X500Name subject = new X500Name(partOfDN + cf);
		// One signer built from the new private key signs both the request and the self-signed
		// certificate, so both carry the same public key.
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(kp.getPrivate());

		PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(subject, kp.getPublic())
				.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(challengePassword))
				.build(signer);
		// getEncoded gives the DER form of the request. It is written to cartella_dest, replacing
		// any file already there under that name.
		FileOutputStream fos = new FileOutputStream(new File(cartella_dest, pkcs10request));
		fos.write(request.getEncoded());
		fos.close();
		utils.writeLog2("Richiesta PKCS#10 scritta in " + cartella_dest + "/" + pkcs10request);

		// Self-signed certificate kept with the key until the issued one is imported.
		Date now = new Date();
		// The serial number is the current time in milliseconds, and the certificate is valid for
		// one year. 365 * 24 * 60 * 60 * 1000 = 31,536,000,000 ms, which is past the int range
		// (2,147,483,647), hence the L on 365.
		X509Certificate selfSigned = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now.getTime()), now,
						new Date(now.getTime() + 365L * 24 * 60 * 60 * 1000), subject, kp.getPublic()).build(signer));
		// An existing file is loaded first, so other aliases in it survive. An entry with the same
		// alias is replaced, together with its old key.
		KeyStore ks = loadKeyStore(keystorePassword, keystoreFile, cartella_dest);
		// A key entry must come with a certificate chain, which is why the self-signed certificate
		// is created. The key is protected with the keystore password itself.
		ks.setKeyEntry(alias, kp.getPrivate(), keystorePassword.toCharArray(), new Certificate[] { selfSigned });
		storeKeyStore(ks, keystorePassword, keystoreFile, cartella_dest);
	}

	/**
	 * The certificate (DER or PEM bytes) replaces the chain of alias, whose private key stays.
	 */
	public void importCertificate( 
			byte[] cert, String keystorePassword, String keystoreFile, String alias, String dir)
	throws Exception
	{
		// The certificate is parsed before the keystore is opened, so unreadable bytes throw
		// without touching the file.
		X509Certificate x509 = CertificateUtils.makeX509Cert(cert);
		KeyStore ks = loadKeyStore(keystorePassword, keystoreFile, dir);
		// getKey returns null for an unknown alias, and the instanceof test also turns that case
		// into the exception below. The same check rejects an entry whose key is not a private
		// key.
		Key key = ks.getKey(alias, keystorePassword.toCharArray());
		if (!(key instanceof PrivateKey))
			throw new Exception("Nessuna chiave privata con alias " + alias + " in " + dir + "/" + keystoreFile);
		// The key is kept and the chain becomes just the issued certificate. No issuer certificate
		// is stored with it.
		ks.setKeyEntry(alias, key, keystorePassword.toCharArray(), new Certificate[] { x509 });
		// The whole keystore file is rewritten with the new chain.
		storeKeyStore(ks, keystorePassword, keystoreFile, dir);
		utils.writeLog2("Importato il certificato " + x509.getSubjectDN() + " con alias " + alias);
	}

	/**
	 * cert is the path of the certificate file (.cer, DER or PEM).
	 */
	public void importCertificate( 
			String cert, String keystorePassword, String keystoreFile, String alias, String dir)
	throws Exception
	{ importCertificate(util.getBytesFromFile(cert), keystorePassword, keystoreFile, alias, dir); }

	/**
	 * When the file is missing, load(null, null) yields an empty store. importCertificate then
	 * fails at its private-key check instead of on the missing file.
	 */
	private KeyStore loadKeyStore(String keystorePassword, String keystoreFile, String dir) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		File file = new File(dir, keystoreFile);
		if (file.exists())
		{
			FileInputStream fis = new FileInputStream(file);
			ks.load(fis, keystorePassword.toCharArray());
			fis.close();
		} else ks.load(null, null);
		return ks;
	}

	private void storeKeyStore(KeyStore ks, String keystorePassword, String keystoreFile, String dir) throws Exception
	{
		// The whole file is rewritten on every store, so all aliases loaded before are written
		// back.
		FileOutputStream fos = new FileOutputStream(new File(dir, keystoreFile));
		ks.store(fos, keystorePassword.toCharArray());
		fos.close();
	}
}
