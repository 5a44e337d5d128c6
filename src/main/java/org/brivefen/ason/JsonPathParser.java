/*
 * Scans a path one character at a time and splits it into JsonPath segments while tracking
 * bracket, parenthesis, brace and quote depth. Characters build up in b (raw text), bc (the same
 * text minus quoted characters, stored as metadata) and con (the filter condition being read). A
 * segment ends at a top-level '.', at the ']' that balances its brackets, or before a '[' that
 * follows plain text; close then links a new node, picks its interpreter, rewrites KEY( and VALUE(
 * tokens and turns collected conditions into a ConditionChain. JsonPath.parse calls next for every
 * character and close once at the end.
 */
package org.brivefen.ason;

import java.util.Deque;

import org.brivefen.utils.NullCheck;
import org.brivefen.utils.Utils;

final class JsonPathParser {
	/**
	 * Counts of '[' ']', '(' ')' and '{' '}' in the current segment; a pair is balanced when its
	 * difference is zero.
	 */
	int openB = 0;
	int closeB = 0;
	int openC = 0;
	int closeC = 0;
	int openCh = 0;
	int closeCh = 0;
	int commaC = 0;
	int quesC = 0;
	/**
	 * Quote counters: an odd value means a quote is open, so structural characters are read as
	 * text.
	 */
	int sqC = 0;
	int dqC = 0;
	StringBuilder b = new StringBuilder();
	StringBuilder bc = new StringBuilder();
	StringBuilder con = new StringBuilder();
	JsonPath head = null;
	JsonPath cur = null;
	/**
	 * Filled with push at the head and drained with poll from the head, so conditions come out
	 * last first.
	 */
	Deque<Object> conditions = Utils.newDeque();
	private static final String DOUBLE_DOT = "..";

	/**
	 * Inside any open bracket, parenthesis or brace a '.' is plain text; otherwise it ends the
	 * segment.
	 */
	void nextRollover(final char c) throws InvalidJsonPathException {
		if (openB - closeB != 0 || openC - closeC != 0 || openCh - closeCh != 0) {
			append(c);
		} else {
			close();
			reset();
		}
	}

	void close() throws InvalidJsonPathException {
		if (b.length() > 0) {
			// Rejects unbalanced pairs, the bare "[]" and an unclosed quote.
			if ((openB - closeB != 0) || (openC - closeC != 0) || (openCh - closeCh != 0))
				throw new InvalidJsonPathException(b.toString());
			if ("[]".equals(b.toString())) throw new InvalidJsonPathException(b.toString());
			if ((sqC&1) == 1 || (dqC&1) == 1) throw new InvalidJsonPathException(b.toString());
			if (cur == null) {
				cur = new JsonPath(b.toString(),bc.toString());
				head = cur;
			} else {
				cur = cur.addNext(b.toString(),bc.toString());
			}
			cur.isListOpr = ((cur.token.charAt(0) == AsonUtils.OPEN_BLOCK_BRKT)
					&& (cur.token.charAt(cur.token.length() - 1) == AsonUtils.CLOSE_BLOCK_BRKT));
			// A token is pure only outside list form and when no '(', '?' or ',' was seen.
			cur.isPureToken = !cur.isListOpr && (openC <= 0 && quesC <= 0 && commaC <= 0);
			JPathInterpreter.setIntr(this,cur);
			handleSplFn();
			// A list segment may not hold more '?' than '[', and "&&" or "||" in one without any
			// '?' is rejected.
			if (cur.isListOpr && quesC > openB) throw new InvalidJsonPathException(b.toString());
			if (cur.isListOpr && quesC == 0 && ((cur.metadata.indexOf("&&") != -1) || (cur.metadata.indexOf("||") != -1))) throw new InvalidJsonPathException(b.toString());
			commaC = 0;
			openCh = 0;
			closeCh = 0;
			b = new StringBuilder();
			bc = new StringBuilder();
			con = new StringBuilder();
			// Example: "[?(@.x>1&&@.y<2||@.z)]" pushes "@.x>1", AND, "@.y<2", OR, "@.z"; polling
			// gives "@.z" with OR, then "@.y<2" with AND, then "@.x>1" with AND as the default. A
			// single condition becomes a one-link chain with AND.
			if (conditions.size() == 1) {
				cur.cc = new ConditionChain(AsonUtils.parseCondition(conditions.poll().toString(),quesC),ConditionOperators.AND);
			}else {
				Object o = null;
				ConditionChain tc = null;
				while ((o = conditions.poll()) != null) {
					ConditionOperators poll = (ConditionOperators) conditions.poll();
					if (poll == null) poll = ConditionOperators.AND;
					if (cur.cc == null) {
						cur.cc = new ConditionChain(AsonUtils.parseCondition(o.toString(),quesC),poll);
						tc = cur.cc;
					}else {
						tc.next = new ConditionChain(AsonUtils.parseCondition(o.toString(),quesC),poll);
						tc = tc.next;
					}
				}
				
			}
			// Cleared only after parseCondition has used it.
			quesC = 0;			
		}
	}
	
