package com.example.saolei;

public enum Direction {
    /**
     * EnemyTank.getOtherDirection scans values() in this order.
     */
    UP, DOWN, LEFT, RIGHT
}
