/*
 * Appends timestamped event lines to a log file and does nothing when disabled. FNMTVerifINI
 * creates it and sends its messages here.
 */
package es.allalia.verifcert;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FNMTVerifLog {

    String    FicheroLog;
    boolean   annadir;


    public FNMTVerifLog( String rutafich, boolean a ) {
	FicheroLog = rutafich;
	annadir    = a;
    }
    
    /**
     * Opens the file in append mode on every call, writes one line made of the timestamp, origen,
     * a colon, a tab and mensaje, then closes it. Being synchronized, concurrent calls on one
     * instance do not interleave lines.
     */
    synchronized public void annadeEvento( String origen, String mensaje ) throws IOException {
	if( annadir ) {
	    String    evento = "", hora;
	    FileWriter fichero;
	    BufferedWriter buferfich;
			

	    fichero    = new FileWriter( FicheroLog, true );
	    SimpleDateFormat formato = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss ");
	    hora       = formato.format( new Date() );
	    evento     = hora + origen + ":\t" + mensaje;
	    buferfich  = new BufferedWriter (fichero);
	    buferfich.write( evento, 0, evento.length() );
	    buferfich.newLine();
	    buferfich.close();
	}
    }
    
    public String FicheroLog() {
	return FicheroLog;
    }
}
