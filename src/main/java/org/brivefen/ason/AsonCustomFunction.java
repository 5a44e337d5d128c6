package org.brivefen.ason;

/**
 * Implementations need a no-arg constructor, because they are created with Class.newInstance.
 */
public interface AsonCustomFunction {
  /** implementations are configured via property ason.customfunctions=class1,class2,... **/
  public boolean onFilter(String jaysonPart) throws InvalidJsonPathException;
  
  public Object apply(String jaysonPart, Object json) throws InvalidJsonPathException;
}
