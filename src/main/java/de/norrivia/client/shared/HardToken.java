package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InitializationErrorException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.pkcs.pkcs7.DigestInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

/**
 * This is the base class for all hardware-security tokens like smartcards.
 */
public abstract class HardToken extends NorriviaToken implements ConstantsPkcs11
{
  public final static String VERSION = "$Id: //SourceDepot/Norrivia/JavaClient/releases/11.0/src/java/de/norrivia/client/shared/HardToken.java#1 $";

  Module m_pkcs11Module = null;
  TokenInfo m_tokenInfo;
  Token m_token;
  boolean mNoSha1RsaPkcs;
  /**
   * Each row pairs a token model string with the SO PIN used to initialize that model. The table
   * is read only in generateKeypair.
   */
  protected static final String[][] CardWithSoPin = // model + SO PIN
  {
    {"3384110107040000", "12345678"},
    {"19C40406010D00C0", "12345678"},
    {"23840D07030700C0", "12345678"},
    {"eToken", "1234567890"}
  };
  /**
   * Constructor.
   * @param create is set to true if a new key pair and certificate should be created.
   */
  protected HardToken( boolean create )
  {
    mNeedsPinDialog = 3;
    // true makes sign hash with SHA-1 in software for every key index except 2.
    mNoSha1RsaPkcs  = true;
    m_tokenInfo = null;
    m_token = null;
    mCreate = create;
  } // constructor


  /**
   * Load the key store.
   * @param  password password to be used to protect the keystore.
   * @return true if existing key store could be opened, false if key store had to be created.
   */
  @Override
  public boolean loadKeystore( String password, int target )
  {
    // nothing to do for hard tokens.
    return true;
  }

  /**
   * Maps a key index to the CKA_ID shared by a key pair and its certificate. Even indices give
   * "NORRIVIA_SIGN" and odd positive ones give "NORRIVIA_ENCR". The third value is reached only for
   * negative odd indices, because Java's % keeps the sign (-1 % 2 is -1). Key index 2 therefore
   * addresses the same signing key as index 0; sign only prepares its data differently.
   */
  protected byte[] getId( int keyIndex )
  {
    return (keyIndex % 2 == 0) ? STR_NORRIVIA_KEY_ID_SIGN.getBytes() :
										((keyIndex % 2) == 1) ? STR_NORRIVIA_KEY_ID_ENCR.getBytes() : STR_NORRIVIA_LABEL.getBytes();
  }


  //------------------------------------------------------//
  //abstract's
  //------------------------------------------------------//


  /**
   * Initialize the hard token's PKCS-11 PlugIn.
   * @throws SecurityDeviceException
   */
  public abstract int init(TokenParamSpec htcp) throws SecurityDeviceException, IOException;

  /**
   * Change the PIN of this security device to a new value.
   * @param  pin Original PIN of this security device.
   * @param  newPin New PIN to be set.
   * @throws SecurityDeviceException if change to new PIN failed.
   */
  public void changePin(String pin, String newPin) throws SecurityDeviceException
  {

    Session session = null;
    String errorText = null;
    SecurityDeviceException rc = null;
    log.info("changePin()");
    log.debug("Thread: " + Thread.currentThread());

    if( m_token == null )
    {
      throw new InitializationErrorException("changePin failed");
    }

    try // to open a session
    {
      // A read-write session is opened because PKCS#11 accepts a PIN change only in a read-write
      // session.
      session = m_token.openSession(true, true, null, null);
      session.login(true, pin.toCharArray());
    }
    catch( TokenException e )
    {
      // Error code 256 keeps the session and continues with the existing login. Any other code
      // sets rc, so no PIN change is attempted.
      switch( (int)((PKCS11Exception)e).getErrorCode() )
      {
        case (int) PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN: break;    // User already logged in
      
        default:
          if( session != null ) // ignore if session found, otherwise report error
          {
            try
            {
              session.closeSession();
            }
            catch( TokenException ex ) { } /* ignore */
            session = null;
            errorText = "changePin : login failed: " + e.getMessage();
            rc = TokenUtil.newException(e, "changePin failed");
          }
          else
          {
            errorText = "changePin : open session failed: " + e.getMessage();
            rc = TokenUtil.newException(e, "changePin failed");
          }
      }
    }

    if( rc == null )
    {
      try
      {
        // Changes the PIN of the user logged in above; pin is passed again as the old PIN.
        session.setPIN( pin.toCharArray(), newPin.toCharArray() );
      }
      catch( TokenException e )
      {
        errorText = "changePin failed " + e.getMessage();
        rc = TokenUtil.newException(e, "changePin failed");
      }
      finally
      {
        if( session != null )
        {
          try
          {
            // In PKCS#11 the login state belongs to the application, not the session. This logout
            // therefore also ends a login that existed before this call, including the one
            // accepted under error code 256.
            session.logout();
          }
          catch(TokenException e) {} /* ignore */
          try
          {
            session.closeSession();
          }
          catch(TokenException e) {} /* ignore */
        }
      }
    }
    if( rc != null )
    {
      log.error(errorText);
      throw rc;
    }

  } // changePin

	/**
   * Returns whether a PIN dialog is needed for this device.
   * @return the PIN dialog mode.
   */
  public int needsPinDialog()
  {
    log.info("needsPinDialog()");
    log.debug("Thread: " + Thread.currentThread());
		return mNeedsPinDialog;
	}

