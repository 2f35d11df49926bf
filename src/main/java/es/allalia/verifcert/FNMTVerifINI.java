/*
 * Loads verifier settings into fields exposed by plain getters. The settings come either from a
 * table of "Section.key" entries or from an INI file read through LeerFicherosIni. Both
 * constructors run the same steps in the same order: defaults, directory and CRL settings, the
 * optional CA public key, the log, then the OIDTable attribute table. Because of that order, the
 * log object exists before any event is recorded. Later lookups by name or position read the
 * attribute table and write misses to that log. Values are kept as read; only CodCRL and the two
 * "1"/"0" flags are interpreted.
 */
package es.allalia.verifcert;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Hashtable;

public class FNMTVerifINI {
    // Configuración del directorio
	String	InitialContext, Server, Port, Referral, SecurityAutentication;
	String	SecurityPrincipal, SecurityCredentials;
	/**
	 * After construction CodCRL only ever holds "HEX" or "BIN".
	 */
	String	CodCRL, CrlNotarios;

	// Configuración de la aplicación
	boolean HabCacheCertificado = false;
	/**
	 * Both flags keep these defaults when their setting is neither "1" nor "0".
	 */
	boolean	GenerarLog	        = true;
	
	// Rutas y ficheros     
	String  RutaCache = null, RutaCertCA = null;
	FNMTVerifLog	fnmtlog = null;
	/**
	 * Set only by the file constructor; it stays null when the object is built from a table.
	 */
	String  ArchivoIni;
	
	// Atributos de la FNMT
	Hashtable NomAtrsFNMT;
	/**
	 * NumAtrsFNMT holds the attribute count taken when the table is filled, and it bounds the
	 * positional lookups below.
	 */
	int		NumAtrsFNMT;

	// Cadena vacía
	String CadenaVacia = "";

	// Clave pública de la FNMT
	PublicKey PubCA = null;
	
