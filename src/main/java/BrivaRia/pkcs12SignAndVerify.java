package BrivaRia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 *
 * Example demonstrating how to sign and verify documents using a certificate
 * from electronic citizen identity card from Belgium
 *
 *
 */
public class pkcs12SignAndVerify {


	// Smart Card PKCS#11 keystore type
	private final static String PKCS11_KEYSTORE_TYPE = "PKCS11";
	//
	// Certificate type
	private final static String X509_CERTIFICATE_TYPE = "X.509";

	// Personal Information Exchange certification chain encoding
	private final static String CERTIFICATION_CHAIN_ENCODING = "PkiPath";

	// Algorithm used for signing.
	private final static String DIGITAL_SIGNATURE_ALGORITHM_NAME = "SHA256withRSA";

	/**
	 * Used only by name through reflection in loadKeyStoreFromSmartCard.
	 */
	private final static String SUN_PKCS11_PROVIDER_CLASS = "sun.security.pkcs11.SunPKCS11";

	/**
	 * A bare file name; signAndVerifyString prefixes it with the system directory.
	 */
	private String pkcs11LibraryFileName = "beidpkcs11.dll";

	// User keystore
	private KeyStore userKeyStore = null;
	// PKCS#11 security provider used to read the key store from the smart card
	private Provider pkcs11Provider = null;

	// Sun PKCS#11 security provider class, loaded through reflection
	private Class sunPkcs11Class = null;

	/**
	 * PrivateKey and CertificationChain
	 */
   static class PrivateKeyAndCertChain {

   	/**
   	 * Private key
   	 */
   	public PrivateKey mPrivateKey;

   	/**
   	 * Certification chain
   	 */
   	public Certificate[] mCertificationChain;
   }

   /**
    * Class encapsulating a certification chain and a signature.
    */
   static class CertificationChainAndSignatureBase64 {

   	/**
		 * Holds a X.509 certification chain encoded in Base64 format.
		 */
   	public String mCertificationChain = null;

   	/**
   	 * Signature (encoded in Base64).
   	 */
   	public String mSignature = null;
   }


   /**
    * Wraps every failure of the signing steps in one checked type, and carries the message shown
    * to the user.
    */
   static class DocumentSignException extends Exception {

   	public DocumentSignException(String aMessage) {
   		super(aMessage);
   	}

   	public DocumentSignException(String aMessage, Throwable aCause) {
   		super(aMessage, aCause);
   	}
   }

	/**
	 * Signs a document.
	 *
	 * @param aDocumentToSign Normally, the file content.
	 *  @param aPkcs11LibraryFileName Full path to PKCS#11 implementation library.
	 */
	  private CertificationChainAndSignatureBase64 signDocument(byte[] aDocumentToSign,
                                                               String aPkcs11LibraryFileName,
                                                               String aPinCode, int slotno) throws DocumentSignException   {

		// A null library name fails here with a NullPointerException rather than this message.
		if (aPkcs11LibraryFileName.length() == 0) {
			String errorMessage = "It is mandatory to choose a PCKS#11 native implementation library for smart card (.dll or .so file)!";
			throw new DocumentSignException(errorMessage);
		}

		// Get user's private key from the smart card.
		try {
			userKeyStore = loadKeyStoreFromSmartCard(aPkcs11LibraryFileName, aPinCode,slotno);
		} catch (Exception ex) {
			String errorMessage = "Cannot read the keystore from the smart card.\n";
			errorMessage += "Possible reasons:\n";
			errorMessage += " - The smart card reader in not connected.\n";
			errorMessage += " - The smart card is not inserted.\n";
			errorMessage += " - The PKCS#11 implementation library is invalid.\n";
			errorMessage += " - The PIN for the smart card is incorrect.\n";
			errorMessage += "Problem details: " + ex.getMessage();
			throw new DocumentSignException(errorMessage, ex);
		}

		PrivateKeyAndCertChain privateKeyAndCertChain = null;
		try {

			// Get the private key and certificate chain of the "Authentication" entry.
			privateKeyAndCertChain = getPrivateKeyAndCertChain(userKeyStore);
		} catch (GeneralSecurityException gsex) {
			String errorMessage = "Cannot extract the private key and certificate from the smart card.";
			errorMessage += " Reason: ";
			errorMessage += gsex.getMessage();
			throw new DocumentSignException(errorMessage, gsex);
		}

		// Null when the keystore has no "Authentication" alias.
		PrivateKey privateKey = privateKeyAndCertChain.mPrivateKey;
		if(privateKey == null) {
			String errorMessage = "Cannot find the private key on the smart card.";
			throw new DocumentSignException(errorMessage);
		}

		Certificate[] certChain = privateKeyAndCertChain.mCertificationChain;
		if(certChain == null) {
			String errorMessage = "Cannot find the certificate on the smart card.";
			throw new DocumentSignException(errorMessage);
		}
		CertificationChainAndSignatureBase64 signingResult = new CertificationChainAndSignatureBase64();

		// Encode the certification chain into Base64 format.
		try {
			// The chain is stored as a Base64 PkiPath, which getCertFromX509CertChainFromBase64
			// decodes again.
			signingResult.mCertificationChain = encodeX509CertChainToBase64(certChain);
		} catch (CertificateException cee) {
			String errorMessage = "Invalid certificate on the smart card.";
			throw new DocumentSignException(errorMessage + cee.getStackTrace());
		}

		// Sign the document.

		try {
			byte[] digitalSignature = doActualSigning(aDocumentToSign, privateKey);
			signingResult.mSignature = Base64Utils.base64Encode(digitalSignature);
		} catch (GeneralSecurityException gsex) {
			String errorMessage = "File signing failed.\n Problem details: " + gsex.getMessage();
			throw new DocumentSignException(errorMessage, gsex);
		}

		return signingResult;
	}