  /**
   * Returns the current PIN status of the device: active, count low, almost blocked (one try left) or blocked.
   * @return one of of PIN_ACTIVE, PIN_COUNT_LOW, PIN_FINAL_TRY or PIN_BLOCKED.
   */
  public int getPinStatus() throws SecurityDeviceException
  {
    SecurityDeviceException rc = null;
    String errorText = null;
    log.info("getPinStatus()");
    log.debug("Thread: " + Thread.currentThread());
    // Reset on every call, so a token without a module or token object reports 0 (active).
    mPinStatus = 0;                   // active
    if( m_pkcs11Module != null )      // only if initialized
    {
      try
      {
        if( m_token != null )
        {

          TokenInfo lTokenDaten = m_token.getTokenInfo();
          // Checked from most to least severe: 1 locked, 3 final try, 2 count low. A locked PIN
          // reports 1 even if the other flags are also set.
          if( lTokenDaten.isUserPinLocked())
          {
            mPinStatus = 1;           // locked
          }
          else
          {
            if( lTokenDaten.isUserPinFinalTry() )
            {
              mPinStatus = 3;         // final try
            }
            else
            {
              if( lTokenDaten.isUserPinCountLow() )
              {
                mPinStatus = 2;       // count low
              }
            }
          }
        }
      }
      catch( TokenException e )
      {
        errorText = "getPinStatus failed: " + e.getMessage();
        rc  = TokenUtil.newException(e, "getPinStatus failed");
      }
      if( rc != null )
      {
        log.error(errorText);
        throw rc;
      }
    }
    return mPinStatus;
  } // getPinStatus

  /**
   * release Token
   */
  public void release()
  {
    log.info("release()");
    log.debug("Thread: " + Thread.currentThread());
    // The module reference is cleared even when finalize throws. A second release is then a no-op,
    // and getPinStatus returns 0 without querying the token.
    if( m_pkcs11Module != null )
    {
      try
      {
        // finalize(null) is the PKCS#11 C_Finalize call on the module; null is its reserved
        // argument.
        m_pkcs11Module.finalize(null);
      }
      catch( Exception e )
      {
        log.error(e.getMessage());
      }
      m_pkcs11Module = null;
    }
  } // release

  /**
   * Decrypt a ciphertext using the private key of the security device.
   * @param  ciphertext ciphertext to be decrypted.
   * @param  pin Personal Identification Number (password) required to access the device.
   * @return Plaintext.
   * @throws SecurityDeviceException
   */
  @Override
  protected byte[] rsaDecrypt(byte[] ciphertext, String pin) throws SecurityDeviceException
  {
    byte[] plaintext = null;
    String errorText = null;
    SecurityDeviceException rc = null;

    log.info("rsaDecrypt()");
    log.debug("Thread: " + Thread.currentThread());

    // Decryption always uses the NORRIVIA_ENCR key.
    byte[] id = this.getId( 1 /* encryption key */ );

    if( m_token == null )
    {
      throw new InitializationErrorException("rsaDecrypt failed");
    }

    Session session = null;
    try // to open a session
    {
      // A read-only session is enough, since decrypting needs a login but writes nothing.
      session = m_token.openSession(true, false, null, null);
      session.login(true, pin.toCharArray());
    }
    catch( TokenException e )
    {
      switch( (int)((PKCS11Exception)e).getErrorCode() )
      {
        case (int) PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN: break;    // User already logged in

        default:
          if( session != null ) // ignore if session found, otherwise report error
          {
            try
            {
              session.closeSession();
            }
            catch( TokenException ex ) { } /* ignore */
            session = null;
            errorText = "rsaDecrypt : login failed: " + e.getMessage();
            rc = TokenUtil.newException(e, errorText);
          }
          else
          {
            errorText = "rsaDecrypt : open session failed: " + e.getMessage();
            rc = TokenUtil.newException(e, errorText);
          }
      }
    }
    if( rc == null )
    {
      try
      {
        // Privaten Schlüssel holen
        RSAPrivateKey searchKey = new RSAPrivateKey();
        // Only a private key with both the decrypt flag and the NORRIVIA_ENCR ID matches. If several
        // match, only the first one returned is used.
        searchKey.getDecrypt().setBooleanValue(Boolean.TRUE);
        searchKey.getId().setByteArrayValue(id);
        session.findObjectsInit(searchKey);
        iaik.pkcs.pkcs11.objects.Object[] objects;
        // findObjects(1) returns at most one object; an empty array means no matching key.
        objects = session.findObjects(1);
        session.findObjectsFinal();

        if( objects.length > 0 )
        {
          PrivateKey decryptKey = (PrivateKey)objects[0];
          session.decryptInit(MECHANISM_RSA_PKCS_NOHASH, decryptKey);
          plaintext = session.decrypt( ciphertext );
        }
        else
        {
          errorText = "decryption failed: no decryption key";
          rc = new CryptoProviderException(errorText);
        }
      }
      catch( TokenException e )
      {
        errorText = e.getMessage();
        rc = TokenUtil.newException(e, "rsaDecrypt failed");
      }
      finally
      {
        if( session != null )
        {
          try
          {
            session.logout();
          }
          catch(TokenException e) {} /* ignore */
          try
          {
            session.closeSession();
          }
          catch(TokenException e) {} /* ignore */
        }
      }
    }
    if( rc != null )
    {
      log.error(errorText);
      throw rc;
    }
    return plaintext;
  } // rsaDecrypt