	/**
	 * Builds the configuration from a table keyed "Section.key". Every key read below must be
	 * present, because calling toString on a missing entry throws NullPointerException. Keys
	 * starting with "OIDTable." feed the attribute table.
	 */
	public FNMTVerifINI( Hashtable datos ) throws FileNotFoundException, IOException, CertificateException, SecurityException {


		FileInputStream ficherocacert;
		BufferedInputStream	bis;
		
		// Cadena auxiliar
		String	cad;
		// Ruta completa de un fichero
		String	rutafich;

		// Valores por defecto
		InitialContext	 = "";
		Server           = "";
		Port             = "";
		Referral         = "";
		SecurityAutentication = "";
		SecurityPrincipal = "";
		SecurityCredentials = "";
		CrlNotarios         = "";
		CodCRL					 = "HEX";
		NomAtrsFNMT = new Hashtable();
		NumAtrsFNMT = 0;
		PubCA = null;
		cad	 = "";

        CrlNotarios  = datos.get("ConfigNotarios.crl").toString();

		// Tratamiento de la sección [LDAPSettings]
		InitialContext		  = datos.get("LDAPSettings.InitialContext").toString();
		Server              = datos.get("LDAPSettings.Server").toString();
		Port                = datos.get("LDAPSettings.Port").toString();
		Referral            = datos.get("LDAPSettings.Referral").toString();
		SecurityAutentication = datos.get("LDAPSettings.SecurityAutentication").toString();
		SecurityPrincipal     = datos.get("LDAPSettings.SecurityPrincipal").toString();
		SecurityCredentials   = datos.get("LDAPSettings.SecurityCredentials").toString();
		cad								    = datos.get("LDAPSettings.CodCRL").toString();	
		// The comparison ignores case, so "bin" or "Bin" becomes "BIN", while an empty or unknown
		// value falls back to "HEX".
		if( cad.toUpperCase().equals("HEX") ) {
			CodCRL = "HEX";
		}
		else if( cad.toUpperCase().equals("BIN") ) {
			CodCRL = "BIN";
		}
		else {
			CodCRL = "HEX";	
		}
		
	
		// Tratamiento de la sección [FNMTVerif]
		cad = datos.get("FNMTVerif.HabCacheCertifCA").toString();
		// With "1", the certificate at RutaCertCA plus FicheroCertCA is parsed as X.509 and only
		// its public key is kept. The two strings are joined without a separator, so RutaCertCA
		// must end with one, e.g. "/certs/" + "ca.cer". A missing file or an unparsable
		// certificate aborts construction with the declared exceptions.
		if( cad.equals("1") ) {
			RutaCertCA = datos.get("CACertificate.RutaCertCA").toString();
			rutafich   = RutaCertCA + datos.get("CACertificate.FicheroCertCA").toString(); 
			    ficherocacert 	= new FileInputStream( rutafich );
	    	bis    		 		= new BufferedInputStream( ficherocacert );
	    	PubCA				= (CertificateFactory.getInstance( "X.509" )).generateCertificate( bis ).getPublicKey();
	    	ficherocacert.close();
			HabCacheCertificado = true;
		}
		else if( cad.equals("0") ) {
			HabCacheCertificado = false;
		}
		RutaCache = datos.get("FNMTVerif.RutaCache").toString();
		cad = datos.get("FNMTVerif.GenerarLog").toString();
		if( cad.equals("1") ) {
			GenerarLog = true;
		}
		else if( cad.equals("0") ) {
			GenerarLog = false;
		}

		// The log path is RutaCache plus FicheroLog, joined the same way. An existing file must be
		// writable and a missing one is created; otherwise a SecurityException stops construction.
		if( GenerarLog ) {

			rutafich  = RutaCache + datos.get("FNMTVerif.FicheroLog").toString();
            File log = new File( rutafich );

			if( log.exists() ) {
				if( log.canWrite() ) {
					fnmtlog = new FNMTVerifLog( rutafich, GenerarLog );
				}
				else {
					throw new SecurityException( "El fichero de Log ["+
								     rutafich+
								     "] no tiene permisos de escritura" );
				}
			} else {
				System.out.println( "El fichero de Log ["+
								    rutafich+
								    "] no existe. Se procede a su creacion" );
				if( log.createNewFile() ) {
					fnmtlog = new FNMTVerifLog( rutafich, GenerarLog );
				}
				else {
					throw new SecurityException( "El fichero de Log ["+
												 rutafich+
												 "] no pudo ser creado" );
				}

			}
		}
		else {
			fnmtlog = new FNMTVerifLog( cad, GenerarLog );
		}
	
		// Tratamiento de la sección [OIDTable]
		String	nomvar   = "";
		
		// Copies each "OIDTable.x" entry under key x, e.g. "OIDTable.abc" with value v stores abc
		// -> v. Hashtable keys are unique, so the count ends equal to the table size.
		Enumeration enumera = datos.keys();
		
		while( enumera.hasMoreElements() ) {
			nomvar = enumera.nextElement().toString();				
			if( nomvar.startsWith("OIDTable.") ) {
					NomAtrsFNMT.put(nomvar.substring("OIDTable.".length()), datos.get(nomvar));
					NumAtrsFNMT++;				
			}
		}

		// An empty section is only logged; construction still succeeds with zero attributes.
		if( NumAtrsFNMT == 0 ) {
			fnmtlog.annadeEvento( "FNMTVerifINI.FNMTVerifINI()", "No se ha encontrado la seccion" );
		}
	}

