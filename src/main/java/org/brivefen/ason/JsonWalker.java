/*
 * Reads JSON one character at a time through nextChar and drives the tokenizers. The quote
 * character toggles skip, and while skip is on, characters pass straight to the current tokenizer
 * as string text. Outside strings, comments are detected from prevChar and swallowed. Commas, key
 * separators and whitespace go to the tokenizer, and brackets go to openBraket and closeBraket.
 * Open containers sit on stack, and tokenizer points at the innermost one; closing a container
 * folds its value into the parent. A top-level scalar stays in the initial VAL tokenizer.
 */
package org.brivefen.ason;

import java.util.Deque;

import org.brivefen.utils.Fraction;
import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Numeric;
import org.brivefen.utils.Utils;

final class JsonWalker {
    
    /**
     * Values for justFacedAComma: the last separator seen with nothing after it yet, or def.
     */
    private static final int comma=0;
    private static final int semicolon=1;
    private static final int def=-1;
    
    /**
     * Values for commentType, naming the kind of comment being read.
     */
    private static final int starCmt=1;
    private static final int lineCmt=2;
    private static final int defCmt=0;
    
    JsonTokenizer root = null;
    final Deque<JsonTokenizer> stack = Utils.newDeque();
    boolean skip = false;
    boolean comment = false;
    /**
     * True right after a closing quote, so a quote that follows at once, as in "a""b", is
     * rejected.
     */
    boolean justFlippedAQuote = false;
    volatile int justFacedAComma = def; 
    volatile int commentType = defCmt;
    volatile char prevChar = '\0';
    volatile JsonTokenizer tokenizer = new JsonTokenizer(JsonObjectType.VAL);
    final char jsonQuote;
    final boolean lenient;
    final JsonRef ref = new JsonRef();
    final Numeric nprecision;
    final Fraction fprecision;
    
    JsonWalker (final char jsonQuote, final boolean lenient,
                final Numeric nprecision, final Fraction fprecision) {
        this.jsonQuote = jsonQuote;
        this.lenient = lenient;
        this.nprecision=nprecision;
        this.fprecision=fprecision;
    }
    
    boolean isCommentStart(final char c){
        return isStarComment(c) || isLineComment(c);
    }
    
    /**
     * Like isLineComment, this records the comment kind in commentType as a side effect.
     */
    boolean isStarComment(final char c){
        boolean matched = (c==AsonUtils.STAR_CHT && prevChar == AsonUtils.FRWD_CHT);
        if(matched){
            commentType = starCmt;
        }
        return matched;
    }
    
    boolean isLineComment(final char c){
        boolean matched = (c==AsonUtils.FRWD_CHT && prevChar == AsonUtils.FRWD_CHT);
        if(matched){
            commentType = lineCmt;
        }
        return matched;
    }
    
    boolean isCommentEnd(final char c){
        if(commentType == lineCmt && (c ==AsonUtils.CR_CHT || c == AsonUtils.EOL_CHT)){
            commentType = defCmt;
            return true;
        } else if(commentType == starCmt && c ==AsonUtils.FRWD_CHT && prevChar == AsonUtils.STAR_CHT){
            commentType = defCmt;
            return true;
        }
        return false;
    }
    
    void nextChar(final char c){
        // The quote character is chosen per walker, so either quote style can delimit strings.
        if(!comment && c == jsonQuote){
            if(justFacedAComma != def){
                justFacedAComma = def;
            }
            if(justFlippedAQuote){
                throw new JsonParseException("Invalid json!");
            }
            // An escaped quote passes to the tokenizer as text and does not toggle skip.
            if(prevChar==AsonUtils.ESC_CHT){
                tokenizer.next(c);
            } else {
                skip = !skip;
                justFlippedAQuote = !skip;
                tokenizer.nextQuote();
            }
        } else if(!skip) {
            if(!comment && isCommentStart(c)){
                comment = true;
                // The slash that opened the comment already went to the value buffer through
                // nextVoid, so the tokenizer trims it.
                tokenizer.startComment();
            } else if(comment && isCommentEnd(c)){
                comment = false;
                tokenizer.endComment();
            } else {
                if(justFlippedAQuote){
                    justFlippedAQuote = false;
                }
                // Inside a comment every character is text, brackets and separators too.
                if(comment){
                    tokenizer.nextComment(c);
                } else if(c == AsonUtils.CMA_CHT){
                    tokenizer.nextComma(nprecision, fprecision);
                    justFacedAComma = comma;
                } else if(c == AsonUtils.SEP_CHT){
                    tokenizer.nextSemiColon();
                    justFacedAComma = semicolon;
                } else if(c == AsonUtils.OPEN_CHAIN_BRKT){
                    openBraket(JsonObjectType.OBJ);
                } else if(c == AsonUtils.CLOSE_CHAIN_BRKT) {
                    // Strict mode rejects a key separator right before a closing brace, as in
                    // {"a":}, and, below, a comma right before a closing bracket, as in [1,].
                    if(!(lenient) && justFacedAComma == semicolon){
                        throw new JsonParseException("Invalid json!");
                    }
                    closeBraket(JsonObjectType.OBJ);
                } else if(c == AsonUtils.OPEN_BLOCK_BRKT){
                    openBraket(JsonObjectType.ARR);
                } else if(c == AsonUtils.CLOSE_BLOCK_BRKT) {
                    if(!(lenient) && justFacedAComma ==comma){
                        throw new JsonParseException("Invalid json!");
                    }
                    closeBraket(JsonObjectType.ARR);
                } else if((c==AsonUtils.CR_CHT || c == AsonUtils.EOL_CHT || c==' ' || c=='\t')){
                    // Whitespace after a bare value ends it; valInSpace in the tokenizer then
                    // rejects any further characters.
                    tokenizer.nextVoid(c, true);
                } else {
                    if(justFacedAComma != def){
                        justFacedAComma = def;
                    }
                    tokenizer.nextVoid(c, false);
                }
            }
        } else {
            if(justFacedAComma != def){
                justFacedAComma = def;
            }
            tokenizer.next(c);
        }
        // prevChar is updated for every character, so comment and escape checks look exactly one
        // character back. An escaped backslash escapes nothing after it, as in the tokenizer.
        prevChar = (prevChar == AsonUtils.ESC_CHT && c == AsonUtils.ESC_CHT) ? ' ' : c;
    }
    
    
    /**
     * Throws on a close with nothing open, or on a mismatched pair such as [ then }. The closing
     * tokenizer flushes its last value, then the parent becomes current and receives the child.
     * When the outermost container closes, tokenizer stays on it.
     */
    void closeBraket(final JsonObjectType type) {
        if(NullCheck.isNullOrEmpty(stack)){
            throw new JsonParseException("Invalid json!");
        }
        justFacedAComma=def;
        JsonTokenizer start = stack.pollLast();
        if(start.type != type){
            throw new JsonParseException("Invalid json!");
        }
        tokenizer.objClose(nprecision, fprecision);
        if(stack.size() > 0){
            tokenizer = stack.peekLast();
            tokenizer.next(start, ref);
        }
    }
    
    void openBraket(final JsonObjectType type) {
        if(justFacedAComma != def){
            justFacedAComma = def;
        }
        tokenizer = new JsonTokenizer(type);
        stack.add(tokenizer);
        // The first container opened becomes root and goes to AsonUtils.pushRootStack as soon as
        // it opens, before it has any content.
        if(root == null){
            root = tokenizer;
            AsonUtils.pushRootStack(root.type.get(root, ref));
        }
    }
}
