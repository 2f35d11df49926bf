/*
 * Turns the text of an X.509 certificate's toString() into plain string fields, reading it line by
 * line. The constructor stores that text and the OID-to-name table, sets every field to an empty
 * value and then calls ObtenerCert. ObtenerCert takes the header values from known line prefixes
 * and gathers the extensions block. It passes that block to ObtenerExtensiones, which splits it
 * into numbered extensions, builds the subject alternative name and derives the CRL location. The
 * getters return whatever those two passes left, so the object is complete once construction
 * returns.
 */
package es.allalia.verifcert;

import java.util.Hashtable;

public class CertificadoASN
{
  String Cert;
  Hashtable OIDName;
  String version;
  String subject;
  String sigAlgoritmos;
  String key;
  String validity;
  String issuer;
  String serialNumber;
  String Algoritm;
  String signature;
  java.util.Vector certExt;
  SubjectAlternativeName SubAltName;
  String crl;
  int numExt;

  public CertificadoASN(String certificado,Hashtable OIDName){
    this.Cert=certificado;
    this.OIDName=OIDName;
    this.version="";
    this.subject="";
    this.sigAlgoritmos="";
    this.key="";
    this.validity="";
    this.issuer="";
    this.serialNumber="";
    this.Algoritm="";
    this.signature="";
    this.SubAltName=new SubjectAlternativeName();
    this.crl="";
    this.certExt=new java.util.Vector();
    this.numExt=0;
    ObtenerCert();
  }
  
  /**
   * Each header value is the second ":"-separated token of its trimmed line, so it keeps the space
   * after the colon and loses any text after a second colon: "Version: V3" yields " V3".
   */
  void ObtenerCert(){
    String strExt="";
    // While this is 1, every line is copied into strExt. The "Certificate Extensions:" line sets
    // it and is kept itself, and any other known header clears it.
    int Flag_Ext=0;
    String token=null;
    java.util.StringTokenizer st=new java.util.StringTokenizer(this.Cert,"\n");
    while(st.hasMoreTokens()){
      token=st.nextToken().trim();
      if(token.startsWith("Version:")){
	Flag_Ext=0;
	java.util.StringTokenizer st1=new java.util.StringTokenizer(token,":");
	if(st1.hasMoreTokens()){
	  st1.nextToken();
	  this.version=st1.nextToken();
	}
      }else if(token.startsWith("Subject:")){
	Flag_Ext=0;
	java.util.StringTokenizer st1=new java.util.StringTokenizer(token,":");
	if(st1.hasMoreTokens()){
	  st1.nextToken();
	  this.subject=st1.nextToken();
	}
      }else if(token.startsWith("Signature Algorithm")){
	Flag_Ext=0;
	java.util.StringTokenizer st1=new java.util.StringTokenizer(token,":");
	if(st1.hasMoreTokens()){
	  st1.nextToken();
	  this.sigAlgoritmos=st1.nextToken();
	}
      }else if(token.startsWith("Key:")){
	Flag_Ext=0;
	java.util.StringTokenizer st1=new java.util.StringTokenizer(token,":");
	if(st1.hasMoreTokens()){
	  st1.nextToken();
	  this.key=st1.nextToken();
	}
      }else if(token.startsWith("Validity:")){
	Flag_Ext=0;
	java.util.StringTokenizer st1=new java.util.StringTokenizer(token,"[");
	if(st1.hasMoreTokens()){
	  st1.nextToken();
	  // The range spans two lines. The text after the first "[" is joined to the next line, which
	  // is taken from st here, and the last character is cut: "Validity: [From: A," followed by
	  // "To: B]" gives "From: A,To: B".
	  String temp=st1.nextToken()+st.nextToken().trim();
	  this.validity=temp.substring(0,temp.length()-1);
	}
      }else if(token.startsWith("Issuer:")){
	Flag_Ext=0;
	java.util.StringTokenizer st1=new java.util.StringTokenizer(token,":");
	if(st1.hasMoreTokens()){
	  st1.nextToken();
	  this.issuer=st1.nextToken();
	}
      }else if(token.startsWith("SerialNumber:")){
	Flag_Ext=0;
	java.util.StringTokenizer st1=new java.util.StringTokenizer(token,":");
	if(st1.hasMoreTokens()){
	  st1.nextToken();
	  // Both layouts end as bare hex. "[    04d2]" is unbracketed and trimmed, while for
	  // "SerialNumber: 04:d2" everything after the 13-character prefix is taken and its colons
	  // removed, giving "04d2".
	  String aux= st1.nextToken().trim();
	  if(aux.startsWith("[")){ // [    04d2]
	    this.serialNumber=aux.substring(1,aux.length()-1).trim();
	  }else{ // 04:d2
	    this.serialNumber=token.substring(13).replaceAll(":","").trim();
	  }
	}
      }else if(token.startsWith("Certificate Extensions:")){
	Flag_Ext=1;
      }else if(token.startsWith("Algorithm:")){
	Flag_Ext=0;
	java.util.StringTokenizer st1=new java.util.StringTokenizer(token,":");
	if(st1.hasMoreTokens()){
	  st1.nextToken();
	  this.Algoritm=st1.nextToken();
	}
      }else if(token.startsWith("Signature:")){
	Flag_Ext=0;
      }
      if(Flag_Ext !=0){
	strExt=strExt+"\n"+token;
      }
    }
    ObtenerExtensiones(strExt);
  }
  
