/*
 * Wraps data in CMS enveloped-data structures that only the holders of the given recipient
 * certificates can open, using the Bouncy Castle "BC" provider. There are two paths. The encrypt
 * overloads read the whole input into memory and use CMSEnvelopedDataGenerator with the cipher
 * named by parameters.PAR_ENCRYPTION_ALG. The stream_encrypt overloads pipe the input through
 * CMSEnvelopedDataStreamGenerator with fixed AES-256-CBC. Overloads taking paths or certificate
 * strings only convert them (files to streams, strings through CertificateUtils.mkCertificates)
 * and delegate; both generator factories throw unless at least one certificate qualifies as a
 * recipient.
 */
package evvalio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Date;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;

public class encrypterutil
{
	static Vault _vault_encrypt = null;
	public static String providerName = "";
	
	public static void setVaultEncrypt(Vault vlt)
	{ _vault_encrypt = vlt; }

	/**
	 * The streaming overload already closes both file streams through its buffered wrappers, so
	 * these close calls act on streams that are already closed.
	 */
	public static void stream_encrypt(
			String pathFileI, String pathFileO, X509Certificate[] destCerts)
	throws Exception
	{
		FileInputStream in = new FileInputStream(pathFileI) ;
		FileOutputStream out = new FileOutputStream(pathFileO) ;
		stream_encrypt(in, out, destCerts);
		in.close();out.close();
	}

	/**
	 * The in-memory stream overload neither closes nor flushes its streams, so these close calls
	 * are what release the two files.
	 */
	public static void encrypt(
			String pathFileI, String pathFileO, X509Certificate[] destCerts)
	throws Exception
	{
		FileInputStream in = new FileInputStream(pathFileI) ;
		FileOutputStream out = new FileOutputStream(pathFileO) ;
		try { encrypt(in, out, destCerts); }
		finally { in.close();out.close(); }
	}
	
	public static byte[] encrypt (byte[] bytes, X509Certificate[] destCerts) 
	throws Exception
	{
		CMSEnvelopedDataGenerator cEdGen= getCMSEnvelopedDataGenerator(destCerts) ;
		return encrypt(bytes, cEdGen) ;
	}
	
	/**
	 * Same as the certificate-array form once each string is turned into an X509Certificate;
	 * parsing errors from mkCertificates propagate unchanged.
	 */
	public static byte[] encrypt (byte[] bytes, String[] destCertsString) 
	throws Exception
	{
		X509Certificate[] destCerts = CertificateUtils.mkCertificates(destCertsString) ;
		CMSEnvelopedDataGenerator cEdGen= getCMSEnvelopedDataGenerator(destCerts) ;
		return encrypt(bytes, cEdGen) ;
	}

	/**
	 * Certificates are parsed before any file is opened, so a bad certificate string fails before
	 * the output file is created. The finally block closes output before input and ignores close
	 * errors, so they cannot hide an exception from the encryption itself.
	 */
	public static void stream_encrypt(
			String pathFileI, String pathFileO, String[] destCertsString)
	throws Exception
	{
		FileInputStream fis = null ;
		FileOutputStream fos = null ;
		
		X509Certificate[] destCerts = CertificateUtils.mkCertificates(destCertsString) ;
		
		try {
			fis = new FileInputStream(pathFileI) ;
			fos = new FileOutputStream(pathFileO) ;
			stream_encrypt(fis, fos, destCerts) ;
		} finally {
			try { if (fos != null) fos.close() ; } catch (Exception ex) {} ;
			try { if (fis != null) fis.close() ; } catch (Exception ex) {} ;		
		}
	}

