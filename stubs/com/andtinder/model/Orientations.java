/*
 * Small working replacement of a card-deck library's orientation setting, written from this
 * app's calls (SearchResultsFragment): Ordered stacks the cards straight, Disordered tilts each
 * card a little.
 */
package com.andtinder.model;

public class Orientations {

    public enum Orientation {
        Ordered,
        Disordered
    }

    private Orientations() {
    }
}
