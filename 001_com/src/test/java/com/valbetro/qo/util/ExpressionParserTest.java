/*
 * Checks that ExpressionParser evaluates arithmetic with operator precedence, parentheses, powers
 * and a leading minus sign. It checks that ExpressionEvaluator returns its results as decimal
 * strings and replaces only whole names. It also checks that malformed input throws a
 * ParserException whose toString is the bare message.
 */
package com.valbetro.qo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The parser behind PDemo and the composite fields of the query pages. */
public class ExpressionParserTest {

  @Test
  public void evaluatesWithPrecedenceAndParentheses() throws Exception {
    ExpressionParser parser = new ExpressionParser();
    // 2+3*4 is 14, not 20, so multiplication binds before addition.
    assertEquals(14.0, parser.evaluate("2+3*4"), 0);
    assertEquals(0.75, parser.evaluate("(1+2)/4"), 0);
    assertEquals(8.0, parser.evaluate("2^3"), 0);
    assertEquals(-1.5, parser.evaluate("-3/2"), 0);
    // 2^-1 is 0.5, so the minus after ^ belongs to the exponent rather than being a subtraction.
    assertEquals(0.5, parser.evaluate("2^-1"), 0);
  }

  @Test
  public void evaluatorKeepsOrderSignsParenthesesAndWholeNames() throws Exception {
    ExpressionEvaluator e = new ExpressionEvaluator();
    // 2-3+4 is 3, not -5, so operators of equal precedence are applied left to right.
    assertEquals("3.0", e.evaluateExpression("2-3+4"));
    assertEquals("1.0", e.evaluateExpression("-2+3"));
    assertEquals("21.0", e.evaluateExpression("(1+2)*(3+4)"));
    // Only the standalone name mt is replaced; the mt inside amt stays, giving amt+2 rather than
    // a2+2.
    assertEquals("amt+2", e.replaceAll("amt+mt", "mt", "2"));
  }

  @Test
  public void syntaxErrorsAreReported() throws Exception {
    try {
      new ExpressionParser().evaluate("1+");
      fail();
    } catch (ParserException e) {
      // The message is compared through toString, which must give the text alone, with no class
      // name in front.
      assertEquals("Syntax Error", e.toString());
    }
    try {
      new ExpressionParser().evaluate("(1+2");
      fail();
    } catch (ParserException e) {
      assertEquals("Unbalanced Parentheses", e.toString());
    }
  }
}
