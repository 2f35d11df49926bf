/*
 * Checks an X.509 client certificate against its issuing CA and that CA's revocation list, then
 * keeps readable details for the getters. CargaCert drives the whole process. It gets the CA
 * public key either from the LDAP entry named by the issuer DN or from the key held by
 * FNMTVerifINI. It then checks the signature and dates, fills the holder fields, and parses the
 * certificate text with CertificadoASN to get the email, attributes and CRL location. The CRL is
 * loaded by ObtenerX509CRL over LDAP or HTTP, verified with the same CA key and searched for the
 * serial number. Getters return the constructor defaults until CargaCert has run.
 */
package es.allalia.verifcert;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.CharacterCodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;

public class FNMTVerifCert
{
	X509Certificate ClientCert; // Certificado a verificar
	FNMTVerifINI fnmtINI;

	BigInteger NumeroSerie;
	Hashtable AtrbFNMT;
	String email;
	String titular;
	String emisor;
	String crl;
	String fechaInicioValidez;
	String fechaFinValidez;
	/**
	 * Text for the CRL reason code. It stays empty when the entry has no non-critical extension
	 * set or when its code has no case in the switch.
	 */
	String motivo;
	String fechaRevocacion;
	boolean errorConstr;
	boolean errorCarga;
	boolean revocado;
	String cadenavacia;
	
	/**
	 * Set by CargaCert and used there again to verify the CRL, so the CRL has to be signed with
	 * the key that signed the client certificate.
	 */
	PublicKey PubCA;

	public FNMTVerifCert(FNMTVerifINI fnmtINI,X509Certificate ClientCert)
	{
		this.ClientCert=ClientCert;
		this.fnmtINI=fnmtINI;
		this.NumeroSerie=new BigInteger("0");
		this.email="";
		this.titular="";
		this.emisor="";
		this.motivo="";
		this.crl="";
		this.revocado=false;
		this.fechaInicioValidez="";
		this.fechaFinValidez="";
		this.fechaRevocacion="";
		this.AtrbFNMT=null;
		this.errorConstr=false;
		this.errorCarga=true;
		this.cadenavacia="";
		this.PubCA=null;	
	}
	
