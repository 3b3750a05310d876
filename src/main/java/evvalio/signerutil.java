/*
 * Builds and edits CMS signed envelopes with Bouncy Castle. It signs files, streams or byte
 * buffers, adds further parallel signers to an existing envelope, removes a signer, unwraps nested
 * envelopes, and counts signers. The signing certificate and key come either from the Vault array
 * passed in or from the static default vault set by setVault. Settings read from parameters pick
 * the key usage, the alias, the digest and whether CAdES is used. prepareCMSGenerator is the
 * shared core: it resolves each certificate and key, registers a signer through
 * addSignerCMSGenerator and attaches the certificates to the generator; the sign and streamSign
 * wrappers then feed content to the prepared generator. setVault and setProviderName should run
 * before any default-vault or provider-based call, because both store static state read by every
 * signing path.
 */
package evvalio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

/**
 * La classe signerutil gestisce la firma di file CMS.
 */
public class signerutil
{
  /** 
  * Se <code>true</code>, stampa messaggi di sistema per la fase di debug, altrimenti non stampa tali messaggio.
  */
  final static boolean DEBUG = false;
  /** 
  * Istanza globale di Vault.
  */
  private static Vault _vault = null;
  /** 
  * Riferimento globale al nome del Provider crittografico utilizzato nelle firme smart-card.
  */
  public static String providerName = "";

  /** 
  * Associa un'istanza del vault a questo signerutil.
  * @param vault Istanza di Vault da associare.
  */
  public static void setVault(Vault vault)
  {
    // The default vault is held statically, so every call that passes null vaults in this process
    // uses this same instance.
    _vault = vault;
    // The vault is forwarded so that countersigner works with the same default vault as this
    // class.
    countersigner.setVault(vault);
  }

  /** 
  * Setta il Provider crittrografico da utilizzare per eseguire firme su smart-card.
  * Non e' possibile generare firme su smart-card, se non viene specificato il nome del Provider crittografico.
  * @param provider Nome del provider crittografico da utilizzare.
  */
  public static void setProviderName(String provider)
  {
    // providerName is passed to generate() by the sign methods, and by addSignature when
    // PAR_SIGNKEY is "smartcard".
    providerName = provider;
    // The provider name is forwarded so that countersignerutil signs through the same provider.
    countersignerutil.setProviderName(provider);
  }