	void handleSplFn() throws InvalidJsonPathException {
		// "KEY('id')" has ')' at index 8, so the token becomes substring(5,7), "id", marked pure
		// and not a list; text after ')' becomes a following node with its own interpreter.
		// setIntr for the rewritten node already ran in close, before this change.
		if (cur.token.toUpperCase().startsWith("KEY(")) {
			int indexOf = cur.token.indexOf(')');
			String ht = cur.token.substring(indexOf+1);
			cur.token = cur.token.substring(5,indexOf-1);
			cur.metadata = cur.token;
			cur.isListOpr = false;
			cur.isPureToken = true;
			// Both parenthesis counts drop together, keeping them balanced.
			openC--;
			closeC--;
			if (!NullCheck.isNullOrEmpty(ht)) {
				cur = cur.addNext(ht,ht);
				JPathInterpreter.setIntr(this,cur);			
			}	 
		}else if (cur.token.toUpperCase().startsWith("VALUE(")) {
			int indexOf = cur.token.indexOf(')');
			String ht = cur.token.substring(indexOf+1);
			cur.token = cur.token.substring(7,indexOf-1);
			cur.metadata = cur.token;
			cur.isListOpr = false;
			cur.isPureToken = false;
			openC--;
			closeC--;
			if (!NullCheck.isNullOrEmpty(ht)) {
				cur = cur.addNext(ht,ht);
				JPathInterpreter.setIntr(this,cur);				
			}
		}
	}

	void next(final char c1,final char c, final char c2) throws InvalidJsonPathException {
		// A backslash, or the character right after one, is appended as text without any
		// structural meaning.
		if (c1 != '\\' && c != '\\') {
			// While a quote is open every character is text; only the matching quote brings the
			// counter back to even.
			if ((sqC&1) == 1) {
				if (c=='\'')sqC++;
				append(c);
			}else if ((dqC&1) == 1) {
				if (c== '"') dqC++;
				append(c);
			}else {
				switch (c) {
				// A dot followed by another closes the pending segment and adds a ".." node; a dot
				// before the pair, as in "a....b", or a lone dot straight after ".." with nothing
				// between, as in "a...", is rejected.
				case '.':
					if (c2=='.') {
						if (c1=='.')
							throw new InvalidJsonPathException(b.toString());
						nextRollover(c);
						if (cur == null) {
							cur = new JsonPath(DOUBLE_DOT,DOUBLE_DOT);
							head = cur;
						} else {
							cur = cur.addNext(DOUBLE_DOT,DOUBLE_DOT);
						}
						// Set directly instead of through setIntr; reset and fresh buffers then
						// start the next segment clean.
						cur.intr = JPathInterpreter.ALLDECENDANTS;
						reset();
						commaC = 0;
						quesC = 0;
						b = new StringBuilder();
						bc = new StringBuilder();
						con = new StringBuilder();
						break;
					}else if (cur != null && b.length() == 0 && cur.token.equals(DOUBLE_DOT))
						throw new InvalidJsonPathException(b.toString());
					
					else nextRollover(c);
					break;
				case '(':
					nextOpenCurve();
					break;
				case ')':
					nextCloseCurve();
					break;
				case '[':
					nextOpenBox();
					break;
				case ']':
					nextCloseBox();
					break;
				case '{':
					nextOpenChain();
					break;
				case '}':
					nextCloseChain();
					break;
				case ',':
					commaC++;
					append(c);
					break;
				case '?':
					append(c);
					quesC++;
					break;
				case '"':
					if ((sqC&1) == 1) {
						append(c);
						break;
					}else {
						dqC++;
						append(c);
						break;					
					}	
				case '\'':
					if ((dqC&1) == 1) {
						append(c);
						break;
					}else {
						sqC++;
						append(c);
						break;					
					}	
				// Whitespace is dropped, so "a . b" reads as "a.b".
				case ' ':
				case '\t':
					if ((sqC&1) != 1 && (dqC&1) != 1)
						break;
				default:
					append(c);
				}
			}
		} else
			append(c);
	}

