/*
 * Keeps a user's two RSA key pairs, one for signing and one for decryption, in a PIN-protected
 * PKCS#12 file and serves the crypto operations of NorriviaToken from them. The constructor picks
 * a PKCS12 keystore provider. init sets the file path and then either creates an empty in-memory
 * keystore or checks that the file can be read. loadKeystore opens the file with the PIN and
 * chooses the signature and encryption entries by certificate key usage. The field store serves as
 * the loaded flag, and most key operations load it on demand. Each method that changes keystore
 * entries writes the whole keystore back to a file under the PIN.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PSECorruptExeption;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinInvalidException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.UserInvalidException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.interfaces.DHPublicKey;

public class SoftToken
  extends NorriviaToken
{
  public static final String VERSION = "$Id: //BayLfSt/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/SoftToken.java#3 $";
  
  /**
   * Fixed aliases under which entries are written. loadKeystore does not look them up by name: it
   * selects keys by the key usage bits of their certificates.
   */
  private static final String LABEL_SIG_KEY           = "SignatureKey";
  private static final String LABEL_ENC_KEY           = "EncryptionKey";

  /**
   * Slot 1 (mKey1_*, mCertChain1) is the signature key and slot 2 is the encryption key. They are
   * filled by loadKeystore, generateKeypair or setCertificate.
   */
  private PrivateKey    mKey1_priv = null;
  private PublicKey	  mKey1_pub  = null;
  private Certificate[] mCertChain1 = null;
  private PrivateKey mKey2_priv = null;
  private PublicKey mKey2_pub = null;
  private java.security.cert.Certificate[] mCertChain2 = null;
  /**
   * A null value means the keystore is not loaded yet. loadKeystore and several other methods test
   * it to decide whether to read the file.
   */
  private KeyStore store         = null;
  /**
   * Set by the constructor to the provider offering a PKCS12 keystore. When no provider offers
   * one, it stays null.
   */
  private Provider mProvider     = null;
  private String   mPKCS12       = null;
  /**
   * Pause in milliseconds between writing the two key entries. It is static and not final, so it
   * is shared by all instances.
   */
  private static int     SleepOneTick = 60;
  /**
   * Default path only. init replaces it with the path taken from the token parameters.
   */
  private String   keyStoreFilename = "softtoken.p12";

  /**
   * Index 0 holds the alias chosen as the signature key and index 1 the alias chosen as the
   * encryption key.
   */
  private String mKeynames[]=null;

  protected SoftToken(boolean init)
  {
    // The flag is read later by init to choose between creating a new keystore and opening an
    // existing one.
    mCreate = init;
    mKeynames = new String[2];
    mKeynames[0] = null;
    mKeynames[1] = null;
    // Scans every installed provider. When several of them advertise a PKCS12 keystore, the one
    // listed last wins.
    Provider list[] = Security.getProviders();
    for(int i=0;i<list.length;i++)
    {
      // Provider dumps are written to the debug log only when the inherited debug flag ends with
      // "SOFTTOKEN DBG".
      String sDBG=debugFlag;
      if(sDBG.endsWith("SOFTTOKEN DBG"))
      {

        log.debug("Provider "+i+":");
        log.debug(list[i].getName());
        log.debug(list[i].getInfo());
        log.debug("-----------------------------------");
      }
      
      for(Iterator it=list[i].keySet().iterator();it.hasNext();)
      {
        Object key = it.next();
        if(sDBG.endsWith("SOFTTOKEN DBG"))
        {
          log.debug(key.toString() + new String() + "\t|||\t" + list[i].get(key).toString());
        }
        String propertyKey=key.toString();
        if(propertyKey.matches("KeyStore\\.PKCS12.*"))
        {
          mProvider=list[i];
          // Keeps the text after the first dot as the keystore type name. For example, the
          // property "KeyStore.PKCS12" gives the type "PKCS12".
          mPKCS12=propertyKey.substring(propertyKey.indexOf('.')+1);
          log.info(propertyKey+" provider is "+mProvider.getName());
        }
      }
    }
  }

  @Override
  public byte[] registerNorriviaMember2(String activationCode, String pin, String firstName, String name , String accountId )
    throws SecurityDeviceException
  {
    // The PIN is checked for printable ASCII first, and the keystore is loaded with it if needed,
    // before the base class builds the registration request.
    if(!checkPin(pin))
      throw new PinInvalidException("registerNorriviaMember failed");
    if( store == null)
    {
      if(!loadKeystore(pin,0))
        throw new CryptoProviderException("SoftToken-Exception Missing keystore-file !");
    }
    byte[] request = super.registerNorriviaMember2(activationCode, pin, firstName, name, accountId);

    //Storing keys in PSE/keystore
    try
    {
      log.debug("   store.setKeyEntry(SignatureKey)");
      // Both private keys are written under the fixed aliases, each protected with the PIN and
      // paired with the chain held in its slot. After that, the full keystore is saved to
      // keyStoreFilename with the same PIN as its password.
      store.setKeyEntry(LABEL_SIG_KEY, mKey1_priv, pin.toCharArray(), mCertChain1);
      try
      {
        // An interruption is only logged, so the second entry is still written.
        Thread.sleep(SleepOneTick);
      }
      catch(InterruptedException e)
      {
        log.debug(e.getMessage());
      }
      log.debug("   store.setKeyEntry(EncryptionKey)");
      store.setKeyEntry(LABEL_ENC_KEY, mKey2_priv, pin.toCharArray(), mCertChain2);
    }
    catch(Exception ex)
    {
      log.error("SoftToken-Exception (Saving key data in keystore) leaving with = "+ex.toString());
      throw new CryptoProviderException("SoftToken-Exception (Saving key data in keystore) leaving with = "+ex.toString());
    }
    // The file is overwritten in place. If writing fails, the in-memory keystore already holds the
    // new entries, but the file may be left incomplete.
    try (FileOutputStream out = new FileOutputStream(keyStoreFilename))
    {
      log.debug("   store.store("+keyStoreFilename+")");
      store.store( out, pin.toCharArray() );
    }
    catch(Exception ex)
    {
      log.error("SoftToken-Exception (Saving keystore) leaving with = "+ex.toString());
      throw new CryptoProviderException("SoftToken-Exception (Saving keystore) leaving with = "+ex.toString());
    }
    return request;
  }

  public void changePin(String oldPin, String newPin)
    throws SecurityDeviceException
  {
    // Only the new PIN's format is checked here. The old PIN is verified when the keystore is
    // reloaded with it.
    if(!checkPin(newPin))
      throw new PinInvalidException("changePin failed");
    FileOutputStream out=null;
    // The new keystore is written to a sibling file first. For example, softtoken.p12 is written
    // as softtoken.p12.tmp and then moved over the original.
    File tempFile = new File(keyStoreFilename + ".tmp");
    // the old PIN is checked by loading the keystore with it, also when it is loaded already
    store = null;
    // If the old PIN is wrong, loadKeystore throws a PIN or device exception, and nothing is
    // written.
    if(!loadKeystore(oldPin,-1))
      throw new CryptoProviderException("SoftToken-Exception Missing keystore-file !");
    try
    {
      log.debug("opening SoftToken : "+tempFile.getAbsolutePath());
      out = new FileOutputStream(tempFile.getAbsolutePath());
    
      // Re-stores both private keys under the new PIN. The store password is also changed to the
      // new PIN, so the next load needs the new PIN.
      store.setKeyEntry(LABEL_SIG_KEY, mKey1_priv, newPin.toCharArray(), mCertChain1);
      try
      {
        Thread.sleep(SleepOneTick);
      }
      catch(InterruptedException e)
      {
        log.debug(e.getMessage());
      }
      store.setKeyEntry(LABEL_ENC_KEY, mKey2_priv, newPin.toCharArray(), mCertChain2);     
      store.store( out, newPin.toCharArray() );
      
      // The stream is closed before the move so that the file is complete when it is renamed.
      out.close();
      File keystoreFile = new File(keyStoreFilename);
      // replaces the old keystore, or throws and leaves it as it was
      java.nio.file.Files.move(tempFile.toPath(), keystoreFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    catch(Exception ex)
    {
      log.error("SoftToken-Exception (Saving keystore) leaving with = "+ex.toString());
      // On any failure the temporary file is closed and removed, and the original keystore file is
      // not touched.
      if(out != null)
        try { out.close();} catch(IOException e){/**doNothing*/}
      tempFile.delete();
      throw new CryptoProviderException("SoftToken-Exception (Saving keystore) leaving with = "+ex.toString());
    }
  }

  public int init(TokenParamSpec tparams)
    throws SecurityDeviceException, IOException
  {
    // The path comes from the token parameters and is used by every later load and save.
    keyStoreFilename = tparams.getData();
    File keystoreFile = new File(keyStoreFilename);
    //if create is true create a keystore-file and an empty PKCS12 instance
    if(mCreate == true)
    {
      try
      {
      	// For a missing file, canWrite is false, so createNewFile makes an empty file. For an
      	// existing file that cannot be written, createNewFile returns false and the call fails.
      	if( keystoreFile.canWrite() == false && keystoreFile.createNewFile() == false)
          throw new InvalidDeviceException("Pathname "+keyStoreFilename+" no create/write access!");
      }
      catch(IOException e)
      {
        log.error("Pathname " + keyStoreFilename + " no write access!"+e.toString());
        throw new InvalidDeviceException("Pathname "+keyStoreFilename+" no access!",e);
      }
      
      try
      {
        // Loading with a null stream creates an empty keystore held only in memory.
        // registerNorriviaMember2 later fills it and writes it to the file.
        store = KeyStore.getInstance( mPKCS12, mProvider );
        store.load( null, null );
      }
      catch(java.security.GeneralSecurityException ex)
      {
        log.error("SoftToken-Exception (Creating keystore) leaving with = "+ex.toString());
        throw new CryptoProviderException("SoftToken-Exception (Creating keystore) leaving with = "+ex.toString());
      }
    }
    else
    {
      // make sure there is at least read access
      if( keystoreFile!=null && keystoreFile.canRead() == false)
      {
        throw new InvalidDeviceException("Pathname "+keyStoreFilename+" no read access!");
      }
    }
    // The return value is the PIN dialog mask, so callers know which operations must prompt for a
    // PIN.
    return needsPinDialog();
  }

  @Override
  public boolean loadKeystore(String pin, int alg)
    throws SecurityDeviceException
  {
    FileInputStream fis = null;

    // An already loaded keystore is reused without checking the PIN again. changePin clears store
    // first for this reason.
    if(store!=null)
    {
      return true;
    }
    File keyStore = new File(keyStoreFilename);
    if (!keyStore.exists())
    {
      log.info("KeyStore does not exist ! KeyStore="+keyStore.getAbsolutePath());
      return false;
    }

    try
    {
      fis = new FileInputStream(keyStore);
      store = KeyStore.getInstance(mPKCS12, mProvider);
      try
      {
        // A null PIN is turned into an empty password instead of being passed on.
        store.load(fis, pin == null ? new char[]{} : pin.toCharArray());
      }
      catch(IOException e)
      {
        // The stream is closed and store is reset before the load error is translated, so a failed
        // load leaves the token unloaded.
        fis.close();
        store=null;
        // Keyfiles might be corrupted (i.e. by other programs) try catching some common error cases first
        String msg = e.getMessage();
        // Error message text is mapped to exceptions. "integrity" or "Sequence tag error" means a
        // corrupt file. "failed to decrypt" together with "/ by zero" or "not ASCII" means a PIN
        // that cannot be valid. Any other decrypt failure means a wrong PIN. A null or unknown
        // message means a device error.
        if(msg == null)
          throw new InvalidDeviceException("Login failed",e);
        if(msg.indexOf("integrity") != -1 || msg.indexOf("Sequence tag error") != -1)
        {
          throw new PSECorruptExeption("PSE is corrupt",e);
        }
        else if(msg.indexOf("failed to decrypt") != -1)
        {
          if(msg.indexOf("/ by zero") != -1 || msg.indexOf("not ASCII") != -1)
          {
            throw new PinInvalidException("Login failed",e);
          }
          else if(msg.indexOf("adding") != -1)
          {
            throw new PinIncorrectException("Login failed",e);
          }
          throw new PinIncorrectException("Login failed",e);
        }
        else
        {
          throw new InvalidDeviceException("Login failed",e);
        }
      }
      catch (java.security.NoSuchAlgorithmException e)
      {
        fis.close();
        store=null;
        throw new CryptoProviderException("Login failed",e);
      }
      catch (java.security.cert.CertificateException e)
      {
        fis.close();
        store=null;
        throw new CryptoProviderException("Login failed",e);
      }
      fis.close();
    }
    catch(java.io.IOException ex1)
    {
      // Errors raised while opening or closing the file arrive here and are reported as device
      // errors.
      log.error("SoftToken-Exception (Loading keystore) leaving with = "+ex1.getMessage());
      throw new InvalidDeviceException("SoftToken-Exception (Loading keystore) leaving with = "+ex1.getMessage());
    }
    catch(java.security.GeneralSecurityException ex2)
    {
    log.error("SoftToken-Exception (Loading keystore) leaving with = "+ex2.getMessage());
    throw new InvalidDeviceException("SoftToken-Exception (Loading keystore) leaving with = "+ex2.getMessage());
    }
    try
    {
      Enumeration      aliases;
      String           alias;
      byte[]           cert_der;
      ByteArrayInputStream cert_bis;
      X509Certificate  cert;
      CertificateFactory cf;
      boolean keyUsage[];

      /* Sucht den Schlüssel mit der grössten keysize. */
      int minKeySize1=0;
      // Best key sizes found so far for the signature and encryption candidates. Starting at 0
      // lets the first qualifying certificate always win.
      int minKeySize2=0;

      aliases = store.aliases();
      do
      {
        if( aliases.hasMoreElements() == false )
          break;
        alias = (String) aliases.nextElement();
        // Each alias's certificate is re-parsed through the SUN X.509 factory, so the key usage
        // and basic constraints checks below read standard X509Certificate fields.
        cert_der = store.getCertificate( alias ).getEncoded();
        cert_bis = new ByteArrayInputStream( cert_der );

        cf=CertificateFactory.getInstance("X.509", "SUN");
        cert=(X509Certificate)cf.generateCertificate(cert_bis);
        log.debug(alias+" Länge = "+getCertKeySize(cert));
        //find out whether it is a root-certificate
        if(cert instanceof X509Certificate)
        {
          // getBasicConstraints returns -1 only for a certificate that is not a CA certificate.
          if(cert.getBasicConstraints() != -1)
          {
            //it is a root-certificate, so that it can't be used e.g.
            // for signing, enrypting
            continue;
          }
        }
        // get keyUsage-flag of Certificate
        keyUsage = cert.getKeyUsage();
        //checking for null-objects
        if(keyUsage==null)
        {
         // no keyUsage-bits then skip
          continue;
        }
        int tmpKeySize = getCertKeySize(cert);
        // Key usage bit 0 is digitalSignature, bit 1 is nonRepudiation and bit 2 is
        // keyEncipherment. A signature candidate replaces an earlier one only if it is at least as
        // large and, once one is set, it lacks keyEncipherment. For example, with A (2048,
        // sign+encrypt) then B (2048, sign only), A is taken first and B then replaces it.
        if ((keyUsage[0] == true || keyUsage[1] == true ) && (mKeynames[0]==null || keyUsage[2] == false) && tmpKeySize >= minKeySize1)
        {
          minKeySize1=tmpKeySize;
          mKeynames[0]= alias;
        }
        // This mirrors the signature rule. Once a candidate exists, a later certificate replaces
        // it only if it does not also carry digitalSignature.
        if (keyUsage[2] == true && (mKeynames[1]==null || keyUsage[0] == false) && tmpKeySize >= minKeySize2 )
        {
          minKeySize2=tmpKeySize;
          mKeynames[1] = alias;
        }
      }
      while(aliases.hasMoreElements() == true);
      if (mKeynames[0]==null)
      {
        throw new InvalidDeviceException("Private signature key was not found in keystore");        
      }
      if (mKeynames[1] == null)
      {
        throw new InvalidDeviceException("Private encryption key was not found in keystore");        
      }

      // The private keys are read with the same PIN that opened the file, so entry passwords must
      // match the store password.
      mKey1_priv = (PrivateKey)store.getKey(mKeynames[0],pin.toCharArray());
      if(mKey1_priv==null)
      {
        throw new InvalidDeviceException("Private signature key was not found in keystore");        
      }
      mCertChain1 = store.getCertificateChain(mKeynames[0]);
      if(mCertChain1==null)
      {
        throw new InvalidDeviceException("Signature certificate was not found in keystore");        
      }
      // Public keys are taken from the first chain element, which is the certificate for the key.
      mKey1_pub = mCertChain1[0].getPublicKey();
      mKey2_priv = (PrivateKey)store.getKey(mKeynames[1],pin.toCharArray());
      if(mKey2_priv==null)
      {
        throw new InvalidDeviceException("Private encryption key was not found in keystore");        
      }
      mCertChain2 = store.getCertificateChain(mKeynames[1]);
      if(mCertChain2==null)
      {
        throw new InvalidDeviceException("Encryption certificate was not found in keystore");        
      }
      mKey2_pub = mCertChain2[0].getPublicKey();
    }
    catch( java.security.GeneralSecurityException ex )
    {
      log.error("SoftToken-Exception (Loading keys) leaving with = "+ex.toString());
      // Key lookup failures leave the token unloaded and return false, which callers turn into a
      // missing-keystore exception.
      store = null;
      return false;
    }

    return true;
  }

  public void release()
  {
  }

  @Override
  public byte[] rsaDecrypt(byte[] value,String PIN)
    throws SecurityDeviceException
  {
    Cipher cipher=null;
    PrivateKey key=null;

    // Decryption always uses the encryption slot's private key, whatever the caller intends.
    if(store==null)
    {
        
      if(!loadKeystore(PIN,1))
        throw new CryptoProviderException("SoftToken-Exception Missing keystore-file !");
    }
    key=mKey2_priv;
    try
    {
      cipher = Cipher.getInstance(RSA_ALGORITHM);
      cipher.init(Cipher.DECRYPT_MODE, key);

      return cipher.doFinal(value);
    }
    catch(javax.crypto.BadPaddingException e)
    {
      log.error("Decryption of session key failed " + e.toString());
      throw new UserInvalidException("Decryption of session key failed");
    }
    catch(javax.crypto.IllegalBlockSizeException e)
    {
      log.error("Decryption of session key failed " + e.toString());
      throw new UserInvalidException("Decryption of session key failed");
    }
    catch(Exception ex)
    {
      log.error("SoftToken-Exception leaving with = "+ex.toString());
      throw new CryptoProviderException("SoftToken-Exception leaving with = "+ex.toString());
    }
  }

  @Override
  protected long generateKeypair(String pin)
    throws SecurityDeviceException
  {
    KeyPairGenerator rsaGen = null;
    SecureRandom     rand=null;
    KeyPair          keys[] = null;

    log.debug("+++generateKeypair()");
    // The keystore must exist before keys are generated, even though the new keys are only stored
    // in memory here.
    if(store == null && !loadKeystore(pin,0))
      throw new CryptoProviderException("SoftToken-Exception Missing keystore-file !");
    try
    {
      // The generator comes from the default provider, not from mProvider.
      rsaGen = KeyPairGenerator.getInstance("RSA");
    }
    catch(Exception ex)
    {
      log.error("SoftToken-Exception leaving with = "+ex.toString());
      throw new CryptoProviderException("SoftToken-Exception leaving with = "+ex.toString());
    }

    int keysize = RSA_KEY_SIZE;
    try
    {
      log.debug("initialize random ...");
      // self-seeded from system entropy; no predictable seed for the key material
      rand = SecureRandom.getInstance("SHA1PRNG");

      // The size comes from the shared RSA_KEY_SIZE, which getMaxKeySize also reports.
      rsaGen.initialize(keysize, rand);
      log.debug("initialization finished");
      keys = new java.security.KeyPair[2];
    }
    catch(Exception ex)
    {
      log.error("SoftToken-Exception leaving with = "+ex.toString());
      throw new CryptoProviderException("SoftToken-Exception leaving with = "+ex.toString());
    }
    for( int i=0; i<keys.length; i++ )
    {
      log.debug("generate key " + i + " with " + keysize + " bit ...");
      // The first pair fills the signature slot and the second fills the encryption slot.
      // Certificate chains are left as they were until setCertificate or registration stores new
      // ones.
      keys[i] = rsaGen.genKeyPair();
      if(keys[i]==null)
      {
        log.info("SoftToken-Exception: Couldn't generate key.");
        throw new CryptoProviderException("SoftToken-Exception: Couldn't generate key.");
      }
      if(i==0)
      {
        mKey1_priv = keys[i].getPrivate();
        mKey1_pub = keys[i].getPublic();
      }
      else if (i==1)
      {
        mKey2_priv = keys[i].getPrivate();
        mKey2_pub = keys[i].getPublic();
      }
      else
      {
        log.info("SoftToken-Exception: Unknown key ID !");
        throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
      }
    }
    log.debug("---generateKeypair()");

    // The result is always 0 on success. Failures are thrown.
    return 0;
  }

  public int needsPinDialog()
  {
    // Both dialog flags are combined, so both signing and decryption prompt for a PIN.
    return iDlg4Signature | iDlg4Decryption;
  }

  public int getPinStatus()
    throws SecurityDeviceException
  {
    // Always reports iStatusNone and also stores that value in mPinStatus.
    mPinStatus = iStatusNone;
    return mPinStatus;
  }

  @Override
  protected X509Certificate getCertificate(int keyid)
    throws SecurityDeviceException
  {
    X509Certificate encoded=null;

    // Only the two slot IDs are accepted. Any other ID is rejected.
    if(keyid == iSignatureKey)
    {
      try
      {
        // A slot with no chain loaded fails with a NullPointerException here, which is reported as
        // a missing certificate.
        encoded = (X509Certificate) mCertChain1[0];
      }
      catch (NullPointerException e)
      {
        throw new CryptoProviderException("SoftToken-Exception: missing certificate");
      }

    }
    else if(keyid == iEncryptionKey)
    {
      try
      {
        encoded = (X509Certificate) mCertChain2[0];
      }
      catch (NullPointerException e)
      {
        throw new CryptoProviderException("SoftToken-Exception: missing certificate");
      }
    }
    else
    {
      log.info("SoftToken-Exception: Unknown key ID !");
      throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
    }
    return encoded;
  }

  @Override
  public long getMaxKeySize()
  {
    return RSA_KEY_SIZE;
  }

  @Override
  protected byte[] sign(byte[] data,String PIN,int keyid)
    throws SecurityDeviceException
  {
    Signature             sig            = null;
    PrivateKey            key            = null;
    byte[]                signvalue      = null;

    log.info("+++sign()");
    // The keystore is loaded with the given PIN when needed. After that, the PIN is not checked
    // again for this call.
    if(store==null)
    {
      if(!loadKeystore(PIN,0))
        throw new CryptoProviderException("SoftToken-Exception Missing keystore-file !");
    }
    //set correct key
    if(keyid%2==0)
    {
      key = mKey1_priv;
    }
    else if(keyid%2==1)
    {
      key = mKey2_priv;
    }
    else
    {
      log.info("SoftToken-Exception: Unknown key ID !");
      throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
    }

    // When the ID equals iSignatureWithoutHash, the data is expected to be already prepared, and
    // the private key is applied directly through the cipher without hashing.
    if(keyid == iSignatureWithoutHash)
    {
      Cipher cipher=null;

      // raw RSA signature over the given data
      try
      {
        // The cipher is used in ENCRYPT_MODE with the private key, which produces a raw RSA
        // signature value.
        cipher = Cipher.getInstance(RSA_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        signvalue = cipher.doFinal(data);
      }
      catch (Exception e)
      {
        log.error("SoftToken-Exception: Provider does not support RSA Signing ! Exception="+e.toString());
        throw new CryptoProviderException("SoftToken-Exception: Provider does not support RSA Signing! Exception="+e.toString());
      }
    }
    else
    {
      try
      {
        sig= Signature.getInstance(SIG_ALGORITHM_OID); // SHA1withRSA
      }
      catch (Exception e)
      {
        log.error("SoftToken-Exception: Provider does not support SHA-1/RSA Signing ! Exception="+e.toString());
        throw new CryptoProviderException("SoftToken-Exception: Provider does not support SHA-1/RSA Signing! Exception="+e.toString());
      }
      try
      {
        // Otherwise the signature is computed over the data with the algorithm named by
        // SIG_ALGORITHM_OID.
        sig.initSign(key);
        sig.update( data );
        signvalue = sig.sign();
      }
      catch(Exception e)
      {
        log.error("SoftToken-Exception: Unsufficient support of JCE-Provider. "+
                  "Provider does not support SHA-1/RSA Signing ! Exception="+
                  e.toString());
        throw new CryptoProviderException("SoftToken-Exception: Unsufficient support of JCE-Provider. "+
                                                  "Provider does not support SHA-1/RSA Signing! Exception="+
                                                  e.toString());
      }
    }
    log.info("---sign()");
    return signvalue;
  }

  @Override
  protected PublicKey getPublicKey(int keyid)
    throws SecurityDeviceException
  {
    // Returns the in-memory public key, which is null until keys are loaded or generated.
    if(keyid == iSignatureKey)
    {
      return mKey1_pub;
    }
    else if(keyid == iEncryptionKey)
    {
      return mKey2_pub;
    }
    else
    {
      log.info("SoftToken-Exception: Unknown key ID !");
      throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
    }
  }

  /**
   * Returns true when any non-null certificate in the array carries the same encoded public key as
   * the given slot. The slot's public key must already be set before this is called.
   */
  private boolean isPubKey_in_Cert(X509Certificate encoded[],int keyid)
  {
    PublicKey      pubkey1=null;
    PublicKey      pubkey2=null;

    if(keyid == iSignatureKey)
    {
      pubkey1 = mKey1_pub;
    }
    else if(keyid == iEncryptionKey)
    {
      pubkey1 = mKey2_pub;
    }
    else
    {
      log.info("SoftToken-Exception: Unknown key ID !");
      return false;
    }
    for(int i=0; i<encoded.length ; i++ )
    {
      //skip null-values
      if(encoded[i]!=null)
      {
        pubkey2=encoded[i].getPublicKey();
        // The keys are compared by their encoded bytes, so the same key from different key classes
        // still matches.
        if( Arrays.equals( pubkey1.getEncoded(), pubkey2.getEncoded()))
        {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  protected void setCertificate(X509Certificate encoded[],int keyid,String PIN)
    throws SecurityDeviceException
  {
    log.debug("+++setCertificate()");
    if(!checkPin(PIN))
      throw new PinInvalidException("setCertificate failed");
    if(store==null)
    {
      if(!loadKeystore(PIN,-1))
        throw new CryptoProviderException("SoftToken-Exception Missing keystore-file !");
    }
    // The certificates are rejected unless one of them carries the slot's current public key. An
    // empty array therefore never passes.
    if(!isPubKey_in_Cert(encoded,keyid))
    {
      log.info("SoftToken-Exception: Wrong certificates !");
      throw new CryptoProviderException("SoftToken-Exception: Wrong certificates.");
    }

    if(keyid == iSignatureKey)
    {
      //update User data
      mCertChain1 = encoded;
      // The public key is read from element 0, so the chain must start with the certificate for
      // the key.
      mKey1_pub = mCertChain1[0].getPublicKey();
    }
    else if(keyid == iEncryptionKey)
    {
      mCertChain2 = encoded;
      mKey2_pub = mCertChain2[0].getPublicKey();
    }
    else
    {
      log.info("SoftToken-Exception: Unknown key ID !");
      throw new CryptoProviderException("SoftToken-Exception: Unknown key ID.");
    }

    if(encoded.length>0)
    {
      try
      {
        Thread.sleep(SleepOneTick);
      }
      catch(InterruptedException e)
      {
        log.debug(e.getMessage());
      }

      try
      {
        if(keyid == iSignatureKey)
        {
          log.debug("   store.setKeyEntry(SignatureKey)");
          // Only the changed slot is rewritten, protected with the given PIN. The whole keystore
          // is then saved with the same PIN.
          store.setKeyEntry(LABEL_SIG_KEY, mKey1_priv, PIN.toCharArray(), mCertChain1);
        }
        else if(keyid == iEncryptionKey)
        {
          log.debug("   store.setKeyEntry(EncryptionKey)");
          store.setKeyEntry(LABEL_ENC_KEY, mKey2_priv, PIN.toCharArray(), mCertChain2);
        }
      }
      catch(Exception ex)
      {
        log.error("SoftToken-Exception (Saving key data in keystore) leaving with = "+ex.toString());
        throw new CryptoProviderException("SoftToken-Exception (Saving key data in keystore) leaving with = "+ex.toString());
      }
      try (FileOutputStream out = new FileOutputStream(keyStoreFilename))
      {
        log.debug("   store.store("+keyStoreFilename+")");
        store.store( out, PIN.toCharArray() );
      }
      catch(Exception ex)
      {
        log.error("SoftToken-Exception (Saving keystore) leaving with = "+ex.toString());
        throw new CryptoProviderException("SoftToken-Exception (Saving keystore) leaving with = "+ex.toString());
      }
    }
    log.debug("---setCertificate()");
  }

  protected boolean checkPin(String PIN)
    throws SecurityDeviceException
  {
    // The pattern matches printable ASCII from space through tilde. An empty PIN also passes. Any
    // control or non-ASCII character fails.
    if( PIN.matches("[ -~]*"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns the key size in bits: the RSA modulus length, or the prime p length for DSA and DH
   * keys. It returns -1 for a null certificate or any other key type. For example, a 2048-bit RSA
   * modulus gives 2048.
   */
  private int getCertKeySize( X509Certificate cert )
  {
    int keySize=-1;

    if( cert != null )
    {
      PublicKey pubKey = cert.getPublicKey();
      if(pubKey instanceof RSAPublicKey)
      {
        RSAPublicKey rsapub=(RSAPublicKey)pubKey;
        keySize=rsapub.getModulus().bitLength();
      }
      else if( pubKey instanceof DSAPublicKey )
      {
        sun.security.provider.DSAPublicKey dsapub = (sun.security.provider.DSAPublicKey)pubKey;

        keySize = dsapub.getParams().getP().bitLength();
      }
      else if( pubKey instanceof DHPublicKey )
      {
        DHPublicKey dhpub = (DHPublicKey)pubKey;

        keySize = dhpub.getParams().getP().bitLength();
      }
    }
    return keySize;
  }

  private void renameOldKeys(String PIN)
  {
    PrivateKey encKey=null;
    PrivateKey prvkey=null;
    Certificate encCert[]=null;
    Certificate cert[]=null;

    try
    {
      // Runs when the signature certificate's key size is under 2048. This includes -1 for key
      // types that cannot be measured.
      if(getCertKeySize((X509Certificate)mCertChain1[0])<2048)
      {
        // Generate backup file
        FileOutputStream out = new FileOutputStream(keyStoreFilename+".bak");
        // A plain copy of the keystore is saved first. For example, softtoken.p12 is copied to
        // softtoken.p12.bak before any alias changes.
        store.store(out, PIN.toCharArray());
        out.flush();
        out.close();
        // 1024-er Signaturschlüssel umbenennen
        prvkey=(PrivateKey)store.getKey(LABEL_SIG_KEY,PIN.toCharArray());
        cert  =store.getCertificateChain(LABEL_SIG_KEY);
        //Verschlüsselungsschlüssel umbenennen
        encKey=(PrivateKey) store.getKey(LABEL_ENC_KEY,PIN.toCharArray());
        encCert=store.getCertificateChain(LABEL_ENC_KEY);
        // Both entries are copied to the new aliases. The .backup.p12 file written next holds the
        // old and the new aliases together.
        store.setKeyEntry("SignatureKey1024",prvkey,PIN.toCharArray(),cert);
        store.setKeyEntry("EncryptionKey1024",encKey,PIN.toCharArray(),encCert);
        //Backup occurs only after changing aliases
        out = new FileOutputStream(keyStoreFilename + ".backup.p12");
        store.store( out, PIN.toCharArray() );
        out.flush();
        out.close();
        // The original aliases are removed and the main file is rewritten. Because loadKeystore
        // selects keys by key usage, the renamed entries can still be chosen.
        store.deleteEntry(LABEL_SIG_KEY);
        store.deleteEntry(LABEL_ENC_KEY);
        out = new FileOutputStream(keyStoreFilename);
        store.store( out, PIN.toCharArray() );
        out.flush();
        out.close();
        //Clear
        store=null;
        mCertChain1=null;
        mCertChain2=null;
        mKey1_priv=null;
        mKey2_priv=null;
        mKey1_pub=null;
        mKey2_pub=null;
      }
    }
    catch(Exception ex)
    {
        // Failures are only logged, so a partial rename can leave the backup files and the main
        // file in different states.
        log.error(ex.toString());
    }
  }

  /**
   * Returns the first private key whose certificate matches keySize exactly and carries only the
   * requested usage. It returns null when no keystore is loaded.
   */
  private PrivateKey findPrivateKey(int keySize, int keyUsage_index,String PIN )
    throws SecurityDeviceException
  {
    PrivateKey prvkey=null;
    String alias=null;
    String foundAlias=null;
    byte[] cert_der;
    ByteArrayInputStream cert_bis;
    X509Certificate cert_tmp;
    CertificateFactory cf;
    boolean keyUsage[];


    if(store==null)
    {
      prvkey=null;
    }
    else
    {
      try
      {
        //search private keys and certificates
        Enumeration aliases = store.aliases();

        do
        {
          if( aliases.hasMoreElements() == false )
            break;
          alias = (String) aliases.nextElement();
          cert_der = store.getCertificate( alias ).getEncoded();
          cert_bis = new ByteArrayInputStream( cert_der );
          cf=CertificateFactory.getInstance("X.509", "SUN");
          cert_tmp=(X509Certificate)cf.generateCertificate(cert_bis);

          // Unlike loadKeystore, this search needs an exact size and stops at the first match
          // instead of keeping the largest.
          if( keySize != getCertKeySize( cert_tmp ))
            continue;
          //find out whether it is a root-certificate
          if(cert_tmp instanceof X509Certificate)
          {
            if(cert_tmp.getBasicConstraints() != -1)
            {
              //it is a root-certificate, so that it can't be used e.g.
              // for signing, enrypting
              continue;
            }
          }
          // get keyUsage-flag of Certificate
          keyUsage = cert_tmp.getKeyUsage();
          //checking for null-objects
          if(keyUsage==null)
          {
           // no keyUsage-bits then skip
            continue;
          }

          // Index 0 needs digitalSignature or nonRepudiation without keyEncipherment. Index 1
          // needs keyEncipherment without digitalSignature. Any other index matches nothing and
          // ends in the not-found exception.
          if( ( keyUsage[0] == true || keyUsage[1] == true ) &&
              keyUsage[2] == false && keyUsage_index == 0 )

          {
            foundAlias = alias;
            break;
          }
          if( keyUsage[2] == true && keyUsage[0] == false && keyUsage_index == 1)
          {
            foundAlias = alias;
            break;
          }
        }
        while(true == true);
        if(foundAlias==null)
        {
          throw new InvalidDeviceException("Requested private key was not found in keystore");
        }
        // The key is read with the caller's PIN. A wrong entry password surfaces as a
        // GeneralSecurityException, which is reported as not found.
        prvkey=(PrivateKey)store.getKey(foundAlias,PIN.toCharArray());
        if(prvkey==null)
        {
          throw new InvalidDeviceException("Requested private key was not found in keystore");
        }
      }
      catch( java.security.GeneralSecurityException ex )
      {
        log.error("SoftToken-Exception (Searching keys) leaving with = "+ex.toString());
        throw new InvalidDeviceException("Requested private key was not found in keystore");
      }
    }
    return prvkey;
  }

}