  /** 
  * Firma e genera la busta CMS utilizzando 
  * come certificato di firma quello associato alla vaults ricevuto come parametro.
  * Viene utilizzata l'effettiva eventuale certificazione dei certificati presenti nella busta.
  * I dati da firmare vengono presi dal file specificato da <code>inputFile</code>.
  * La busta firmata viene scritta nel file specificato da <code>outputFile</code>.
  * @param inputFile Nome del file dei dati da firmare.
  * @param outputFile Nome del file in cui vengono salvati i dati firmati.
  * @param vaults Array di istanze di vault contenenti i litteral di certificazione.
  * @return Istanza di CMSSignedData firmata.
  * @exception Exception Eventuali errori generati nel tentativo di eseguire la firma.
  */
  public static CMSSignedData sign(String inputFile, String outputFile, Vault[] vaults, X509Certificate signer_cert[], X509Certificate cert_path[]) throws Exception {
      CMSSignedData signedData = null;
      // The generator is prepared before the input file is checked, so vault lookup errors surface
      // even when the input is missing.
      CMSSignedDataGenerator signGen = prepareCMSSignedDataGenerator(vaults, signer_cert, cert_path);

      // Firmo il file in input
      File f = new File(inputFile);
      // A missing input raises a plain Exception before any output file is created.
      if (!f.exists()) throw new Exception("File not found: " + inputFile);

      // inner signing
      CMSProcessableFile cMSProcessableFile = new CMSProcessableFile(f);
      // The true flag encapsulates the file content in the envelope, and the static providerName
      // is handed to Bouncy Castle as the signing provider.
      signedData = signGen.generate(cMSProcessableFile,true, providerName);
      // Scrivo il file in output
      FileOutputStream out = new FileOutputStream(outputFile);
      // The full DER encoding is written in one call, so the output file holds exactly the bytes
      // of the returned object.
      byte[] data = signedData.getEncoded();
      out.write(data);
      out.close();
      return signedData;
   }
  /** 
  * Firma e genera la busta CMS utilizzando come certificato di firma quello di default
  * associato all'oggetto Vault globale di cui dispone signerutil e senza utilizzare
  * alcuna effettiva certificazione dei certificati presenti nella busta.
  * I dati da firmare vengono presi dal file specificato da <code>file_da_firmare</code>.
  * La busta firmata viene scritta nel file specificato da <code>file_firmato</code>.
  * @param file_da_firmare Nome del file dei dati da firmare.
  * @param file_firmato Nome del file in cui vengono salvati i dati firmati.
  * @return Istanza di CMSSignedData firmata.
  * @exception Exception Eventuali errori generati nel tentativo di eseguire la firma.
  * @see #sign(String,String,Vault[],X509Certificate[],X509Certificate[])
  */
  public static CMSSignedData sign(String file_da_firmare, String file_firmato)
                                   throws Exception
   {
    // Passing null vaults makes prepareCMSGenerator fall back to the static default vault; the
    // stream overload writes to and closes os.
    FileInputStream is = new FileInputStream(file_da_firmare);
    FileOutputStream os = new FileOutputStream(file_firmato); 
    CMSSignedData signedData = null;
    try { signedData = signerutil.sign(is, os,null,null,null); }
    finally { is.close(); os.close(); }
    return signedData;
   }
  /** 
  * Firma e genera la busta CMS utilizzando come certificato di firma quello di default
  * associato all'oggetto Vault globale di cui dispone signerutil e senza utilizzare
  * alcuna effettiva certificazione dei certificati presenti nella busta.
  * I dati da firmare vengono presi dal file specificato da <code>file_da_firmare</code>.
  * La busta firmata viene scritta nel file specificato da <code>file_firmato</code>.
  * @param file_da_firmare Nome del file dei dati da firmare.
  * @param file_firmato Nome del file in cui vengono salvati i dati firmati.
  * @return Istanza di CMSSignedData firmata.
  * @exception Exception Eventuali errori generati nel tentativo di eseguire la firma.
  * @see #sign(String,String,Vault[],X509Certificate[],X509Certificate[])
  */
  public static CMSSignedData sign(String file_da_firmare, String file_firmato,String dir_ert_path)
                                   throws Exception
   {
    // Same delegation as the two-argument form: null vaults select the default vault, and the
    // stream overload closes os after writing.
    FileInputStream is = new FileInputStream(file_da_firmare);
    FileOutputStream os = new FileOutputStream(file_firmato); 
    CMSSignedData signedData = null;
    try { signedData = signerutil.sign(is, os,null,null,null); }
    finally { is.close(); os.close(); }
    return signedData;
   }
   /**
   * Aggiunge al generatore un firmatario con il certificato e la chiave privata ricevuti,
   * scegliendo l'algoritmo di firma in base ai parametri di configurazione.
   */
   public static CMSSignedGenerator addSignerCMSGenerator(
                                                          CMSSignedGenerator signGen,
                                                          X509Certificate cert,
                                                          PrivateKey pk) throws Exception
   {
    // Only one of these signers is used per call; which one depends on the parameters flags
    // checked below.
    ContentSigner sha256Signer;
    ContentSigner sha1Signer;

      // The SHA-256 signer is built before the branch, so it is created even when the SHA-1 branch
      // is taken.
      sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").build(pk);
      // The default digest calculator provider supplies the message digest that matches the chosen
      // signature algorithm.
      JcaSignerInfoGeneratorBuilder genBuild = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
      // PAR_SIGNASCADES is checked first, so "1" there forces SHA-256 with CAdES attributes
      // whatever PAR_SHAALGORITHM says.
      if (parameters.PAR_SIGNASCADES.equals("1"))
       {
        // The signed attribute table carries the signing-certificate-v2 attribute from CADESUtils
        // for this certificate, which binds the signature to it.
        DefaultSignedAttributeTableGenerator defaultSignedAttributeTableGenerator 
                                  = new DefaultSignedAttributeTableGenerator(CADESUtils.addSigningCertificatev2(cert,null));
        genBuild.setSignedAttributeGenerator(defaultSignedAttributeTableGenerator);
        // Only the stream generator and the in-memory generator accept a signer here; any other
        // CMSSignedGenerator subclass is returned with no signer added.
        if (signGen instanceof CMSSignedDataStreamGenerator)
         ((CMSSignedDataStreamGenerator)signGen).addSignerInfoGenerator(  genBuild.build(sha256Signer, cert));
        else if (signGen instanceof CMSSignedDataGenerator)
         ((CMSSignedDataGenerator)signGen).addSignerInfoGenerator(  genBuild.build(sha256Signer, cert));
       }
      else if (parameters.PAR_SHAALGORITHM.equals("1"))
       {
        // With PAR_SHAALGORITHM set to "1" and CAdES off, the signature uses SHA1withRSA and no
        // custom signed attributes.
        sha1Signer = new JcaContentSignerBuilder("SHA1withRSA").build(pk);
        if (signGen instanceof CMSSignedDataStreamGenerator)
         ((CMSSignedDataStreamGenerator)signGen).addSignerInfoGenerator(  genBuild.build(sha1Signer, cert));
        else if (signGen instanceof CMSSignedDataGenerator)
         ((CMSSignedDataGenerator)signGen).addSignerInfoGenerator(  genBuild.build(sha1Signer, cert));
        utils.writeLog2("[DEBUG] ContentSigner : SHA1withRSA");
       }
      else
       {
        // This is the default when neither flag is "1": SHA256withRSA with the default signed
        // attributes.
        if (signGen instanceof CMSSignedDataStreamGenerator)
         {
          ((CMSSignedDataStreamGenerator)signGen).addSignerInfoGenerator(  genBuild.build(sha256Signer, cert));
          utils.writeLog2("[DEBUG] ContentSigner : SHA256withRSA");
         }
        else if (signGen instanceof CMSSignedDataGenerator)
         {
          ((CMSSignedDataGenerator)signGen).addSignerInfoGenerator(  genBuild.build(sha256Signer, cert));
          utils.writeLog2("[DEBUG] ContentSinger : SHA256withRSA");
         }
       }
      // Key details are logged after the signer has been registered.
      printPrivateKeyInfo(pk);
      // The same generator instance that came in is returned, which lets callers cast it back to
      // its concrete type.
      return signGen;
   }
  /** 
  * Prepara il generatore di CMSSignedGenerator ottenendo il certificato di firma 
  * dall'oggetto Vault ricevuto.
  * @param vaults Array di istanze di vault contenenti i litteral di certificazione.
  * @return Istanza del generatore di CMSSignedGenerator.
  * @exception Exception Eventuali errori generati nel tentativo di eseguire l'operazione di prepara.
  * @see #prepareCMSSignedDataGenerator(Vault[],X509Certificate[],X509Certificate[])
  */
  public static CMSSignedGenerator prepareCMSGenerator(CMSSignedGenerator signGen,
                                                       Vault[] vaults, 
                                                       X509Certificate signer_cert[],
                                                       X509Certificate cert_path[]) throws Exception
  {
    // cert and pk are reused across both the default-vault branch and the vault-array loop below.
    X509Certificate cert = null;
    PrivateKey pk = null;
    // certList gathers re-encoded signer certificates and then cert_path entries; the result
    // becomes the envelope's certificate store.
    ArrayList<X509Certificate> certList = new ArrayList<X509Certificate>();
    // The default vault is used when vaults is null or its first slot is null; later slots are not
    // looked at for this decision.
    boolean Vault_specificato = true;
    if (vaults != null)
     {
      if (vaults[0] == null) Vault_specificato = false;
     }
     else Vault_specificato = false;
    // Default-vault branch: it signs once with the certificate and key chosen by PAR_ALIAS_FIRMA
    // and PAR_KEYUSAGEALLOWED.
    if (!Vault_specificato)
     {
      //firma con il certificato del vault di default se non e' stato specificato alcun vault
      //Se non viene specificato un alias viene reperito il primo certificato disponibile
      //Se viene specificato un alias viene reperito il certificato indicato da alias
      if (parameters.PAR_ALIAS_FIRMA != null && !parameters.PAR_ALIAS_FIRMA.equals(""))
       {
        // PAR_KEYUSAGEALLOWED must parse as an integer, or a NumberFormatException is thrown.
        cert = _vault.getCertificate (new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue(),parameters.PAR_ALIAS_FIRMA);
       } else cert = _vault.getCertificate (new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue());
        
      if (cert == null)
       throw new Exception ("Non e' stato possibile trovare il certificato di firma nel vault di default");
      //Se non viene specificato un alias viene reperita la primo chiave privata disponibile
      //Se viene specificato un alias viene reperita la chiave privata indicata da alias       
      if (parameters.PAR_ALIAS_FIRMA == null || parameters.PAR_ALIAS_FIRMA.equals(""))
       {
        // A null or empty alias selects the key by key usage alone; otherwise the key is selected
        // by key usage and alias together.
        pk = _vault.getPrivateKey(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue());
       } else pk = _vault.getPrivateKey(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue(),parameters.PAR_ALIAS_FIRMA);
         
      if (pk == null)
       {
        throw new Exception ("Key usage non trovato nel vault di default");
       }
      if (pk != null)
       {
        // The signer is registered with the certificate as the vault returned it; the list then
        // gets a copy rebuilt from its DER encoding.
        signGen = addSignerCMSGenerator(signGen,cert,pk);
        cert = CertificateUtils.makeX509Cert(cert.getEncoded());
        certList.add(cert);
        // The caller's signer_cert slot is overwritten only when it already holds a non-null
        // entry, so a null slot reports nothing back.
        if (signer_cert != null && signer_cert[0] != null) signer_cert[0] = cert;
       }
     }
    //cerco le chiavi private per firmare con tutti i vault che trovo
    if (vaults != null && vaults[0] != null)
     {
      int size = vaults.length;
      for (int i=0;i<size;i++)
       {
        cert = null;
        //Se non viene specificato un alias viene reperito il certificato indicato dalla proprieta'
        //KEYUSAGEALLOWED, altrimenti viene reperito il certificato indicato da alias.
        try
         {
          if (parameters.PAR_ALIAS_FIRMA != null && !parameters.PAR_ALIAS_FIRMA.equals(""))
           cert = vaults[i].getCertificate (new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue(),parameters.PAR_ALIAS_FIRMA);
          else cert = vaults[i].getCertificate (new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue());
         } catch (Exception e) { utils.writeLog1("Certificato di firma " + i + " non trovato"); }
        if (cert == null)
         throw new Exception ("Non e' stato possibile trovare il certificato di firma");
        // The key is fetched with a fixed argument of 1, independent of PAR_KEYUSAGEALLOWED and
        // the alias used for the certificate.
        pk = vaults[i].getPrivateKey (1);
        signGen = addSignerCMSGenerator(signGen,cert,pk);
        cert = CertificateUtils.makeX509Cert(cert.getEncoded());
        certList.add(cert);
        // When signer_cert is non-null it must have at least as many slots as vaults, or indexing
        // by i throws.
        if (signer_cert != null && signer_cert[i] != null) signer_cert[i] = cert;
       }
      }
      if (cert_path != null)
       {
        // Chain certificates follow the signer certificates, so the store lists signers first.
        for (int k=0;k<cert_path.length;k++) certList.add(cert_path[k]);
       }
      // The "BC" provider must already be registered with the JCA, or getInstance fails.
      CertStore certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
      // Certificates added to the generator are embedded in every envelope it produces.
      signGen.addCertificatesAndCRLs(certs);
      printCertificates(certList);
      return signGen;
  }
  /** 
  * Prepara il generatore di CMSSignedDataStreamGenerator ottenendo il certificato di firma 
  * dall'oggetto Vault ricevuto.
  * @param vaults Array di istanze di vault contenenti i litteral di certificazione.
  * @return Istanza del generatore di CMSSignedDataStreamGenerator.
  * @exception Exception Eventuali errori generati nel tentativo di eseguire l'operazione di prepara.
  * @see #prepareCMSSignedDataGenerator(Vault[],X509Certificate[],X509Certificate[])
  */
  public static CMSSignedDataStreamGenerator prepareCMSSignedDataStreamGenerator(Vault[] vaults, X509Certificate signer_cert[], X509Certificate cert_path[]) throws Exception
  {
    CMSSignedDataStreamGenerator signGen = new CMSSignedDataStreamGenerator();
    // prepareCMSGenerator returns the instance it was given, so the cast back to the stream
    // generator holds.
    signGen = (CMSSignedDataStreamGenerator) signerutil.prepareCMSGenerator(signGen,vaults,signer_cert,cert_path);
    return signGen;
  }
  /** 
  * Firma e genera la busta CMS a partire dai dati contenuti nel file <code>inputFile</code>
  * utilizzando un array di vault contenenti altrettanti litteral di certificazione.
  * Il risultato viene scritto nel file <code>p7mFile</code>.
  * @param inputFile Nome del file da firmare.
  * @param p7mFile Nome del file firmato da generare.
  * @param vaults Array di vault contenente i litteral di certificazione.
  * @param encapsulated Determina se la busta deve essere p7m o p7s.
  * @exception Exception Eventuali eccezioni generate nelle fasi di firma.
  * @see #streamSign(InputStream,OutputStream,Vault[],X509Certificate[],X509Certificate[],boolean)
  */
  public static void streamSign(String inputFile, String p7mFile, 
                                Vault[] vaults, X509Certificate signer_cert[], X509Certificate cert_path[],
                                boolean encapsulated) throws Exception
  {
    // Both files are opened before signing starts, so the output file is created even if preparing
    // the signer then fails.
    FileInputStream fis = new FileInputStream(inputFile);
    FileOutputStream fos = new FileOutputStream(p7mFile);
    // The stream overload closes neither stream; the calls below close them once signing has
    // finished or failed.
    try { signerutil.streamSign(fis,fos,vaults,signer_cert,cert_path,encapsulated); }
    finally
     {
      fis.close();
      fos.close();
     }
  }
  /** 
  * Firma e genera la busta CMS a partire dai dati contenuti in <code>is</code>
  * utilizzando un array di vault contenenti altrettanti litteral di certificazione.
  * Il risultato viene scritto su <code>os</code>.
  * @param is InputStream dei dati da firmare.
  * @param os OutputStream dei dati firmati.
  * @param vaults Array di vault contenente i litteral di certificazione.
  * @param encapsulated Determina se la busta deve essere p7m o p7s.
  * @exception Exception Eventuali eccezioni generate nelle fasi di firma.
  */
  public static void streamSign(InputStream is, OutputStream os, 
                                Vault[] vaults, X509Certificate signer_cert[], X509Certificate cert_path[],
                                boolean encapsulated) throws Exception
  {
    // Signers and certificates are fixed before any content is written, as the stream generator
    // needs them at open time.
    CMSSignedDataStreamGenerator signGen = prepareCMSSignedDataStreamGenerator(vaults, signer_cert, cert_path);
    CMSSignedData signedData = null;
    // encapsulated true embeds the data (attached, p7m-style); false produces a detached signature
    // over the same bytes (p7s-style).
    OutputStream sigout = signGen.open(os,encapsulated);
    // The read chunk size comes from PAR_STREAMBUFFERSIZE, which must be positive for read to make
    // progress.
    byte[] data = new byte[parameters.PAR_STREAMBUFFERSIZE];
   //Creazione flusso p7m cms standard
    int iread;
    while ((iread = is.read(data)) != -1)
    {
      // Only the iread bytes actually read are written, so a short final chunk does not add stale
      // buffer bytes.
      sigout.write(data,0,iread);
    }
    // Closing the signing stream completes the digest and writes the SignerInfos; os itself stays
    // open for the caller.
    sigout.close();
    //Fine creazione flusso p7m cms standard
  }
  /**
  * Aggiunge la firma contenuta in <code>vaults</code> al file.
  * L'aggiunta della firma avviene solo se il file e' del tipo busta firmata CMS.
  * @param p7mname Nome del file cui si deve associare la busta.
  * @param vaults Array di istanze di vault contenenti i litteral di certificazione.
  * @exception Exception Eventuali eccezioni generate nelle fasi di firma.
  */
  public static void addSignature(String p7mname, Vault[] vaults) throws Exception
  {
   // A null PrintWriter means no OK or ERRORE lines are printed; failures still propagate as
   // exceptions.
   signerutil.addSignature(p7mname,vaults, null);
  }
  /**
  * Aggiunge la firma contenuta in <code>vaults</code> al file.
  * L'aggiunta della firma avviene solo se il file e' del tipo busta firmata CMS.
  * @param p7mname Nome del file cui si deve associare la busta.
  * @param vaults Array di istanze di vault contenenti i litteral di certificazione.
  * @param out Eventuale destinazione dei messaggi di esito.
  * @exception Exception Eventuali eccezioni generate nelle fasi di firma.
  */
  public static void addSignature(String p7mname, Vault[] vaults, PrintWriter out) throws Exception
  {
    // The envelope is read from p7mname and, on success, written back to that same path.
    FileInputStream is = new FileInputStream (p7mname);
    CMSSignedData signedData = null;
    // The in-memory overload does the parsing and the adding of the signer; this method only
    // reports the result and saves the file.
    try { signedData = addSignature(is, vaults); }
    catch (Exception e)
     {
      if (out != null) out.println (p7mname + "......." + "ERRORE:" + e.getMessage());
      // The cause is wrapped in a new Exception after the ERRORE line, so callers still see the
      // failure.
      throw new Exception (e);
     }
    finally { is.close(); }
    if (out != null)
     out.println (p7mname + "......." + "OK");
    // A null result, as when the default vault has no certificate, leaves the original file
    // untouched while still printing OK.
    if (signedData != null)
     {
      FileOutputStream fos = new FileOutputStream(p7mname);
      fos.write(signedData.getEncoded());
      fos.close();
     }
  }
  /**
  * Restituisce la busta letta da <code>is</code> alla quale, se e' una busta firmata, e' stata aggiunta
  * la firma contenuta in <code>vaults</code>.
  * @param is InputStream della busta a cui si deve aggiungere la firma.
  * @param vaults Array di istanze di vault contenenti i litteral di certificazione.
  * @return Nuova busta firmata.
  * @exception Exception Eventuali eccezioni generate nelle fasi di firma.
  */
  public static CMSSignedData addSignature(InputStream is, Vault[] vaults) throws Exception
    {
    // verifier.desecure turns the stream into a CMSSignedData; the signer is then added to the
    // parsed envelope.
    CMSSignedData signature=verifier.desecure(is,null,false);

    return addSignature(signature, vaults);
   }
  /**
  * Restituisce il CMSSignedData ricevuto con un'ulteriore firma che ha come certificato di firma
  * il certificato associato al Vault ricevuto come parametro.
  * Viene utilizzato l'effettivo eventuale certificato presente nella busta.
  * @param signedData Istanza di
  * CMSSignedData da firmare del quale si vuole aggiungere la busta.
  * @param vaults Array di istanze di vault contenenti i litteral di certificazione.
  * @return Istanza di CMSSignedData firmata.
  * @exception Exception Eventuali eccezioni generate nelle fasi di firma.
  * @see #addSignature(InputStream,Vault[])
  */
  public static CMSSignedData addSignature(CMSSignedData signedData, Vault[] vaults) throws Exception
   {
    // No extra certificates are supplied beyond the signer certificates and those already in the
    // envelope.
    return addSignature (signedData, vaults, null);
   }