	/**
	 * appendCon runs before b grows, so when a second '&' arrives b still ends with the first,
	 * which is how "&&" is detected. An opening quote is left out of bc but the closing one is
	 * kept, so "['a.b']" gives bc "[']".
	 */
	void append(final char c) {
		appendCon(c);
		b.append(c);
		if ((sqC&1) != 1 && (dqC&1) != 1)
			bc.append(c);
	}

	/**
	 * Active only after a '?'. Inside both a '[' and a '(' characters go into con, and "&&" or
	 * "||" pushes the finished condition and its operator; once both are balanced the pending
	 * condition is pushed. A single '&' or '|' never enters con.
	 */
	void appendCon(final char c) {
		if (quesC > 0) {
			int diffB = openB - closeB;
			int diffC = openC - closeC;
			if (diffB ==0 && diffC == 0) {
				if (con.length() > 0) {
					conditions.push(con.toString());
					con = new StringBuilder();
				}
			}else if (diffB > 0 && diffC > 0) {
				if (c == '&' || c == '|') {
					if ((b.length() > 1) && (b.charAt(b.length() - 1) == c)) {
						conditions.push(con.toString());
						if (c == '&')
							conditions.push(ConditionOperators.AND);
						else 
							conditions.push(ConditionOperators.OR);
						con = new StringBuilder();
					}
				} else
					con.append(c);
			}
		}
	}

	void nextOpenChain() {
		openCh++;
		append('{');
	}

	void nextCloseChain() {
		closeCh++;
		append('}');
	}

	/**
	 * The count rises after append here and before append in nextCloseCurve, so neither
	 * parenthesis lands in con.
	 */
	void nextOpenCurve() {
		append('(');
		openC++;
	}

	void nextCloseCurve() {
		closeC++;
		append(')');
	}
	
	/**
	 * At top level, a '[' after text ends that text as its own segment, so "a[0]" becomes "a" then
	 * "[0]".
	 */
	void nextOpenBox() throws InvalidJsonPathException {
		if (openB == 0 && closeB == 0 && openC == 0 && closeC == 0 && openCh - closeCh == 0) {
			if (b.length() >= 1) {
				close();
			}
		}
		append('[');
		openB++;
	}

	void nextCloseBox() throws InvalidJsonPathException {
		// Counted before append so the final ']' sees balanced counts and flushes the last
		// condition.
		closeB++;
		append(']');
		if (openB - closeB == 0 && openC - closeC == 0 && openCh - closeCh == 0) {
			close();
			reset();
		}
	}
	
	/**
	 * Leaves commaC, quesC and the buffers to close, which clears them itself.
	 */
	void reset() {
		openB = 0;
		closeB = 0;
		openC = 0;
		closeC = 0;
		openCh = 0;
		closeCh = 0;
		sqC = 0;
		dqC = 0;
	}
}
