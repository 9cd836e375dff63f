package com.valbetro.qo.util;

/**
 * 表达式计算
 *
 * */
public class ExpressionEvaluator
{

  public ExpressionEvaluator()
  {
  }

  /// <summary>
  /// 表达式左子树
  /// </summary>
  private String left;

  /// <summary>
  /// 表达式右子树
  /// </summary>
  private String right;

  /// <summary>
  /// 表达式操作符
  /// </summary>
  private char operator;

  /// <summary>
  /// 操作数+的索引
  /// </summary>
  private int plusIndex;

  /// <summary>
  /// 操作数-的索引
  /// </summary>
  private int minusIndex;

  /// <summary>
  /// 操作数*的索引
  /// </summary>
  private int mulIndex;

  /// <summary>
  /// 操作数/的索引
  /// </summary>
  private int divIndex;

  /**
   * Splits on the first '+', then '-', '*', '/', in that fixed order, so "2*3+4" becomes left
   * "2*3" and right "4"; returns null when no operator is present.
   */
  public String splitOperands(String expression)
  {
    expression = expression.replace(" ", "").trim();

    //寻找操作数
    plusIndex = expression.indexOf('+');

    if (plusIndex != -1)
    {
      operator = '+';
      left = expression.substring(0, plusIndex);
      right = expression.substring(plusIndex + 1, expression.length());
      return expression;
    }
    // A minus at the start or after another operator is a sign, not the operator.
    minusIndex = expression.indexOf('-', 1);
    while (minusIndex > 0 && isOperator(expression.charAt(minusIndex - 1)))
      minusIndex = expression.indexOf('-', minusIndex + 1);
    if (minusIndex != -1)
    {
      operator = '-';

      left = expression.substring(0, minusIndex);
      right = expression.substring(minusIndex + 1, expression.length());
      return expression;
    }

    mulIndex = expression.indexOf( '*');
    if (mulIndex != -1)
    {
      operator = '*';

      left = expression.substring(0, mulIndex);
      right = expression.substring(mulIndex + 1, expression.length());
      return expression;
    }

    divIndex = expression.indexOf( '/');
    if (divIndex != -1)
    {
      operator = '/';

      left = expression.substring(0, divIndex);
      right = expression.substring(divIndex + 1, expression.length());
      return expression;
    }

    return null;
  }

  /**
   * Uses the operator, left and right saved by the last splitOperands call; Double.valueOf throws
   * NumberFormatException on an empty or non-numeric operand.
   */
  public String compute()
  {
    switch (operator)
    {
    case '+':
      return String.valueOf(
          Double.
          valueOf(left).
          doubleValue() +
          (Double.
           valueOf(right).
           doubleValue())) ;

    case '-':
      return String.valueOf(
          Double.
          valueOf(left).
          doubleValue() -
          (Double.
           valueOf(right).
           doubleValue())) ;

    case '*':
      return String.valueOf(
          Double.
          valueOf(left).
          doubleValue() *
          (Double.
           valueOf(right).
           doubleValue())) ;

    // Division by zero yields "Infinity" or "NaN", not an exception.
    case '/':
      return String.valueOf(
          Double.
          valueOf(left).
          doubleValue() /
          (Double.
           valueOf(right).
           doubleValue())) ;

    default:
      return null;
    }
  }

  public String evaluate(String expression)
  {
    String operands = splitOperands(expression);

    if (operands == null)
    {
      return operands;
    }

    return compute();
  }

  /**
   * 寻找第一个有效的下标
   *
   *
   * @param indexArray int[]
   * @return int
   */
  private int firstValid(int[] indexArray)
  {
    for (int i = 0; i < indexArray.length; i++)
    {
      if (indexArray[i] != -1)
      {
        return indexArray[i];
      }
    }

    return -1;

  }

  /**
   *  判断是否数字
   *
   * @param c char
   * @return boolean
   */
  private boolean isNumberChar(char c)
  {
    return ( (c == '0') || (c == '1') || (c == '2') || (c == '3') || (c == '4')

           || (c == '5') || (c == '6') || (c == '7') || (c == '8') || (c == '9')
           ||(c == '.'));
  }

  /**
   *
   * @param c char
   * @return boolean
   */
  private boolean isLetter(char c)
  {
    if ( (c >= 'A') && (c <= 'Z'))
    {
      return true;
    }
    else if ( (c >= 'a') && (c <= 'z'))
    {
      return true;
    }

    return false;
  }

