/*
 * Reads the configuration once from the ini file named by the first argument, then handles each
 * remaining argument as a certificate file in PEM or DER. Each certificate is parsed, wrapped with
 * the shared configuration in an FNMTVerifCert, loaded with CargaCert, and only then queried for
 * serial number, subject, issuer, email, FNMT attributes, validity dates and revocation status. A
 * failure on one certificate is printed and the loop moves on to the next.
 */
package es.allalia.verifcert;

import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Ejemplo de uso: verifica uno o varios certificados de cliente.
 * Uso: EjemploVerifCert fichero.ini certificado [certificado ...]  (PEM o DER)
 */
public class EjemploVerifCert
{
	public static void main(String[] args) throws Exception
	{
		// At least the ini path and one certificate are needed; with fewer, only the usage line is
		// printed.
		if(args.length<2)
		{
			System.out.println("Uso: EjemploVerifCert fichero.ini certificado [certificado ...]");
			return;
		}
		FNMTVerifINI fnmtINI=new FNMTVerifINI(args[0]);
		// One factory serves every certificate in the loop.
		CertificateFactory cf=CertificateFactory.getInstance("X.509");
		for(int i=1;i<args.length;i++)
		{
			System.out.println("Certificado: "+args[i]);
			try
			{
				FileInputStream in=new FileInputStream(args[i]);
				X509Certificate ClientCert=(X509Certificate)cf.generateCertificate(in);
				in.close();
				FNMTVerifCert fnmtCert=new FNMTVerifCert(fnmtINI,ClientCert);
				fnmtCert.CargaCert();
				// The serial number prints in hexadecimal, so 1234 prints as 4d2.
				System.out.println("  Numero de serie: "+fnmtCert.NumeroSerie().toString(16));
				System.out.println("  Titular: "+fnmtCert.titular());
				System.out.println("  Emisor: "+fnmtCert.emisor());
				System.out.println("  Email: "+fnmtCert.email());
				System.out.println("  Atributos FNMT: "+fnmtCert.AtrbFNMT());
				System.out.println("  Valido desde: "+fnmtCert.fechaInicioValidez()+" hasta: "+fnmtCert.fechaFinValidez());
				// errorConstr is checked first because, when it is set, the CRL was not found and
				// isRevocado gives no usable answer.
				if(fnmtCert.errorConstr)
					System.out.println("  No se ha encontrado la CRL");
				else if(fnmtCert.isRevocado())
					System.out.println("  Revocado: "+fnmtCert.motivo()+", el "+fnmtCert.fechaRevocacion());
				else
					System.out.println("  No revocado");
			}
			catch(Exception e)
			{
				System.out.println("  Error: "+e);
			}
		}
	}
}
