package com.melvaza.hopi;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.X509KeyManager;

class HopiKeyManager implements X509KeyManager
{
    static final String ALIAS = "hopi";

    // Directory for the client's certificate chain (cert.pem) and private key (key.pem)
    String SSL_dir_ = "SSL";
    X509Certificate[] cert_chain_;
    PrivateKey private_key_;

    public void setSSLdir(String ssl_cert_dir){
	if(SSL_dir_.equals(ssl_cert_dir)) return;
	SSL_dir_ = ssl_cert_dir;
	cert_chain_ = null;
	private_key_ = null;
    }

    // Reads the chain, leaf first, and the PKCS#8 key once; false when either file is missing or bad.
    boolean readCertificate(){
	if(cert_chain_!=null) return true;
	File cert_file = new File(SSL_dir_ + "/cert.pem");
	File key_file = new File(SSL_dir_ + "/key.pem");
	if(!cert_file.isFile() || !key_file.isFile()) return false;
	try{
	    FileInputStream cert_instream = new FileInputStream(cert_file);
	    Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(cert_instream);
	    cert_instream.close();
	    X509Certificate[] chain = (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]);

	    String key_str = new String(Files.readAllBytes(key_file.toPath()));
	    Pattern pat = Pattern.compile(".*?-----BEGIN PRIVATE KEY-----\\s*(.*)\\s+-----END PRIVATE KEY-----.*",Pattern.DOTALL);
	    Matcher m = pat.matcher(key_str);
	    if(!m.matches()){
		System.out.println("Error: no PKCS#8 private key in " + key_file);
		return false;
	    }
	    byte[] key_bytes = m.group(1).getBytes();
	    key_bytes = Base64.decode(key_bytes,0,key_bytes.length);
	    KeyFactory kf = KeyFactory.getInstance(chain[0].getPublicKey().getAlgorithm());
	    private_key_ = kf.generatePrivate(new PKCS8EncodedKeySpec(key_bytes));
	    cert_chain_ = chain;
	}catch(Exception e){
	    System.out.println("Error.  Could not read client certificate from " + SSL_dir_ + ": " + e);
	    return false;
	}
	return true;
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket){
	if(!readCertificate()) return null;
	String algorithm = cert_chain_[0].getPublicKey().getAlgorithm();
	for(int i=0;i<keyType.length;++i){
	    if(algorithm.equals(keyType[i])) return ALIAS;
	}
	return null;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers){
	String alias = chooseClientAlias(new String[]{keyType},issuers,null);
	return alias==null ? null : new String[]{alias};
    }

    public X509Certificate[] getCertificateChain(String alias){
	return ALIAS.equals(alias) && readCertificate() ? cert_chain_ : null;
    }

    public PrivateKey getPrivateKey(String alias){
	return ALIAS.equals(alias) && readCertificate() ? private_key_ : null;
    }

    // The client presents a certificate; it serves none.
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket){
	return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers){
	return null;
    }
}