  /**
   *
   * @param c char
   * @return boolean
   */
  private boolean isOperator(char c)
  {
    if ( (c == '+') || (c == '-') || (c == '*') || (c == '/'))
    {
      return true;
    }

    return false;
  }

  /**
   * 操作符的优先级
   *
   *
   * @param c char
   * @return int
   */
  private int precedence(char c)
  {
    if (c == '+')
    {
      return 0;
    }

    if (c == '-')
    {
      return 0;
    }

    if (c == '*')
    {
      return 1;
    }

    if (c == '/')
    {
      return 1;
    }

    return 0;

  }

  /**
   * 得到最先运算的表达式
   *
   *
   * @param expression String
   * @param startIndex PositionHolder
   * @param endIndex PositionHolder
   * @return String
   */
  public String findLowestOperator(String expression, PositionHolder startIndex,
                                  PositionHolder endIndex)
  {
    // Scans left to right and keeps one operator with its two operands; when the next operator has
    // the same or lower precedence, the pair already held binds first and is returned. For "2*3+4"
    // it returns "2*3", for "2-3+4" it returns "2-3". A minus where an operand is expected is the
    // operand's sign.
    String leftExpression = "";

    String rightExpression = "";

    char oper = ' ';

     startIndex.setValue(0) ;


    for (int i = 0; i < expression.length(); i++)
    {
      char tempChar;

      tempChar = expression.charAt(i);

      boolean sign = tempChar == '-' && (oper == ' ' ? leftExpression : rightExpression).trim().length() == 0;

      // Any character that is not an operator, spaces and letters included, is added to the
      // current operand.
      if (isNumberChar(tempChar) || !isNumberChar(tempChar)&&!isOperator(tempChar) || sign)
      {
        if (oper == ' ')
        {
          leftExpression += expression.substring(i, i + 1);
        }
        else
        {
          rightExpression += expression.substring(i, i + 1);

          endIndex.setValue(i) ;

        }
      }

      if (isOperator(tempChar) && !sign)
      {
        if (oper == ' ')
        {
          oper = tempChar;
        }
        else
        {
          if (precedence(tempChar) <= precedence(oper))
          {
            return leftExpression + String.valueOf(oper) +
                rightExpression;
          }

          // The right operand becomes the new left operand, and startIndex moves to where that
          // operand begins so the caller can splice the result back in.
          leftExpression = rightExpression;

          startIndex.setValue(endIndex.getPosition() - rightExpression.length() + 1) ;

          oper = tempChar;

          rightExpression = "";

        }
      }
    }

    String expr = leftExpression + String.valueOf(oper) + rightExpression;

    // Null means there is nothing left to reduce, because no operator was found.
    if (expr.trim().length()==0) return null;

    return oper == ' ' ? null : expr;

  }

  /**
   * 替换相对应的计算得到的值
   *
   *
   * @param expression String
   * @param lowestResult String
   * @param startIndex PositionHolder
   * @param endIndex PositionHolder
   * @return String
   */
  public String replaceOperands(String expression, String lowestResult,
                               PositionHolder startIndex, PositionHolder endIndex)
  {
    // endIndex is inclusive, which is why one is added.
    return expression.substring(0, startIndex.getPosition()) + lowestResult +
        expression.substring(endIndex.getPosition() + 1);
  }

  /**
   * 替换相对应的计算得到的值
   *
   *
   * @param expression String
   * @param replacement String
   * @param startIndex PositionHolder
   * @param endIndex PositionHolder
   * @return String
   */
  public String replaceExpression(String expression, String replacement,
                                 PositionHolder startIndex, PositionHolder endIndex)
  {
    return expression.substring(0, startIndex.getPosition()) + replacement +
        expression.substring(endIndex.getPosition() + 1);
  }

