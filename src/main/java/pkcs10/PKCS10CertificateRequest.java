/*
 * Offers certificate-request generation and certificate import for keystore files through a thin
 * facade: every instance method forwards its arguments unchanged to one
 * PKCS10CertificateRequestUtil held per instance. The generateCertificate overloads differ only in
 * defaults. The forms without partOfDN take the name prefix from parameters.PAR_ENROLLDN, and the
 * forms with keySize pass it on. main is a manual test driver that picks a branch from args[0].
 */
package pkcs10;

import evvalio.CertificateUtils;
import evvalio.parameters;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Enumeration;

public class PKCS10CertificateRequest 
{
	/**
	 * Created once in the constructor and shared by every call on this instance.
	 */
	private PKCS10CertificateRequestUtil p10utl = null ;

	public PKCS10CertificateRequest()
	{ p10utl = new PKCS10CertificateRequestUtil(); }

	// ***** main solo per prove ************************	
	public static void main (String[] args) throws Exception 
	{
		PKCS10CertificateRequest p10 = new PKCS10CertificateRequest() ;
		// Registers the Bouncy Castle provider, which the "BC" keystore lookup in the last branch
		// requires.
		CertificateUtils.installBCProvider() ;
		String dir 			= "D:/Progetti/workspacecrypto16/evvalio16" ;
		String certificato	= "D:/Progetti/workspacecrypto16/evvalio16/cifra.cer";
		String password 	= "<keystore-password>";
		String p12firma 	= "UTEF.P12";
		String p12cifra 	= "UTEC.P12";
		String aliasfirma 	= "Sign_Keypair0" ;
		String aliascifra 	= "Crypt_Keypair0" ;
		String challengePassword 	= "<challenge-password>";
		String partOfDN = "C=IT, O=Agenzia delle Entrate, OU=Servizi Telematici, CN="; 
		if (args[0].toUpperCase().equals("CERTREQ"))
		{
			// Passes partOfDN explicitly, so the request's name prefix comes from this local
			// string rather than parameters.PAR_ENROLLDN.
			p10.generateCertificate("AAABBB00A01X000Z", password, challengePassword, p12firma, aliasfirma, dir, "reqfirma.p10", partOfDN);
			System.out.println("Eseguita la richiesta del certificato ");
		} else if (args[0].toUpperCase().equals("CERTIMP"))
		{
			try {
				p10.importCertificate(certificato, password, p12firma, aliasfirma, dir);
				System.out.println("Eseguita la import del certificato ");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
		    // Lists the aliases of the encryption keystore, which is loaded from disk when the
		    // file exists and left empty otherwise.
		    KeyStore ks = KeyStore.getInstance("PKCS12","BC");
	    	File file = new File(dir + "/" + p12cifra);
	    	if (file.exists())	{
	    		FileInputStream fis = new FileInputStream(file);
	    		ks.load(fis, password.toCharArray());
	    		System.out.println("ks " + p12cifra + " gia' presente");
	    		fis.close();
	    	}
	    	else {ks.load(null, null); System.out.println("ks " + p12cifra + " non presente");}
	    	
	    	Enumeration<String> en = ks.aliases();	    		    
	    	System.out.println("alias presenti nel file " + dir + "/" + p12cifra);
	    	while (en.hasMoreElements()) 
	    	{
	    		String alias = en.nextElement();
	    		System.out.println("Trovato alias " + alias);
	    	}
	    	return;
		}
	}
	
	// =======================================================================    
    public void importCertificate( 
    						byte[] cert, String keystorePassword, String keystoreFile, String alias, 
    						String dir)
    throws Exception
	{ p10utl.importCertificate(cert, keystorePassword, keystoreFile, alias, dir) ; }		

    /**
     * String form of the certificate; main passes the path of a .cer file here.
     */
    public void importCertificate( 
			String cert, String keystorePassword, String keystoreFile, String alias, String dir)
    throws Exception
    { p10utl.importCertificate( cert, keystorePassword, keystoreFile, alias, dir) ; };

    public void generateCertificate( 
			String cf, String keystorePassword, String challengePassword, 
			String keystoreFile, String alias, String cartella_dest, String pkcs10request)
    throws Exception
	{ 
		// Uses parameters.PAR_ENROLLDN as the name prefix and leaves the key size to the utility
		// overload without a keySize argument.
		p10utl.generateCertificate( 	// lancia nuovamente l'eccezione
				cf, keystorePassword, challengePassword, keystoreFile, 
				alias, cartella_dest, pkcs10request, parameters.PAR_ENROLLDN) ; 
	}
	
    public void generateCertificate( 
			String cf, String keystorePassword, String challengePassword, 
			String keystoreFile, String alias, String cartella_dest, String pkcs10request, 
			String partOfDN)
	throws Exception
	{
		p10utl.generateCertificate( 
				cf, keystorePassword, challengePassword, keystoreFile, 
				alias, cartella_dest, pkcs10request, partOfDN) ;
	}


    public void generateCertificate( 
			String cf, String keystorePassword, String challengePassword, 
			String keystoreFile, String alias, String cartella_dest, String pkcs10request, 
			int keySize)
	throws Exception
	{ 
		// Same default name prefix as the shorter form, combined with the caller's keySize.
		p10utl.generateCertificate( 
				cf, keystorePassword, challengePassword, keystoreFile, 
				alias, cartella_dest, pkcs10request, parameters.PAR_ENROLLDN, keySize) ;	
	}

    public void generateCertificate( 
			String cf, String keystorePassword, String challengePassword, 
			String keystoreFile, String alias, String cartella_dest, String pkcs10request, 
			String partOfDN, int keySize)
	throws Exception
	{ 
		// Fully explicit form: both the name prefix and the key size come from the caller.
		p10utl.generateCertificate( 
				cf, keystorePassword, challengePassword, keystoreFile, 
				alias, cartella_dest, pkcs10request, partOfDN, keySize); 
	}

}