	public static void stream_encrypt(
			InputStream inputStream, OutputStream outputStream, 
			X509Certificate[] destCerts)
	throws Exception
	{		
		BufferedOutputStream bOut = null ;
		BufferedInputStream bIn = null ;
		
		try {
			// Both wrappers use parameters.PAR_STREAMBUFFERSIZE; closing them in the finally block
			// also closes the caller's underlying streams.
			bIn = new BufferedInputStream(inputStream, parameters.PAR_STREAMBUFFERSIZE) ;
			bOut = new BufferedOutputStream(outputStream, parameters.PAR_STREAMBUFFERSIZE);

			CMSEnvelopedDataStreamGenerator cEdGen = getCMSEnvelopedDataStreamGenerator(destCerts);
			// open returns a stream that encrypts whatever is written to it with AES-256-CBC and
			// writes the enveloped output into bOut; parameters.PAR_ENCRYPTION_ALG plays no part
			// on this path.
			OutputStream out = cEdGen.open(bOut, CMSEnvelopedDataGenerator.AES256_CBC, "BC") ;	    
			utils.writeLog2("[DEBUG] Algoritmo di cifra : AES256_CBC");
			// Copies the plaintext from bIn into the encrypting stream in chunks of the configured
			// buffer size.
			util.fromInToOut(bIn,out,parameters.PAR_STREAMBUFFERSIZE) ;

		} finally {
			try { if (bIn != null) bIn.close(); } catch (Exception ex) {} ;
			try { if (bOut != null) bOut.close(); } catch (Exception ex) {} ;
		}
	}
	
	/**
	 * Loads the entire input into memory before encrypting, so memory use grows with input size.
	 * The generator is built first, so an unusable certificate set fails before anything is read.
	 */
	public static void encrypt (InputStream inputStream, OutputStream outputStream, 
			X509Certificate[] destCerts) 
	throws Exception
	{
		CMSEnvelopedDataGenerator cEdGen= getCMSEnvelopedDataGenerator(destCerts) ;
		byte[] result = null ;
		// Read failures are replaced by a generic exception that does not carry the original
		// cause.
		try { result = util.getBytesFromIs(inputStream, 0) ;} 
		catch (Exception se) { 
			throw new Exception("Errore lettura byte da cifrare");
		}

		result = encrypt(result, cEdGen) ;

		try { 
			// The output stream is neither flushed nor closed here; the caller keeps ownership of
			// it.
			outputStream.write(result);
		} catch (Exception se) { throw new Exception("Errore scrittura dati cifrati");}
	}
	
	// =======================================================================	
	public static CMSEnvelopedDataStreamGenerator getCMSEnvelopedDataStreamGenerator(
			X509Certificate[] destCerts)
	throws Exception
	{
		// Adds as key-transport recipient each non-null certificate whose key-usage bit 2 is set, or
		// that has no key-usage extension and so no limit on its use, logging and skipping the
		// others; null entries are skipped without a log line. Example: for [signing-only cert,
		// null, encryption cert] only the last is added and recipientAdded becomes true, while
		// [signing-only cert] alone makes the method throw. The non-null entries of the array,
		// rejected ones included, are logged afterwards.
		X509Certificate cert = null ;
	    CMSEnvelopedDataStreamGenerator cEdGen = new CMSEnvelopedDataStreamGenerator();
	    boolean recipientAdded = false;
	    String subject = "" ;

	    // aggiunta dei certificati al generatore CMS
	    for (int kk=0; kk < destCerts.length; kk++) 
	    {
	    	cert = destCerts[kk] ;
	    	if (cert != null)
	    	{
		    	boolean usage[] = cert.getKeyUsage();
		    	subject = cert.getSubjectDN().getName();
		    	// Index 2 of the X.509 KeyUsage array is keyEncipherment, the bit that allows the
		    	// recipient's public key to wrap the content-encryption key.
		    	if (usage == null || usage[2]) 
		    	{
		    		utils.writeLog2("cifra in corso per il certificato: " + subject);
	    			cEdGen.addKeyTransRecipient(cert);
		    		recipientAdded = true;        	    	
		    	} else {       		
		    		utils.writeLog2("Certificato non adeguato per la cifra");       		
	    		}
	    	}
    	}
	    // Fails when no certificate was added, for example when every entry is null or lacks
	    // keyEncipherment.
	    if (!recipientAdded) throw new Exception("I certificati specificati non sono adeguati per la cifra") ;
	    printCertificates(destCerts);
	    return cEdGen ;
	}
	