  /**
   * 找到变量
   * @return String
   */
  public String findToken(String expression, String token, PositionHolder

                          startIndex, PositionHolder endIndex)
  {
    // A match counts only at the start of the string or after an operator, space, tab or '(', and
    // at the end of the string or before an operator, space, tab or ')', so the token "a" does not
    // match inside "ab" or "ba".
    char indexChars = token.charAt(0);

    for (int i = 0; i < expression.length(); i++)
    {
      if (expression.charAt(i) == indexChars)
      {
        if (expression.startsWith(token, i) && (i == 0 || isOperator(expression.charAt(i - 1))
            || " \t(".indexOf(expression.charAt(i - 1)) != -1))
        {
          if(i+token.length()==expression.length())
          {
            startIndex.setValue(i);

            endIndex.setValue(i + token.length() - 1);

            return expression;
          }
          char keyword = expression.charAt(i + token.length());


          if (isOperator(keyword) || (keyword == ' ') || (keyword == '\t') ||

              (keyword == ')'))
          {
            startIndex.setValue(i);

            endIndex.setValue(i + token.length() - 1);

            return expression;
          }
        }
      }
    }

    return null;
  }

  /**
   * 替换所有的变量
   *
   *
   * @param expression String
   * @param token String
   * @param replacement String
   * @return String
   */
  public String replaceAll(String expression, String token, String replacement)
  {
    PositionHolder Index = new PositionHolder(0);

    PositionHolder lastIndex = new PositionHolder(0);

    token=token.trim();

    String numStr = expression;

    // Loops until findToken fails; if replacement itself contains a match for token, this never
    // stops.
    while (true)
    {
      String result = findToken(numStr, token, Index,
                                    lastIndex);

      if (result == null)
      {
        break;
      }

      numStr = replaceExpression(numStr, replacement, Index,
                                  lastIndex);

    }

    return numStr;

  }

  /**
   * 表达式中没有()
   *
   *
   * @param expression String
   * @return String
   */
  public String evaluatePlain(String expression)
  {
    PositionHolder startIndex = new PositionHolder(0);

    PositionHolder endIndex = new PositionHolder(0);

    expression = expression.replace('(', ' ');
    expression = expression.replace(')', ' ');

    String numStr = expression;

    while (true)
    {

      String operands = findLowestOperator(numStr, startIndex,
                                                 endIndex);

        if (operands == null)
      {
        break;
      }

      // Each pass replaces one operator and its operands with the computed value, so the loop ends
      // when no operator remains.
      String result = evaluate(operands);



      String numStr1 = replaceOperands(numStr,
                                                result, startIndex,
                                                endIndex);

      numStr = numStr1;

    }

    return numStr;

  }

  /**
   * 获得最里面的()
   *
   *
   * @param expression String
   * @param startIndex PositionHolder
   * @param endIndex PositionHolder
   * @return String
   */
  public String findInnermostParens(String expression,
                                   PositionHolder startIndex, PositionHolder endIndex)
  {
    // Takes the first ')' and the last '(' before it, which gives the innermost pair; without
    // parentheses it returns null.
    int first = expression.indexOf('(');

    int last = expression.indexOf(')');

    if (first == -1) return null;

    String parens = expression.substring(first, last);

    int ret = first + parens.lastIndexOf('(');

    if (ret == first)
    {
      startIndex.setValue(first);

      endIndex.setValue(last);

      return parens;

    }
    else
    {
      startIndex.setValue(ret) ;
      endIndex.setValue(last) ;
      return expression.substring(ret, last);
    }
  }

  /**
   * 替换最里面的()
   *
   *
   * @param expression String
   * @param replacement String
   * @param startIndex PositionHolder
   * @param endIndex PositionHolder
   * @return String
   */
  public String replaceBetween(String expression, String replacement,
                              PositionHolder startIndex, PositionHolder endIndex)
  {
    // endIndex is the closing ')', which is replaced along with the rest.
    return expression.substring(0, startIndex.getPosition()) + replacement +
        expression.substring(endIndex.getPosition() + 1);
  }

  /**
   * 表达式计算
   *
   *
   * @param expression String
   * @return String
   */
  public String evaluateExpression(String expression)
  {
    PositionHolder startIndex = new PositionHolder(0);

    PositionHolder endIndex = new PositionHolder(0);

    // The innermost parentheses are evaluated first, until none are left.
    String numStr = expression;

    while (true)
    {
      String parens = findInnermostParens(numStr, startIndex,
                                                endIndex);

      if (parens == null)
      {
        return evaluatePlain(numStr);
      }

      String result = evaluatePlain(parens);


      String numStr1 = replaceBetween(numStr,
                                                 result, startIndex,
                                                 endIndex);

      numStr = numStr1;

    }
  }

}
