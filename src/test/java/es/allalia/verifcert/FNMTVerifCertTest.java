/*
 * Tests configuration loading and certificate verification against an in-memory LDAP directory
 * and, for CRL downloads, a local HTTP server. The directory starts once per class on a free
 * loopback port and is loaded from directorio.ldif. Each test builds its ini by rewriting the
 * distributed FNMTVerif.ini so Port, RutaCache and RutaCertCA point at the directory, the
 * temporary folder and the test resources, then applies its own key changes. The directory is
 * shared, so the hex-encoded values stored by verificaConDirectorioHex stay there for any test
 * that runs after it.
 */
package es.allalia.verifcert;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

public class FNMTVerifCertTest
{
	static final String RECURSOS="src/test/resources/";
	static final String DN_CA="ou=FNMT Clase 2 CA,o=FNMT,c=ES";
	static final String DN_CRL="cn=CRL1,"+DN_CA;
	static InMemoryDirectoryServer directorio;

	@Rule public TemporaryFolder tmp=new TemporaryFolder();

	@BeforeClass public static void arrancaDirectorio() throws Exception
	{
		// UTC keeps expected date strings such as "11 December 2026" from shifting with the host
		// time zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		InMemoryDirectoryServerConfig config=new InMemoryDirectoryServerConfig("c=ES");
		// These bind credentials match the SecurityPrincipal and SecurityCredentials that
		// configuracionDesdeTabla passes.
		config.addAdditionalBindCredentials("cn=admin","clave");
		// Port 0 lets the system pick a free port, which ini() later reads back with
		// getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP",InetAddress.getLoopbackAddress(),0,null));
		directorio=new InMemoryDirectoryServer(config);
		directorio.importFromLDIF(true,RECURSOS+"directorio.ldif");
		directorio.startListening();
	}

	@AfterClass public static void paraDirectorio()
	{
		directorio.shutDown(true);
	}

	// El FNMTVerif.ini que se distribuye, apuntando al directorio y a la carpeta temporal, con los cambios dados
	String ini(String... cambios) throws Exception
	{
		String texto=new String(Files.readAllBytes(Paths.get("FNMTVerif.ini")));
		// The base values are applied before the test's changes, so a test can override any of
		// them.
		String[] base={"Port",""+directorio.getListenPort(),"RutaCache",tmp.getRoot()+"/","RutaCertCA",RECURSOS};
		String[][] todos={base,cambios};
		// Each key is matched as the start of any line, as in "(?m)^Port=.*$", and every matching
		// line is rewritten. A key absent from the file leaves the text unchanged.
		// quoteReplacement keeps $ or \ in a value, for example in a path, from being read as a
		// group reference.
		for(String[] lista:todos)
			for(int i=0;i<lista.length;i+=2)
				texto=texto.replaceAll("(?m)^"+lista[i]+"=.*$",Matcher.quoteReplacement(lista[i]+"="+lista[i+1]));
		// The file lives in the temporary folder, which the rule deletes after each test.
		File fichero=tmp.newFile();
		Files.write(fichero.toPath(),texto.getBytes());
		return fichero.getPath();
	}