	public static CMSEnvelopedDataGenerator getCMSEnvelopedDataGenerator(X509Certificate[] destCerts)
	throws Exception
	{
		// Same recipient selection as the stream factory above, but builds the in-memory generator
		// used by encrypt(byte[], CMSEnvelopedDataGenerator).
		X509Certificate cert = null ;
	    CMSEnvelopedDataGenerator cEdGen = new CMSEnvelopedDataGenerator();
	    boolean recipientAdded = false;
	    String subject = "" ;

	    // aggiunta dei certificati al generatore CMS
	    for (int kk=0; kk < destCerts.length; kk++) 
	    {
	    	cert = destCerts[kk] ;
	    	if (cert != null)
	    	{
		    	boolean usage[] = cert.getKeyUsage();
		    	subject = cert.getSubjectDN().getName();
		    	if (usage == null || usage[2]) 
		    	{
		    		utils.writeLog2("cifra in corso per il certificato: " + subject);
	    			cEdGen.addKeyTransRecipient(cert);
		    		recipientAdded = true;        	    	
		    	} else {       		
		    		utils.writeLog2("Certificato non adeguato per la cifra");       		
	    		}
	    	}
    	}
	    if (!recipientAdded) throw new Exception("I certificati specificati non sono adeguati per la cifra") ;
	    printCertificates(destCerts);
	    return cEdGen ;
	}
	
	public static byte[] encrypt (byte[] bytes, CMSEnvelopedDataGenerator cEdGen) 
	throws Exception
	{
		CMSProcessableByteArray cPba = new CMSProcessableByteArray(bytes) ;
		// The content cipher comes from parameters.PAR_ENCRYPTION_ALG; generate creates a fresh
		// content key and wraps it for each recipient added to cEdGen.
		CMSEnvelopedData cEd = cEdGen.generate(cPba, parameters.PAR_ENCRYPTION_ALG, "BC") ;		
	    utils.writeLog2("[DEBUG] Algoritmo di cifra : " + parameters.PAR_ENCRYPTION_ALG);
		// Returns the ASN.1 encoding of the complete enveloped-data structure, ready to be written
		// out as is.
		return cEd.getEncoded() ;
	}
	
	/**
	 * Parses the certificate strings, then takes the in-memory path through the file-path
	 * overload.
	 */
	public static void encrypt(
			String pathFileI, String pathFileO, String[] destCertsString) 
	throws Exception
	{
		X509Certificate[] destCerts = CertificateUtils.mkCertificates(destCertsString) ;
		encrypt (pathFileI, pathFileO, destCerts) ;
	}

	/**
	 * Stampa lista certificati
	 *
	 * @param certList
	 */
	private static void printCertificates(X509Certificate[] certList)
	{ 
		// A null list logs nothing, not even the header lines.
		if (certList==null) return;
		utils.writeLog2("--------------------- LISTA CERTIFICATI DI CIFRA - INIZIO ------------------------");
	    for (X509Certificate cert:certList)
	    {
	    	if (cert == null) continue;
	    	utils.writeLog2("--------------- CERTIFICATO - INIZIO");
	    	
	    	int 			versione = cert.getVersion();
	    	BigInteger 		sn = cert.getSerialNumber();
	    	String 			issuer = cert.getIssuerDN().toString();
	    	String 			subject = cert.getSubjectDN().toString();
	    	Date 			notBefore = cert.getNotBefore();
	    	Date 			notAfter = cert.getNotAfter();
	    	String 			keyAlgo = cert.getPublicKey().getAlgorithm();
	    	
	    	// For RSA keys the modulus bit length is appended, so a 2048-bit key is logged as "RSA
	    	// (2048)".
	    	if (cert.getPublicKey() instanceof RSAKey)
	    	{
	    		RSAKey rsaKey = (RSAKey)cert.getPublicKey();
	    		keyAlgo = keyAlgo + " (" + rsaKey.getModulus().bitLength() + ")";
	    	}
	    	
	    	utils.writeLog2("- Version     : " + versione);
	    	utils.writeLog2("- S/N         : " + sn);
	    	utils.writeLog2("- Issuer      : " + issuer);
	    	utils.writeLog2("- Subject     : " + subject);
	    	utils.writeLog2("- Start       : " + notBefore.toString());
	    	utils.writeLog2("- End         : " + notAfter.toString());
	    	utils.writeLog2("- Public key  : " + keyAlgo);
	    	
	    	utils.writeLog2("--------------- CERTIFICATO - FINE");
	    }
	    utils.writeLog2("--------------------- LISTA CERTIFICATI DI CIFRA - FINE ------------------------");
	}
}
