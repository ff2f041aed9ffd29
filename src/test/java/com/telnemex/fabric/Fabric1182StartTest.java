/*
 * Runs every shared adapter start case against adapter "1182".
 */
package com.telnemex.fabric;

/** The 1.18.2 adapter started in the stand-in game. */
class Fabric1182StartTest extends AdapterStartCases {

    @Override
    String adapter() {
        return "1182";
    }
}
