/*
 * Runs SanityChecker.isSane on two @SanityCheck classes that refer to each other, so the check has
 * to end on a cycle. It passes while both @MustExist names are set. It fails once the child's name
 * is null, which shows the child reached through the parent is checked too.
 */
package com.landarix.java.sanity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The check that HoundMapper runs on every response read, on objects that refer to each other. */
public class SanityCheckerTest {

    @SanityCheck
    static class Parent {
        @MustExist
        String name = "parent";
        Child child;
    }

    @SanityCheck
    static class Child {
        @MustExist
        String name = "child";
        Parent parent;
    }

    @Test
    public void aChildReferringBackToItsParentIsChecked() {
        Parent parent = new Parent();
        parent.child = new Child();
        // Closes the cycle parent to child to parent.
        parent.child.parent = parent;
        SanityChecker checker = new SanityChecker();
        assertTrue(checker.isSane(parent));

        parent.child.name = null;
        assertFalse(checker.isSane(parent));
    }
}