  /**
   * Initialize the token and generate RSA key pairs for signing and encryption.
   * @return 0.
   * @throws SecurityDeviceException
   */
  @Override
  protected long generateKeypair(String pin) throws SecurityDeviceException
  {
    long rc = 0;
    String errorText = null;
    SecurityDeviceException hrc = null;
    Session session = null;

    log.info("generateKeypair()");
    log.debug("Thread: " + Thread.currentThread());

    if( m_token == null )
    {
      throw new InitializationErrorException("generateKeypair: token initialization failed");
    }

    try
    {
      TokenInfo ti = m_token.getTokenInfo();
      // Trimmed because TokenInfo pads the model string with blanks; the table rows are compared
      // against the trimmed form.
      String sModel = new String(ti.getModel()).trim();

      char[] soPin = null;
			if(debugFlag.endsWith("DBG"))
			{
				// known card types with default SO PIN, debug builds only
				for( int i = 0; i < CardWithSoPin.length; i++ )
				{
					// Model strings must match exactly. If several rows match, the last one wins.
					if( sModel.compareTo(CardWithSoPin[i][0]) == 0)
					{
						soPin = CardWithSoPin[i][1].toCharArray();
						mNoSha1RsaPkcs = true;
					}
				}
			}
			if( soPin == null )
			{
				// random SO PIN of the maximum PIN length
				int pinSize = (int)ti.getMaxPinLen();
				byte[] initialPin = new byte[pinSize];
	      new SecureRandom().nextBytes(initialPin);
	      // one printable ASCII character ('!' to '~') per random byte
	      soPin = new char[pinSize];
	      for (int i = 0; i < pinSize; i++) soPin[i] = (char)('!' + (initialPin[i] & 0xff) % 94);
			}

      // initToken erases all objects on the token and sets the SO PIN. The SO PIN lives only in
      // this local, so this class cannot supply it again after the method returns.
      m_token.initToken(soPin , STR_NORRIVIA_LABEL);

      session = m_token.openSession(true, true, null, null);

      // false selects the SO user type, since only the SO may set the initial user PIN with
      // initPIN. The SO session is closed before the user login below, because a token allows only
      // one user type to be logged in at a time.
      session.login(false, soPin);
      session.initPIN( pin.toCharArray() );
      session.closeSession();
      session = null;

      // Check whatever mechanisms the token is supporting.
      MechanismInfo mi = null;
      // The list is walked only to log each mechanism and to pick up the RSA_PKCS info.
      // Vendor-defined codes are logged under one generic name.
      Mechanism[] ms = m_token.getMechanismList();
      for (int i = 0; i < ms.length; i ++)
      {
				if( ms[i].getMechanismCode() >= Mechanism.VENDOR_DEFINED.getMechanismCode() )
					log.debug("CKM_VENDOR_DEFINED");
				else
					log.debug(ms[i].getName());

        if(ms[i].getMechanismCode() == MECHANISM_RSA_PKCS_NOHASH.getMechanismCode())
          mi = m_token.getMechanismInfo(ms[i]);
      }
      if( mi == null )
      {
        errorText = "No mechanism RSA_PKCS";
        hrc = new CryptoProviderException(errorText);
      }
      else
      {
        // Open read-write session.
        session = m_token.openSession(true, true, null, null);
        session.login(true, pin.toCharArray());

        // Pair 0 is the signing pair and pair 1 the encryption pair, both built from the same
        // mechanism info. The loop stops at the first pair whose capability is missing, and a pair
        // already generated stays on the token.
        for (int key_pair = 0; key_pair < 2 && hrc == null; key_pair++)
        {
          MechanismInfo lInfo = null;
          switch( key_pair )
          {
            case 0:
              if( mi != null && mi.isSign() )
              {
                lInfo = mi;
              }
              else
              {
                errorText = "No signing mechanism RSA_PKCS";
                hrc = new CryptoProviderException(errorText);
              }
              break;

            case 1:
              if( mi != null && mi.isEncrypt() )
              {
                lInfo = mi;
               }
              else
              {
                errorText = "No encryption mechanism RSA_PKCS";
                hrc = new CryptoProviderException(errorText);
              }
              break;
          }
          if( hrc == null )
          {
            RSAPublicKey pubKeyTemplate = new RSAPublicKey();
            RSAPrivateKey prvKeyTemplate = new RSAPrivateKey();
            setTemplate(key_pair, lInfo, prvKeyTemplate, pubKeyTemplate);

            // Create keypair.
            session.generateKeyPair(Mechanism.RSA_PKCS_KEY_PAIR_GEN, pubKeyTemplate, prvKeyTemplate);
          }
        } // until key pairs created
      }// else
    }
    catch( TokenException e )
    {
      errorText = "generateKeypair: " + e.getMessage();
      hrc = TokenUtil.newException(e, errorText);
    }
    finally
    {
      if( session != null )
      {
        try
        {
          session.logout();
        }
        catch(TokenException e) {} /* ignore */
        try
        {
          session.closeSession();
        }
        catch(TokenException e) {} /* ignore */
      }
    } // try session

    if( hrc != null )
    {
      log.error(errorText);
      throw hrc;
    }
    // rc is never changed, so a successful call always returns 0; failure is reported only by the
    // exception.
    return rc;
	} // generateKeypair