	/**
	 * Builds the configuration by reading the INI file named by fichini, one file read per
	 * setting. A missing key reads as an empty string instead of failing, so unknown flags keep
	 * their defaults and CodCRL becomes "HEX".
	 */
	public FNMTVerifINI( String fichini ) throws FileNotFoundException, IOException, CertificateException, SecurityException {

		FileInputStream ficherocacert;
		BufferedInputStream	bis;
		LeerFicherosIni ini;
		
		// Cadena auxiliar
		String	cad;
		// Ruta completa de un fichero
		String	rutafich;

		ArchivoIni = fichini;

		// Valores por defecto
		InitialContext	 = "";
		Server           = "";
		Port             = "";
		Referral         = "";
		SecurityAutentication = "";
		SecurityPrincipal = "";
		SecurityCredentials = "";
		CrlNotarios         = "";
		CodCRL					 = "HEX";
		NomAtrsFNMT = new Hashtable();
		NumAtrsFNMT = 0;
		PubCA = null;

		ini = new LeerFicherosIni( fichini );
		cad	 = "";

        CrlNotarios  = ini.ObtenerValor( "ConfigNotarios", "crl" );

		// Tratamiento de la sección [LDAPSettings]
		InitialContext		  = ini.ObtenerValor( "LDAPSettings", "InitialContext" );
		Server              = ini.ObtenerValor( "LDAPSettings", "Server" );
		Port                = ini.ObtenerValor( "LDAPSettings", "Port" );
		Referral            = ini.ObtenerValor( "LDAPSettings", "Referral" );
		SecurityAutentication = ini.ObtenerValor( "LDAPSettings", "SecurityAutentication" );
		SecurityPrincipal     = ini.ObtenerValor( "LDAPSettings", "SecurityPrincipal" );
		SecurityCredentials   = ini.ObtenerValor( "LDAPSettings", "SecurityCredentials" );
		cad								    = ini.ObtenerValor( "LDAPSettings", "CodCRL" );	
		if( cad.toUpperCase().equals("HEX") ) {
			CodCRL = "HEX";
		}
		else if( cad.toUpperCase().equals("BIN") ) {
			CodCRL = "BIN";
		}
		else {
			CodCRL = "HEX";	
		}

		// Tratamiento de la sección [FNMTVerif]
		cad = ini.ObtenerValor( "FNMTVerif", "HabCacheCertifCA" );
		if( cad.equals("1") ) {
			RutaCertCA = ini.ObtenerValor( "CACertificate", "RutaCertCA" );
			rutafich   = RutaCertCA + ini.ObtenerValor( "CACertificate", "FicheroCertCA" );
			ficherocacert 	= new FileInputStream( rutafich );
	    	bis    		 		= new BufferedInputStream( ficherocacert );
	    	PubCA				= (CertificateFactory.getInstance( "X.509" )).generateCertificate( bis ).getPublicKey();
	    	ficherocacert.close();
			HabCacheCertificado = true;
		}
		else if( cad.equals("0") ) {
			HabCacheCertificado = false;
		}
		RutaCache = ini.ObtenerValor( "FNMTVerif", "RutaCache" );
		cad = ini.ObtenerValor( "FNMTVerif", "GenerarLog" );
		if( cad.equals("1") ) {
			GenerarLog = true;
		}
		else if( cad.equals("0") ) {
			GenerarLog = false;
		}

		if( GenerarLog ) {

			rutafich  = RutaCache + ini.ObtenerValor( "FNMTVerif", "FicheroLog" );
            File log = new File( rutafich );

			if( log.exists() ) {
				if( log.canWrite() ) {
					fnmtlog = new FNMTVerifLog( rutafich, GenerarLog );
				}
				else {
					throw new SecurityException( "El fichero de Log ["+
								     rutafich+
								     "] no tiene permisos de escritura" );
				}
			} else {
				System.out.println( "El fichero de Log ["+
								    rutafich+
								    "] no existe. Se procede a su creacion" );
				if( log.createNewFile() ) {
					fnmtlog = new FNMTVerifLog( rutafich, GenerarLog );
				}
				else {
					throw new SecurityException( "El fichero de Log ["+
												 rutafich+
												 "] no pudo ser creado" );
				}

			}
		}
		else {
			fnmtlog = new FNMTVerifLog( cad, GenerarLog );
		}

		// Tratamiento de la sección [OIDTable]
		NomAtrsFNMT = ini.ObtenerSeccionCompleta( "OIDTable" );
		if( NomAtrsFNMT != null ) {
			NumAtrsFNMT = NomAtrsFNMT.size();
		}
		else {
			fnmtlog.annadeEvento( "FNMTVerifINI.FNMTVerifINI()", "No se ha encontrado la seccion" );
		}
	}
	