  void ObtenerExtensiones(String Ext){
    java.util.StringTokenizer st=null;
    java.util.Vector exten=new java.util.Vector();
    st=new java.util.StringTokenizer(Ext,"\n");
    // A line opens a new extension only if it starts with "[" plus this counter, so headers must
    // come in order 1, 2, 3.
    int numExten=1;
    String OI="";
    String SN1="";
    String SN2="";
    // Holds a line that the CRL loop below already took from st, so the next pass handles it
    // instead of reading a new one.
    String nTokenLineaAnterior="";
    boolean critical=false;
 
    while(st.hasMoreTokens()){
      String nToken="";
      if(!nTokenLineaAnterior.equals("")){
	nToken=nTokenLineaAnterior;
	nTokenLineaAnterior="";
      }else{
	nToken=st.nextToken().trim();
      }
      if(nToken.startsWith("Certificate Extensions")){
	//Hay extensiones
	java.util.StringTokenizer st3=new java.util.StringTokenizer(nToken,":");
	if(st3.hasMoreTokens()){
	  st3.nextToken();
	  String auxNumExt=st3.nextToken().trim();
	  numExt=Integer.parseInt(auxNumExt);
	}
      }else if(numExt >0){
	if(nToken.startsWith("["+numExten+"]")){
	  //empieza una extension
	  if(!SN1.equals("")){
	    exten.add(new ExtensionASNCert(SN1,SN2,OI,critical));
	    SN1="";
	    SN2="";
	    critical=false;
	  }
	  numExten++;
	  int jo=nToken.indexOf("ObjectId");
	  int jc=nToken.indexOf("Criticality");
	  OI=nToken.substring(jo+9,jc-1);
	}else{
	  if(SN1.equals("")){
	    java.util.StringTokenizer st4=new java.util.StringTokenizer(nToken,"[");
	    if(st4.hasMoreTokens()){ // Nombre de la Extension
	      SN1=st4.nextToken().trim();
	    }else{
	      SN1="unknown";
	    }
	  }else{
	    if(OI.trim().equals("2.5.29.17")){//SubjectAlternativeName
	      SN2=SN2+", "+nToken; // el nombre puede ocupar varias lineas
	      if(nToken.endsWith("]")){
		SubAltName=new SubjectAlternativeName(SN2,OIDName);
	      }
	    }else if(OI.trim().equals("2.5.29.31")&&nToken.startsWith("[DistributionPoint:")){//CRL
	      // Takes the next line directly and strips a leading "[" or "[URIName: " and a trailing
	      // "]", so "[URIName: abc]" becomes "abc".
	      crl=st.nextToken().replaceAll("^\\[(URIName: )?|\\]$","");
	    }else if(OI.trim().equals("2.5.29.31")&&!nToken.startsWith("]")){//CRL
	      SN2="";
	      boolean Final=false;
	      String auxSN4="";
	      String auxSN5="";
	      String auxSN6="";
	      String auxSN7="";
	      // Reads raw lines until it meets an empty line, a "]" or a line starting with "[". That
	      // last kind is saved in nTokenLineaAnterior so the outer loop still sees it.
	      while(st.hasMoreTokens()&&!Final){
				
		String aux1=st.nextToken();
		if(!aux1.equals("")&&!aux1.equals("]")){
		  if(!aux1.startsWith("[")){
		    // Only the last 16 characters of each line are kept, with a space added back if
		    // trimming shortened them. The joined text is then split at sepCRL into up to four
		    // pieces: auxSN7, auxSN6, auxSN5, auxSN4.
		    String aux2=aux1.substring(aux1.length()-16,aux1.length()).trim();
		    if(aux2.length()<16){
		      aux2+=" ";
		    }
		    SN2=SN2+aux2;
		    SN2=SN2.replaceAll(sepCRL,comodin);
		    java.util.StringTokenizer st1=
		      new java.util.StringTokenizer(SN2,comodin);
		    if(st1.hasMoreTokens()){								
		      auxSN7=st1.nextToken();										
		    }
		    if(st1.hasMoreTokens()){																
		      auxSN6=st1.nextToken();									
		    }
		    if(st1.hasMoreTokens()){								
		      auxSN5=st1.nextToken();										
		    }
		    if(st1.hasMoreTokens()){												
		      auxSN4=st1.nextToken();									
		    }else{
		      // With only three pieces, the third becomes the common name and auxSN5 is emptied,
		      // which picks the form without "ou=" below.
		      auxSN4=auxSN5;
		      auxSN5="";
		    }
		  }else{
		    Final=true;
		    if(aux1.startsWith("[")){
		      nTokenLineaAnterior=aux1;
		    }else{
		      nTokenLineaAnterior="";
		    }
		  }
		}else{
		  Final=true;
		}
	      }
	      // Builds "cn=...,ou=...,o=...,c=..." and drops the last two characters of each ou, o and
	      // c piece. FNMTVerifCert reads this as an LDAP name because it contains no "HTTP".
	      if(!auxSN5.equals("")){
		crl="cn="+auxSN4+","+"ou="+auxSN5.substring(0,auxSN5.length()-2)+","+
		  "o="+auxSN6.substring(0,auxSN6.length()-2)+","+
		  "c="+auxSN7.substring(0,auxSN7.length()-2);
	      }else{
		crl="cn="+auxSN4+","+
		  "o="+auxSN6.substring(0,auxSN6.length()-2)+","+
		  "c="+auxSN7.substring(0,auxSN7.length()-2);
	      }
	    }
	  }
	}
      }
    }
    this.certExt=exten; 
		
  }
  
  String sepCRL="0...U....";
  String comodin="\u00f1\u00f1";
	
  
  public String version() {
    return this.version;
  }
  public String subject() {
    return this.subject;
  }
  public String sigAlgoritmos() {
    return this.sigAlgoritmos;
  }
  public String key() {
    return this.key;
  }
  public String validity() {
    return this.validity;
  }
  public String issuer() {
    return this.issuer;
  }
  public String serialNumber() {
    return this.serialNumber;
  }
  public String Algoritm() {
    return this.Algoritm;
  }
  public String signature() {
    return this.signature;
  }
  public java.util.Vector certExtensiones() {
    return this.certExt;
  }
  public SubjectAlternativeName SubjectAltName(){
    return this.SubAltName;
  }
  public String crl(){
    return this.crl;
  }
}