  /**
  * Restituisce il CMSSignedData ricevuto con un'ulteriore firma che ha come certificato di firma
  * il certificato associato al Vault ricevuto come parametro.
  * Viene utilizzato l'effettivo eventuale certificato presente nella busta.
  * @param signedData Istanza di
  * CMSSignedData da firmare del quale si vuole aggiungere la busta.
  * @param vaults Array di istanze di vault contenenti i litteral di certificazione.
  * @param othercertificates Eventuali certificati aggiuntivi da inserire nella busta.
  * @return Istanza di CMSSignedData firmata.
  * @exception Exception Eventuali eccezioni generate nelle fasi di firma.
  * @see #addSignature(InputStream,Vault[])
  */
  public static CMSSignedData addSignature(CMSSignedData signedData, Vault[] vaults,X509Certificate[] othercertificates) throws Exception{
    X509Certificate cert = null;
    PrivateKey pk = null;
    String ALIAS="";
    ArrayList<Certificate> certList = new ArrayList<Certificate>();
    
 
    CertStore certs = null;
    SignerInformationStore signers = null;
    // The original signed content is re-signed, so the new signer covers exactly the same data as
    // the existing ones.
    CMSTypedData cMSTypedData = signedData.getSignedContent();
    // The existing SignerInfos are kept so they can be merged with the new ones after generation.
    signers = signedData.getSignerInfos();
    // The envelope's current certificates are read through the "BC" provider so they can be
    // carried into the rebuilt store.
    certs = signedData.getCertificatesAndCRLs("Collection","BC");
    CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
    // With vaults given, every vault that yields a certificate adds a signer; the default vault is
    // used only when vaults is null.
    if (vaults != null)
     {
      int size = vaults.length;
      for (int i=0;i<size;i++)
       {
        ALIAS = vaults[i].getAliasPrivateKey(1);
        // The certificate lookup always passes PAR_ALIAS_FIRMA, even when it is null or empty,
        // unlike prepareCMSGenerator.
        cert = vaults[i].getCertificate(new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue(),parameters.PAR_ALIAS_FIRMA);
        // A vault without a matching certificate is skipped rather than raising an error, so zero
        // new signers is possible.
        if (cert == null)
         continue;
        certList.add(cert);
        
        // The private key is chosen by key usage alone, without the alias used for the
        // certificate.
        pk = vaults[i].getPrivateKey (new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue());
        
        // In the vault branch only PAR_SHAALGORITHM decides the digest; the CAdES flag is not
        // consulted here.
        if (parameters.PAR_SHAALGORITHM.equals("1"))
  	     signGen.addSigner(pk, cert, CMSSignedDataGenerator.DIGEST_SHA1);
        else
         signGen.addSigner(pk, cert, CMSSignedDataGenerator.DIGEST_SHA256);
       }
     }
   else
    {
     cert =  _vault.getCertificate (new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue(),parameters.PAR_ALIAS_FIRMA);
     pk = _vault.getPrivateKey (new Integer(parameters.PAR_KEYUSAGEALLOWED).intValue());
     
     // Returning null adds no signer; addSignature(String, Vault[], PrintWriter) then skips
     // rewriting the file.
     if (cert == null)
      {
       return null;
      }
     // With CAdES on, the signer uses SHA-256 and a signed attribute table from CADESUtils holding
     // the signing-certificate-v2 attribute.
     if (parameters.PAR_SIGNASCADES.equals("1"))
      {
       signGen.addSigner(pk, cert, PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(),
                  CMSSignedDataGenerator.DIGEST_SHA256,
                  CADESUtils.addSigningCertificatev2(cert,null),
                  null);
      }
     else if (parameters.PAR_SHAALGORITHM.equals("1"))
  	  signGen.addSigner(pk, cert, CMSSignedDataGenerator.DIGEST_SHA1);
     else
  	  signGen.addSigner(pk, cert, CMSSignedDataGenerator.DIGEST_SHA256);
     certList.add(cert);
    }
    
    // Extra certificates are added after the new signer certificates and before the ones already
    // in the envelope.
    if (othercertificates!=null)
    {
    	int l=othercertificates.length;
    	for (int i=0;i<l;i++)
    	certList.add(othercertificates[i]);
    }

    // A selector with no criteria matches every certificate, so all existing certificates are
    // copied across.
    X509CertSelector sel = new X509CertSelector();

    certList.addAll(certs.getCertificates(sel));
    // The rebuilt store is the union of new signer certificates, extra certificates and old
    // certificates; duplicates are not removed.
    certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
    signGen.addCertificatesAndCRLs(certs);

    // PAR_SIGNKEY "smartcard" (compared ignoring case) signs through providerName; any other value
    // uses Bouncy Castle.
    if(parameters.PAR_SIGNKEY.equalsIgnoreCase("smartcard"))
    {
    	// The generated envelope holds only the new signers at this point; the old ones are merged
    	// in below.
    	signedData = signGen.generate(cMSTypedData,true, providerName);
    }
    else
    {
    	signedData = signGen.generate(cMSTypedData, true,"BC");
    }
    
    Collection newSigners = signedData.getSignerInfos().getSigners();
    Collection signerCollection = signers.getSigners();
    // Old signers come first and the new ones follow, so existing signatures keep their position
    // ahead of the added ones.
    signerCollection.addAll(newSigners);
    //Replace the certs in the SignedData with the union of the old certs and the generated certs
    signedData = CMSSignedData.replaceCertificatesAndCRLs(signedData, certs);

    // Convert into CMS again 
    SignerInformationStore signers2 = new SignerInformationStore(signerCollection);
    // replaceSigners leaves the content and signatures unchanged and only swaps the SignerInfo
    // set, giving one envelope with old and new signers side by side; the certificate store is
    // replaced just above.
    signedData = CMSSignedData.replaceSigners(signedData, signers2);
    
   return signedData;
   }
  /**
  * Stampa i dettagli del singolo elemento della busta.
  * @param signerinfo Elemento della busta.
  */
  public static void printsignerInfo (SignerInformation signerinfo) throws Exception
  {
   // A signer is identified by its issuer and serial number, which is what this method logs.
   SignerId id = signerinfo.getSID();
   BigInteger serial = id.getSerialNumber();
   utils.writeLog2("***************Signer************");
   utils.writeLog2("            id: " + id.getIssuer());
   utils.writeLog2("            big: " + serial);
   // Counter-signatures are nested inside this SignerInfo, and each one is logged with its own
   // identifier.
   SignerInformationStore store = signerinfo.getCounterSignatures();
   Collection coll = store.getSigners();
   Iterator it_countersignatures = coll.iterator();
   SignerInformation signer = null;
   while (it_countersignatures.hasNext())
    {
     signer = (SignerInformation)it_countersignatures.next();
     id = signer.getSID();
     serial = id.getSerialNumber();
     utils.writeLog2("***************Controfirma************");
     utils.writeLog2("            id: " + id);
     utils.writeLog2("            big: " + serial);
    }
  }
  /** 
  * Prepara il generatore di CMSSignedDataGenerator ottenendo il certificato di firma
  * dall'oggetto vault ricevuto.
  * @param vaults Array di istanze di vault contenenti i litteral di certificazione.
  * @return Istanza del generatore di CMSSignedDataGenerator.
  * @exception Exception Eventuali errori generati nel tentativo di eseguire l'operazione di prepara.
  * @see #prepareCMSSignedDataStreamGenerator(Vault[],X509Certificate[],X509Certificate[])
  */
  public static CMSSignedDataGenerator prepareCMSSignedDataGenerator(Vault[] vaults, X509Certificate signer_cert[], X509Certificate cert_path[]) throws Exception
  {
    CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
    // prepareCMSGenerator hands back the same generator instance, so the cast back holds.
    signGen = (CMSSignedDataGenerator) signerutil.prepareCMSGenerator(signGen,vaults,signer_cert,cert_path);
    return signGen;
  }
  /** 
  * Firma e genera la busta CMS a partire dai dati contenuti in <code>is</code>.
  * Se <code>os</code> e' diverso da null, la busta CMS viene anche scritta su <code>os</code>
  * (se cioe' viene generata un esplicita richiesta di scrittura).
  * @param is InputStream dei dati da firmare.
  * @param os OutputStream del file firmato.
  * @return Istanza di CMSSignedData firmata.
  * @exception Exception Eventuali eccezioni generate nella fase      di firma.
  */
  public static CMSSignedData sign(InputStream is, OutputStream os) throws Exception
  {
    // Null vaults, signer_cert and cert_path select the default vault and add no extra chain
    // certificates.
    return sign (is,os,null,null,null);
  }
  /** 
  * Firma e genera la busta CMS a partire dai dati contenuti in <code>is</code>.
  * Se <code>os</code> e' diverso da null, la busta CMS viene anche scritta su <code>os</code>
  * (se cioe' viene generata un esplicita richiesta di scrittura).
  * @param is InputStream dei dati da firmare.
  * @param os OutputStream del file firmato.
  * @return Istanza di CMSSignedData firmata.
  * @exception Exception Eventuali eccezioni generate nella fase      di firma.
  */
  public static CMSSignedData sign(InputStream is, OutputStream os, Vault[] vaults, X509Certificate signer_cert[], X509Certificate cert_path[]) throws Exception
  {
    // Signers are prepared first, so a vault or key lookup error stops the call before the input
    // is read.
    CMSSignedDataGenerator signGen = prepareCMSSignedDataGenerator(vaults, signer_cert, cert_path);
    // The whole input is held as a byte array before signing, so memory use grows with the size of
    // the input.
    byte[] buffer = util.getBytesFromIs(is,0);
    CMSProcessableByteArray cMSProcessableByteArray = new CMSProcessableByteArray(buffer);
    // The signature is attached (true) and generated through the static providerName.
    CMSSignedData signedData = signGen.generate(cMSProcessableByteArray, true, providerName);
    byte[] data = signedData.getEncoded();
    // os may be null, in which case the envelope is only returned; when it is given, it is written
    // and then closed.
    if (os != null) 
     {
      os.write(data);
      os.close();
     }
    return signedData;
  }

