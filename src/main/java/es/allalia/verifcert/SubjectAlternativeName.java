package es.allalia.verifcert;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Clase SubjectAlternativeName
 * Metodos para la obtencion de los datos contenidos en el Nombre Alternativo del Sujeto 
 */
public class SubjectAlternativeName extends ExtensionASNCert{
    
    String  email;
    /**
     * atributos de la FNMT almacenados en el nombre alternativo
     *String  Clave        ->  Nombre del atributo
     *String  Valor        ->  Valor del atributo
     */
    Hashtable AtrbFNMT = null;
    
    /**
     * Constructor de la clase sin parametros. 
     */
    public SubjectAlternativeName() {
    email   = "";
        AtrbFNMT = new Hashtable();
    }


    /**
     * Constructor que extrae los datos de la cadena ASNRecibido
     * llamando a ObtenerDatos()
     * @param ASNRecibido cadena con el nombre alternativo del sujeto
     * @param oidAtrb tabla que relaciona cada OID con el nombre del atributo
     */
    public SubjectAlternativeName( String ASNRecibido, Hashtable oidAtrb) {
    email         = "";
        AtrbFNMT = new Hashtable();
        ObtenerDatos( ASNRecibido, oidAtrb );
    }
    
    /**
     * Obtencion de los datos encontrados en la cadena
     * @param ASNRecibido cadena con el nombre alternativo del sujeto
     * @param oidAtrb tabla que relaciona cada OID con el nombre del atributo
     */
    void ObtenerDatos( String ASNRecibido, Hashtable oidAtrb ) {
    String    Buff = "";
        String  OID;
        int     i = 0, oid = 0, longitud;
        // Entries are split on commas, so a comma inside a value also splits it.
        StringTokenizer atributos = new StringTokenizer(ASNRecibido, ",");
        
        while (atributos.hasMoreTokens()){            
        Buff = atributos.nextToken().trim();               
            i = oid = 0;
        // The last entry must contain "]", and everything from it on is dropped: "OID.1.2.3=ABC]"
        // becomes "OID.1.2.3=ABC". Without "]", substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        if(!atributos.hasMoreTokens())
        Buff = Buff.substring(0, Buff.indexOf("]")).trim();
            
        longitud = Buff.length();
         
        // se busca primero la cadena RFC822Name:
        if( (i = Buff.length()) > 0 ) {
        // Checked first, so an entry holding both markers counts as the email. 11 is the length of
        // "RFC822Name:". A later email entry overwrites an earlier one.
        if((oid = Buff.indexOf("RFC822Name:")) >= 0 ) {
                email = Buff.substring(oid+11,i).trim();
        }
        else if( ((oid = Buff.indexOf("OID.")) >= 0) && ((i = Buff.indexOf("=")) > 0)) {
            OID = Buff.substring(oid+4,i);
        if(oidAtrb.containsKey(OID)) {
                // Stored under the attribute name taken from oidAtrb. OIDs missing from it are
                // skipped, and a repeated name overwrites the earlier value.
                AtrbFNMT.put(oidAtrb.get(OID), Buff.substring(i+1,longitud).trim());
            }
        }
        }
        }
    }

    
    /**
     * Metodo que devuelve la cadena dentro del atributo Email
     * @return direccion de correo del nombre alternativo
     */
    public String Email() {
	return email;
    }
    
    /**
     * Devuelve la tabla de atributos de FNMT
     * @return tabla de atributos de la FNMT
     */
    public Hashtable AtrbFNMT() {
    return AtrbFNMT;
    }
}
