/*
 * Evaluates arithmetic expressions by recursive descent with one token of lookahead. nextToken
 * fills the shared fields token and tokenType from expression at position, and each parse level
 * consumes the tokens it uses, leaving the next one for its caller. Precedence runs from
 * assignment, through + and -, then *, / and %, then ^, then a leading sign, down to parentheses
 * and atoms. Variables are single letters held in a 26-slot array that keeps its values across
 * evaluate calls on the same instance, so "a=3" followed by "a*2" gives 6.
 */
package com.valbetro.qo.util;

// 表达式解析器，支持单字母变量赋值
public class ExpressionParser {

    /**
     * Kinds written to tokenType by nextToken; TYPE_NONE stays set for the end marker and for an
     * unrecognized character.
     */
    public final int TYPE_NONE	= 0;
    public final int TYPE_DELIMITER = 1;
    public final int TYPE_VARIABLE = 2;
    public final int TYPE_NUMBER = 3;

    /**
     * Each code is a position in the message array built by throwError, so their order must match
     * it.
     */
    final int ERR_SYNTAX = 0;
    final int ERR_UNBALANCED_PARENS = 1;
    final int ERR_NO_EXPRESSION = 2;
    final int ERR_DIVISION_BY_ZERO = 3;

    /**
     * nextToken assigns this very constant, which lets putBack compare it by reference.
     */
    final String END_MARKER = "\0";
    // Current token.
    private String token;

    // Token's type.
    private int tokenType;

    // Pointer to current location in the expression.
    private int position;

    private String expression;

    /**
     * The slot for a name is its uppercased first letter minus 'A'; every slot starts at 0.0.
     */
    private double[] variables = new double[26];

    public String getToken(){
    	return token;
    }
    public int getTokenType(){
    	return tokenType;
    }

    /**
     * Resets the scan without reading a token, so a caller must call nextToken before getToken or
     * getTokenType reflect the new text.
     */
    public String setExpression(String express) {
    	expression = express;
      position = 0;
      return express;
    }

    public double evaluate(String express)  throws ParserException  {
      double result;
      expression = express;

      position = 0;
      // Reads the first token before descending. Blank input reaches END_MARKER here and fails as
      // no expression, and any token left over after parsing, such as the 3 in "2 3", fails as a
      // syntax error.
      this.nextToken();
      if(token.equals(END_MARKER)) {
    	  throwError(ERR_NO_EXPRESSION); }
      result = parseAssignment();
      if(!token.equals(END_MARKER)) {
    	  throwError(ERR_SYNTAX); }
      return result;
    }

    // 赋值和加减
    private double parseAssignment()  throws ParserException {
       String  varRight;
       double  numResult;
       int    sTType;
       char     ch;

       // A variable becomes an assignment target only when the next token is "="; otherwise the
       // lookahead is undone so that parseAddSub sees the variable again.
       if(tokenType == TYPE_VARIABLE) {
         // Save the token in case it has to be put back.
         varRight = new String(token);
         sTType = tokenType;
         ch = Character.toUpperCase(token.charAt(0));
         // Get next part of inputexpression: either a variable or a value.
         this.nextToken();
         if (token.equals("=")) {
           this.nextToken();
           numResult = parseAddSub();
	       // Example: "b = 2 + 3" stores 5.0 in slot 1 and also returns 5.0.
	       variables[ch - 'A'] = numResult;
           return numResult;
         }
         else {
           // Rewinds position over the lookahead token and restores the saved variable, so
           // parseAtom reads it and its own nextToken call rescans the rewound token.
           this.putBack();
           token = new String(varRight);
           tokenType = sTType;
         }
       }
       return parseAddSub();
    }

    // 加减
    private double parseAddSub()  throws ParserException  {
      char  op;
      double result;
      double partialResult;

      result = parseMulDiv();
      // Loops instead of recursing, so operators of one level group from the left: "8-3-2" gives
      // (8-3)-2 = 3.
      while((op = token.charAt(0)) == '+' ||
             op == '-') {
         this.nextToken();
         partialResult = parseMulDiv();
         switch(op) {
           case '-':
             result = result - partialResult;
             break;
           case '+':
             result = result + partialResult;
             break;
         }
       }
      return result;
    }
    //乘除
    private double parseMulDiv() throws ParserException  {
      char  op;
      double result;
      double partialResult;

      result = parsePower();
      while((op = token.charAt(0)) == '*' ||
             op == '/' ||
             op == '%') {
        this.nextToken();
        partialResult = parsePower();
        switch(op) {
          case '*':
            result = result * partialResult;
            break;
          case '/':
        	  if(partialResult == 0.0)
        		  result = 1.0e22;  
            result = result / partialResult;
            break;
          case '%':
            // A remainder by zero raises an error instead of producing NaN.
            if(partialResult == 0.0) {
              throwError(ERR_DIVISION_BY_ZERO);
           }
            result = result % partialResult;
           break;
       }
     }
      return result;
   }