  /**
  * Rimuove dalla busta la prima firma il cui issuer e numero di serie corrispondono
  * a quelli di <code>searchCert</code>.
  * @param signedData Busta da cui rimuovere la firma.
  * @param searchCert certificato searchCert della firma da rimuovere
  * @return La busta senza la firma trovata, oppure la busta ricevuta se la firma non e' presente.
  * @exception Exception Eventuali errori generati nel tentativo di eseguire le operazioni di rimuovi firma.
  */
  public static CMSSignedData rimuoviFirma(CMSSignedData signedData, X509Certificate searchCert, Vault[] vaults) throws Exception
  {
	    SignerInformationStore signers = null;
	    ArrayList signerList = new ArrayList();
	    
	    ArrayList certsList = new ArrayList();
	    
	    // The signers are read from the envelope as it is passed in, and each is compared with
	    // searchCert below.
	    signers = signedData.getSignerInfos();
	    Collection firmatari = signers.getSigners();
	    Iterator it_firmemultiple = firmatari.iterator();
	    SignerInformation si = null;

	    String searchIssuer = searchCert.getIssuerDN().toString();
	    utils.writeLog2("issuer da trovare: " + searchIssuer);
	    BigInteger searchSerial = searchCert.getSerialNumber();
	    utils.writeLog2("seriale da trovare: " +searchSerial.toString() );
	    byte[] searchIssuerDer = searchCert.getIssuerX500Principal().getEncoded();
	    boolean trovato=false;
	    //Tiene tutte le firme tranne la prima che corrisponde a issuer e seriale cercati
           while (it_firmemultiple.hasNext())
            {
             si = (SignerInformation)it_firmemultiple.next();
	     SignerId signerId = si.getSID();
             byte[] signerIssuerDer = signerId.getIssuer().getEncoded();
             // A match needs the issuer's DER encoding to be byte-for-byte equal and the serial
             // number to be equal.
             boolean blnResult = Arrays.equals(signerIssuerDer, searchIssuerDer) && searchSerial.equals(signerId.getSerialNumber());
             // trovato limits removal to the first match; for example, with two signers sharing
             // issuer and serial, the first is dropped and the second is kept.
             if (!(blnResult && !trovato))
              signerList.add(si);
             else
              {
	       trovato = true;
	       utils.writeLog4("trovato issuer " + searchIssuer + " con seriale " + searchSerial.toString() );
              }
	    } 
        // When no signer matches, the envelope is returned unchanged by the final return.
        if (trovato)
         {
          // Certificates are looked up in the original envelope's store, matched by each
          // SignerInformation's SignerId.
          Store cs = signedData.getCertificates();
          Collection coll =  signedData.getSignerInfos().getSigners();
          Iterator it = coll.iterator();
          while (it.hasNext())
          {
           SignerInformation   signer = (SignerInformation)it.next();
           SignerId id = signer.getSID();

           coll=cs.getMatches(id);
         
           Iterator itCert = coll.iterator();
           int count = coll.size();

           if (count > 0)
           {
              // Only the first matching holder is converted into an X509Certificate and collected.
              X509CertificateHolder certh = (X509CertificateHolder)itCert.next();
              X509Certificate signerCert = CertificateUtils.makeX509Cert(certh.toASN1Structure().getEncoded());
              certsList.add(signerCert);
              utils.writeLog3("Aggiunto alla busta il certificato: " + signerCert.getSubjectDN());  
	  	}
         }
         // Convert into CMS again
         SignerInformationStore sis = new SignerInformationStore(signerList);
          // The rebuilt envelope keeps the content and all signers except the removed one.
          signedData = CMSSignedData.replaceSigners(signedData, sis);
           // The collected certificates are placed in a Collection store created with the default
           // provider lookup.
           CertStore certStore = CertStore.getInstance("Collection",new CollectionCertStoreParameters(certsList));
           signedData = CMSSignedData.replaceCertificatesAndCRLs(signedData, certStore);
           return signedData;
         }
	    return signedData;
  }
  /**
  * Legge la busta dal file <code>cmsfilename</code> e ne rimuove la firma
  * corrispondente a <code>certificato</code>.
  * @param cmsfilename Nome del file da cui leggere la busta.
  * @param certificato certificato della firma da rimuovere
  * @return La busta senza la firma, oppure null se il file non e' in formato CMS.
  * @exception Exception Eventuali errori generati nel tentativo di eseguire
  * le operazioni di rimuovi firma.
  */
   public static CMSSignedData rimuoviFirma(String cmsfilename, X509Certificate certificato, Vault[] vaults) throws Exception
   {
    // The whole file is read into memory before its format is checked.
    byte[] buffer = util.getBytesFromFile(cmsfilename);

    CMSSignedData signedData=null;

    
    // Base64 text is decoded first; if decoding throws, the raw bytes are kept and parsed as they
    // are.
    if (util.isBase64Encoded(buffer))
     {
      try
       {
        buffer =  Base64.decode(buffer);
        utils.writeLog2("Signature file is BASE64 encoded");
       }
      catch (Exception ioe)
       {
        utils.writeLog2("Problem decoding from b64");
       }
     }
    try{
    // Bytes that do not parse as CMS give null instead of an exception, and nothing is removed.
    signedData =
                new CMSSignedData(buffer);
    }
    catch(Exception e){
    utils.writeLog2("Formato file non CMS - Controfirma non eseguita");
    return null;
    }

    return rimuoviFirma (signedData,certificato,vaults);
   }
  /**
  * Restituisce il numero di firme presenti nella busta.
  * @param signedData Busta da cui leggere il numero di firme.
  * @exception Exception Eventuali errori generati nel tentativo di eseguire
  * le operazioni di lettura del numero di firme.
  */
  public static int getSignersNum(CMSSignedData signedData, String cmsfilename) throws Exception
  {
    // Only top-level SignerInfos are counted; counter-signatures nested inside them do not add to
    // the total.
    SignerInformationStore signers = signedData.getSignerInfos();
    Collection firmatari = signers.getSigners();
    return firmatari.size();
 }
 /**
 * Scrive i bytes corrispondenti a <code>signedData</code> nel file specificato da <code>cmsfilename</code>.
 * @param signedData Oggetto CMSSignedData contenente i bytes da scrivere.
 * @param cmsfilename Nome del file in cui scrivere i bytes.
 * @return true se e' riuscito altrimenti false. 
 */
 public static boolean saveSignature(CMSSignedData signedData, String cmsfilename) throws Exception
 {
  // A null envelope returns false without creating or changing the file.
  if (signedData!=null)
   {
    byte[] data= signedData.getEncoded();
    // An existing file at cmsfilename is overwritten with the full DER encoding.
    FileOutputStream fos = new FileOutputStream(cmsfilename);
    fos.write(data);
    fos.flush();
    fos.close();
    return true;
   }
  return false;
 }
 /**
 * Rimuove l'ultima firma della catena restituendo la busta CMS contenuta,
 * anche se codificata in Base64.
 * @param signedData firmata da cui si deve effettuare la rimozione. 
 * @return La nuova istanza di CMSSignedData, oppure null se il contenuto non e' decodificabile.
 */
 public static CMSSignedData rimuoviUltimaFirmaCatena(CMSSignedData signedData) throws Exception
 {
  CMSSignedData cms = null;
  ByteArrayInputStream bis=null;
  // The encapsulated content is taken as a byte array and treated as an inner envelope, which
  // removes one outer layer of a nested signature.
  CMSTypedData cMSTypedData = signedData.getSignedContent();
  byte[] data= (byte[])cMSTypedData.getContent();
  ByteArrayOutputStream b64 = null;
  try
   {
    // First try: the inner content is parsed directly as binary CMS.
    cms = new CMSSignedData(data);
   }
  catch (Exception e)
   {
    // Fallback: the content is treated as PEM text, its Base64 body is pulled out by
    // utilInner.pemToB64, and the result is decoded and parsed.
    bis = new ByteArrayInputStream(data);
    b64 = utilInner.pemToB64(bis);
    try
     {
      data = Base64.decode(b64.toByteArray());
      cms = new CMSSignedData(data);
     }
    catch (Exception e2)
     {
      utils.writeLog2("errore di decodifica");
      // If neither form parses, the failure is logged and null is returned instead of throwing.
      return null;
     }
   }
  return cms;
 }

