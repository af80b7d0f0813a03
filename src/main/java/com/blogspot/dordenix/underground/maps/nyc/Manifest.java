/*
 * Declares an empty final class with no fields or methods.
 */
package com.blogspot.dordenix.underground.maps.nyc;

public final class Manifest {
}
