package com.example.saolei;

public enum Direction {
    /**
     * EnemyTank.getOtherDirection scans values() in this order, so reordering these changes enemy
     * pathing.
     */
    UP, DOWN, LEFT, RIGHT
}
