/*
 * Console loop that reads a line from standard input and prints ExpressionParser.evaluate's
 * result, or the ParserException's text when evaluation fails. An empty line or end of input stops
 * it.
 */
package com.valbetro.qo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class PDemo {
    public static void main(String args[]) throws IOException {
        String expstr;
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        ExpressionParser parser = new ExpressionParser();

        System.out.println("Enter an empty expression to stop.");

        for (;;) {
            System.out.print("Enter expression: ");
            expstr = br.readLine();
            if (expstr == null || expstr.equals(""))
                break;
            try {
                System.out.println("Result: " + parser.evaluate(expstr));
                System.out.println();
            } catch (ParserException exc) {
                System.out.println(exc);
            }
        }
    }
}