	protected void setTemplate(int key_pair, MechanismInfo lInfo, RSAPrivateKey prvKeyTemplate, RSAPublicKey pubKeyTemplate)
	{
    // Public exponent 65537, big-endian.
    byte[] publicExponent = { 0x01, 0x00, 0x01 };
    // Only two sizes are generated. A token reporting a maximum of 4096 gets 2048-bit keys; one
    // reporting 1536 gets 1024-bit keys.
    long modulusBits = (lInfo.getMaxKeySize() < 2048) ? 1024 : 2048;
    // The label is also used as CKA_ID. It must equal getId for the same index, or sign,
    // rsaDecrypt and getPublicKey cannot find the generated keys.
    final String label = (key_pair == 0) ? STR_NORRIVIA_KEY_ID_SIGN : ((key_pair == 1) ? STR_NORRIVIA_KEY_ID_ENCR : STR_NORRIVIA_LABEL);
    log.info("generateKeypair(): Generating " + modulusBits + "-Bit key.");
    Name subjectName = new Name();
    subjectName.addRDN( ObjectID.commonName, STR_NORRIVIA_SUBJECT );

    // Prepare template.
    // values for public key.
    pubKeyTemplate.getModulusBits().setLongValue(new Long(modulusBits));
    pubKeyTemplate.getPublicExponent().setByteArrayValue(publicExponent);
    pubKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
    pubKeyTemplate.getId().setByteArrayValue(label.getBytes());
    pubKeyTemplate.getSubject().setByteArrayValue(subjectName.getEncoded());
    pubKeyTemplate.getLabel().setCharArrayValue(label.toCharArray());

    // values for private key.
    prvKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
    prvKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
    prvKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
    prvKeyTemplate.getId().setByteArrayValue(label.getBytes());
    prvKeyTemplate.getSubject().setByteArrayValue(subjectName.getEncoded());
    prvKeyTemplate.getLabel().setCharArrayValue(label.toCharArray());

    // Both key pairs receive every capability flag the RSA_PKCS mechanism reports. So the signing
    // pair may also be able to decrypt and the encryption pair to sign; only the ID tells their
    // roles apart.
    if( lInfo != null )
    {
      pubKeyTemplate.getVerify()       .setBooleanValue(new Boolean(lInfo.isVerify()));
      pubKeyTemplate.getVerifyRecover().setBooleanValue(new Boolean(lInfo.isVerifyRecover()));
      pubKeyTemplate.getEncrypt()      .setBooleanValue(new Boolean(lInfo.isEncrypt()));
      pubKeyTemplate.getDerive()       .setBooleanValue(new Boolean(lInfo.isDerive()));
      pubKeyTemplate.getWrap()         .setBooleanValue(new Boolean(lInfo.isWrap()));
      prvKeyTemplate.getSign()         .setBooleanValue(new Boolean(lInfo.isSign()));
      prvKeyTemplate.getSignRecover()  .setBooleanValue(new Boolean(lInfo.isSignRecover()));
      prvKeyTemplate.getDecrypt()      .setBooleanValue(new Boolean(lInfo.isDecrypt()));
      prvKeyTemplate.getDerive()       .setBooleanValue(new Boolean(lInfo.isDerive()));
      prvKeyTemplate.getUnwrap()       .setBooleanValue(new Boolean(lInfo.isUnwrap()));
    }
    else    // Default wenn nichts von Mechanism da.
    {
      prvKeyTemplate.getSign()         .setBooleanValue(Boolean.TRUE);
      prvKeyTemplate.getDecrypt()      .setBooleanValue(Boolean.TRUE);

      pubKeyTemplate.getVerify()       .setBooleanValue(Boolean.TRUE);
      pubKeyTemplate.getEncrypt()      .setBooleanValue(Boolean.TRUE);
    }

    // Class and key type are left out of both templates, so the key-pair generation mechanism
    // determines them.
    pubKeyTemplate.getKeyType().setPresent(false);
    pubKeyTemplate.getObjectClass().setPresent(false);

    prvKeyTemplate.getKeyType().setPresent(false);
    prvKeyTemplate.getObjectClass().setPresent(false);


	}
	
	
	

