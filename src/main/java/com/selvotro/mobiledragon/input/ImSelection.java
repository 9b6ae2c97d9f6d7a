/*
 * Plain mutable holder with no checks; callers fill start and end and set the composing pair only
 * when a region exists.
 */
package com.selvotro.mobiledragon.input;

/**
 * Selection and composing region as the input method sees them; -1 marks no composing region.
 */
public class ImSelection
{
    public int start;
    public int end;
    public int composingStart = -1;
    public int composingEnd = -1;
}
