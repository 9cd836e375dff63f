/*
 * Empty JUnit case; placeholder lacks the test prefix, so JUnit 3 does not run it.
 */
package com.valbetro.qo.dbo;

import junit.framework.TestCase;

public class DoPlaceholderTest extends TestCase {

    public void placeholder() {
    }
}