  /**
   * Sign input data using the private key of the security device.
   * @param  dataToSign Data to be signed.
   * @param  pin Personal Identification Number (password) required to access the device.
   * @param  keyIndex Index of the key to be used.
   * @return The signed data.
   * @throws SecurityDeviceException if the security device reports an error.
   */
  @Override
  protected byte[] sign(byte[] dataToSign, String pin, int keyIndex) throws SecurityDeviceException
  {
		log.info("+++sign()");

    byte[] signature = null;
    String errorText = null;
    SecurityDeviceException hrc = null;

    log.debug("Thread: " + Thread.currentThread());
    byte[] id = this.getId( keyIndex );

    if( m_token == null )
    {
      throw new InitializationErrorException("Signature failed");
    }

    Session session = null;
    try // to open a session
    {
      session = m_token.openSession(true, false, null, null);
      session.login(true, pin.toCharArray());
    }
    catch( TokenException e )
    {
      switch( (int)((PKCS11Exception)e).getErrorCode() )
      {
        case (int) PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN: break;    // User already logged in

        default:
          if( session != null ) // ignore if session found, otherwise report error
          {
            try
            {
              session.closeSession();
            }
            catch( TokenException ex ) { } /* ignore */
            session = null;
            errorText = "sign : login failed: " + e.getMessage();
            hrc = TokenUtil.newException(e, errorText);
          }
          else
          {
            errorText = "sign : open session failed: " + e.getMessage();
            hrc = TokenUtil.newException(e, errorText);
          }
      }
    }

    // The data is logged at debug level even when opening the session or logging in failed.
    log.debug("dataToSign:");
    log.debug(Util.toString(dataToSign));

    if( hrc == null )
    {
      try
      {

        // Privaten Schlüssel holen.
        RSAPrivateKey searchKey = new RSAPrivateKey();
        searchKey.getSign().setBooleanValue(Boolean.TRUE);
        searchKey.getId().setByteArrayValue(id);
        iaik.pkcs.pkcs11.objects.Object[] objects = null;
        session.findObjectsInit(searchKey);

        objects = session.findObjects(1);

        session.findObjectsFinal();

        if( objects == null || objects.length == 0 )
        {
          errorText = "sign : Signature key not found";
          hrc = new InvalidDeviceException(errorText);
        }
        else
        {
          // Daten signieren und Signatur ausgeben.
          PrivateKey signKey = (PrivateKey)objects[0];
          byte[] baHashedData = null;
          // mNoSha1RsaPkcs is set true in the constructor and in the model-match branch, so
          // indices other than 2 are hashed here with SHA-1 and wrapped in a DigestInfo. The token
          // then applies only MECHANISM_RSA_PKCS_NOHASH to that structure.
          if( mNoSha1RsaPkcs &&
              keyIndex != iSignatureWithoutHash  ) // key index 2 is signed without hashing
          {
            MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
            baHashedData = md.digest(dataToSign);
          }

          byte[] tbsData = null;
          if( baHashedData != null )
          {
            DigestInfo di = new DigestInfo(HASH_ALGORITHM_ID, baHashedData);
            tbsData = di.toByteArray();
            session.signInit(MECHANISM_RSA_PKCS_NOHASH, signKey);
          }
          else
          {
            // Key index 2 always arrives here, and other indices only when mNoSha1RsaPkcs is
            // false. Index 2 signs the data exactly as given; the others pass it to
            // MECHANISM_RSA_PKCS_HASH.
            tbsData = dataToSign;
            if( keyIndex == iSignatureWithoutHash )
            {
              session.signInit(MECHANISM_RSA_PKCS_NOHASH, signKey);
            }
            else
            {
              session.signInit(MECHANISM_RSA_PKCS_HASH, signKey);
            }
          }

          log.debug("tbsData:");
          log.debug(Util.toString(tbsData));

          signature = session.sign( tbsData );
        }
      }
      catch( NoSuchAlgorithmException e )
      {
        errorText = "sign : Signature failed: " + e.getMessage();
        hrc = new CryptoProviderException(errorText, e);
      }
      catch( TokenException e )
      {
        errorText = "sign : Signature failed: " + e.getMessage();
        log.error(errorText);
        hrc = TokenUtil.newException(e, errorText);
      }
      finally
      {
        if( session != null )
        {
          try
          {
            session.logout();
          }
          catch(TokenException e) {} /* ignore */
          try
          {
            session.closeSession();
          }
          catch(TokenException e) {} /* ignore */
        }
      } // end finally
    } // session

    if( hrc != null )
    {
      log.error(errorText);
      throw hrc;
    }

    log.info("---sign()");
    return signature;
  } // sign

