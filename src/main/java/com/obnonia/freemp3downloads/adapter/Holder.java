/*
 * Generic tuple types with one to seven public fields. Each type extends the one below it and adds
 * the next field, so a Seven can be passed wherever a One through Six is expected. The overloaded
 * create methods choose the type by argument count and fill the fields in order. Arguments are
 * stored as given, nulls included, with no checks.
 */
package com.obnonia.freemp3downloads.adapter;

public class Holder {

    /**
     * Fields are public and mutable, so a holder can be refilled after it is created.
     */
    public static class One<ONE> {
        public ONE one;
    }

    public static class Two<ONE, TWO> extends One<ONE>{
        public TWO two;
    }

    public static class Three<ONE, TWO, THREE> extends Two<ONE, TWO>{
        public THREE three;
    }

    public static class Four<ONE, TWO, THREE, FOUR> extends Three<ONE, TWO, THREE>{
        public FOUR four;
    }

    public static class Five<ONE, TWO, THREE, FOUR, FIVE> extends Four<ONE, TWO, THREE, FOUR>{
        public FIVE five;
    }

    public static class Six<ONE, TWO, THREE, FOUR, FIVE, SIX> extends Five<ONE, TWO, THREE, FOUR, FIVE>{
        public SIX six;
    }

    public static class Seven<ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN> extends Six<ONE, TWO, THREE, FOUR, FIVE, SIX>{
        public SEVEN seven;
    }

    /**
     * Type arguments are inferred from the call: create("a", 1) resolves to the two-argument
     * overload and yields a Two<String, Integer> with one = "a" and two = 1.
     */
    public static<A> One<A> create(A one) {
        One<A> obj = new One<A>();
        obj.one = one;
        return obj;
    }

    public static<A,B> Two<A,B> create(A one, B two) {
        Two<A, B> obj = new Two<A,B>();
        obj.one = one;
        obj.two = two;
        return obj;
    }

    public static<A,B, C> Three<A,B,C> create(A one, B two, C three) {
        Three<A, B, C> obj = new Three<A,B,C>();
        obj.one = one;
        obj.two = two;
        obj.three = three;
        return obj;
    }

    public static<A,B, C, D> Four<A,B,C,D> create(A one, B two, C three,D four) {
        Four<A, B, C, D> obj = new Four<A,B,C,D>();
        obj.one = one;
        obj.two = two;
        obj.three = three;
        obj.four = four;
        return obj;
    }

    public static<A,B, C, D, E> Five<A,B,C,D, E> create(A one, B two, C three,D four, E five) {
        Five<A, B, C, D,E> obj = new Five<A,B,C,D,E>();
        obj.one = one;
        obj.two = two;
        obj.three = three;
        obj.four = four;
        obj.five = five;
        return obj;
    }

    public static<A,B, C, D, E, G> Six<A,B,C,D, E, G> create(A one, B two, C three,D four, E five, G six) {
        Six<A, B, C, D,E, G> obj = new Six<A,B,C,D,E,G>();
        obj.one = one;
        obj.two = two;
        obj.three = three;
        obj.four = four;
        obj.five = five;
        obj.six = six;
        return obj;
    }


    public static<A,B, C, D, E, G, S> Seven<A,B,C,D, E, G, S> create(A one, B two, C three, D four, E five, G six, S seven) {
        Seven<A, B, C, D,E, G, S> obj = new Seven<A,B,C,D,E,G,S>();
        obj.one = one;
        obj.two = two;
        obj.three = three;
        obj.four = four;
        obj.five = five;
        obj.six = six;
        obj.seven = seven;
        return obj;
    }


}