	/**
	 * Signature failures throw from verify, and expired or not-yet-valid dates throw from
	 * checkValidity. A missing CRL location is the one problem reported through errorConstr
	 * instead of an exception. Call this before reading any getter.
	 */
	public void CargaCert() throws NamingException,CharacterCodingException,
	FileNotFoundException,IOException,CertificateException,CRLException,NoSuchAlgorithmException,
	InvalidKeyException, NoSuchProviderException,SignatureException,CertificateExpiredException,CertificateNotYetValidException
	{
		CertificateFactory cf; X509Certificate CertCA;
		X509CRL x509CRL;
		X509CRLEntry certRevocado; // En caso de certificado
		// revocado
		
		// Obtenemos el DN del emisor del certificado del cliente
		this.emisor=this.ClientCert.getIssuerDN().getName();
		CertCA=null;
		// Obtenemos el certificado del emisor
		if(!this.fnmtINI.HabCacheCertificado())
		{
			fnmtINI.fnmtlog.annadeEvento("FNMTVerifCert.CargaCert()","Buscamos el certicado de la CA en el directorio LDAP");
			//Extraemos el certificado del directorio
			byte[] certCA=LeerAtributoLDAP(this.emisor, "cACertificate");
			// Cargamos el certificado en el objeto X509Certificate
			cf = CertificateFactory.getInstance("X.509");
			InputStream in = new ByteArrayInputStream(certCA);
			CertCA=(X509Certificate)cf.generateCertificate(in);
			//Comprobamos la firma
			PubCA=CertCA.getPublicKey();  
			// Verifying the CA certificate with its own key passes only if it is self-signed by
			// that key. That same key then checks the client certificate.
			CertCA.verify(PubCA);
			ClientCert.verify(PubCA);
		}
		else
		{
			fnmtINI.fnmtlog.annadeEvento("FNMTVerifCert.CargaCert()","Buscamos el certicado de la CA en la cache");
			// Verificamos la firma del certificado del cliente
			PubCA=this.fnmtINI.PubCA();
			ClientCert.verify(PubCA);
		}
		
		// Verificamos la fecha de caducidad
		this.ClientCert.checkValidity();
		fnmtINI.fnmtlog.annadeEvento("FNMTVerifCert.CargaCert()","Firma y fechas del certificado de cliente verificadas");
		
		// Ciudadano válido!!
		this.NumeroSerie=ClientCert.getSerialNumber();
		this.titular=this.ClientCert.getSubjectDN().getName();
		DateFormat formateador;
		formateador=DateFormat.getDateInstance(DateFormat.LONG,Locale.UK);
		
		// Cargamos al fecha de inicio de validez y de caducidad
		fechaInicioValidez=formateador.format(ClientCert.getNotBefore());
		fechaFinValidez=formateador.format(ClientCert.getNotAfter());
		
		// Cargamos los atributos FNMT si existiesen
		CertificadoASN CertDecodificados=new CertificadoASN(ClientCert.toString(),fnmtINI.NomAtrsFNMT());		
		if(CertDecodificados.SubjectAltName()!=null){
			this.email=CertDecodificados.SubjectAltName().Email();
			this.AtrbFNMT=CertDecodificados.SubjectAltName().AtrbFNMT();
		}
		//Obtenemos el nombre de la la lista de revocación
		if(fnmtINI.CrlNotarios().length()==0)
		{
			this.crl=CertDecodificados.crl();
			fnmtINI.fnmtlog.annadeEvento("FNMTVerifCert.CargarCert()", "Utilizando la el nombre de la CRL del certificado");
		}
		else
		{
			this.crl=fnmtINI.CrlNotarios();
			fnmtINI.fnmtlog.annadeEvento("FNMTVerifCert.CargarCert()", "Utilizando la CRL predefinida de los notarios");
		}	
		
		// Without a CRL location the method returns here with errorConstr set and revocado still
		// false.
		if(this.crl.equals(""))
		{
			fnmtINI.fnmtlog.annadeEvento("FNMTVerifCert.CargarCert()","No se ha encontrado la CRL");
			errorConstr=true;
			return;
		}
		
		
		// Comprobamos sin en la CRL figura como revocado el certificado
		x509CRL=ObtenerX509CRL(this.crl);
		x509CRL.verify(PubCA);
		
		certRevocado=x509CRL.getRevokedCertificate(ClientCert.getSerialNumber());
		if(certRevocado!=null) // Si está revocado
		{
			this.revocado=true;
			fnmtINI.fnmtlog.annadeEvento("FNMTVerifCert.CargaCert()","Notificacion: Certificado revocado");
			Set conjuntoNoCriticas = certRevocado.getNonCriticalExtensionOIDs();
			// The revocation date and reason are recorded only when the entry has a non-critical
			// extension set. Otherwise revocado is true and both stay empty.
			if(conjuntoNoCriticas != null){
				Date fecha=certRevocado.getRevocationDate();
				formateador=DateFormat.getDateInstance(DateFormat.LONG,Locale.UK);
				this.fechaRevocacion=formateador.format(fecha);
				fnmtINI.fnmtlog.annadeEvento("FNMTVerifCert.CargaCert()","              Fecha de revocacion: "+this.fechaRevocacion);
				
				Iterator i = conjuntoNoCriticas.iterator();
				while( i.hasNext() )
				{
					String oid = (String)i.next();
					if(oid.equals("2.5.29.21")){
						byte[] valorMotivo= certRevocado.getExtensionValue(oid);
						if(valorMotivo!=null){
							int codigoMotivo=valorMotivo[valorMotivo.length-1];
							// Code 7 and any other value without a case leave motivo empty.
							switch(codigoMotivo){
								case 0: this.motivo=MOT_NO_ESP; break;
								case 1: this.motivo=CLAVE_COMP; break;
								case 2: this.motivo=CA_COMP; break;
								case 3: this.motivo=CAMBIO_INF; break;
								case 4: this.motivo=CERTF_REMP; break;
								case 5: this.motivo=PROP_INVAL; break;
								case 6: this.motivo=CERTF_SUSP; break;
								case 8: this.motivo=CRL_PREV; break;
								case 9: this.motivo=PRIV_RET; break;
								case 10: this.motivo=AA_COMP; break;
							}
							fnmtINI.fnmtlog.annadeEvento("FNMTVerifCert.CargaCert()","              Motivo: "+this.motivo);
						}
					}
				}
			}
		}
		else this.revocado=false;
			
	}
	