	/**
	 * Loads the user keystore from the smart card.
	 *
	 * @param aPKCS11LibraryFileName Full path to PKCS#11 implementation library.
	 * @param aSmartCardPIN User PIN for the smart card.
	 */
	private KeyStore loadKeyStoreFromSmartCard(String aPKCS11LibraryFileName,
			String aSmartCardPIN,int slotno) throws GeneralSecurityException, IOException {
		// Load smart card keystore

					// The SunPKCS11 provider names itself "SunPKCS11-" plus the configured name,
					// so this name must match the one built below. Removing it first means
					// the lookup below finds nothing, and a new provider is built on every call.
					Security.removeProvider("SunPKCS11-SmartCard" + slotno);


				  pkcs11Provider = Security.getProvider("SunPKCS11-SmartCard" + slotno);

				  if(pkcs11Provider==null) {

	      // Configuration is for Belgian Electronic Card, it may differ from card vendor.
	      StringBuilder sb = new StringBuilder();
	      // The "name" entry becomes part of the provider name; for slot 2 it yields
	      // "SunPKCS11-SmartCard2", the name removed and looked up above.
	      sb.append("name = SmartCard").append(slotno).append("\n");
	      sb.append("library = ").append(aPKCS11LibraryFileName).append("\n");
	      sb.append("slot = ").append(slotno);

	      // Prepare a new PKCS#11 provider instance and register it.
	      // A PKCS#11 security provider instance can not be reused for multiple keystores.

	      try {
	    	  // The provider class is loaded by name, so this class compiles without a direct
	    	  // reference to it.
	    	  sunPkcs11Class = Class.forName(SUN_PKCS11_PROVIDER_CLASS);

	    	  // The installed provider reads the inline configuration ("--" followed by the text)
	    	  // once, while configure makes the new provider instance from it.
	    	  pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + sb);
	    	  Security.addProvider(pkcs11Provider);
	      } catch(Exception e) {
						// configure wraps the provider's own failure in another exception; the
						// cause carries the useful message.
						Throwable reason = e.getCause() != null ? e.getCause() : e;
						throw new KeyStoreException("Can initialize Sun PKCS#11 security provider. Reason: " + reason.getMessage());
	      }
	  }

