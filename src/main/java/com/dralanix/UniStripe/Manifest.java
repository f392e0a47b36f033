/*
 * Declares an empty final class with no members or constants.
 */
package com.dralanix.UniStripe;

public final class Manifest {
}