	/**
	 * Returns the entry for atributo. When the table is absent or lacks the key, it logs the miss
	 * and returns CadenaVacia; writing the log may throw IOException.
	 */
	public String ValorAtributoFNMT( String atributo ) throws FileNotFoundException, IOException {
		if( NomAtrsFNMT == null ) {
			fnmtlog.annadeEvento( "FNMTVerifINI.ValorAtributoFNMT()",
								  "No existen atributos de la FNMT" );
			return CadenaVacia;
		}
		else if( !NomAtrsFNMT.containsKey(atributo) ) {
			fnmtlog.annadeEvento( "FNMTVerifINI.ValorAtributoFNMT()",
								  atributo+" no es un atributos de la FNMT" );
			return CadenaVacia;                  
		}
		else {
			return (String)NomAtrsFNMT.get(atributo);
		}
	}
	
	/**
	 * Walks the values in Hashtable enumeration order, which is not the order of the input, and
	 * returns the one at posicion. A negative posicion passes the range check but never matches
	 * cont, so it yields CadenaVacia with no log entry.
	 */
	public String ValorAtributoFNMT( int posicion ) throws FileNotFoundException, IOException {
		if( NomAtrsFNMT == null ) {
			fnmtlog.annadeEvento( "FNMTVerifINI.ValorAtributoFNMT()",
					"No existen atributos de la FNMT" );
			return CadenaVacia;
		}
		else if( posicion >= NumAtrsFNMT ) {
			fnmtlog.annadeEvento( "FNMTVerifINI.ValorAtributoFNMT()",
									"Indice fuera de rango" );
			return CadenaVacia;
		}
		else {
				int cont = 0;
				Enumeration enumera = NomAtrsFNMT.elements();
				while( enumera.hasMoreElements() ) {
					String valor = (String)enumera.nextElement();
					if( cont == posicion ) {
						return valor;
					}
					cont++;
				}
			return CadenaVacia;
		}		
	}
	
	/**
	 * Same walk and edge cases as the positional ValorAtributoFNMT, over the keys instead of the
	 * values.
	 */
	public String NombreAtributoFNMT( int posicion ) throws FileNotFoundException, IOException {
		if( NomAtrsFNMT == null ) {
			fnmtlog.annadeEvento( "FNMTVerifINI.NombreAtributoFNMT()",
										"No existen atributos de la FNMT" );
			return CadenaVacia;
		}
		else if( posicion >= NumAtrsFNMT ) {
			fnmtlog.annadeEvento( "FNMTVerifINI.NombreAtributoFNMT()",
										"Indice fuera de rango" );
			return CadenaVacia;                  
		}
		else {
			int cont = 0;
			Enumeration enumera = NomAtrsFNMT.keys();
			while( enumera.hasMoreElements() ) {
				String nombre = (String)enumera.nextElement();
				if( cont == posicion ) {
					return nombre;
				}
				cont++;
			}
			return CadenaVacia;
		}		
	}
	
	public int NumAtributos() {
		return NumAtrsFNMT;
	}
	
	public String InitialContext() {
		return InitialContext;
	}
	
	public String Server() {
		return Server;
	}
	
	public String Port() {
		return Port;
	}
	
	public String Referral() {
		return Referral;
	}
	
	public String SecurityAutentication() {
		return SecurityAutentication;
	}
	
	public String SecurityPrincipal() {
		return SecurityPrincipal;
	}
	
	public String SecurityCredentials() {
		return SecurityCredentials;
	}
	
	public boolean HabCacheCertificado() {
		return HabCacheCertificado;
	}
	
	public String RutaCache() {
		return RutaCache;
	}
	
	public String CodCRL() {
		return CodCRL;
	}
	
	/**
	 * Returns the live table, so caller changes affect later lookups while NumAtrsFNMT keeps its
	 * constructor value.
	 */
	public Hashtable NomAtrsFNMT() {
		return NomAtrsFNMT;
	}
	
	/**
	 * Null unless HabCacheCertifCA was "1".
	 */
	public PublicKey PubCA() {
		return PubCA;
	}
	
	public String CrlNotarios() {
		return CrlNotarios;
	}    
}