	byte[] LeerAtributoLDAP(String NombreDominio,String atributo) throws NamingException,CharacterCodingException,
	FileNotFoundException,IOException
	{
		byte[] Atb = null;
		javax.naming.directory.InitialDirContext dc = null;
		javax.naming.directory.Attributes attrs = null;
		java.util.Hashtable env = new java.util.Hashtable(); // Hashtable que permite meter información
		//para el acceso al LDAP
		
		String LDAP="ldap://";
		String NombreServidor = LDAP + fnmtINI.Server()+":"+fnmtINI.Port();
		fnmtINI.fnmtlog.annadeEvento("FNMTVerifCert.LeerAtributoLDAP", "Accediendo al atributo ["+
									 atributo+"] del elemento ["+NombreServidor+"/"+NombreDominio+"] en el directorio LDAP-AUTENTICADO");
		env.put(Context.INITIAL_CONTEXT_FACTORY, fnmtINI.InitialContext()); 
		env.put(Context.PROVIDER_URL,NombreServidor);         // El URL
		env.put(Context.REFERRAL,fnmtINI.Referral()); // Permite la derivación a otros servidores
		env.put(Context.SECURITY_AUTHENTICATION, fnmtINI.SecurityAutentication());
		env.put(Context.SECURITY_PRINCIPAL, fnmtINI.SecurityPrincipal());
		env.put(Context.SECURITY_CREDENTIALS,fnmtINI.SecurityCredentials());
		dc = new javax.naming.directory.InitialDirContext(env); 
		attrs = dc.getAttributes(NombreDominio); 
		if(fnmtINI.CodCRL().equals("HEX")){
			String auxAtb;
			byte[] auxAtb1;
			auxAtb1=(byte[])(attrs.get(atributo)).get();
			auxAtb=new String(auxAtb1);
			Atb=DecodificaASCIIHEX(auxAtb.substring(5,auxAtb.length()));
		}else{ 		// Elegimos el atributo del dominio en formato binario
			Atb=(byte[])(attrs.get(atributo+";binary")).get();
		}
		fnmtINI.fnmtlog.annadeEvento("FNMTVerifCert.LeerAtributoLDAP", "Acceso correcto");
		return Atb;    
	}	
	
	X509CRL ObtenerX509CRL(String Url) throws NamingException,CharacterCodingException,
	FileNotFoundException,CertificateException,CRLException,IOException
	{
		CertificateFactory factory;
		InputStream ins;
		X509CRL x509CRL;
		byte[] data;
		// Formamos el CRL
		factory=CertificateFactory.getInstance("X.509");
		// Any location that contains "HTTP" in any case, including an https URL, is fetched
		// through a URL connection. Anything else, such as the "cn=...,o=...,c=..." form built by
		// CertificadoASN, is treated as an LDAP DN and its certificateRevocationList attribute is
		// read.
		if(Url.toUpperCase().indexOf("HTTP",0)==-1) // si no encuentra el protocolo HTTP
		{
		  data=LeerAtributoLDAP(Url, "certificateRevocationList");
		  ins=new ByteArrayInputStream(data);
		}
		else
		{
			URLConnection URLLista=new URL(Url).openConnection();
			URLLista.connect();
			ins=URLLista.getInputStream();
		}
		x509CRL=(X509CRL)factory.generateCRL(ins);
		return x509CRL;
	}
	
