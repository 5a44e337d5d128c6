/*
 * Combines two rules into one. or is the default join, and and overrides it; both short-circuit on
 * the left rule. get lower-cases and trims the text, accepts "or"/"||" and "and"/"&&", and returns
 * null for anything else.
 */
package com.vallelia.jaws.billing.rule;

import org.brivefen.utils.NullCheck;

public enum ConditionOpr {
  or, and {
    @Override
    Rule join(Rule l, Rule r) {
      return obj -> {
        return l.apply(obj) && r.apply(obj);
      };
    }
  };
  
  Rule join(Rule l, Rule r) {
    return obj -> {
      return l.apply(obj) || r.apply(obj);
    };
  }
  
  static ConditionOpr get(String txt) {
    if (NullCheck.isNullOrEmpty(txt)){
      return null;
    }
    String trim = txt.toLowerCase().trim();
    if ("or".equalsIgnoreCase(trim) || "||".equals(trim)) {
      return ConditionOpr.or;
    }
    if ("and".equalsIgnoreCase(trim) || "&&".equals(trim)) {
      return ConditionOpr.and;
    }
    return null;
  }
}
