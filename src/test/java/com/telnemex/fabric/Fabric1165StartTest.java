/*
 * Runs every shared adapter start case against adapter "1165".
 */
package com.telnemex.fabric;

/** The 1.16.5 adapter started in the stand-in game. */
class Fabric1165StartTest extends AdapterStartCases {

    @Override
    String adapter() {
        return "1165";
    }
}