  /**
   * Retrieve the public key of the security device.
   * @return The public key of the security device.
   * @throws SecurityDeviceException
   */
  @Override
  protected PublicKey getPublicKey( int keyIndex ) throws SecurityDeviceException
  {
    log.info("getPublicKey()");
    log.debug("Thread: " + Thread.currentThread());

    PublicKey pubKey = null;
    String errorText = null;
    SecurityDeviceException hrc = null;
    Session session = null;
    if( m_token == null )
    {
      throw new InitializationErrorException("find public key failed");
    }

    try
    {
      byte[] id = this.getId( keyIndex );

      RSAPublicKey searchKey = new RSAPublicKey();
      searchKey.getId().setByteArrayValue(id);

      // The search runs without a login, so only public objects are visible; a public key stored
      // as a private object is not found.
      session = m_token.openSession(true, false, null, null);
      session.findObjectsInit(searchKey);
      iaik.pkcs.pkcs11.objects.Object[] objects;
      objects = session.findObjects(1);
      session.findObjectsFinal();

      if( objects.length == 0 )
      {
        errorText = "public key not found";
        hrc = new InvalidDeviceException(errorText);
      }
      else
      {
        RSAPublicKey pubKeyObject = (RSAPublicKey)objects[0];
        // BigInteger(1, ...) reads the token's big-endian bytes as unsigned. Without the signum, a
        // modulus whose first byte is 0x80 or higher would become negative; for example, the
        // single byte 0x80 gives 128 rather than -128.
        RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(1, pubKeyObject.getModulus().getByteArrayValue()), new BigInteger(1, pubKeyObject.getPublicExponent().getByteArrayValue()));
        pubKey = KeyFactory.getInstance("RSA").generatePublic(pubKeySpec);
      }
    }
    catch( TokenException e )
    {
      errorText = e.getMessage();
      hrc = TokenUtil.newException(e, "find public key failed");
    }
    catch( NoSuchAlgorithmException e )
    {
      errorText = e.getMessage();
      hrc = new CryptoProviderException("find public key failed", e);
    }
    catch( InvalidKeySpecException e )
    {
      errorText = e.getMessage();
      hrc = new CryptoProviderException("find public key failed", e);
    }
    finally
    {
      if( session != null )
      {
        try
        {
          session.closeSession();
        }
        catch(TokenException e) {} /* ignore */
      }
    }
    if( hrc != null )
    {
      log.error(errorText);
      throw hrc;
    }
    return pubKey;
	} // getPublicKey

  /**
   * Load a certificate of the security device.
   * @param  keyIndex Index that denotes which certificate is requested.
   * @return X509 certificate.
   * @throws SecurityDeviceException
   */
  @Override
  protected X509Certificate getCertificate(int keyIndex) throws SecurityDeviceException
  {
		log.debug("+++getCertificate()");

    iaik.x509.X509Certificate clientCert = null;
    String errorText = null;
    SecurityDeviceException hrc = null;

    Session session = null;
    log.info("getCertificate()");
    log.debug("Thread: " + Thread.currentThread());

    byte[] id = this.getId( keyIndex );

    // A template for the certificates to look for.
    X509PublicKeyCertificate searchTemplate = new X509PublicKeyCertificate();
    searchTemplate.getId().setByteArrayValue(id);

    // The initialized check applies only when m_tokenInfo is set; with m_tokenInfo null the search
    // runs anyway.
    if (m_token == null || ( m_tokenInfo != null && (m_tokenInfo.isTokenInitialized() == false)))
      throw new InitializationErrorException("find certificate failed");

    try
    {
      // Certificates are read without a login, so only public certificate objects are found.
      session = m_token.openSession(true, false, null, null);
      session.findObjectsInit(searchTemplate);

      iaik.pkcs.pkcs11.objects.Object[] objects = null;
      objects = session.findObjects(1);

      session.findObjectsFinal();

      if( objects.length == 0 )
      {
        errorText = "find certificate failed";
        hrc = new InvalidDeviceException("find certificate failed");
      }
      else clientCert = new iaik.x509.X509Certificate(((X509PublicKeyCertificate)objects[0]).getValue().getByteArrayValue());
    }
    catch( TokenException e )
    {
      errorText = e.getMessage();
      hrc = TokenUtil.newException(e,  "find certificate failed");
    }
    catch( CertificateException e )
    {
      errorText = e.getMessage();
      hrc = new CryptoProviderException("find certificate failed");
    }
    finally
    {
      if (session != null)
      {
        try
        {
          session.closeSession();
        }
        catch(TokenException e) {} /* ignore */
      }
    }

    if (hrc != null)
    {
      log.error(errorText);
      throw hrc;
    }

		log.debug("---getCertificate()");
    return clientCert;
  } // getCertificate


  /**
   * Get the maximum supported key size.
   * @return the maximum key size, or 0 if RSA_PKCS signing is not supported.
   */
  @Override
  public long getMaxKeySize()
  {
		log.debug("++getMaxKeySize()");

		long rc = 0;
    MechanismInfo mi = null;
    try
    {
       // If init left m_token null, this throws NullPointerException; the catch turns that, like
       // any token error, into a result of 0.
       mi = m_token.getMechanismInfo(MECHANISM_RSA_PKCS_NOHASH);
    } // catch NullPointerException
    catch( Exception e )
    {
      log.debug("getMaxKeySize: " + "Cannot get MechanismInfo for " + MECHANISM_RSA_PKCS_NOHASH.getName() + ": " + e.getMessage());
    }
    // A mechanism that cannot sign gives 0, even if it reports a maximum key size.
    if( mi != null && mi.isSign() )
    {
      rc  = mi.getMaxKeySize();
    }
    else  log.info("Mechanism " + MECHANISM_RSA_PKCS_NOHASH.getName() + " not supported.");

		log.debug("--getMaxKeySize()");
    return rc;
	} // getMaxKeySize

  /**
   * Update/write a list of certificates on the security device.
   * @param  chain List of certificates to be written.
   * @param  keyIndex Index of X509 certificates.
   * @param  pin Personal Identification Number (password) required to access the device.
   * @throws SecurityDeviceException
   */
  @Override
  protected void setCertificate( X509Certificate[] chain,
                                 int keyIndex,
                                 String pin)
                           throws SecurityDeviceException
  {
    String errorText = null;
    SecurityDeviceException hrc = null;
    Session session = null;
    log.info("+++setCertificate()");
    log.debug("Thread: " + Thread.currentThread());
    if (m_token == null)
      throw new InitializationErrorException("update of certificate failed");

    try // to open a session
    {
      session = m_token.openSession(true, true, null, null);
      session.login(true, pin.toCharArray());
    }
    catch( TokenException e )
    {
      switch( (int)((PKCS11Exception)e).getErrorCode() )
      {
        case (int) PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN: break;    // User already logged in

        default:
          if( session != null ) // ignore if session found, otherwise report error
          {
            try
            {
              session.closeSession();
            }
            catch( TokenException ex ) { } /* ignore */
            session = null;
            errorText = "setCertificate : login failed: " + e.getMessage();
            hrc = TokenUtil.newException(e, errorText);
          }
          else
          {
            errorText = "setCertificate : open session failed: " + e.getMessage();
            hrc = TokenUtil.newException(e, errorText);
          }
      }
    }

    if (hrc == null)
    {
      try
      {
        for (int i = 0; i < chain.length; i++)
        {
          String certLabel = "";
          // Only the first certificate takes the NORRIVIA label and ID. Adding 100 for i > 0 moves
          // every non-negative keyIndex to the default branch. Example: with keyIndex 1 the leaf
          // gives 1 (NORRIVIA_ENCR) and the next certificate gives 101. A leaf with keyIndex 2 also
          // falls into the default branch.
          byte[] certID = null;

          // Template values of certificate objects - be equal to values from the corresponding private key.
          // Only the first certificate of the chain gets the NORRIVIA label and ID.
          switch( keyIndex + (i == 0 ? 0 : 100) )
          {
          	case 0:
              certLabel = "NORRIVIA_SIGN";
              certID = this.getId( keyIndex );
              break;

            case 1:
              certLabel = "NORRIVIA_ENCR";
              certID = this.getId( keyIndex );
              break;

						default:
              // ID of further certificates is the SHA-1 hash of the modulus
							certLabel = "";
              MessageDigest lMD = MessageDigest.getInstance("SHA-1");
              // toByteArray is two's complement, so a modulus with its top bit set gains a leading
              // zero byte; a 2048-bit modulus then hashes 257 bytes. The SHA-1 of exactly this
              // encoding becomes the ID.
              byte[] modulus = ((java.security.interfaces.RSAPublicKey)chain[i].getPublicKey()).getModulus().toByteArray();
              certID = lMD.digest(modulus);
              break;
          }

          INTEGER tempserialNumber = new INTEGER(chain[i].getSerialNumber());
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          // CKA_SERIAL_NUMBER holds the DER encoding of the serial number INTEGER, not its bare
          // value bytes.
          DerCoder.encodeTo(tempserialNumber, out);
          byte[] serialNumber = out.toByteArray();

          // Create template for persistent X509 Certificate.
          X509PublicKeyCertificate clientCertTemplate = new X509PublicKeyCertificate();

          clientCertTemplate.getToken().setBooleanValue(Boolean.TRUE);
          clientCertTemplate.getPrivate().setBooleanValue(Boolean.FALSE);

          clientCertTemplate.getLabel().setCharArrayValue(certLabel.toCharArray());
          clientCertTemplate.getId().setByteArrayValue(certID);
          // The casts to Name require certificates whose getSubjectDN and getIssuerDN return iaik
          // Name objects; any other implementation fails with ClassCastException.
          clientCertTemplate.getSubject().setByteArrayValue(((Name)chain[i].getSubjectDN()).getEncoded());
          clientCertTemplate.getIssuer().setByteArrayValue(((Name)chain[i].getIssuerDN()).getEncoded());
          clientCertTemplate.getSerialNumber().setByteArrayValue(serialNumber);

          byte[] encodedCert = chain[i].getEncoded();
          log.debug("certificate["+i+"]:" + certLabel + " " + Util.toString(certID) + " " + new String(certID));
          log.debug(Util.toString(encodedCert));

          clientCertTemplate.getValue().setByteArrayValue(encodedCert);

          // Search for certificate objects belonging to the same Id and
          // delete them (if any).
          X509PublicKeyCertificate searchCert = new X509PublicKeyCertificate();
          searchCert.getId().setByteArrayValue( certID );


          // Every existing certificate with the same ID is destroyed before the new one is
          // created, so getCertificate, which takes the first match, finds this one. After each
          // destroy the same search is continued with findObjects.
          session.findObjectsInit(searchCert);
          iaik.pkcs.pkcs11.objects.Object[] objects;
          objects = session.findObjects(1);

          while( objects.length > 0 )
          {
            // delete certificate
            session.destroyObject(objects[0]);

            objects = session.findObjects(1);
          }
          session.findObjectsFinal();

          // Now create the certificate
          session.createObject(clientCertTemplate);

          // Only for the leaf certificate is the subject of its key pair overwritten to match the
          // certificate subject. setTemplate gave the keys the fixed common name "NorriviaKey 1.0".
          if (i==0)
          {
            // Search public and private keys belonging to the same Id
            // and update subject
            RSAPublicKey searchKey = new RSAPublicKey();
            GenericTemplate updateTemplate = new GenericTemplate();
            ByteArrayAttribute subject = new ByteArrayAttribute(Attribute.SUBJECT);
            subject.setByteArrayValue(((Name)chain[i].getSubjectDN()).getEncoded());
            updateTemplate.addAttribute(subject);

            searchKey.getId().setByteArrayValue(certID);
            session.findObjectsInit(searchKey);
            objects = session.findObjects(1);
            while( objects.length > 0 )
            {
              RSAPublicKey key = (RSAPublicKey)objects[0];
              session.setAttributeValues(key, updateTemplate);
              objects = session.findObjects(1);
            }
            session.findObjectsFinal();

            RSAPrivateKey searchPrKey = new RSAPrivateKey();
            searchPrKey.getId().setByteArrayValue(certID);
            session.findObjectsInit(searchPrKey);
            objects = session.findObjects(1);
            while( objects.length > 0 )
            {
              RSAPrivateKey key = (RSAPrivateKey)objects[0];
              session.setAttributeValues(key, updateTemplate);
              objects = session.findObjects(1);
            }
            session.findObjectsFinal();
          }
        } // Cert_Array_Write_Loop
      }  // try
      catch( TokenException e )
      {
        errorText = e.getMessage();
        hrc = TokenUtil.newException(e, "update of certificate failed");
      }
      catch( CertificateEncodingException e )
      {
        errorText = e.getMessage();
        hrc = new CryptoProviderException("certificate decoding failed: " + errorText);
      }
      catch( NoSuchAlgorithmException e )
      {
        errorText = e.getMessage();
        hrc = new CryptoProviderException("certificate ID generation failed: " + errorText);
      }
      catch( IOException e )
      {
        errorText = e.getMessage();
        hrc = new CryptoProviderException("certificate ID generation failed: " + errorText);
      }
      finally
      {
        if (session != null)
        {
          try
          {
            session.logout();
            session.closeSession();
          }
          catch(TokenException e) {} /* ignore */
        }
      } // finally
    } // session

    if( hrc != null )
    {
      log.error(errorText);
      throw hrc;
    }
    log.info("---setCertificate()");
  } // setCertificate


  //------ extra Methoden fuer HardToken ------//
	protected void deleteNorriviaObjects(String pin) throws SecurityDeviceException
	{
    // Returns without doing anything while the token is uninitialized; m_tokenInfo must already be
    // set when this is called.
    if (m_tokenInfo.isTokenInitialized() == false) return;
		
    log.debug("+deleteNorriviaObjects()");
  	// Removes all certificates and keys with the NORRIVIA IDs

		Session session = null;

		try 
		{
			// All sessions on the token are closed first, which also ends any existing login. The
			// login below therefore starts from a known state.
			m_token.closeAllSessions();

			session = m_token.openSession(true, true, null , null);
			session.login(true, pin.toCharArray());

			RSAPrivateKey searchPrKey = null;
			RSAPublicKey searchKey = null;
			X509PublicKeyCertificate searchTemplate = new X509PublicKeyCertificate();

			// Only objects with the NORRIVIA_SIGN and NORRIVIA_ENCR IDs are removed. Further chain
			// certificates that setCertificate stored under SHA-1 IDs stay on the token.
			searchTemplate.getId().setByteArrayValue( this.getId( 0 ));
			session.findObjectsInit(searchTemplate);

			iaik.pkcs.pkcs11.objects.Object[] objects;
			objects = session.findObjects(1);

			while (objects.length > 0)
			{
				// delete certificates
				session.destroyObject(objects[0]);
				objects = session.findObjects(1);
			}
			session.findObjectsFinal();

      searchTemplate = new X509PublicKeyCertificate();
			searchTemplate.getId().setByteArrayValue( this.getId( 1 ));
			session.findObjectsInit(searchTemplate);

			objects = session.findObjects(1);

			while (objects.length > 0)
			{
				// delete certificates
				session.destroyObject(objects[0]);
				objects = session.findObjects(1);
			}
			session.findObjectsFinal();

			//-- PRIVATKEYS --//
			searchPrKey = new RSAPrivateKey();
			searchPrKey.getId().setByteArrayValue( this.getId( 0 ));

			session.findObjectsInit(searchPrKey);
			objects = session.findObjects(1);
			while( objects.length > 0 )
			{
				session.destroyObject(objects[0]);
				objects = session.findObjects(1);
			}
			session.findObjectsFinal();

			searchPrKey = new RSAPrivateKey();
			searchPrKey.getId().setByteArrayValue( this.getId( 1 ));

			session.findObjectsInit(searchPrKey);
			objects = session.findObjects(1);
			while( objects.length > 0 )
			{
				session.destroyObject(objects[0]);
				objects = session.findObjects(1);
			}
			session.findObjectsFinal();

			//-- PUBLICKEYS --//
			searchKey = new RSAPublicKey();
			searchKey.getId().setByteArrayValue( this.getId( 0 ));

			session.findObjectsInit(searchKey);
			objects = session.findObjects(1);
			while( objects.length > 0 )
			{
				session.destroyObject(objects[0]);
				objects = session.findObjects(1);
			}
			session.findObjectsFinal();

			searchKey = new RSAPublicKey();
			searchKey.getId().setByteArrayValue( this.getId( 1 ));

			session.findObjectsInit(searchKey);
			objects = session.findObjects(1);
			while( objects.length > 0 )
			{
				session.destroyObject(objects[0]);
				objects = session.findObjects(1);
			}
			session.findObjectsFinal();
		}
		catch( TokenException e )
		{
			throw TokenUtil.newException(e, "NORRIVIA-Objekte konnten nicht bereinigt werden: "+e.getMessage());
		}
		finally
		{
			try
			{
				session.logout();
			}
			catch( Exception ex ) { } /* ignore */
			try
			{
				session.closeSession();
				session = null;
			}
			catch( Exception ex ) { } /* ignore */
		}
		log.debug("-deleteNorriviaObjects()");
	} // deleteNorriviaObjects


}  // class
