/*
 * Lists the string tests a rule can run. Each negated constant points at its positive base through
 * apply, and each other constant points at itself. get matches a name ignoring case and returns
 * null for empty or unknown text.
 */
package com.vallelia.jaws.billing.rule;

import org.brivefen.utils.NullCheck;

public enum Condition {
  equals, nequals(equals), icequals, nicequals(icequals), startswith, nstartswith(startswith), endswith, nendswith(endswith), contains,
  iccontains, ncontains(contains), niccontains(iccontains), regex, isnull, notnull;
  
  final Condition apply;
  
  Condition(Condition base) {
    this.apply = base;
  }
  
  Condition() {
    this.apply = this;
  }
  
  static Condition get(String txt) {
    if (NullCheck.isNullOrEmpty(txt)) {
      return null;
    }
    for (Condition c : Condition.values()) {
      if (c.name().equalsIgnoreCase(txt)) {
        return c;
      }
    }
    return null;
  }
}