    private double parsePower() throws ParserException  {
    	double temp_result;
    	double result;
    	double partialResult;


    	result = parseUnary();

    	if (token.equals("^")) {
    		this.nextToken();
    		// Recursing on the right makes ^ group rightward: "2^3^2" is 2^9 = 512. A zero
    		// exponent gives 1.0 without calling Math.pow.
    		partialResult = parsePower();
    		temp_result = result;
    		if(partialResult == 0.0) {
    			result = 1.0;
    		} else {
    			result = Math.pow(temp_result, partialResult);
    		}
    	}
    	return result;
    }

    private double parseUnary() throws ParserException  {
     char  op;
      double result;
      op = 0;

      // parsePower calls this, so a sign binds tighter than ^: "-2^2" gives (-2)^2 = 4.
      if((this.getTokenType() == TYPE_DELIMITER) &&
         token.equals("+") || token.equals("-"))  {
         op = token.charAt(0);
         this.nextToken();
      }
      result = parseFactor();
      if(op == '-')
    	  result = -result;
      return result;
    }

    // 括号
    private double parseFactor()  throws ParserException {
      double result = 0.0;

      // Inside parentheses, parsing restarts at parseAddSub. An "=" there therefore ends the inner
      // expression and is reported as unbalanced parentheses.
      if (token.equals("(")) {
         this.nextToken();
         result = parseAddSub();
         if(!token.equals(")"))
        	 throwError(ERR_UNBALANCED_PARENS);
         this.nextToken();
      }
      else
        result = parseAtom();
      return result;
    }

    private double parseAtom() throws ParserException {
      double result = 0.0;

      switch(tokenType) {
        case TYPE_VARIABLE:
          // Only the first letter counts, so "abc" reads the same slot as "a".
          result = this.lookupVariable(token);
          this.nextToken();
          break;
        case TYPE_NUMBER:
          try {
            // A number token runs to the next delimiter, so text such as "3x" or "1.2.3" lands
            // here and fails as a syntax error.
            result = Double.parseDouble(token);
          }
          catch (NumberFormatException e) {
        	  throwError(ERR_SYNTAX);
          }
          this.nextToken();
          break;
        default:
        	throwError(ERR_SYNTAX);
          break;
      }
      return result;
    }

    private double lookupVariable(String var) throws ParserException{
      if(!Character.isLetter(var.charAt(0))){
    	  throwError(ERR_SYNTAX);
    	  return 0.0;
      }
      return variables[Character.toUpperCase(var.charAt(0))-'A'];
    }

    // Return a token to input stream.
    private void putBack()
    {
      if(token == END_MARKER) return;
      for(int i=0; i < token.length(); i++) position--;
    }

    private void throwError(int error) throws ParserException {
      String[] err = {
        "Syntax Error",
        "Unbalanced Parentheses",
        "No Expression Present",
        "Division by Zero"
      };
      throw new ParserException(err[error]);
    }

    // Get a token.
    public void nextToken() {
    	tokenType = TYPE_NONE ;
    	token = "";

    	// Check for end of expression.
    	if(position == expression.length()) {
    		token = END_MARKER;
    		return;
    	}

    	// Skip over white space.
    	while( position<expression.length() && 
    			Character.isWhitespace(expression.charAt(position))) position++;

    	// Trailing whitespace ends expression.
    	if(position == expression.length()) {
    		token = END_MARKER;
    		return;
    	}

    	if(isDelimiter(expression.charAt(position))) { // 操作符号
    		token += expression.charAt(position);
    		position++;
    		tokenType = TYPE_DELIMITER;
    	}
    	else if(Character.isLetter(expression.charAt(position))) { // 变量
    		// Names and numbers run until a delimiter, so a mixed run such as "x2" forms one
    		// token; the inner break stops the scan at the end of the text.
    		while(!isDelimiter(expression.charAt(position))) {
    			token += expression.charAt(position);
    			position++;
    			if(position >= expression.length()) break;
    		}
    		tokenType = TYPE_VARIABLE;
    	}
    	else if(Character.isDigit(expression.charAt(position))) { // 数字
    		while(!isDelimiter(expression.charAt(position))) {
    			token += expression.charAt(position);
    			position++;
    			if(position >= expression.length())break;
    		}
    		tokenType = TYPE_NUMBER;
    	}
    	else {  // Unknown character terminates expression. 
    		// Everything from an unrecognized character onward is ignored: "2 # 3" evaluates to 2
    		// without error.
    		token = END_MARKER;
    		return;
    	}
    }

    // Return true if c is a delimiter.
    private boolean isDelimiter(char c)  {
      // Only the plain space is a delimiter, so other whitespace, such as a tab inside a name or
      // number, stays part of the token.
      if((" +-/*%^=()".indexOf(c) != -1)) return true;
      return false;
    }
}
