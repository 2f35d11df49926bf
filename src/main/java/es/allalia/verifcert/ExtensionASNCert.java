package es.allalia.verifcert;

/**
 * Clase ExtensionASNCert
 * Extension de un certificado tal como la decodifica CertificadoASN
 */
public class ExtensionASNCert {

    String  nombre;     // Nombre de la extension
    String  valor;      // Texto de la extension
    String  OID;        // Identificador de objeto de la extension
    boolean critica;    // Criticidad de la extension

    /**
     * Constructor de la clase sin parametros.
     */
    public ExtensionASNCert() {
	// Empty strings, not null, so a blank extension can be printed or compared; the other
	// constructor keeps whatever it is given, null included.
	nombre  = "";
	valor   = "";
	OID     = "";
	critica = false;
    }

    /**
     * @param nombre nombre de la extension
     * @param valor texto de la extension
     * @param OID identificador de objeto de la extension
     * @param critica criticidad de la extension
     */
    public ExtensionASNCert( String nombre, String valor, String OID, boolean critica ) {
	this.nombre  = nombre;
	this.valor   = valor;
	this.OID     = OID;
	this.critica = critica;
    }
}
