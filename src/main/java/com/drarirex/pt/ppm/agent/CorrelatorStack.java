package com.drarirex.pt.ppm.agent;

import java.util.ArrayList;

/** 
 * Class to represent a stack of Correlator objects.
 * The stack is implemented as a ThreadLocal variable, since the tree hierarchy only tracks transactions
 * for the current thread. In other words, the Nth transaction instance is a child of the (N-1)th instance
 * only if the N-1th instance was on the same thread as the Nth instance.
 */
public class CorrelatorStack {
    /**
     * The last element is the top of the stack.
     */
    ArrayList m_stack = null;
    /**
     * One stack per thread, created on that thread's first get().
     */
    private static ThreadLocal m_corrStack =
            new ThreadLocal() {
                protected synchronized Object initialValue() {
                    return (new CorrelatorStack());
                }
            };

    /** Returns the CorrelatorStack instance for the current thread. */
    public static CorrelatorStack get() {
        return (CorrelatorStack) m_corrStack.get();
    }

    public CorrelatorStack() {
        clear();
    }

    public void clear() {
        m_stack = new ArrayList();
    }

    /**
     * The on-stack flag is set here and cleared only by pop().
     */
    public void push(Correlator c) {
        m_stack.add(c);
        c.setOnStack(true);
    }

    /** Returns the top element without removing it. */
    public Correlator peek() {
        // An empty stack gives null rather than an exception; pop() behaves the same.
        if (m_stack.isEmpty()) return null;
        return (Correlator) m_stack.get(m_stack.size() - 1);
    }

    /** Removes and returns the top element, or null if the stack is empty. */
    public Correlator pop() {
        if (m_stack.isEmpty()) return null;
        Correlator c = (Correlator) m_stack.remove(m_stack.size() - 1);
        c.setOnStack(false);
        return c;
    }
}
