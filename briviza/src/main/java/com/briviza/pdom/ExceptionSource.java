package com.briviza.pdom;

import java.net.URI;

/**
 * Interface du type d'exceptions provoquées par PDOM. Se décline en plusieurs causes d'erreur et inclut l'identifiant
 * du document en cas d'erreur.
 * 
 */
public interface ExceptionSource {

  /**
   * Enumération des causes possibles :
   * <ul>
   * <li>PERSISTENCY : accès disque, erreurs IO...
   * <li>LIMITATION : dépassement des capacités supportées par le système et son implémentation
   * <li>JAXP : erreur JAXP lors de la création du parseur XML ou de la conversion des flux UTF encodés en UTF-16 interne
   * <li>USAGE : erreur d'utilisation de PDOM
   * </ul>
   * 
   */
  enum CAUSE {
    /**
     * Every PDOMException carries exactly one of these values. The document URI it pairs with is
     * optional and may be null.
     */
    PERSISTENCY, LIMITATION, JAXP, USAGE
  }

  /**
   * @return une valeur du type énuméré {@link com.briviza.pdom.ExceptionSource.CAUSE CAUSE}.
   */
  public CAUSE getPdomCause();

  /**
   * @return l'identifiant du document PDOM dont l'accès a provoqué l'exception
   */
  public URI getPdomUri();
}
