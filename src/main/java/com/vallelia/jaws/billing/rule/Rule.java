/*
 * A boolean test on one object, implemented by Expression and by operator joins.
 */
package com.vallelia.jaws.billing.rule;

@FunctionalInterface
public interface Rule {
  public boolean apply(Object obj);
}
