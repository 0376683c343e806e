/*
 * Plain holder pairing a LaTeX block border with an int position.
 */
package cz.brivimex.latexeditor.controls.codetext;

public class ReferenceData {

  public LaTeXObject.LaTeXBlockBorder border;
  public int position;
}
