/*
 * Turns a rule-definition map into a tree of Rule objects and evaluates it against objects. Each
 * condition key becomes an Expression leaf holding one constant, a collection or an array of
 * constants. A nested map is parsed recursively into a sub-rule. The optional exp key holds a
 * space-separated statement that joins the named entries with and/or. To evaluate, the tested
 * object is turned into a string and compared with each constant's string; negated conditions run
 * their positive base and invert the result.
 */
package com.vallelia.jaws.billing.rule;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import org.brivefen.utils.NullCheck;

public final class Expression implements Rule {
  final Condition condition;
  final Object constants;
  final Pattern pattern;
  final boolean isColl, isArr;
  static final String EXP_TOKEN = "exp";
  /**
   * constants must be non-null, because its class sets the collection and array flags; for regex
   * the pattern is compiled once from constants.toString().
   */
  public Expression(Condition condition, Object constants) {
    this.condition = condition;
    this.constants = constants;
    if (condition == Condition.regex) {
      pattern = Pattern.compile(constants.toString());
    } else {
      pattern = null;
    }
    isColl = Collection.class.isAssignableFrom(constants.getClass());
    isArr = constants.getClass().isArray();
  }
  
  @Override
  public boolean apply(Object obj) {
    // A null object passes only isnull, and notnull passes any non-null object. A non-null object
    // tested with isnull reaches a switch that has no isnull case, so it fails.
    if (obj == null) {
      return condition == Condition.isnull;
    } else {
      if (condition == Condition.notnull) {
        return true;
      }
    }
    // Negated conditions invert their base across all constants: nequals with [a, b] gives true
    // for c and false for a.
    if (condition.apply == condition) {
      return applyCondition(obj, condition.apply);
    } else {
      return ! applyCondition(obj, condition.apply);
    }
  }
  
  @SuppressWarnings("unchecked")
  boolean applyCondition(Object obj, Condition condition) {
    String str = obj.toString();
    if (isColl) {
      Collection<Object> list = (Collection<Object>) constants;
      for (Object s: list) {
        if (apply(str, s.toString(), condition)) {
          return true;
        }
      }
    } else if(isArr) {
      int len = Array.getLength(constants);
      for (int i = 0; i < len; i++) {
        Object s = Array.get(constants, i);
        if (apply(str, s.toString(), condition)) {
          return true;
        }
      }
    } else {
      return apply(str, constants.toString(), condition);
    }
    return false;
  } 

  @SuppressWarnings("incomplete-switch")
  private boolean apply(String str, String constr, Condition condition) {
    // Unlisted cases, such as isnull, return false.
    switch(condition) {
    case equals:
      return str.equals(constr);
    case icequals:
      return str.equalsIgnoreCase(constr);
    case startswith:
      return str.startsWith(constr);
    case endswith:
      return str.endsWith(constr);
    case regex:
      return pattern.matcher(str).matches();
    case contains:
      return str.contains(constr);
    case iccontains:
      return str.toLowerCase().contains(constr.toLowerCase());
    }
    return false;
  }

  /**
   * This can have either one condition or any number of conditions. if number of conditions, exp parameter is mandatory or else error <br/>
   * else expession parameter is optional 
   */
  public static Rule parse(Map<String, Object> ruleDefMap) {
    Map<String, Rule> ruleDef = new HashMap<>();
    Rule rule = null;
    if(NullCheck.isNullOrEmpty(ruleDefMap)) {
      throw new IllegalArgumentException("Invalid Rule definition "+ruleDefMap);
    }
    // Condition keys become leaves and nested maps become sub-rules under their key. exp is
    // skipped here and read after the loop; any other key is rejected.
    for (Map.Entry<String, Object> e: ruleDefMap.entrySet()) {
      Object value =  e.getValue();
      String key = e.getKey();
      Condition condition = Condition.get(key);
      if (condition != null) {
        rule = new Expression(condition, value);
        ruleDef.put(key, rule);
      } else if (EXP_TOKEN.equals(key)) {
        continue;
      } else if (Map.class.isAssignableFrom(value.getClass())){
        rule = parse((Map)value);
        ruleDef.put(key, rule);
        continue;
      }else {
        throw new IllegalArgumentException("Invalid Rule definition "+ruleDefMap);
      }
    }
    if (NullCheck.isNullOrEmpty(ruleDef)) {
      throw new IllegalArgumentException("Invalid Rule definition "+ruleDefMap);
    }
    // Statement tokens are looked up against the map keys exactly as written, so they must match a
    // key's case.
    Object exp = ruleDefMap.get(EXP_TOKEN);
    if (exp == null) {
      if(ruleDef.size() > 1) {
        throw new IllegalArgumentException("Invalid Rule definition "+ruleDefMap);
      } else {
        // With one rule and no exp, rule is that only rule.
        return rule;
      }
    } else {
      return parse(exp.toString(), ruleDef);
    }
  }

  
  /**
   * Reads tokens left to right with no precedence: "a and b or c" pushes a, then and; b pops both
   * and pushes and(a,b); or is pushed; c then yields or(and(a,b), c).
   */
  static Rule parse(String statement, Map<String, Rule> map) {
    String [] tokens = statement.split(" ");
    Deque<Object> stack = new LinkedList<>();
    ConditionOpr operator;
    Rule rule;
    Object top, left;
    for(String s: tokens) {
      operator = ConditionOpr.get(s);
      if (operator != null) {
        if(stack.isEmpty()) {
          throw new IllegalArgumentException("Invalid Rule definition "+statement);
        }
        // An operator must follow a rule, so a leading operator or two operators in a row are
        // rejected.
        if (ConditionOpr.class.isAssignableFrom(stack.peek().getClass())) {
          throw new IllegalArgumentException("Invalid Rule definition "+statement);
        }
        stack.push(operator);
      } else {
        rule = map.get(s);
        if (rule != null) {
          if(stack.isEmpty()) {
            stack.push(rule);
          } else {
            // A rule that arrives when the stack is not empty needs an operator on top, so two
            // rules in a row are rejected.
            top = stack.pop();
            if (! ConditionOpr.class.isAssignableFrom(top.getClass())) {
              throw new IllegalArgumentException("Invalid Rule definition "+statement);
            }
            // The stack holds only a rule under an operator here, so left is the left operand.
            left = stack.pop();
            stack.push(((ConditionOpr)top).join((Rule)left, rule));
          }
          
        } else {
          throw new IllegalArgumentException("Invalid Rule definition "+statement);
        }
      }
    }
    // A trailing operator is left on top here and is rejected.
    top = stack.pop();
    if(! Rule.class.isAssignableFrom(top.getClass())) {
      throw new IllegalArgumentException("Invalid Rule definition "+statement);
    }
    return (Rule) top;
  }
}