	// Devuelve el conjunto de bytes representado por una cadena en formato "HEXADECIMAL"
	byte[] DecodificaASCIIHEX(String Entrada) throws CharacterCodingException
	{
		// Each pair of characters becomes one byte, high nibble first: "4F" gives 4 and 15, then
		// (4 shifted left by four) OR 15 = 0x4F. An odd length throws
		// StringIndexOutOfBoundsException on the last pair, and any non-hex character throws
		// CharacterCodingException.
		char[] ascii=new char[2];
		byte[] hex=new byte[Entrada.length()/2]; // conjunto de bytes de salida
		byte[] aux=new byte[1];
		int j=0; // indice para el conjunto de bytes de salida
		
		for(int i=0;i<Entrada.length();i=i+2)
		{
			// Cargamos en ascii[0] y ascii[1] los caracteres ASCII que tendremos
			// que transformar
			ascii[0]=Entrada.charAt(i);
			ascii[1]=Entrada.charAt(i+1);
			for(int k=0;k<2;k++) // Repetimos el proceso para pasar a carácteres numéricos
			{
				if (ascii[k]>='a' && ascii[k]<='f')
					ascii[k]=(char)(ascii[k]-'a'+10);
				else if (ascii[k]>='A' && ascii[k]<='F')
					ascii[k]=(char)(ascii[k]-'A'+10);
				else if(ascii[k]>='0' && ascii[k]<='9')
					ascii[k]=(char)(ascii[k]-'0');
				else
					throw new CharacterCodingException();
			}
			// Pasamos de caracteres a byte
			String ca="";
			ca=String.valueOf(ascii[0]); // Convertimos el caracter a la cadena que lo representa
			// The 0..15 value becomes a byte through a one-character string. With an
			// ASCII-compatible default charset, getBytes yields that same value.
			aux=ca.getBytes(); // Pasamos la cadena a array de bytes
			aux[0]=(byte)(aux[0]<<4);  // Realizamos un roto de 4 bits para que los 4 bits menos
			// significativos sean nulos
			ca=String.valueOf(ascii[1]);
			byte[] aux2=ca.getBytes();
			aux[0]=(byte)(aux[0] | aux2[0]);              
			hex[j]=aux[0];
			j++;
		}
		return hex;
	}

	public BigInteger NumeroSerie(){
		return this.NumeroSerie;
	}
	public String email(){
		return this.email;
	}
	public String titular(){
		return this.titular;
	}
	public String emisor(){
		return this.emisor;
	}
	public String motivo(){
		return this.motivo;
	}
	public String fechaRevocacion(){
		return this.fechaRevocacion;
	}
	public boolean isRevocado(){
		return this.revocado;
	}
	public Hashtable AtrbFNMT(){
		return this.AtrbFNMT;
	}
	public String fechaInicioValidez(){
		return fechaInicioValidez;
	}
	public String fechaFinValidez(){
		return fechaFinValidez;
	}
	
	/**
	 * Texts for CRL reason codes 0–6 and 8–10, chosen by the switch in CargaCert.
	 */
	final String MOT_NO_ESP="motivo no especificado";
	final String CLAVE_COMP="clave comprometida";
	final String CA_COMP="CA comprometida";
	final String CAMBIO_INF="cambios en la informacion del sujeto";
	final String CERTF_REMP="certificado reemplazado";
	final String PROP_INVAL="proposito original del certificado ya no valido";
	final String CERTF_SUSP="certificado suspendido temporalmente";
	final String CRL_PREV="el certificado debe ser removido de una CRL anterior";
	final String PRIV_RET="un privilegio del certificaso ha sido retirado";
	final String AA_COMP="AA compretida";
}
