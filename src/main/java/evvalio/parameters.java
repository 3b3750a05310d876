/*
 * Impostazioni della libreria, lette da signerutil, encrypterutil e pkcs10; il chiamante puo'
 * cambiarle prima di ogni operazione.
 */
package evvalio;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;

public class parameters
{
	/** OID dell'algoritmo di cifra usato da encrypterutil.encrypt. */
	public static String PAR_ENCRYPTION_ALG = CMSEnvelopedDataGenerator.AES256_CBC;
	/** Dimensione in byte dei buffer di lettura e scrittura. */
	public static int PAR_STREAMBUFFERSIZE = 8192;
	/** "1": firma CAdES con l'attributo signing-certificate-v2. */
	public static String PAR_SIGNASCADES = "0";
	/** "1": firma SHA1withRSA invece di SHA256withRSA. */
	public static String PAR_SHAALGORITHM = "0";
	/** Alias del certificato di firma; null o vuoto: qualsiasi alias. */
	public static String PAR_ALIAS_FIRMA = null;
	/** Indice del bit di key usage X.509 richiesto al certificato di firma (1 = nonRepudiation). */
	public static String PAR_KEYUSAGEALLOWED = "1";
	/** "smartcard": addSignature firma tramite signerutil.providerName. */
	public static String PAR_SIGNKEY = "";
	/** Prefisso del nome nelle richieste PKCS#10, seguito dal codice fiscale. */
	public static String PAR_ENROLLDN = "CN=";
}
