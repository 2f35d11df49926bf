/*
 * Reads values from an INI-style text file whose path is fixed at construction. Each call reopens
 * the file and scans it from the top. A line starting with "[section]" opens the section, and the
 * next line starting with "[" ends it. Nothing is cached, so every lookup reads the file up to the
 * end of the section.
 */
package es.allalia.verifcert;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class LeerFicherosIni {

    String    FicheroIni;


    public LeerFicherosIni( String rutafich ) {
	FicheroIni = rutafich;
    }

	/**
	 * Returns the text after the first '=' on the first section line whose left side equals
	 * variable exactly. Nothing is trimmed, so "Port = 389" does not match Port. Returns "" when
	 * the section or the key is absent.
	 */
	public String ObtenerValor( String seccion, String variable ) throws FileNotFoundException, IOException {
		BufferedReader		flujoFichero;
		FileReader			    ficherIni;
		String				        linealeida;
		boolean				        valoresSeccion	= false;
		int				            indiceIgual = 0;		// Indice de la posicion del primer igual en la cadena.
		String			        VarSeccion = "", valorvar = "";
		
		ficherIni	 = new FileReader( FicheroIni );
		
		flujoFichero = new BufferedReader( ficherIni );
		while( ((linealeida  = flujoFichero.readLine()) != null ) ) { 

			if( valoresSeccion && linealeida.startsWith("[") ) {
				break;
			}
			if( linealeida.startsWith("["+seccion+"]") ) {
				valoresSeccion = true;
			}

			if( valoresSeccion ) {
				indiceIgual = linealeida.indexOf("=",0);

				if( indiceIgual != -1 ) {								
					VarSeccion  = linealeida.substring(0, indiceIgual);
					if( VarSeccion.equals(variable) ) {			    	
						valorvar = linealeida.substring(indiceIgual+1);
						flujoFichero.close();
						ficherIni.close();
						return valorvar;
					}
				}				
		    	}
		}
		flujoFichero.close();
		ficherIni.close();
		return "";
		
	}

	/**
	 * Splits each section line on '=' with StringTokenizer, which skips empty tokens. For example,
	 * "a=b=c" stores b -> a, "=x" stores "" -> x, and a blank line stores "" -> "". A later line
	 * with the same value replaces the earlier one.
	 */
	public Hashtable ObtenerSeccionCompleta( String seccion ) throws FileNotFoundException, IOException {
		BufferedReader		flujoFichero;
		FileReader			    ficherIni;
		String				        linealeida;
		boolean				        valoresSeccion	= false;
		String			        nomvar = "", valorvar = "";
		Hashtable           seccompleta = new Hashtable();
		StringTokenizer     tokens;
		
		ficherIni	 = new FileReader( FicheroIni );
		
		flujoFichero = new BufferedReader( ficherIni );
		while( ((linealeida  = flujoFichero.readLine()) != null ) ) { 

			if( valoresSeccion == true && linealeida.startsWith("[") ) {
				break;
			}
			if( linealeida.startsWith("["+seccion+"]") ) {
				valoresSeccion = true;
			}

			if( valoresSeccion == true && !linealeida.startsWith("[") ) {
				tokens = new StringTokenizer(linealeida, "=");
				nomvar = "";
				valorvar = "";
				if( tokens.hasMoreTokens() ) {
					nomvar = tokens.nextToken();
				}
				if( tokens.hasMoreTokens() ) {
					valorvar = tokens.nextToken();
				}
				// La tabla se indexa por el valor de cada variable
				seccompleta.put( valorvar, nomvar );
		    	}
		}
		flujoFichero.close();
		ficherIni.close();
		return seccompleta;		
	}
 
}