	static X509Certificate cert(String nombre) throws Exception
	{
		try(FileInputStream in=new FileInputStream(RECURSOS+nombre)) {
			return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * Exceptions from CargaCert propagate, which lets tests check them with assertThrows.
	 */
	static FNMTVerifCert verifica(FNMTVerifINI fnmtINI,String nombre) throws Exception
	{
		FNMTVerifCert fnmtCert=new FNMTVerifCert(fnmtINI,cert(nombre));
		fnmtCert.CargaCert();
		return fnmtCert;
	}

	static void compruebaRevocado(FNMTVerifCert fnmtCert)
	{
		assertTrue(fnmtCert.isRevocado());
		assertEquals("clave comprometida",fnmtCert.motivo());
		// These expectations match revocado.pem against crl1.crl.
		assertEquals("11 December 2026",fnmtCert.fechaRevocacion());
	}

	@Test public void configuracionDesdeIni() throws Exception
	{
		// The value "bin" is expected back as "BIN". With HabCacheCertifCA=1, the CA key is read
		// from a file under RutaCertCA and must equal the key of ca.pem.
		FNMTVerifINI fnmtINI=new FNMTVerifINI(ini("CodCRL","bin","HabCacheCertifCA","1","crl","http://localhost/crl1.crl"));
		assertEquals("localhost",fnmtINI.Server());
		assertEquals(""+directorio.getListenPort(),fnmtINI.Port());
		assertEquals("BIN",fnmtINI.CodCRL());
		assertEquals(cert("ca.pem").getPublicKey(),fnmtINI.PubCA());
		assertEquals("http://localhost/crl1.crl",fnmtINI.CrlNotarios());
		assertEquals("NIF",fnmtINI.ValorAtributoFNMT("1.3.6.1.4.1.5734.1.4"));
		// Four attributes are mapped; an unmapped OID or an index past the end gives "".
		assertEquals(4,fnmtINI.NumAtributos());
		assertEquals("",fnmtINI.ValorAtributoFNMT("2.5.4.3"));
		assertEquals("",fnmtINI.NombreAtributoFNMT(4));
		assertEquals("",new LeerFicherosIni("FNMTVerif.ini").ObtenerValor("ConfigNotarios","Server"));
		// With the CA cache enabled, a missing CA file makes the constructor itself fail.
		assertThrows(FileNotFoundException.class,()->new FNMTVerifINI(ini("HabCacheCertifCA","1","FicheroCertCA","noexiste.pem")));
	}

	@Test public void configuracionDesdeTabla() throws Exception
	{
		// Keys take the form Section.Key. Only one OID is mapped, so AtrbFNMT returns only NIF.
		String[] claves={"ConfigNotarios.crl","","LDAPSettings.InitialContext","com.sun.jndi.ldap.LdapCtxFactory",
			"LDAPSettings.Server","localhost","LDAPSettings.Port",""+directorio.getListenPort(),"LDAPSettings.Referral","ignore",
			"LDAPSettings.SecurityAutentication","simple","LDAPSettings.SecurityPrincipal","cn=admin",
			"LDAPSettings.SecurityCredentials","clave","LDAPSettings.CodCRL","BIN","FNMTVerif.HabCacheCertifCA","0",
			"FNMTVerif.RutaCache",tmp.getRoot()+"/","FNMTVerif.GenerarLog","0","OIDTable.1.3.6.1.4.1.5734.1.4","NIF"};
		Hashtable datos=new Hashtable();
		for(int i=0;i<claves.length;i+=2)
			datos.put(claves[i],claves[i+1]);
		FNMTVerifCert fnmtCert=verifica(new FNMTVerifINI(datos),"valido.pem");
		assertEquals(Map.of("NIF","12345678Z"),fnmtCert.AtrbFNMT());
		assertFalse(fnmtCert.isRevocado());
	}

	@Test public void verificaConDirectorioBinario() throws Exception
	{
		FNMTVerifINI fnmtINI=new FNMTVerifINI(ini());
		FNMTVerifCert fnmtCert=verifica(fnmtINI,"valido.pem");
		// 0x4d2 is serial number 1234.
		assertEquals(BigInteger.valueOf(0x4d2),fnmtCert.NumeroSerie());
		assertEquals("CN=NOMBRE ESPANOL JUAN - NIF 12345678Z, OU=500000000, OU=FNMT Clase 2 CA, O=FNMT, C=ES",fnmtCert.titular());
		assertEquals("OU=FNMT Clase 2 CA, O=FNMT, C=ES",fnmtCert.emisor());
		assertEquals("1 January 2026",fnmtCert.fechaInicioValidez());
		assertEquals("1 January 2126",fnmtCert.fechaFinValidez());
		assertEquals("juan@example.es",fnmtCert.email());
		assertEquals(Map.of("NOMBRE","JUAN","APELLIDO1","ESPANOL","NIF","12345678Z"),fnmtCert.AtrbFNMT());
		assertFalse(fnmtCert.isRevocado());
		compruebaRevocado(verifica(fnmtINI,"revocado.pem"));
	}

	@Test public void verificaConDirectorioHex() throws Exception
	{
		// Both attributes are replaced with "{ASN}" followed by the hex of the DER bytes, the form
		// read when CodCRL is HEX.
		directorio.modify(DN_CA,new Modification(ModificationType.REPLACE,"cACertificate","{ASN}"+HexFormat.of().formatHex(cert("ca.pem").getEncoded())));
		directorio.modify(DN_CRL,new Modification(ModificationType.REPLACE,"certificateRevocationList","{ASN}"+HexFormat.of().formatHex(Files.readAllBytes(Paths.get(RECURSOS+"crl1.crl")))));
		compruebaRevocado(verifica(new FNMTVerifINI(ini("CodCRL","HEX")),"revocado.pem"));
	}

	@Test public void verificaConCacheYCrlPorHttp() throws Exception
	{
		byte[] lista=Files.readAllBytes(Paths.get(RECURSOS+"crl1.crl"));
		// A one-element array lets the handler lambda record the requested URI.
		String[] pedida={""};
		HttpServer web=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),0),0);
		web.createContext("/crl1.crl",h->{
			pedida[0]=h.getRequestURI().toString();
			h.sendResponseHeaders(200,lista.length);
			h.getResponseBody().write(lista);
			h.close();
		});
		web.start();
		// The previous proxy selector is restored in finally, so later tests do not route through
		// the local server.
		ProxySelector anterior=ProxySelector.getDefault();
		try {
			String url="http://localhost:"+web.getAddress().getPort()+"/crl1.crl";
			// With the crl key set, the CRL is fetched from the local server.
			compruebaRevocado(verifica(new FNMTVerifINI(ini("HabCacheCertifCA","1","crl",url)),"revocado.pem"));
			// El punto de distribucion del certificado (http://crl.example.es/crl1.crl) se sirve a traves del servidor local
			ProxySelector.setDefault(new ProxySelector() {
				public List<Proxy> select(URI uri) { return List.of(new Proxy(Proxy.Type.HTTP,web.getAddress())); }
				public void connectFailed(URI uri,SocketAddress sa,java.io.IOException e) {}
			});
			// No crl key is given here, so the certificate's own distribution point is used; the
			// proxy sends the request to the local server.
			assertFalse(verifica(new FNMTVerifINI(ini("HabCacheCertifCA","1")),"http.pem").isRevocado());
			// Through an HTTP proxy, the request line carries the full URL, so the handler sees
			// the distribution point exactly.
			assertEquals("http://crl.example.es/crl1.crl",pedida[0]);
		} finally {
			ProxySelector.setDefault(anterior);
			web.stop(0);
		}
	}

	@Test public void erroresDeVerificacion() throws Exception
	{
		FNMTVerifINI fnmtINI=new FNMTVerifINI(ini("HabCacheCertifCA","1"));
		// An expired certificate and one signed by a different key fail in CargaCert with distinct
		// exceptions.
		assertThrows(CertificateExpiredException.class,()->verifica(fnmtINI,"caducado.pem"));
		assertThrows(SignatureException.class,()->verifica(fnmtINI,"otraclave.pem"));
	}

	@Test public void numeroDeSerieDecodificado() throws Exception
	{
		// CertificadoASN parses the certificate's toString text; serial 1234 comes back as the
		// even-length hex string "04d2".
		assertEquals("04d2",new CertificadoASN(cert("valido.pem").toString(),new Hashtable()).serialNumber());
	}

	@Test public void registroDeEventos() throws Exception
	{
		File log=new File(tmp.getRoot(),"FNMTVerif.log");
		// GenerarLog=0 writes no log. The distributed default does log, and that run writes
		// exactly one timestamped line for the CA cache lookup.
		assertThrows(CertificateExpiredException.class,()->verifica(new FNMTVerifINI(ini("HabCacheCertifCA","1","GenerarLog","0")),"caducado.pem"));
		assertFalse(log.exists());
		assertThrows(CertificateExpiredException.class,()->verifica(new FNMTVerifINI(ini("HabCacheCertifCA","1")),"caducado.pem"));
		List<String> lineas=Files.readAllLines(log.toPath());
		assertEquals(1,lineas.size());
		assertTrue(lineas.get(0),lineas.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d FNMTVerifCert\\.CargaCert\\(\\):\tBuscamos el certicado de la CA en la cache"));
	}
}
