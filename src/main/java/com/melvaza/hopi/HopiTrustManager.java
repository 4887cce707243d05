package com.melvaza.hopi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.X509TrustManager;

class HopiTrustManager implements X509TrustManager
{
    // Directory for certificate chain and CRL file(s)
    String SSL_dir_ = "SSL";
    X509Certificate[] accepted_issuers_;
    X509CRL[] accepted_crls_;
    
    public void setSSLdir(String ssl_cert_dir){
	if(SSL_dir_.equals(ssl_cert_dir)) return;
	SSL_dir_ = ssl_cert_dir;
	accepted_issuers_ = null;
	accepted_crls_ = null;
    }

    public X509Certificate[] getAcceptedIssuers() {
	if(accepted_issuers_!=null) return accepted_issuers_;
	CertificateFactory	cf;
	try{
	    cf = CertificateFactory.getInstance("X.509");
	}catch(CertificateException ce){
	    System.out.println("Error.  Could not allocate certificate factory!");
	    return null;
	}

	// Read first the main file with CA certificates and CRLs
	String cacert_file = SSL_dir_ + "/cacert.pem";
	ArrayList cert_list = new ArrayList();
	ArrayList crl_list = new ArrayList();
	updateAcceptedIssuersAndCRLsFromFile(cf,cert_list,crl_list,cacert_file);

	// Read directory with individual (as opposed to chain) CA certificates.
	File auxdir = new File(SSL_dir_ + "/aux_cacerts");
	if(auxdir.isDirectory()){
	    File[] auxcert = auxdir.listFiles();
	    for(int i=0;i<auxcert.length;++i){
		cacert_file = auxdir +"/"+ auxcert[i].getName();
		updateAcceptedIssuersAndCRLsFromFile(cf,cert_list,crl_list,cacert_file);
	    }
	}

	accepted_issuers_ = (X509Certificate[])cert_list.toArray(new X509Certificate[cert_list.size()]);
	accepted_crls_ = (X509CRL[])crl_list.toArray(new X509CRL[crl_list.size()]);
	return accepted_issuers_;
    }

    void updateAcceptedIssuersAndCRLsFromFile(CertificateFactory cf,ArrayList cert_list,ArrayList crl_list,
					      String cacert_file)
    {
	X509Certificate x509_cacert;
	byte[] cacert_file_data;
	X509CRL x509_crl = null;

	// read certificate and CRL data
	try{
	    // Read whole file into byte array
	    File infile = new File(cacert_file);
	    if(!infile.isFile()) return;
	    FileInputStream ca_instream = new FileInputStream(infile);
	    cacert_file_data = new byte[ca_instream.available()];
	    ca_instream.read(cacert_file_data);
	    ca_instream.close();
	}catch(FileNotFoundException fnfe){
	    System.out.println("Error: file not found:  " + cacert_file);
	    return;
	}catch(IOException ioe){
	    System.out.println("Error processing " + cacert_file + " :" + ioe.toString());
	    return;
	}

	// process certificate
	try{
	    x509_cacert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(cacert_file_data));
	}catch(CertificateException ce){
	    System.out.println("Warning: could not generate certificate for "+cacert_file+": "+ce.getMessage());
	    return;
	}
	if(x509_cacert==null) return;
	cert_list.add(x509_cacert);