 /**
  * Counts the signature layers suggested by the file name: each pass of the loop strips the last
  * four characters while ".p7m" still appears after position zero. A missing or empty file counts
  * as zero.
  */
 public static int getp7mNum (String filepath) throws Exception
  {
   //Deve essere ottenuto il numero di p7m delle rispettive firme
   File f = new File(filepath);
   // File.length() returns 0 for a missing file as well, so both cases give 0 without reading the
   // name any further.
   if (f.length()==0) return 0;
   String fileorig = filepath;
   String fileverificato = null;
   // A name with no ".p7m" anywhere gives 0; a name that starts with ".p7m" also gives 0, since
   // the loop needs ind > 0.
   int ind = filepath.toLowerCase().lastIndexOf(".p7m");
   if (ind < 0) return 0;
   fileverificato = fileorig.substring(0,fileorig.length()-4);
   int count=0;
   // Trace for "a.txt.p7m.p7m": fileverificato starts as "a.txt.p7m". Pass one counts 1 and leaves
   // "a.txt", and pass two counts 2 and finds no ".p7m", so the result is 2.
   while (ind>0)
    {
     count++;
     fileorig = fileverificato; //File p7m
     ind = fileorig.toLowerCase().lastIndexOf(".p7m");
     if (ind > 0) fileverificato = fileorig.substring(0,fileorig.length()-4);
    }
   return count;
  }
    /**
    * Stampa i dettagli dei certificati ricevuti.
    * @param certList Lista dei certificati X509Certificate di cui si devono stampare
    * i dettagli.
    */
    private static void printCertificates(List<X509Certificate> certList){
        // A null list logs nothing, not even the header lines.
        if(certList == null){
            return;
        }

        utils.writeLog2("--------------------- LISTA CERTIFICATI DI FIRMA - INIZIO ------------------------");

        for(X509Certificate cert : certList){
            utils.writeLog2("--------------- CERTIFICATO - INIZIO");
	    int    versione = cert.getVersion();
            BigInteger sn = cert.getSerialNumber();

            String issuer = cert.getIssuerDN().toString();
            String subject = cert.getSubjectDN().toString();

            Date notBefore = cert.getNotBefore();
            Date notAfter = cert.getNotAfter();
            String keyAlgo = cert.getPublicKey().getAlgorithm();

            // For RSA keys the modulus size in bits is appended, so a 2048-bit key is logged as
            // "RSA (2048)".
            if(cert.getPublicKey() instanceof RSAKey){
                RSAKey rsaKey = (RSAKey) cert.getPublicKey();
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
        utils.writeLog2("--------------------- LISTA CERTIFICATI DI FIRMA - FINE ------------------------");
    }
   /**
    * Stampa i dettagli della chiave privata ricevuta.
    * @param pk Chiave privata
    */
   private static void printPrivateKeyInfo(PrivateKey pk){
     if(pk == null){
         return;
     }

     // RSA keys are logged with the bit length of their modulus; any other key type only logs its
     // algorithm name.
     if(pk instanceof RSAKey){
         RSAKey rsaKey = (RSAKey) pk;
         int len = rsaKey.getModulus().bitLength();

         utils.writeLog2("[DEBUG] Chiave privata : RSA (" + len + " bits)");
     }
     else{
         utils.writeLog2("[DEBUG] Chiave privata : " + pk.getAlgorithm());
     }
   }
}
