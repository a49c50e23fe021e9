/*
 * Stores one transfer filter's settings: an enabled flag, a display name, a match type from the
 * TF_ constants and a comparison string. The class only stores and returns these values; no
 * matching happens here. setMask and getMask read and write the same comparison string that the
 * constructor takes as theValue.
 */
package com.calvato.gja;

public class GTransferFilter {
  
  public static final int TF_NONE         = 0;
  public static final int TF_CONTAINS     = 1;
  public static final int TF_MATCHES      = 2;
  public static final int TF_STARTSWITH   = 3;
  public static final int TF_ENDSWITH     = 4;
  
  private Boolean tfEnabled   = false;
  private String  tfName      = null;
  /**
   * The boxed fields take whatever the constructor passes, so null replaces these defaults, and
   * setType stores any Integer, including values outside 0..4, without checking it.
   */
  private Integer tfType      = TF_NONE;
  private String  tfCompare   = null;
  
  public GTransferFilter( Boolean theEnabled, String theName, Integer theType, String theValue ) {
    tfEnabled = theEnabled;
    tfName    = theName;
    tfType    = theType;
    tfCompare = theValue;
  }
  
  public void setEnabled( Boolean theVal ) {
    tfEnabled = theVal;
  }
  
  public void setName( String theVal ) {
    tfName = theVal;
  }
  
  public void setType( Integer theVal ) {
    tfType = theVal;
  }
  
  public void setMask( String theVal ) {
    tfCompare = theVal;
  }
  
  public Boolean getEnabled() {
    return tfEnabled;
  }
  
  public String getName() {
    return tfName;
  }
  
  public Integer getType() {
    return tfType;
  }
  
  public String getMask() {
    return tfCompare;
  }
  
}
