/*
 * Builds one JSON value from characters fed to it, with one tokenizer per open array, object or
 * top-level scalar. Plain characters collect in buf, and next(char) decodes escapes; nextQuote
 * counts quotes so that a string can be told from a bare value. nextSemiColon turns buf into the
 * pending key, and nextComma converts buf with AsonUtils.getObjValue into list, map or obj before
 * reset clears the per-value state. A finished nested tokenizer is folded into its parent through
 * next(tokenizer, ref). An object whose keys are integers is filled as a map, and get turns it
 * into a list.
 */
package org.brivefen.ason;

import java.util.List;
import java.util.Map;

import org.brivefen.utils.Fraction;
import org.brivefen.utils.Numeric;
import org.brivefen.utils.Utils;

final class JsonTokenizer {
    StringBuilder buf = new StringBuilder();
    Object key = null;
    int quotesCount = 0;
    boolean dot = false;
    /**
     * 0 until a value character arrives, 1 once one has, and 2 when whitespace follows it.
     * nextVoid throws on a further character in state 2, so 1 2 is rejected while 12 is accepted.
     */
    int valInSpace = 0;
    final JsonObjectType type;
    /**
     * Set by nextSemiColon when an object's first key is an unquoted integer; after that only
     * integer keys are accepted, and get returns the map as a list.
     */
    boolean listAsMap = false;
    Map<Object, Object> map = null;
    List<Object> list = null;
    Object obj = null;
    JsonRef reftemp;
    
    JsonTokenizer(final JsonObjectType type) {
        this.type = type;
        // A VAL tokenizer gets neither collection; its single value goes to obj.
        switch (type) {
            case ARR:
                list = Utils.newLinkedList();
                break;
            case OBJ:
                map = Utils.newLinkedMap();
            default:
        }
    }
    
    /**
     * Trims the '/' that opened the comment from the tail of buf. A buffer of one character or
     * none is emptied rather than cut. When nothing is left, no value has started yet.
     */
    void startComment(){
        String string = buf.toString();
        if(buf.length() <=1){
            buf = new StringBuilder();
            valInSpace = 0;
        } else {
            buf = new StringBuilder(string.substring(0, string.length()-1));
        }
    }
    
    void endComment(){
        //nothing
    }
    
    void nextComment(final char c){
        //nothing
    }
    
    /**
     * Clears only the value being read; map, list, listAsMap, prevChar and hex survive across
     * values.
     */
    void reset(){
        buf = new StringBuilder();
        key = null;
        quotesCount = 0;
        dot = false;
        valInSpace = 0;
    }
    
    /**
     * Takes characters outside quotes that are not structural; whitespace, marked by isSpc, is
     * never added to buf.
     */
    void nextVoid(final char c, final boolean isSpc){
        if(isSpc){
            if(valInSpace == 1){
                valInSpace = 2;
            }            
        } else if((c == '-' || c==',')){
            next(c);
            if(valInSpace == 0){
                valInSpace = 1;
            } else if(valInSpace == 2){
                throw new JsonParseException("Invalid json!");
            }
        } else if (c=='.'){
            dot = true;
            next(c);
            if(valInSpace == 0){
                valInSpace = 1;
            } else if(valInSpace == 2){
                throw new JsonParseException("Invalid json!");
            }
        }else {
            next(c);
            if(valInSpace == 0){
                valInSpace = 1;
            } else if(valInSpace == 2){
                throw new JsonParseException("Invalid json!");
            }
        }
    }
    
    char prevChar = ' ';
    /**
     * Non-null while a u or x escape is being read; it holds the letter followed by the digits
     * gathered so far.
     */
    StringBuilder hex = null;
    void next(final char c){
    	if(prevChar == AsonUtils.ESC_CHT){
        	// the hex digits of a u or x escape come first, as b and f are digits too
        	if (hex != null)
        		hex.append(c);
        	else if(c == 'b')
        		buf.append("\b");
        	else if (c == 'f')
        		buf.append("\f");
        	else if (c == 'n')
        		buf.append("\n");
        	else if (c == 'r')
        		buf.append("\r");
        	else if (c == 't')
        		buf.append("\t");
        	else if (c == 'u' || c == 'x'){
        		hex = new StringBuilder();
        		hex.append(c);
        	} else if (c == AsonUtils.DOUBLE_QUOTE){
        		buf.append("\"");
        	} else if (c == AsonUtils.SINGLE_QUOTE){
        		buf.append("'");
        	} else if (c == AsonUtils.ESC_CHT){
        		buf.append("\\");
        	} else if (c == '/'){
        		buf.append('/');
        	} else {
        		throw new JsonParseException("Invalid json!");
        	}
    	} else if (c != AsonUtils.ESC_CHT) {
    		buf.append(c);
    	}
    	// An escaped escape must not escape the character after it, so prevChar is cleared
    	// instead.
    	if(prevChar == AsonUtils.ESC_CHT &&  c == AsonUtils.ESC_CHT){
			prevChar = ' ';
    	} else if (hex == null){
    		prevChar = c;
    	} else if(hex.charAt(0) == 'x' && hex.length()==3) {
    		prevChar = c;
    		buf.append((char)Integer.parseInt(hex.substring(1),16));
    		hex = null;
    	} else if(hex.charAt(0) == 'u' && hex.length()==5) {
    		prevChar = c;
    		buf.append(Character.toChars(Integer.parseInt(hex.substring(1),16)));
    		hex = null;
    	}
    }
    
