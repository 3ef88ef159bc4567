/*
 * Lists the four movement and facing directions used by bullets and tanks.
 */
package com.example.saolei;

public enum Direction {
    UP, DOWN, LEFT, RIGHT
}