		// A PKCS#11 keystore must be instantiated with the correct instance of the
		// security provider! PKCS#11 security providers can not be shared.
  // Bij eerste keer laden van de certificaten komt java in boete !!!
	// zit de kaart reeds in de reader, dan werkt het direct, anders heel moeilijk...
	KeyStore keyStore = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE, pkcs11Provider);

	//Read keystore objects from the token. Load the PKCS#11 keystore, retrying once on failure.
    try {
        		 // Null stream and null password: the token is read through the provider, and PIN
        		 // entry is left to the card and reader.
        		 keyStore.load(null, null);
			 } catch (Exception e) {
				 System.out.println("Fout bij laden keystore : "+ e.getStackTrace());
				 e.printStackTrace();
				 // One retry with a fresh KeyStore instance; a second failure leaves this method
				 // and is reported by the caller as an unreadable keystore.
				 keyStore = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE, pkcs11Provider);
				 keyStore.load(null, null);
			 }

	return keyStore;
	} // loadKeyStoreFromSmartCard


	/**
	 * Gets the private key and the certificate chain
	 * using the "Authentication" alias.
	 *
	 * @throws GeneralSecurityException
	 */
	private PrivateKeyAndCertChain getPrivateKeyAndCertChain(KeyStore aKeyStore)throws GeneralSecurityException {
		PrivateKeyAndCertChain result = new PrivateKeyAndCertChain();
		// Only the alias "Authentication" is used. If it is absent, the result keeps a null key
		// and null chain, which the callers reject afterwards.
		Enumeration aliasesEnum = aKeyStore.aliases();
		while (aliasesEnum.hasMoreElements()) {
			String alias = (String) aliasesEnum.nextElement();
			if(alias.equals("Authentication")) {
				// Because keystore is retrieved from a PKCS#11 hardware slot,
				// keystore password must be null.
				// Hardware unit (smart card reader) will check smart card PIN.
				Certificate[] certificationChain =  aKeyStore.getCertificateChain(alias);

				PrivateKey privateKey = (PrivateKey) aKeyStore.getKey(alias, null);

				result.mPrivateKey = privateKey;
	 		result.mCertificationChain = certificationChain;

				// Display info about the certificate
			System.out.println("Selected certificate : " + ((X509Certificate)certificationChain[0]).getSubjectDN());

				break; // take the first matching alias and terminate
			}
		}
		return result;
	}

  /**
   * Encodes the certification chain (java.security.cert.Certificate) into a Base64 string.
	 * Java uses X.509 encoding.
   */
  private String encodeX509CertChainToBase64(Certificate[] aCertificationChain)throws CertificateException {

  	// Encode Certificate List into "PkiPath" format
  	// Use asList to group the certificates
  	List certList = Arrays.asList(aCertificationChain);

  	// Get certification chain factory.
  	CertificateFactory certFactory =  CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);

  	// Generate a certificate path.
  	CertPath certPath = certFactory.generateCertPath(certList);

  	// Get an encoded CertPath using a specified encoding scheme.
  	byte[] certPathEncoded = certPath.getEncoded(CERTIFICATION_CHAIN_ENCODING);

  	// Return the certificate path in Base64 encoding.
  	String base64encodedCertChain = Base64Utils.base64Encode(certPathEncoded);
  	return base64encodedCertChain;
  }

  /**
   * Reconstruct a X509 certificate (most of the times the public certificate)
   * from X509 certificates chain encoded as a Base64 string.
	 *
	 * Base64 decode the "PkiPath" encoding scheme
	 *
	 * The certificate path consists of a list of certificates ordered such that
	 * the subject name of each certificate is the issuer name of the next certificate.
	 * If a trust anchor is present in the certification path, a trusted certificate
	 * (usually a self-signed certificate) is placed at the end of the certification path.
	 */
  private Certificate getCertFromX509CertChainFromBase64(String base64encodedCertChain)
                                                         throws CertificateException {

		// Base64 decode the X509 certificate chain
		byte[] certPathEncoded = Base64Utils.base64Decode(base64encodedCertChain);

		InputStream istr =  new ByteArrayInputStream(certPathEncoded);

  	CertificateFactory certFactory =  CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);
  	CertPath certPath = certFactory.generateCertPath(istr);

  	// The list keeps the order given when encoding, so the card's own certificate comes first. An
  	// empty path makes get(0) throw.
  	List certList = certPath.getCertificates();

		// I prefer not to create a PKI context.
		// I shall ignore the self-signed CA on the top of the certification chain from the signed file.
		Certificate theCert = (Certificate) certList.get(0);

  	return theCert;
  }

  /**
   * Performs the actual signing.
	 *
	 * Makes a Signature engine for file signing.
   */
  private byte[] doActualSigning(byte[] aDocument, PrivateKey aPrivateKey)
                                                       throws GeneralSecurityException {

  	// Make a Signature engine for this signing session:
  	Signature signatureAlgorithm = Signature.getInstance(DIGITAL_SIGNATURE_ALGORITHM_NAME);

		// Use the smart card private key to initialize the signature process.
		signatureAlgorithm.initSign(aPrivateKey);

		// Sign the (digest of) data that is passed to it.
		signatureAlgorithm.update(aDocument);
		// SHA256withRSA hashes the whole document internally, so any length of input gives one RSA
		// signature. The provider is chosen when initSign sees the card key.
		byte[] digitalSignature = signatureAlgorithm.sign();

		return digitalSignature;
  }

  /**
   * Verifies a previous signing (used for testing).
	 *
   */
  private boolean doActualVerifying(CertificationChainAndSignatureBase64 sigResult,
	                                      byte[] aDocument)
	                       throws GeneralSecurityException {

		// Reconstruct the certificate from the x.509 certification chain.

  	Signature sigAlgorithm = Signature.getInstance(DIGITAL_SIGNATURE_ALGORITHM_NAME);

		Certificate theCert = getCertFromX509CertChainFromBase64(sigResult.mCertificationChain);


		// Use the certificate public key to initialize the verification process.
		// I shall ignore the certification chain and supose
		// that the user's certificate is stored in the beginning of the list.

		sigAlgorithm.initVerify(theCert.getPublicKey());

		byte[] theSignature = Base64Utils.base64Decode(sigResult.mSignature);
		sigAlgorithm.update(aDocument);
		// The result is true only if the signature matches these exact bytes under the first
		// certificate's public key; the rest of the chain is not validated.
		boolean result = sigAlgorithm.verify(theSignature);

		return result;
  }

	/**
	 * Signs a document after an OCSP check of the authentication certificate,
	 * which can be skipped ("skip") or have its result ignored ("ignoreresult").
	 */
  private CertificationChainAndSignatureBase64 doSign(byte[] aDocumentToSign,
                                                               String aPkcs11LibraryFileName,
																											 String aPinCode,
                                                               String ignoreOcspCheck, int slotno) throws DocumentSignException   {

		// Same rule as in signDocument: an empty library path is rejected before any card access.
		if (aPkcs11LibraryFileName.length() == 0) {
			String errorMessage = "It is mandatory to choose a PCKS#11 native implementation library for smart card (.dll or .so file)!";
			throw new DocumentSignException(errorMessage);
		}

		// Cleared first so that a failed load does not leave the previous call's keystore in the
		// field.
		userKeyStore = null;
		try {
			// Get user's private key from the smart card.
			userKeyStore = loadKeyStoreFromSmartCard(aPkcs11LibraryFileName, aPinCode,slotno);
		} catch (Exception ex) {
			String errorMessage = "Cannot read the keystore from the smart card.\n";
			errorMessage += "Possible reasons:\n";
			errorMessage += " - The smart card reader in not connected.\n";
			errorMessage += " - The smart card is not inserted.\n";
			errorMessage += " - The PKCS#11 implementation library is invalid.\n";
			errorMessage += " - The PIN for the smart card is incorrect.\n";
			errorMessage += "Problem details: " + ex.getMessage();
			throw new DocumentSignException(errorMessage, ex);
		}

		PrivateKeyAndCertChain privateKeyAndCertChain = null;
		try {
			// Get the private key and certificate chain of the "Authentication" entry.
			privateKeyAndCertChain = getPrivateKeyAndCertChain(userKeyStore);

		} catch (GeneralSecurityException gsex) {
			String errorMessage = "Cannot extract the private key and certificate from the smart card.";
			errorMessage += " Reason: ";
			errorMessage += gsex.getMessage();
			throw new DocumentSignException(errorMessage, gsex);
		}

		// OCSP-Check
		String ocspResult = "";
		Boolean ocspCheckIsOk = false;
		// The mode must not be null. "skip" bypasses the check, "ignoreresult" runs it but accepts
		// any outcome, and any other value requires a good status.
		if (ignoreOcspCheck.equals("skip")) {
			ocspCheckIsOk = true;
			System.out.println ("OcspChecking on authenticate is skipped");
		}
		else {
			OcspCheck _ocspCheck= new OcspCheck();
			InputStream Istr_Issuer=null;
			InputStream Istr_theAuthCert=null;
			try {
				// The first chain entry is the authentication certificate, the second its issuer.
				Istr_theAuthCert = new ByteArrayInputStream( privateKeyAndCertChain.mCertificationChain[0].getEncoded());
				// This needs a chain of at least two entries: index 0 is the authentication
				// certificate and index 1 is its issuer.
				Istr_Issuer= new ByteArrayInputStream(privateKeyAndCertChain.mCertificationChain[1].getEncoded() );
				ocspResult=_ocspCheck.doOcspCheck(Istr_Issuer, Istr_theAuthCert,
						"http://ocsp.eid.belgium.be", false);
			}
			catch (CertificateEncodingException certificateEncodingException)

			{
				// An encoding failure becomes the result text, so the check fails unless the mode
				// is "ignoreresult".
				ocspResult=certificateEncodingException.getMessage();
			}
			if (ignoreOcspCheck.equals("ignoreresult")) {
				ocspCheckIsOk=true;
				if (ocspResult.contains("good")==false)
						System.out.println ("ocsp checking failed, but parameters indicate to ignore this result." );
			}
			else {
				// The status is judged only by whether the result text contains "good".
				if (ocspResult.contains("good"))
					ocspCheckIsOk=true;
			}
		}
		// The OCSP decision is made before the key and chain are checked for null, so a missing
		// key is reported only after a passing check.
		if (ocspCheckIsOk==false)
			throw new DocumentSignException("Ocspcheck on certificate failed : "+ocspResult);
		PrivateKey privateKey = privateKeyAndCertChain.mPrivateKey;
		if(privateKey == null) {
			String errorMessage = "Cannot find the private key on the smart card.";
			throw new DocumentSignException(errorMessage);
		}

		Certificate[] certChain = privateKeyAndCertChain.mCertificationChain;
		if(certChain == null) {
			String errorMessage = "Cannot find the certificate on the smart card.";
			throw new DocumentSignException(errorMessage);
		}

		CertificationChainAndSignatureBase64 signingResult = new CertificationChainAndSignatureBase64();

		// Encode the certification chain into Base64 format.
		try {
			signingResult.mCertificationChain = encodeX509CertChainToBase64(certChain);
		} catch (CertificateException cee) {
			String errorMessage = "Invalid certificate on the smart card.";
			throw new DocumentSignException(errorMessage);
		}

		// Sign the document.

		try {
			byte[] digitalSignature = doActualSigning(aDocumentToSign, privateKey);
			signingResult.mSignature = Base64Utils.base64Encode(digitalSignature);
		} catch (GeneralSecurityException gsex) {
			String errorMessage = "File signing failed.\n Problem details: " + gsex.getMessage();
			throw new DocumentSignException(errorMessage, gsex);
		}

		return signingResult;
	}


	// returns 'true' on success
	public boolean signAndVerifyString(final String theString2sign,
	                                   final String ignoreOcspCheck, int slotno) throws  DocumentSignException  {
		boolean verifyIsSuccess = false;

		// The library is resolved in the System32 folder under the directory in the "windir"
		// environment variable; the field keeps the bare name for the next call.
		String pkcs11LibraryPath = System.getenv("windir")+"\\System32\\"+pkcs11LibraryFileName;
		// Signing and verifying both use this same array, so the platform default charset cannot
		// make them disagree.
		byte[] stringAsByteArray =theString2sign.getBytes();
		String pinCode = "";
		CertificationChainAndSignatureBase64 signingResult = null;
		try {
			signingResult = this.doSign(stringAsByteArray, pkcs11LibraryPath, pinCode,ignoreOcspCheck, slotno);
			try {
				// A security exception during verification is printed, and the method then returns
				// false.
				verifyIsSuccess =	doActualVerifying(signingResult,stringAsByteArray);
			}
			catch(GeneralSecurityException ex)
			{ex.printStackTrace();}
		} catch(DocumentSignException ex){
			System.out.println (ex.getMessage());
			// The message is printed and passed on to the caller in a new exception.
			throw new DocumentSignException(ex.getMessage());
		}
		return verifyIsSuccess;
	} // signAndVerifyString
}