    /**
     * Stores the child's value under the pending key or at the end of the list. reset then drops
     * that key, so the following comma stores nothing more.
     */
    void next(final JsonTokenizer tokenizer, final JsonRef ref){
        switch (type) {
          case ARR:  list.add(tokenizer.get(ref));
                     break;
          case OBJ:  map.put(key, tokenizer.get(ref));
                     break;
          default:
        }
        this.reset();
    }
    
    Object get() {
        return get(reftemp);
    }
    
    /**
     * The integer-keyed map is converted once and cached in list, so later calls return that same
     * list.
     */
    Object get(final JsonRef ref) {
        if (listAsMap) {
            if (list==null) {
                list = Utils.convertMapToList(map);
            }
            return list;
        }        
        return type.get(this, ref);
    }
    
    /**
     * Flushes the last pending value before the container closes, as a comma would.
     */
    void objClose(final Numeric nprecision, final Fraction fprecision){
        if(buf.length()>=0)
            nextComma(nprecision, fprecision);
    }
    
    void nextComma(final Numeric nprecision, final Fraction fprecision){
    	// An escape whose digits never completed is kept as literal text; for example, escape u12
    	// stays as those four characters.
    	if(hex != null){
    		buf.append(AsonUtils.ESC_CHT).append(hex.toString());
    		hex = null;
    		prevChar = ' ';
    	}
        switch (type) {
            case ARR:
                // An empty buffer stores nothing, as after a nested child or in an empty array,
                // unless two quotes were seen, which means an empty string.
                if(buf.length()>0)
                    list.add(AsonUtils.getObjValue(buf.toString(), 
                                                   quotesCount==2, dot, nprecision, fprecision));
                else if(buf.length()==0 && quotesCount==2){
                    list.add(buf.toString());
                    break;
                }
                break;
            case OBJ:
                if(key!=null)
                    map.put(key, AsonUtils.getObjValue(buf.toString(), 
                                                       quotesCount==2, dot, nprecision, fprecision));
                break;
            case VAL:
                obj = AsonUtils.getObjValue(buf.toString(), 
                                            quotesCount==2, dot, nprecision, fprecision);
                break;
            default:
        }
        this.reset();
    }
    
    /**
     * Ends a key. An unquoted key must parse as an Integer, and a quoted key needs exactly two
     * quotes. Mixing the two kinds throws in either order, as in {1:a,"b":c} or {"b":c,1:a}.
     */
    void nextSemiColon(){
    	if(hex != null){
    		buf.append(AsonUtils.ESC_CHT).append(hex.toString());
    		hex = null;
    		prevChar = ' ';
    	}
    	switch (type) {
    		case ARR:  
    			throw new JsonParseException("Invalid json!");
    		case OBJ:
    			if(quotesCount==0){
    				try {
    					key = Integer.parseInt(buf.toString());
    					if(!map.isEmpty() && (!listAsMap)){
    						throw new JsonParseException("Invalid json! invalid key "+buf.toString());
    					} else if(map.isEmpty() && (!listAsMap)){
    						listAsMap = true;
    					}
    				} catch (NumberFormatException e) {
    					throw new JsonParseException("Invalid json! invalid key "+buf.toString());
    				}
    			} else if(quotesCount==2){
    				if(listAsMap)throw new JsonParseException("Invalid json! invalid key "+buf.toString());
    				key = buf.toString();
    			} else {
    				throw new JsonParseException("Invalid json! invalid key "+buf.toString());
    			}
    			// Unlike reset, this keeps key for the value that follows.
    			quotesCount = 0;
    			buf = new StringBuilder();
    			dot=false;
    			valInSpace = 0;
    			break;
    		default:
    	}
    }
    
    void nextQuote(){
        quotesCount++;
    }
}