	// process associated CRL, if any
	try{
	    String cacert_str = new String(cacert_file_data);
	    Pattern pat = Pattern.compile(".*?-----BEGIN X509 CRL-----\\s*(.*)\\s+-----END X509 CRL-----.*",Pattern.DOTALL);
	    Matcher m = pat.matcher(cacert_str);
	    if(m.matches()){
		byte[] crl_bytes = m.group(1).getBytes();
		crl_bytes = Base64.decode(crl_bytes,0,crl_bytes.length);
		ByteArrayInputStream instream = new ByteArrayInputStream(crl_bytes);
		x509_crl = (X509CRL)cf.generateCRL(instream);
	    }
	}catch(Exception e){
	    System.out.println("Error.  Could not generate CRL! " + e.getMessage());
	    return;
	}
	finally{
	    if(x509_crl!=null){
		try{
		    x509_crl.verify(x509_cacert.getPublicKey());
		}catch(Exception e){
		    System.out.println("Warning: CRL could not be verified: "+x509_crl.getIssuerDN().toString());
		    x509_crl = null;
		}
	    }
	    crl_list.add(x509_crl);
	}
    }

    public void checkServerTrusted(X509Certificate[] certChain, String authType) throws CertificateException
    {
	if(certChain==null) throw new CertificateException("No server certificate");
	X509Certificate[] cacert = getAcceptedIssuers();

	// Look for the CA corresponding to the last certificate in the chain
	if(certChain.length==0) throw new CertificateException("No server certificate");
	for(int i=0;i<cacert.length;++i){
	    if(certChain[certChain.length-1].getIssuerX500Principal().equals(cacert[i].getSubjectX500Principal())){
		String errmsg = verifyCertificateChain(cacert[i],certChain);
		if(errmsg!=null) throw new CertificateException(errmsg);
		return;
	    }
	}
	throw new CertificateException("No cacert matches peer's certificate: " +
	    certChain[certChain.length-1].getIssuerDN().toString());
    }


    public void checkClientTrusted(X509Certificate[] certChain, String authType) throws CertificateException
    {
	// The chain is checked against the CA that issued it, as in checkServerTrusted
	String errmsg = null;
	try{
	    checkServerTrusted(certChain, authType);
	}catch(CertificateException ce){
	    errmsg = ce.getMessage();
	}
	if(errmsg!=null){
	    System.out.println("could not verify client cert chain: "+errmsg);
	    throw new CertificateException(errmsg);
	}           
    }

    // Checks if a certificate chain is:
    // - good: signature verification succeed, dates are fine, no revoked certificate
    // - signed by a given CA.
    //
    // Verifies all certificates except the last one, which is verified
    // against the given CA certificate "x509certificateRoot"
    public String verifyCertificateChain( X509Certificate x509certificateRoot,
                                                 X509Certificate[] certChain )
    {
	int chain_length = certChain.length;
	Principal prevPrincipalIssuer = null;
	for(int i=0;i<chain_length;++i){
		X509Certificate   x509certificate = certChain[i];
		Principal principalIssuer = x509certificate.getIssuerDN();
		Principal principalSubject = x509certificate.getSubjectDN();
		X509CRL crl = null;

		// if we have an associated CRL file, check if the certificate has been revoked
		for(int j=0;j<accepted_crls_.length;++j){
		    if(accepted_crls_[j]!=null && accepted_crls_[j].getIssuerX500Principal().equals(x509certificate.getIssuerX500Principal())){
			crl = accepted_crls_[j];
			break;
		    }
		}
		if(crl!=null){
		    if (crl.isRevoked(x509certificate)) return "cert revoked: "+principalSubject.toString();
		}
		else{
		    System.out.println("Warning: no CRL for: "+principalSubject.toString());
		}

		// Check that the subject matches the issuer of the previous certificate
		if(prevPrincipalIssuer!=null){
		    if(!principalSubject.equals(prevPrincipalIssuer))
			return "subject/issuer verification failed: "+principalSubject.toString();
		    if(!isCACertificate(certChain[i], i-1))
			return "not a CA certificate: "+principalSubject.toString();
		    try{
			PublicKey publickey = certChain[i].getPublicKey();
			certChain[i-1].verify(publickey);
		    }catch( GeneralSecurityException gse ){
			return "signature verification failed: "+principalSubject.toString();
		    }
		}
		prevPrincipalIssuer = principalIssuer;
	}

	// Verify the last certificate of the chain against the given root cacert
	try{
	    PublicKey publickey = x509certificateRoot.getPublicKey();
	    certChain[chain_length-1].verify(publickey);
	}catch( GeneralSecurityException gse ){
	    return "signature verification failed: "+certChain[chain_length-1].getSubjectDN().toString();
	}
	if(chain_length>1 && x509certificateRoot.getBasicConstraints()>=0
	   && x509certificateRoot.getBasicConstraints()<chain_length-1){
	    return "path length exceeded: "+x509certificateRoot.getSubjectDN().toString();
	}

	// Check validity of all the certificates in the chain
	Date date = new Date();
	for(int i=0;i<chain_length;++i){
	    try{
		certChain[i].checkValidity(date);
	    }catch (GeneralSecurityException gse){
		return "invalid date: "+certChain[i].getSubjectDN().toString();
	    }
	}

	return null;
    }  

    // A certificate that signs another one in the chain must be a CA
    // allowed to have pathLen intermediate CA certificates below it.
    private static boolean isCACertificate(X509Certificate cert, int pathLen)
    {
	int constraint = cert.getBasicConstraints();
	if(constraint < 0 || constraint < pathLen) return false;
	boolean[] usage = cert.getKeyUsage();
	return usage == null || (usage.length > 5 && usage[5]);
    }
}
