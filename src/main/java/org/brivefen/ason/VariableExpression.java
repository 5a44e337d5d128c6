/*
 * Gathers the characters of one operand for the expression parser and tracks whether they still
 * form a number or a constant. nextChar appends each character and updates the flags. getObj
 * returns a number through Utils.getNum, a constant with its enclosing quotes removed, or the raw
 * text. getExp wraps that result as a VAL expression for a constant, or as a TKN expression
 * otherwise.
 */
package org.brivefen.ason;

import org.brivefen.utils.Utils;

final class VariableExpression implements ExpressionValue {
    private StringBuilder buf = new StringBuilder();
    boolean dot = false;
    boolean isAConstant = false, isANumber = false;
    boolean numberEseen = false;
    
    VariableExpression(String text){
        this(false, false);
        buf.append(text);
    }
    
    VariableExpression(){
        this(false, false);
    }
    
    VariableExpression(boolean constant){
        this(constant, false);
    }
    
    VariableExpression(boolean constant, boolean number){
        isAConstant = constant;
        isANumber = number;
    }
    
    @Override
    public void nextChar(final char c, ExpressionType eType) throws InvalidJsonPathException {
        buf.append(c);
        // A number may have one dot and one E. A second E, or any character isNumChar rejects,
        // demotes the buffer to plain text and clears the constant flag too.
        if(isANumber && c=='.' && !dot){
            dot = true;
        } else if(isANumber && (c=='E' || c=='e')){
            if(!numberEseen)
                numberEseen = true;
            else {
                isANumber = false;
                isAConstant = false;
            }
        } else if(isANumber && !AsonUtils.isNumChar(c)){
            isANumber = false;
            isAConstant = false;
        } else if(c=='.' && dot){
            throw new InvalidJsonPathException();
        }
    }

    public Object getObj() {
        if(isANumber) {
            return Utils.getNum(buf.toString(), dot);
        } else if(isAConstant) {
            // Quotes are stripped only when both ends match: 'abc' gives abc, while "abc' is
            // returned as written.
            if(buf.length()>0 && 
               ((buf.charAt(0)=='\'' && buf.charAt(buf.length()-1) == '\'') || 
                (buf.charAt(0)=='"' && buf.charAt(buf.length()-1) == '"'))){
                String string = buf.toString();
                return string.substring(1, string.length()-1);
            } else 
                return buf.toString();
        } else {
            return buf.toString();
        }
    }

    @Override
    public Expression getExp(ExpressionType eType) throws InvalidJsonPathException {
        return new Expression(getObj(), isAConstant ? ExpressionType.VAL : ExpressionType.TKN);
    }

    @Override
    public String toString() {
        return buf.toString();
    }

    @Override
    public boolean isNumber() {
        return isANumber;
    }

    @Override
    public boolean isExpoNumber() {
        // True whenever the text ends in E or e, as in 1e, whatever the flags say.
        if(buf.length()>0 && (buf.charAt(buf.length()-1)=='E' || 
                              buf.charAt(buf.length()-1)=='e'))
            return true;
        
        return false;
    }

    @Override
    public boolean isConstant() {
        return isAConstant;
    }
}
